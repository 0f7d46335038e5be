package beldetia.struc;

/**
 * A molecule with a root structure (a molecule or a reaction) and R-group definitions. It reads
 * the root's atoms and bonds and hands structural edits to the root.
 */
public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;
    private Molecule root;

    public RgMolecule() {
        this.setRoot(new Molecule());
    }

    public Molecule getRoot() {
        return this.root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
        root.lockOwner = this;
        this.nodes = root.nodes;
        this.edges = root.edges;
        this.sgroups = root.sgroups;
    }

    public MoleculeGraph getGraphUnion() {
        return this.root.getGraphUnion();
    }

    public void add(CNode node) {
        this.root.add(node);
    }

    public void add(CEdge edge) {
        this.root.add(edge);
    }

    public void removeNode(CNode node) {
        this.root.removeNode(node);
    }

    public void removeEdge(CEdge edge) {
        this.root.removeEdge(edge);
    }

    public void setEdge(int index, CEdge edge) {
        this.root.setEdge(index, edge);
    }

    public void removeAll() {
        this.root.removeAll();
    }

    public int rgroupIdOf(MolAtom atom) {
        return -1;
    }

    public int rgroupIndexOf(MolAtom atom) {
        return -1;
    }
}
