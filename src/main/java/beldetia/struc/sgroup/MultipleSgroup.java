package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A group of repeating units, its multiplier as the subscript.
 */
public class MultipleSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    public MultipleSgroup(Molecule parent, boolean b) {
        super(parent);
    }

    public void setRepeatingUnitAtom(MolAtom atom, boolean repeating) {
    }
}
