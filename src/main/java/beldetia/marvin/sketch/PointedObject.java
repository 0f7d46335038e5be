package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.Molecule;

import java.awt.Graphics;

/**
 * The thing under the pointer.
 */
public abstract class PointedObject {
    abstract Object getObject();

    /**
     * The point to snap to, or null.
     */
    MPoint getSnapPoint() {
        return null;
    }

    /**
     * Highlights the pointed thing and returns the join to hint with.
     */
    MolJoin highlight(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        return join;
    }
}
