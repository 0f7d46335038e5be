/*
 * Holds the two end nodes of an edge and, given one end, returns the other.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * A graph edge between two nodes.
 */
public abstract class CEdge implements Serializable {
    private static final long serialVersionUID = 1L;
    CNode node1;
    CNode node2;

    protected CEdge(CNode node1, CNode node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    /**
     * Ends are compared by identity. A node that is neither end gives null, and an edge whose two
     * ends are one node gives that node back.
     */
    public CNode getOtherNode(CNode node) {
        return node == this.node1?this.node2:(node == this.node2?this.node1:null);
    }
}
