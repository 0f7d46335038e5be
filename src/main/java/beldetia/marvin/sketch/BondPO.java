/*
 * Wraps one bond as the thing under the pointer: snapping goes to its midpoint and the highlight
 * rings both end atoms. The bond tool reads the bond from it to set new flags.
 */
package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Graphics;

/**
 * A pointed bond.
 */
public class BondPO extends PointedObject {
    private MolBond bond;

    BondPO(MolBond bond) {
        this.bond = bond;
    }

    MolBond getBond() {
        return this.bond;
    }

    Object getObject() {
        return this.bond;
    }

    /**
     * The midpoint of the bond.
     */
    MPoint getSnapPoint() {
        DPoint3 p1 = this.bond.getAtom1().getLocation();
        DPoint3 p2 = this.bond.getAtom2().getLocation();
        // Each coordinate is averaged, z included; ends at (0,0,0) and (1.54,0,0) give (0.77,0,0).
        return new MPoint(new DPoint3((p1.x + p2.x) / 2.0D, (p1.y + p2.y) / 2.0D, (p1.z + p2.z) / 2.0D));
    }

    /**
     * Highlights both end atoms.
     */
    MolJoin highlight(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        // The radius is computed once, shared by both rings, and matches a pointed atom's.
        double radius = editor.getStickdst() * 1.54D;
        editor.getPainter().hilitAtom(this.bond.getAtom1(), radius, g);
        editor.getPainter().hilitAtom(this.bond.getAtom2(), radius, g);
        return join;
    }
}
