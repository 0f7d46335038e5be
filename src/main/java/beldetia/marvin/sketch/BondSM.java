package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The bond tool. A press on a bond gives it the tool's flags; a press anywhere else starts
 * drawing a bond, which the release ends.
 */
public class BondSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    private MolBond bond;

    BondSM(MolEditor editor, MolBond bond) {
        super(editor);
        this.bond = bond;
    }

    Molecule getMolecule() {
        return (Molecule)this.bond.getAtom1().getParent();
    }

    /**
     * True when the pointed thing changed or the piece moved with the pointer.
     */
    boolean pointerMoved(int arg) {
        return this.editor.setPointedState(false) || this.editor.getPiece() != null;
    }

    int buttonDown(boolean second, int arg) {
        MolEditor editor = this.editor;
        if (second) {
            return 0;
        }
        PointedObject pointed = this.press();
        Molecule piece = editor.getPiece();
        if (pointed instanceof BondPO) {
            editor.abEdit(MolEditor.BOND_FLAGS, editor.indexOf(((BondPO)pointed).getBond()), piece.getBond(0).getFlags());
        } else {
            editor.startBondDrawing(piece.getAtom(0), piece.getAtom(1));
        }
        return 1;
    }

    boolean pointerDragged(int arg) {
        return this.editor.bondrawMode && this.editor.updateFlyingBond();
    }

    /**
     * A click on an atom, with no drag, turns the snapped bond to 30 degrees on the screen first.
     */
    int buttonUp(int arg, boolean keep) {
        MolEditor editor = this.editor;
        if (!editor.bondrawMode) {
            return 0;
        }
        if (keep) {
            if (!editor.dragged && editor.getPointedObject() instanceof AtomPO) {
                MolAtom start = editor.flyingBondMol.getAtom(0);
                MolAtom end = editor.flyingBondMol.getAtom(1);
                double length = start.getLocation().distance(end.getLocation());
                DPoint3 p = start.getLocation();
                CTransform3D rTransform = editor.getPainter().getRTransformRef();
                rTransform.transform(p);
                p.x += length * Math.cos(Math.PI / 6.0D);
                p.y += length * Math.sin(Math.PI / 6.0D);
                editor.getPainter().getInvRTransformRef().transform(p);
                end.setLocation(p);
            }
            editor.endB();
        }
        this.release(keep, false);
        return 1;
    }

    /**
     * Two generic atoms 1.54 apart along x, joined by a bond with these flags. Drawing makes the
     * generic atoms it adds carbon.
     */
    static Molecule createBondMol(int flags) {
        MolAtom atom1 = new MolAtom(0);
        MolAtom atom2 = new MolAtom(0);
        atom2.setXY(1.54D, 0.0D);
        return createBondMol(flags, atom1, atom2);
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
