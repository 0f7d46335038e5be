package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A pointed object, or one handle point of an object. The document highlights it.
 */
public class MObjectPO extends PointedObject {
    private MObject object;

    MObjectPO(MObject object) {
        this.object = object;
    }

    MObject getMObject() {
        return this.object;
    }

    Object getObject() {
        return this.object;
    }

    /**
     * The handle, when a handle point is pointed.
     */
    MPoint getSnapPoint() {
        return this.object instanceof MPoint?(MPoint)this.object:null;
    }
}
