package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics;

/**
 * A pointed sgroup. labelHit is set when the pointer is on its data label.
 */
public class SgroupPO extends PointedObject {
    boolean labelHit;
    private Sgroup sgroup;

    SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    Sgroup getSgroup() {
        return this.sgroup;
    }

    Object getObject() {
        return this.sgroup;
    }

    MolJoin highlight(Graphics g, SketchMode mode, MolJoin join, Molecule piece, MolEditor editor) {
        editor.getPainter().hilitSgroup(editor.getMol(), this.sgroup, g);
        return join;
    }
}
