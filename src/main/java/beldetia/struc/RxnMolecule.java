package beldetia.struc;

/**
 * A reaction.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    public static RxnMolecule getReaction(Molecule mol) {
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }
        return mol instanceof RxnMolecule?(RxnMolecule)mol:null;
    }

    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arrow, int type) {
        return null;
    }

    /**
     * The arrow's tail and head, or null when it has none.
     */
    public DPoint3[] getReactionArrow() {
        return null;
    }

    public int getReactionArrowType() {
        return 0;
    }

    public void rebuildStructures() {
    }

    public void rebuildStructures(DPoint3[] arrow, int type) {
    }

    public int getReactantCount() {
        return 0;
    }

    public int getProductCount() {
        return 0;
    }

    public int getAgentCount() {
        return 0;
    }

    public Molecule getReactant(int i) {
        return null;
    }

    public Molecule getProduct(int i) {
        return null;
    }

    public Molecule getAgent(int i) {
        return null;
    }

    public void addStructure(Molecule mol, int type, boolean b) {
    }

    public Molecule simplifyIncompleteReactionToMolecule() {
        return this;
    }
}
