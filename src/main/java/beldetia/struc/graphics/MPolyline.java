package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A line through points, with optional arrow heads at its ends.
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;
    private MPoint[] points;
    private int[] arrowFlags = new int[2];
    private int flags;
    private double thickness;
    private double arcAngle;
    private double[] skip = new double[2];
    private double[] arrowLength = new double[2];
    private double[] arrowWidth = new double[2];

    public MPolyline(DPoint3[] points) {
        this.points = new MPoint[points.length];
        for (int i = 0; i < points.length; ++i) {
            this.points[i] = new MPoint(points[i]);
        }
    }

    public int getPointCount() {
        return this.points.length;
    }

    public MPoint getPoint(int i) {
        return this.points[i];
    }

    public int getArrowFlags(int end) {
        return this.arrowFlags[end];
    }

    public double getThickness() {
        return this.thickness;
    }

    public void setArrowFlags(int end, int flags) {
        this.arrowFlags[end] = flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    public void setArcAngle(double angle) {
        this.arcAngle = angle;
    }

    public void setSkip(int end, double skip) {
        this.skip[end] = skip;
    }

    public void setArrowLength(int end, double length) {
        this.arrowLength[end] = length;
    }

    public void setArrowWidth(int end, double width) {
        this.arrowWidth[end] = width;
    }
}
