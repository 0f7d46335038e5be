package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A named group of atoms that can be shown as one labelled atom.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;
    private SgroupAtom superAtom = new SgroupAtom(this);

    public SuperatomSgroup(Molecule parent) {
        super(parent);
    }

    public boolean isExpanded() {
        return true;
    }

    public SgroupAtom getSuperAtom() {
        return this.superAtom;
    }

    public MolAtom[] getFreeLegalAttachAtoms() {
        return new MolAtom[0];
    }
}
