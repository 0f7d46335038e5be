/*
 * Wraps an atom array as the thing under the pointer and highlights each of its atoms with the
 * single-atom radius.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Graphics;

/**
 * A pointed pair.
 */
public class AtomPairPO extends PointedObject {
    private MolAtom[] pair;

    AtomPairPO(MolAtom[] pair) {
        this.pair = pair;
    }

    Object getObject() {
        return this.pair;
    }

    MolJoin highlight(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        // The loop covers every element, whatever the array's length.
        for (int i = 0; i < this.pair.length; ++i) {
            editor.getPainter().hilitAtom(this.pair[i], editor.getStickdst() * 1.54D, g);
        }
        return join;
    }
}
