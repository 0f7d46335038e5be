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

    /**
     * Sorts in place by member count: mode 2 puts the groups with the fewest atoms first, any
     * other mode the ones with the most. Groups of equal size keep their order.
     */
    public static void sort(Sgroup[] sgroups, int mode) {
        for (int i = 1; i < sgroups.length; ++i) {
            Sgroup sgroup = sgroups[i];
            int j = i - 1;
            while (j >= 0 && (mode == 2?sgroups[j].getAtomCount() > sgroup.getAtomCount():sgroups[j].getAtomCount() < sgroup.getAtomCount())) {
                sgroups[j + 1] = sgroups[j];
                --j;
            }
            sgroups[j + 1] = sgroup;
        }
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

    /**
     * Fills out with the centre of the member atoms.
     */
    public void getObjectsMiddle(DPoint3 out) {
        out.x = 0.0D;
        out.y = 0.0D;
        out.z = 0.0D;
        for (int i = 0; i < this.getAtomCount(); ++i) {
            out.x += this.getAtom(i).getX() / this.getAtomCount();
            out.y += this.getAtom(i).getY() / this.getAtomCount();
            out.z += this.getAtom(i).getZ() / this.getAtomCount();
        }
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
