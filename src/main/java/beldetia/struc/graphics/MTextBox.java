package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A box of text.
 */
public class MTextBox extends MObject {
    private static final long serialVersionUID = 1L;
    private MPoint location;
    private String text;

    public MTextBox(DPoint3 location, String text) {
        this.location = new MPoint(location);
        this.text = text;
    }

    public int getPointCount() {
        return 1;
    }

    /**
     * The top left corner of the text.
     */
    public MPoint getPoint(int i) {
        return this.location;
    }

    public void transform(CTransform3D t) {
        this.location.transform(t);
    }

    public String getText() {
        return this.text;
    }

    public boolean hasSelection() {
        return false;
    }
}
