package beldetia.struc;

import java.io.Serializable;
import java.util.Vector;

/**
 * A graph of nodes and edges kept in ordered vectors; indices are positions in them.
 */
public abstract class CGraph implements Serializable {
    private static final long serialVersionUID = 1L;
    Vector nodes = new Vector();
    Vector edges = new Vector();
    /**
     * The graph whose lock this one shares (an R-group molecule for its root), or null.
     */
    CGraph lockOwner;

    public Object getLock() {
        return this.lockOwner != null?this.lockOwner.getLock():this;
    }

    public boolean isEmpty() {
        return this.nodes.isEmpty();
    }

    public boolean contains(CNode node) {
        return this.nodes.contains(node);
    }

    public boolean contains(CEdge edge) {
        return this.edges.contains(edge);
    }

    public void add(CNode node) {
        this.nodes.addElement(node);
    }

    public void add(CEdge edge) {
        this.edges.addElement(edge);
    }

    public int indexOf(CNode node) {
        return this.nodes.indexOf(node);
    }

    public int indexOf(CEdge edge) {
        return this.edges.indexOf(edge);
    }

    /**
     * Removes the node and the edges of this graph that end at it.
     */
    public void removeNode(CNode node) {
        for (int i = this.edges.size() - 1; i >= 0; --i) {
            CEdge edge = (CEdge)this.edges.elementAt(i);
            if (edge.node1 == node || edge.node2 == node) {
                this.removeEdge(edge);
            }
        }
        this.nodes.removeElement(node);
    }

    public void removeNode(int index) {
        this.removeNode((CNode)this.nodes.elementAt(index));
    }

    public void removeEdge(CEdge edge) {
        this.edges.removeElement(edge);
    }

    public void setEdge(int index, CEdge edge) {
        this.edges.setElementAt(edge, index);
    }
}
