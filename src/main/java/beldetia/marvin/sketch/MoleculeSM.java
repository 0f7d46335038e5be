package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The template tool. A press places the template, fused where its atoms meet the molecule's; a
 * drag turns it about the join atom, or moves it when nothing joined; the release keeps it.
 */
public class MoleculeSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    private Molecule template;
    /**
     * The press placed the template.
     */
    private boolean placed;

    MoleculeSM(MolEditor editor, Molecule template) {
        super(editor);
        this.template = template;
    }

    Molecule getMolecule() {
        return this.template;
    }

    void reset() {
        this.placed = false;
    }

    /**
     * True when the pointed thing changed or the piece moved with the pointer.
     */
    boolean pointerMoved(int arg) {
        return this.editor.setPointedState(false) || this.editor.getPiece() != null;
    }

    /**
     * On a pointed atom the template's first atom goes right onto it.
     */
    int buttonDown(boolean second, int arg) {
        MolEditor editor = this.editor;
        if (second) {
            return 0;
        }
        PointedObject pointed = this.press();
        if (pointed instanceof AtomPO) {
            movePiece(((AtomPO)pointed).getAtom().getLocation(), editor.getPiece());
        }
        editor.placeCurfrag();
        this.placed = !editor.getCurfrag().isEmpty();
        return 1;
    }

    /**
     * A piece fused on several atoms stays; one fused on an atom turns about it once the pointer
     * has left that atom, where the pointer's angle means something.
     */
    boolean pointerDragged(int arg) {
        MolEditor editor = this.editor;
        MolAtom center = editor.getMoveMode() == MolEditor.MOV_ROTZ?editor.pointedAtom:null;
        if (!this.placed || editor.getMoveMode() == MolEditor.MOV_TRANSLATE || center != null && center.getLocation().distance(editor.getPrevPointerPos()) < editor.getStickdst() * 1.54D) {
            return false;
        }
        return editor.moveCurfrag(editor.getMoveMode() != MolEditor.MOV_NONE);
    }

    int buttonUp(int arg, boolean keep) {
        if (!this.placed) {
            return 0;
        }
        this.placed = false;
        this.release(keep, true);
        return 1;
    }

    /**
     * Moves the piece so that its location is at pos.
     */
    static void movePiece(DPoint3 pos, Molecule piece) {
        piece.moveTo(pos);
    }

    /**
     * A working copy of the template, inside a copy of its document when it has one.
     */
    static Molecule copyTemplate(Molecule template) {
        MDocument doc = template.getDocument();
        if (doc != null) {
            return (Molecule)doc.cloneDocument().getMainMoleculeGraph();
        }
        return template.cloneMolecule();
    }
}
