/*
 * Mutable holder of four public ints: kind, col, row and value.
 */
package unnamed;

public final class MoveStep {
	public int kind;
	public int col;
	public int row;
	public int value;
}
