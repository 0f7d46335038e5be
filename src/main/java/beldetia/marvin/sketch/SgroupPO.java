package beldetia.marvin.sketch;

import beldetia.struc.Sgroup;

/**
 * A pointed sgroup.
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
}
