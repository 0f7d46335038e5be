package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.Serializable;

/**
 * A tool of the editor. The defaults: no molecule, no overlay, nothing on pointer events, atoms,
 * bonds, objects and sgroups hit-testable, no atom pairs, join hints drawn by highlighting the
 * joined atoms.
 */
public abstract class SketchMode implements Serializable {
    private static final long serialVersionUID = 1L;
    protected MolEditor editor;

    protected SketchMode() {
    }

    protected SketchMode(MolEditor editor) {
        this.editor = editor;
    }

    void setEditor(MolEditor editor) {
        this.editor = editor;
    }

    Molecule getMolecule() {
        return null;
    }

    void reset() {
    }

    void beforePaint() {
    }

    int buttonUp(int arg, boolean keep) {
        return 0;
    }

    int modifiersChanged(int modifiers) {
        return 0;
    }

    boolean pointerMoved(int arg) {
        return false;
    }

    boolean pointerDragged(int arg) {
        return false;
    }

    int buttonDown(boolean second, int arg) {
        return 0;
    }

    boolean deletesSelection() {
        return false;
    }

    boolean isJoining() {
        return true;
    }

    boolean hasOverlay() {
        return false;
    }

    void paintOnTop(Graphics g) {
    }

    void paintOverlay(Graphics g) {
    }

    void paintJoinHints(MolJoin join, MolPainter painter, Molecule mol, MoleculeGraph shown, double stick, Graphics g) {
        MolAtom[] pairs = join.getPairs();
        for (int i = 0; pairs != null && i < pairs.length; i += 2) {
            painter.hilitAtom(pairs[i], stick, g);
        }
    }

    SelectUtil getSelectUtil() {
        return null;
    }

    boolean canPointAtoms() {
        return true;
    }

    MolAtom[] getPointableAtoms(MoleculeGraph mol) {
        MoleculeGraph union = mol.getGraphUnion();
        MolAtom[] atoms = new MolAtom[union.getAtomCount()];
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i] = union.getAtom(i);
        }
        return atoms;
    }

    boolean canPointBonds() {
        return true;
    }

    MolBond[] getPointableBonds(MoleculeGraph mol) {
        MoleculeGraph union = mol.getGraphUnion();
        MolBond[] bonds = new MolBond[union.getBondCount()];
        for (int i = 0; i < bonds.length; ++i) {
            bonds[i] = union.getBond(i);
        }
        return bonds;
    }

    boolean canPointAtomPairs() {
        return false;
    }

    MolAtom[][] getAtomPairs(MoleculeGraph mol) {
        return new MolAtom[0][];
    }

    double getAtomPairDistance() {
        return 0.0D;
    }

    boolean canPointObjects() {
        return true;
    }

    boolean canPointSgroups() {
        return true;
    }

    /**
     * Starts a press of a tool: no drag yet, and what is under the pointer, fresh.
     */
    PointedObject press() {
        this.editor.dragged = false;
        this.editor.setPointedState(false);
        return this.editor.getPointedObject();
    }

    /**
     * Ends a press of a structure tool. A kept change becomes one undo step. A press that is not
     * kept (ENDDRAG false) drops the bond being drawn and brings the pending piece back. The
     * floating fragment, the move state and the drag go either way.
     */
    void release(boolean keep, boolean changed) {
        MolEditor editor = this.editor;
        if (keep && changed) {
            editor.historize();
        } else if (!keep && editor.pendingMol != null) {
            editor.setPiece(editor.pendingMol, null);
            editor.pendingMol = null;
        }
        editor.clearCurfrag();
        editor.curfragJoin = null;
        editor.bondrawMode = false;
        editor.setMoveMode(MolEditor.MOV_NONE, false);
        editor.pointedAtom = null;
        editor.dragged = false;
        if (keep) {
            editor.setPointedState(false);
        } else {
            editor.setPointedObject(null);
        }
    }
}
