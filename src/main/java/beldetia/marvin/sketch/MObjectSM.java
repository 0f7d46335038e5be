package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * The tool for one graphic object. A press on a handle of an object in the document drags that
 * point; a press elsewhere puts a copy of the object, its first point at the pointer, into the
 * document, and a drag takes the copy's last point along. The dragged point snaps to another
 * object's handle or an atom. The release makes the change one undo step. Loaded by name, so it
 * has a public no-argument constructor.
 */
public class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    protected MObject object;
    /**
     * The object whose point is dragged, from the press to the release.
     */
    private MObject owner;
    private boolean changed;

    public MObjectSM() {
    }

    void setObject(MObject object) {
        this.object = object;
    }

    void reset() {
        this.owner = null;
        this.changed = false;
    }

    int buttonDown(boolean second, int arg) {
        MDocument doc = this.editor.getDocument();
        MPoint handle = this.press() instanceof MObjectPO?this.editor.getMPointerPos(true):null;
        for (int i = 0; handle != null && i < doc.getObjectCount(); ++i) {
            if (handle.isChildOf(doc.getObject(i))) {
                this.owner = doc.getObject(i);
            }
        }
        if (handle == null) {
            this.owner = this.object.cloneObject();
            DPoint3 pointer = this.editor.getMPointerPos(false).getLocation();
            MPoint first = this.owner.getPoint(0);
            CTransform3D t = new CTransform3D();
            t.setTranslation(pointer.x - first.getX(), pointer.y - first.getY(), pointer.z - first.getZ());
            this.owner.transform(t);
            doc.addObject(this.owner);
            handle = this.owner.getPoint(this.owner.getPointCount() - 1);
            this.changed = true;
        }
        doc.setDraggedObject(handle);
        return 1;
    }

    /**
     * Moves the dragged point to the pointed handle or atom, or to the pointer when nothing or
     * only the dragged object is pointed.
     */
    boolean pointerDragged(int arg) {
        MPoint dragged = (MPoint)this.editor.getDocument().getDraggedObject();
        if (dragged == null) {
            return false;
        }
        this.editor.setPointedState(false);
        MPoint target = this.editor.getMPointerPos(false);
        dragged.setLocation(target.isChildOf(this.owner)?this.editor.getPointerPos():target.getLocation());
        this.changed = true;
        return true;
    }

    int buttonUp(int arg, boolean keep) {
        if (this.editor.getDocument().getDraggedObject() == null) {
            return 0;
        }
        this.editor.getDocument().setDraggedObject(null);
        this.editor.dragged = false;
        if (keep && this.changed) {
            this.editor.historize();
        }
        this.reset();
        return 1;
    }
}
