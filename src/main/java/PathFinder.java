/*
 * Plans a walk in two levels: a direct search between portal nodes at source and destination gives
 * the waypoints, and then one search per segment, from the current node to the next waypoint,
 * fills path. currentNode and nextNode hand out path nodes in order, and while steps remain,
 * nextNode plans the next segment from the last node of the current path. pathValid goes false for
 * good once a segment cannot be planned.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PathFinder {

    private PathNode path[];

    /**
     * Index of the next node to hand out; the constructor holds it at Integer.MAX_VALUE while
     * planning, then at 0.
     */
    private int stepIndex;

    private PathNode start;

    private boolean pathValid;

    /**
     * Index into waypoints of the segment being walked; advanceSegment increments it before use,
     * so waypoint 0, the start, is never a target.
     */
    private int segment;

    private PathNode waypoints[];

    /**
     * Cap on the nodes closed in a single search; when it is reached, the search returns null as
     * if unreachable.
     */
    public final int maxVisited;

    /**
     * allowDiagonal, moveCost and penalty are never assigned in this class, so they stay false and
     * 0.
     */
    private boolean allowDiagonal;

    private int moveCost;

    private int penalty;

    public PathFinder(final PathNode src, final PathNode dest,
            final int constructionMaxVisited) {
        this.maxVisited = constructionMaxVisited;
        this.start = src;
        this.waypoints = toArray(searchPath(PathNode.createPortal(null,
                (byte) -1, src.x, src.y), PathNode.createPortal(null,
                (byte) -2, dest.x, dest.y)));
        this.segment = 0;
        this.stepIndex = Integer.MAX_VALUE;
        this.pathValid = true;
        validateFrom(this.start);
        this.stepIndex = 0;
        // Consumes the first node of the first segment.
        nextNode();
    }

    public final boolean hasMoreSteps() {
        return path != null && stepIndex < path.length;
    }

    public final PathNode currentNode() {
        if (!hasMoreSteps()) {
            return null;
        }
        return nodeAt(stepIndex);
    }

    public final PathNode nextNode() {
        if (path != null) {
            new StringBuffer().append("pop node from ").append((int) stepIndex)
                    .append(" to ").append((int) stepIndex + 1).append("(of ")
                    .append((int) path.length).append(")").toString();
        }
        PathNode tmpNode = currentNode();
        stepIndex++;
        if (hasMoreSteps() && pathValid) {
            validateFrom(nodeAt(path.length - 1));
        }
        return tmpNode;
    }

    public final boolean validateFrom(final PathNode curNode) {
        new StringBuffer().append("pop start ").append(pathValid).toString();
        // With && the flag stays false once it fails, and advanceSegment is then not called again.
        pathValid = pathValid && advanceSegment(curNode);
        new StringBuffer().append("pop end ").append(pathValid).toString();
        return pathValid;
    }

    /**
     * Moves to the next waypoint and searches from curNode to a fresh node at its position;
     * returns false on a null node, when no waypoints are left, or when the final search and its
     * fallback both fail. An unreachable waypoint that is not the final one is skipped by
     * recursing to the next.
     */
    private boolean advanceSegment(final PathNode curNode) {
        PathNode w = null;
        if (curNode == null || waypoints == null) {
            return false;
        }
        segment++;
        if (segment >= waypoints.length) {
            return false;
        }
        w = waypoints[segment];
        final int waypointPos[] = w.position();
        w = PathNode.createAt(null, waypointPos[0], waypointPos[1], false, 1, 0);
        boolean finalSegment = segment == waypoints.length - 1;
        path = toArray(search(curNode, w, finalSegment));
        if (path == null) {
            if (!finalSegment) {
                return advanceSegment(curNode);
            } else {
                // the final waypoint is unreachable: head for the nearest free tile
                final int searchPos[] = Lot.instance.findNearestFreeTile(
                        waypointPos[0], waypointPos[1], null);
                // The null object makes findNearestFreeTile test a 1x1 footprint.
                path = toArray(search(curNode, PathNode.createAt(null,
                        searchPos[0], searchPos[1], false, 1, 0), finalSegment));
                if (path == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks the node with the lowest estimatedCost to dest; with <= a tie goes to the later node
     * in the enumeration.
     */
    private PathNode closestNode(final Enumeration v, final PathNode dest) {
        PathNode curNode = null;
        PathNode minNode = null;
        for (int minDistAway = Integer.MAX_VALUE; v.hasMoreElements();) {
            curNode = (PathNode) v.nextElement();
            final int distAway = curNode.estimatedCost(dest);
            if (distAway <= minDistAway) {
                minDistAway = distAway;
                minNode = curNode;
            }
        }
        return minNode;
    }

    /**
     * Walks parent links back from node and inserts each at the front, so the array runs from the
     * root to node; a null node gives null.
     */
    private PathNode[] toArray(PathNode node) {
        PathNode tmpPath[] = null;
        final Vector v = new Vector();
        for (; node != null; node = node.parent) {
            v.insertElementAt(node, 0);
        }
        if (v.size() > 0) {
            tmpPath = new PathNode[v.size()];
            v.copyInto(tmpPath);
        } else {
            tmpPath = null;
        }
        return tmpPath;
    }

    /**
     * Best-first search that each round expands the open node with the lowest estimated cost. With
     * direct false, the goal's neighbours are targets and dst switches to whichever neighbour is
     * closer to the current node. Nodes are keyed by hashCode, so equal codes count as the same
     * node. It returns the node reaching dst's cell, or null when the open set empties or
     * maxVisited nodes are closed.
     */
    private PathNode search(final PathNode src, final PathNode goal,
            final boolean direct) {
        final Hashtable unvisited = new Hashtable();
        Integer key = new Integer(src.hashCode());
        unvisited.put(key, src);
        final Hashtable visited = new Hashtable();
        PathNode current = null;
        boolean inQueue = false;
        Vector neighbors = null;
        PathNode dst = goal;
        if (direct) {
            neighbors = new Vector();
            neighbors.addElement(dst);
        } else {
            neighbors = dst.getNeighbors();
        }
        while (unvisited.size() > 0 && visited.size() < maxVisited) {
            current = closestNode(unvisited.elements(), dst);
            for (int i = 0; i < neighbors.size(); i++) {
                final PathNode candidate = (PathNode) neighbors.elementAt(i);
                if (current.distance(candidate) < current.distance(dst)) {
                    dst = candidate;
                }
            }
            if (current.sameCell(dst)) {
                new StringBuffer().append(visited.size() + 1).append(
                        " nodes visited").toString();
                return current;
            }
            key = new Integer(current.hashCode());
            unvisited.remove(key);
            visited.put(new Integer(current.hashCode()), current);
            final PathNode successors[] = current.expand(src, dst,
                    allowDiagonal, moveCost, penalty);
            for (int i = 0; i < successors.length; i++) {
                // A successor whose estimate is Integer.MAX_VALUE cannot reach dst and is never
                // queued.
                if (successors[i].estimatedCost(dst) == Integer.MAX_VALUE) {
                    continue;
                }
                key = new Integer(successors[i].hashCode());
                inQueue = unvisited.containsKey(key);
                final boolean visitedNode = !inQueue
                        && visited.containsKey(key);
                if (inQueue || visitedNode) {
                    final Hashtable v = inQueue ? unvisited : visited;
                    final PathNode existingNode = (PathNode) v.get(key);
                    // A known node with a higher estimate than the new successor is linked again
                    // to current.
                    if (existingNode.estimatedCost(dst) > successors[i]
                            .estimatedCost(dst)) {
                        current.link(existingNode, allowDiagonal, moveCost,
                                penalty);
                    }
                } else {
                    unvisited.put(key, successors[i]);
                    current.link(successors[i], allowDiagonal, moveCost,
                            penalty);
                }
            }
        }
        new StringBuffer().append(visited.size()).append(" nodes visited")
                .toString();
        return null;
    }

    /**
     * Returns null for any index outside path, which lets currentNode and nextNode run past the
     * end without throwing.
     */
    private PathNode nodeAt(final int i) {
        if (i < 0 || i >= path.length) {
            return null;
        } else {
            return path[i];
        }
    }

    private PathNode searchPath(PathNode source, PathNode dest) {
        return search(source, dest, true);
    }
}
