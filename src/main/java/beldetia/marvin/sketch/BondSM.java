package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The bond tool.
 */
public class BondSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    private MolBond bond;

    BondSM(MolEditor editor, MolBond bond) {
        super(editor);
        this.bond = bond;
    }

    Molecule b_() {
        return (Molecule)this.bond.getAtom1().getParent();
    }

    /**
     * Two carbons 1.54 apart along x, joined by a bond with these flags.
     */
    static Molecule createBondMol(int flags) {
        MolAtom atom1 = new MolAtom(6);
        MolAtom atom2 = new MolAtom(6);
        atom2.setXY(1.54D, 0.0D);
        Molecule mol = createBondMol(flags, atom1, atom2);
        return mol;
    }

    /**
     * A bond molecule made of copies of the two atoms.
     */
    static Molecule createBondMol(int flags, MolAtom atom1, MolAtom atom2) {
        Molecule mol = new Molecule();
        MolAtom copy1 = atom1.cloneAtom();
        MolAtom copy2 = atom2.cloneAtom();
        mol.add(copy1);
        mol.add(copy2);
        mol.add(new MolBond(copy1, copy2, flags));
        return mol;
    }
}
