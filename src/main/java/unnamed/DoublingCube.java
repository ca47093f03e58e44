/*
 * A plain holder of two public ints, value and owner.
 */
package unnamed;

public final class DoublingCube
{

    public int value;
    public int owner;
}
