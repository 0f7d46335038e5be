package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.Molecule;

import java.awt.Graphics;

/**
 * The thing under the pointer.
 */
public abstract class PointedObject {
    abstract Object b();

    MPoint c() {
        return null;
    }

    MolJoin a(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        return join;
    }
}
