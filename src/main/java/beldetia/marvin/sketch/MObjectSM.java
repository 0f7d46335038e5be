package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * The tool for one graphic object.
 */
public abstract class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    protected MObject object;

    void a(MObject object) {
        this.object = object;
    }
}
