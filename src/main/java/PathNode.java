import java.util.Enumeration;
import java.util.Vector;

/**
 * A node in the path graph. Tile nodes are identified by cell and portal nodes by portal id.
 * Integer.MAX_VALUE in cost marks a node as unreachable.
 */
public final class PathNode {

	// A node is either part of a tile list, or a portal.
	private int kind;
	public int x, y;

	private static final int KIND_TILE = 0;
	private static final int KIND_PORTAL = 1;

	// node links
	private Vector neighbors;

	// path planning results
	public PathNode parent;
	/**
	 * Total cost from the root. Once it is Integer.MAX_VALUE it is copied, never added to.
	 */
	private int cost;

	public byte portalId;

	private PathNode(PathNode parent, int kind) {
		this.kind = kind;
		this.parent = parent;
		neighbors = new Vector();
	}

	/**
	 * Create a link to another node in the graph.
	 */
	public final void link(PathNode child, boolean diagonals, int pathWalk, int unpathWalk) {
		neighbors.addElement(child);
		// The child takes this node as parent, which recomputes its cost and cascades to its own
		// neighbors.
		child.reparent(this, diagonals, pathWalk, unpathWalk);
	}

	/**
	 * Returns the distance between two nodes (rectilinear).
	 */
	public final int distance(PathNode n) {
		return Math.abs(n.x - x) + Math.abs(n.y - y);
	}

	/**
	 * Returns a list of successor nodes.
	 */
	public final PathNode[] expand(PathNode current, PathNode target, boolean diagonals, int pathWalk, int unpathWalk) {
		if (kind == KIND_TILE) {
			return successors(current, target, diagonals, pathWalk, unpathWalk);
		} else {
			return portalSuccessors(current, target, diagonals, pathWalk, unpathWalk);
		}
	}

	/**
	 * Are two nodes in the same location?
	 * This is where we check for similarity of nodes.
	 * Hashcode must match up with this.
	 */
	public final boolean sameCell(PathNode n) {
		return (x == n.x) && (y == n.y);
	}

	/**
	 * Find nodes that are considered equivalent to this one.
	 * This returns the nodes that are in the same location,
	 * or are linked to by the same portal.
	 *
	 * @return should be treated as read-only!
	 */
	public final Vector getNeighbors() {
		if (kind == KIND_TILE) {
			return tileNodes();
		} else {
			return singletonList();
		}
	}

	/**
	 * A heuristic that estimates the distance between this node
	 * and the goal node.
	 * It doesn't take into account the extra walking time caused by
	 * being on carpet or having to turn.
	 */
	public final int estimatedCost(PathNode goal) {
		int d = distance(goal);
		// MAX_VALUE is passed through instead of adding the distance, which would wrap to a
		// negative and rank an unreachable node first.
		return (cost == Integer.MAX_VALUE) ? Integer.MAX_VALUE : cost + d;
	}

	/**
	 * Tile nodes hash by position, portal nodes by portal id.
	 */
	public final int hashCode() {
		// A tile at (3, 5) hashes to (3 << 16) + 5 = 196613. Positions stay distinct while both
		// coordinates are within 0..65535.
		return (kind == KIND_TILE) ?
					(x << 16) + y : portalId;
	}

	/**
	 * Change the parent link of a node to make it a child of another.
	 */
	public final void reparent(PathNode parent, boolean diagonals, int pathWalk, int unpathWalk) {

		this.parent = parent;

		// Recompute the cost, then propagate it to the node's neighbors.
		recomputeCost(diagonals, pathWalk, unpathWalk);
		// The cost must be set before this walk, because each neighbor reads this node's cost as
		// its parent cost.
		Enumeration e = neighbors.elements();
		while (e.hasMoreElements()) {
			((PathNode) e.nextElement()).reparent(this, diagonals, pathWalk, unpathWalk);
		}

	}

	/**
	 * Returns the cost of moving from this node 'to' another node.
	 */
	public final int stepCost(PathNode to, boolean diagonals, int pathWalk, int unpathWalk) {
		if (sameCell(to)) {
			// Zero cost moving within the same node, or between portal links.
			return 0;
		} else if (!Lot.instance.isBlocked(x, y)) {
			return to.distance(this);
		} else {
			// Infinite cost when moving into a blocked cell.
			return Integer.MAX_VALUE;
		}

	}

	/**
	 * Recomputes this node's cost.
	 */
	public final void recomputeCost(boolean diagonals, int pathWalk, int unpathWalk) {
		// A root node with no parent starts at cost 0.
		int parentCost = (parent == null) ? 0 : parent.cost;

		// Checked before adding, so an unreachable parent never overflows the sum.
		if (parentCost == Integer.MAX_VALUE) {
			cost = Integer.MAX_VALUE;
			return;
		}

		// The step is measured from this node toward its parent, so the blocked test applies to
		// this node's cell.
		int edgeCost = (parent != null) ?
		    stepCost(parent, diagonals, pathWalk, unpathWalk) :
		    0;

		if (edgeCost == Integer.MAX_VALUE) {
			cost = Integer.MAX_VALUE;
			return;
		}

		cost = parentCost + edgeCost;
	}

// =============================================================
// Tile expansion routines.
// =============================================================

	/**
	 * Create a new tile node at the given position with the given parent.
	 */
	public final static PathNode createAt(
		PathNode parent, int x, int y, boolean diagonals, int pathWalk, int unpathWalk) {

		PathNode pn = new PathNode(parent, KIND_TILE);

		pn.x = x;
		pn.y = y;

		// Cost is taken from the parent as it is now. Later changes to the parent only reach this
		// node through reparent.
		pn.recomputeCost(diagonals, pathWalk, unpathWalk);
		return pn;
	}

