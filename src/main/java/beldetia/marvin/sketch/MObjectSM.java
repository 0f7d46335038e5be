package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * The tool for one graphic object: a press puts a copy of the object, its first point at the
 * pointer, into the document as one undo step. Loaded by name, so it has a public no-argument
 * constructor.
 */
public class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    protected MObject object;

    public MObjectSM() {
    }

    void a(MObject object) {
        this.object = object;
    }

    int g_(boolean second, int arg) {
        MObject copy = this.object.cloneObject();
        DPoint3 pointer = this.editor.getPointerPos();
        MPoint first = copy.getPoint(0);
        CTransform3D t = new CTransform3D();
        t.setTranslation(pointer.x - first.getX(), pointer.y - first.getY(), pointer.z - first.getZ());
        copy.transform(t);
        this.editor.getDocument().addObject(copy);
        this.editor.historize();
        return 1;
    }
}
