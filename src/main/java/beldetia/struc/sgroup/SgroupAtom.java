package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom that stands for a contracted superatom sgroup: a pseudo atom (117), so that it is no
 * query atom and takes no implicit hydrogens.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = 1L;
    private SuperatomSgroup sgroup;

    SgroupAtom(SuperatomSgroup sgroup) {
        super(117);
        this.sgroup = sgroup;
    }

    /**
     * The label: the subscript of the group.
     */
    public String getSymbol() {
        return this.sgroup.getSubscript();
    }

    public SuperatomSgroup getSgroup() {
        return this.sgroup;
    }
}