	/**
	 * Returns the four neighbouring tile nodes of this node.
	 */
	public final PathNode[] successors(PathNode current, PathNode goal, boolean diagonals, int pathWalk, int unpathWalk) {

		PathNode[] nodes = new PathNode[4];

		// Left, right, up, down, in that fixed order.
		nodes[0] = createAt(this, x - 1, y, diagonals, pathWalk, unpathWalk);
		nodes[1] = createAt(this, x + 1, y, diagonals, pathWalk, unpathWalk);
		nodes[2] = createAt(this, x, y - 1, diagonals, pathWalk, unpathWalk);
		nodes[3] = createAt(this, x, y + 1, diagonals, pathWalk, unpathWalk);

		return nodes;
	}

	/**
	 * Returns a list of nodes that are in the same portal as this tile.
	 */
	public final Vector tileNodes() {

		Vector tiles = new Vector();
		byte code;

		// The high bit of the frame byte marks a portal tile and the low seven bits are its id.
		// For example, 0x85 means portal 5.
		if (((code = Lot.instance.getFrameByte(x, y)) & 0x80) != 0) {
			Lot.instance.collectTilesOfType((byte)(code & ~0x80), x, y, tiles);
		} else {
			tiles.addElement(this);
		}

		return tiles;
	}

// =============================================================
// Portal expansion routines.
// =============================================================
	/**
	 * Create a new node for a portal.  This is similar except
	 * a parent node is given.
	 */
	public final static PathNode createPortal(
		PathNode parent, byte portalId, int x, int y) {

		PathNode pn = new PathNode(parent, KIND_PORTAL);

		pn.portalId = portalId;

		pn.x = x;
		pn.y = y;

		// Portal nodes are costed with no walking parameters.
		pn.recomputeCost(false, 0, 0);
		return pn;
	}

	/**
	 * Find the successors from this node: one portal node for each
	 * tile id reachable from here, placed at the portal's position,
	 * or at the goal's position for the id -2.
	 */
	public final PathNode[] portalSuccessors(PathNode current, PathNode goal, boolean diagonals, int pathWalk, int unpathWalk) {

		PathNode[] portals = null;

		byte[] tiles = reachableTiles(goal);
		portals = new PathNode[tiles.length];

		for (int i = 0; i < portals.length; ++i) {
			int[] pos;

			// An id of -2 has no portal coordinates, so the node is placed on the goal's cell.
			if (tiles[i] != -2) {
				pos = Lot.instance.decodeCoords(tiles[i]);
			} else {
				pos = goal.position();
			}

			portals[i] = createPortal(this, tiles[i],
				pos[0], pos[1]);
		}

		return portals;
	}

	/**
	 * Returns a singleton list containing this.
	 */
	public final Vector singletonList() {
		Vector v = new Vector();
		v.addElement(this);
		return v;
	}

	/**
	 * Returns the portal id of the tile we're on, or -1 if it is not a portal tile.
	 */
	public final byte getPortalTile() {
		byte code;

		if (((code = tileCode()) & 0x80) != 0) {
			// Clearing the high bit gives 0..127, so -1 stays free to mean "not a portal".
			return (byte) (code & ~0x80);
		} else {
			return -1;
		}
	}

	/**
	 * Where can I go?
	 */
	public final byte[] reachableTiles(PathNode goal) {
		byte myPortal;

		byte[] tiles = null;

		// If on a portal tile then step towards linked portals.
		// Otherwise, move towards all portals compatible with the
		// existing tile.
		if ((myPortal = getPortalTile()) != -1) {
			tiles = Lot.instance.getCompatibleTypes(
				myPortal);
		} else {
			tiles = Lot.instance.getCompatibleCodes(tileCode());
		}

		// If the goal can be reached from here, add it to the list.
		if (canReach(goal)) {
			// Grows the array by one to append the goal's portal id after the compatible ids.
			byte[] largerTiles = new byte[tiles.length + 1];
			System.arraycopy(tiles, 0, largerTiles, 0, tiles.length);
			largerTiles[tiles.length] = goal.portalId;
			tiles = largerTiles;
		}

		return tiles;
	}

// =============================================================
// LOCATION METHODS.
// =============================================================
	/**
	 * Returns the position of this node.
	 */
	public final int[] position() {
		return new int[] { x, y };
	}

	/**
	 * Returns the tile code at this node's position.
	 */
	public final byte tileCode() {
		return Lot.instance.getFrameByte(x, y);
	}

	/**
	 * Check is this node is capable of being reached from another node.
	 */
	public final boolean canReach(PathNode n) {
		byte myPortal = getPortalTile();
		byte nPortal = n.getPortalTile();
		// Four cases: portal to portal, portal to plain tile, plain tile to portal, and plain to
		// plain.
		if (myPortal != -1 && nPortal != -1) {
			// Both this and that are on portals.
			// They don't have to be the same portal, just compatible.
			// So we have to lookup the compatible types.
			if (myPortal == nPortal) {
				return true;
			}

			byte[] types = Lot.instance.getCompatibleTypes(
				myPortal);
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == nPortal) {
					return true;
				}
			}
		} else if (myPortal != -1 && nPortal == -1) {
			// Check to see if I can reach an external tile.
			byte[] types = Lot.instance.getCompatibleCodes(n.tileCode());
			// The other tile's compatible list must contain this portal's id.
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == myPortal) {
					return true;
				}
			}
		} else if (myPortal == -1 && nPortal != -1) {
			// Check to see if an external tile can reach me.
			byte[] types = Lot.instance.getCompatibleCodes(tileCode());
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == nPortal) {
					return true;
				}
			}
		} else if (myPortal == -1 && nPortal == -1) {
			// Otherwise this is a small tile, and the other is a small tile.
			return tileCode() == n.tileCode();
		}

		return false;
	}

}
