package unnamed;

public final class MoveStep {
	public int left;
	public int top;
	public int right;
	public int bottom;
}
