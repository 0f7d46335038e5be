package beldetia.struc;

import java.awt.Color;
import java.io.Serializable;

/**
 * An object of a document.
 */
public abstract class MObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean selected;
    private Color color;
    private Color lineColor;
    private Color background;

    public boolean isEmpty() {
        return false;
    }

    /**
     * The object holds a selection of its own, such as selected text.
     */
    public boolean isInternalSelectable() {
        return false;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPointCount() {
        return 0;
    }

    public MPoint getPoint(int i) {
        return null;
    }

    /**
     * The handle points that the pointer can take.
     */
    public int getPointRefCount() {
        return this.getPointCount();
    }

    public MPoint getPointRef(int i) {
        return this.getPoint(i);
    }

    /**
     * The distance from (x, y) in screen coordinates, rTransform being the view rotation.
     */
    public double distanceFrom(double x, double y, CTransform3D rTransform) {
        return Double.MAX_VALUE;
    }

    public boolean isChildOf(MObject parent) {
        return false;
    }

    public void transform(CTransform3D t) {
    }

    /**
     * A deep copy that belongs to no document.
     */
    public MObject cloneObject() {
        return (MObject)MDocument.copyOf(this);
    }

    public Color getColor() {
        return this.color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getLineColor() {
        return this.lineColor;
    }

    public void setLineColor(Color color) {
        this.lineColor = color;
    }

    public Color getBackground() {
        return this.background;
    }

    public void setBackground(Color color) {
        this.background = color;
    }
}
