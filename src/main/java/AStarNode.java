/**
A node of the A* path search (GameWorld.getPathToTile, tickPathfinding, constructPath).
**/

public class AStarNode
{
	public AStarNode parent;	// node this one was reached from
	public int row;
	public int col;
	public int g;				// cost so far
	public int h;				// heuristic
	public int f;				// total cost
	public int list;			// 1 = open, 2 = closed

	/**
	 * f is taken as given; the constructor does not derive it from g and h.
	 */
	public AStarNode(AStarNode parent, int row, int col, int g, int h, int f, int list)
	{
		this.parent = parent;
		this.row = row;
		this.col = col;
		this.g = g;
		this.h = h;
		this.f = f;
		this.list = list;
	}
}
