package unnamed;

/**
 * One place on the board: points 1..24, the bars 0 and 25, the borne-off piles 26 and 27. posA
 * and posB are its screen coordinates.
 */
public final class Point
{

    public int owner;
    public int count;
    public int posA;
    public int posB;
}
