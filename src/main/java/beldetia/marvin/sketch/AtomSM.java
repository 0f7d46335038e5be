package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The atom tool. A press on empty space places the atom at once. A press on an atom waits: a
 * release gives that atom the tool's element (nothing when it has it already), a drag draws a
 * single bond from it to a new atom of the tool's element.
 */
public class AtomSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    private MolAtom atom;
    /**
     * The atom pressed on, until the release or the drag.
     */
    private MolAtom pressed;
    /**
     * The press placed a new atom.
     */
    private boolean placed;

    AtomSM(MolEditor editor, MolAtom atom) {
        super(editor);
        this.atom = atom;
    }

    MolAtom getAtom() {
        return this.atom;
    }

    Molecule getMolecule() {
        return (Molecule)this.atom.getParent();
    }

    void reset() {
        this.pressed = null;
        this.placed = false;
    }

    /**
     * True when the pointed thing changed or the piece moved with the pointer.
     */
    boolean pointerMoved(int arg) {
        return this.editor.setPointedState(false) || this.editor.getPiece() != null;
    }

    int buttonDown(boolean second, int arg) {
        if (second) {
            return 0;
        }
        PointedObject pointed = this.press();
        if (pointed instanceof AtomPO) {
            this.pressed = ((AtomPO)pointed).getAtom();
            return 0;
        }
        this.editor.placeCurfrag();
        this.placed = !this.editor.getCurfrag().isEmpty();
        return 1;
    }

    boolean pointerDragged(int arg) {
        MolEditor editor = this.editor;
        if (editor.bondrawMode) {
            return editor.updateFlyingBond();
        }
        if (this.pressed == null || this.pressed.getLocation().distance(editor.getPointerPos()) < editor.getStickdst() * 1.54D) {
            return false;
        }
        this.pressed = null;
        Molecule bondMol = BondSM.createBondMol(1);
        editor.pendingMol = editor.getPiece();
        editor.setPiece(bondMol, null);
        editor.startBondDrawing(bondMol.getAtom(0), editor.pendingMol.getAtom(0));
        return true;
    }

    int buttonUp(int arg, boolean keep) {
        MolEditor editor = this.editor;
        boolean changed = false;
        if (editor.bondrawMode) {
            if (keep) {
                editor.endB();
            }
        } else if (this.pressed != null && keep) {
            MolAtom atom = editor.getPiece().getAtom(0);
            if (this.pressed.getAtno() != atom.getAtno() || this.pressed.getRgroup() != atom.getRgroup()) {
                MoleculeSM.movePiece(this.pressed.getLocation(), editor.getPiece());
                editor.placeCurfrag();
                changed = !editor.getCurfrag().isEmpty();
            }
        } else if (!this.placed) {
            return 0;
        } else {
            changed = true;
        }
        this.reset();
        this.release(keep, changed);
        return 1;
    }
}
