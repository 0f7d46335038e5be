package beldetia.struc;

import java.io.Serializable;
import java.util.Vector;

/**
 * A group of atoms of a molecule.
 */
public abstract class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;
    protected Molecule parent;
    Vector atoms = new Vector();
    private String subscript;

    protected Sgroup(Molecule parent) {
        this.parent = parent;
    }

    public static void sort(Sgroup[] sgroups, int mode) {
    }

    public Molecule getParentMolecule() {
        return this.parent;
    }

    public int getAtomCount() {
        return this.atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom)this.atoms.elementAt(i);
    }

    public int indexOf(MolAtom atom) {
        return this.atoms.indexOf(atom);
    }

    public boolean isVisible() {
        return true;
    }

    public String getSubscript() {
        return this.subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }
}
