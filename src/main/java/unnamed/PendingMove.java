package unnamed;

/**
 * The second half of a move pair the computer has planned, played on its next step when ready.
 */
public final class PendingMove
{

    public int from;
    public int to;
    public boolean ready;
}
