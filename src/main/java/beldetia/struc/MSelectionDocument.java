package beldetia.struc;

/**
 * A document of references: a selection graph and objects of the main document.
 */
public class MSelectionDocument extends MDocument {
    private static final long serialVersionUID = 1L;

    public MSelectionDocument(SelectionMolecule selection) {
        super(selection);
    }

    public void removeNodeFromGraphs(MolAtom atom) {
        this.getMainMoleculeGraph().removeNode(atom);
    }
}
