/*
 * Keeps, beside the member atoms, its own list of atoms marked as the repeating unit.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import java.util.Vector;

/**
 * A group of repeating units, its multiplier as the subscript.
 */
public class MultipleSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;
    private Vector repeatingUnitAtoms = new Vector();

    public MultipleSgroup(Molecule parent, boolean b) {
        super(parent);
    }

    public void setRepeatingUnitAtom(MolAtom atom, boolean repeating) {
        // Removing first keeps an atom in the list at most once: marking it twice leaves one
        // entry, and unmarking an absent atom does nothing.
        this.repeatingUnitAtoms.removeElement(atom);
        if (repeating) {
            this.repeatingUnitAtoms.addElement(atom);
        }
    }
}
