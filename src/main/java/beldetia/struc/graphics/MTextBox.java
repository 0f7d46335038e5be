package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A box of text. Its point, the top left corner, is its handle. The box stays upright on the
 * screen and is LINE_HEIGHT per line high and CHAR_WIDTH per character of its longest line wide.
 */
public class MTextBox extends MObject {
    private static final long serialVersionUID = 1L;
    public static final double LINE_HEIGHT = 0.6D;
    public static final double CHAR_WIDTH = 0.35D;
    private MPoint location;
    private String text;
    private int selectionStart;
    private int selectionEnd;

    public MTextBox(DPoint3 location, String text) {
        this.location = new MPoint(location, this);
        this.text = text;
    }

    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        return this.location;
    }

    public void transform(CTransform3D t) {
        this.location.transform(t);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Selects the characters from start up to end; start == end selects none.
     */
    public void setTextSelection(int start, int end) {
        this.selectionStart = start;
        this.selectionEnd = end;
    }

    public boolean hasSelection() {
        return this.selectionStart != this.selectionEnd;
    }

    public boolean isInternalSelectable() {
        return this.hasSelection();
    }

    public boolean isEmpty() {
        return this.text.length() == 0;
    }

    public double getWidth() {
        int longest = 0;
        int start = 0;
        for (int i = 0; i <= this.text.length(); ++i) {
            if (i == this.text.length() || this.text.charAt(i) == '\n') {
                longest = Math.max(longest, i - start);
                start = i + 1;
            }
        }
        return longest * CHAR_WIDTH;
    }

    public double getHeight() {
        int lines = 1;
        for (int i = 0; i < this.text.length(); ++i) {
            if (this.text.charAt(i) == '\n') {
                ++lines;
            }
        }
        return lines * LINE_HEIGHT;
    }

    /**
     * The distance from the box in screen coordinates, 0 inside it.
     */
    public double distanceFrom(double x, double y, CTransform3D rTransform) {
        DPoint3 p = this.location.getLocation();
        rTransform.transform(p);
        double dx = Math.max(Math.max(p.x - x, x - p.x - this.getWidth()), 0.0D);
        double dy = Math.max(Math.max(y - p.y, p.y - this.getHeight() - y), 0.0D);
        return Math.hypot(dx, dy);
    }
}
