package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * A pointed object.
 */
public class MObjectPO extends PointedObject {
    private MObject object;

    MObjectPO(MObject object) {
        this.object = object;
    }

    MObject a() {
        return this.object;
    }

    Object b() {
        return this.object;
    }
}
