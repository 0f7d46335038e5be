package beldetia.struc;

/**
 * Refers to atoms and bonds of another molecule; it never changes their parents or bond lists.
 */
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;
}
