/*
 * Keeps a node's edges in order, so the i-th ligand is the node at the far end of the i-th edge.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.Vector;

/**
 * A graph node that keeps the list of its edges.
 */
public abstract class CNode implements Serializable {
    private static final long serialVersionUID = 1L;
    Vector edges = new Vector();

    public int getEdgeCount() {
        return this.edges.size();
    }

    public CEdge getEdge(int i) {
        return (CEdge)this.edges.elementAt(i);
    }

    /**
     * Gives null when this node is not an end of its i-th edge, because getOtherNode returns null
     * then.
     */
    public CNode getLigand(int i) {
        return this.getEdge(i).getOtherNode(this);
    }

    /**
     * Scans every edge and compares ligands by identity, so the cost grows with the edge count.
     */
    public boolean isBoundTo(CNode other) {
        for (int i = 0; i < this.edges.size(); ++i) {
            if (this.getLigand(i) == other) {
                return true;
            }
        }
        return false;
    }
}
