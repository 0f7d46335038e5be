package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics;

/**
 * A pointed sgroup. b is set when the pointer is on its data label.
 */
public class SgroupPO extends PointedObject {
    boolean b;
    private Sgroup sgroup;

    SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    Sgroup a() {
        return this.sgroup;
    }

    Object b() {
        return this.sgroup;
    }

    MolJoin a(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        editor.getPainter().hilitSgroup(editor.getMol(), this.sgroup, g);
        return join;
    }
}
