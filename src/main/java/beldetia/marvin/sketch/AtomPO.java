/*
 * Wraps one atom as the thing under the pointer, so the editor can snap to its location and draw a
 * highlight around it.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Graphics;

/**
 * A pointed atom.
 */
public class AtomPO extends PointedObject {
    private MolAtom atom;

    AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    MolAtom getAtom() {
        return this.atom;
    }

    Object getObject() {
        return this.atom;
    }

    MPoint getSnapPoint() {
        return new MPoint(this.atom.getLocation());
    }

    MolJoin highlight(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        // The ring radius is the stick distance times 1.54, and the join passes back unchanged.
        editor.getPainter().hilitAtom(this.atom, editor.getStickdst() * 1.54D, g);
        return join;
    }
}
