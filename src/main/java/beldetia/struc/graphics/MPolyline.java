package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A line through points, with optional arrow heads at its ends (arrow end 0 is the head, at the
 * last point, 1 the tail, at the first).
 * A two-point line with a non-zero arc angle is an arc that turns counterclockwise from the first
 * point to the second by that many radians (clockwise when negative), so a positive angle below
 * pi bulges to the right of the way from the first point to the second.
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
            this.points[i] = new MPoint(points[i], this);
        }
    }

    public int getPointCount() {
        return this.points.length;
    }

    public MPoint getPoint(int i) {
        return this.points[i];
    }

    public void transform(CTransform3D t) {
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i].transform(t);
        }
    }

    /**
     * The distance from the nearest segment, or from the arc, in screen coordinates.
     */
    public double distanceFrom(double x, double y, CTransform3D rTransform) {
        DPoint3[] p = new DPoint3[this.points.length];
        for (int i = 0; i < p.length; ++i) {
            p[i] = this.points[i].getLocation();
            rTransform.transform(p[i]);
        }
        if (p.length == 2 && this.arcAngle != 0.0D) {
            return this.arcDistance(p[0], p[1], x, y);
        }
        double best = p.length == 1?segmentDistance(p[0], p[0], x, y):Double.MAX_VALUE;
        for (int i = 1; i < p.length; ++i) {
            best = Math.min(best, segmentDistance(p[i - 1], p[i], x, y));
        }
        return best;
    }

    private static double segmentDistance(DPoint3 a, DPoint3 b, double x, double y) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0.0D?0.0D:((x - a.x) * dx + (y - a.y) * dy) / length2;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return Math.hypot(a.x + t * dx - x, a.y + t * dy - y);
    }

    private double arcDistance(DPoint3 a, DPoint3 b, double x, double y) {
        double offset = 0.5D / Math.tan(this.arcAngle / 2.0D);
        double cx = (a.x + b.x) / 2.0D - (b.y - a.y) * offset;
        double cy = (a.y + b.y) / 2.0D + (b.x - a.x) * offset;
        double turn = Math.atan2(y - cy, x - cx) - Math.atan2(a.y - cy, a.x - cx);
        turn = (this.arcAngle < 0.0D?-turn:turn) % (2.0D * Math.PI);
        if (turn < 0.0D) {
            turn += 2.0D * Math.PI;
        }
        if (turn <= Math.abs(this.arcAngle)) {
            return Math.abs(Math.hypot(x - cx, y - cy) - Math.hypot(a.x - cx, a.y - cy));
        }
        return Math.min(Math.hypot(x - a.x, y - a.y), Math.hypot(x - b.x, y - b.y));
    }

    public int getArrowFlags(int end) {
        return this.arrowFlags[end];
    }

    public void setArrowFlags(int end, int flags) {
        this.arrowFlags[end] = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public double getThickness() {
        return this.thickness;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    public double getArcAngle() {
        return this.arcAngle;
    }

    public void setArcAngle(double angle) {
        this.arcAngle = angle;
    }

    /**
     * The length left out at an end, so the line stops short of what it points at. MolEditor's
     * SET_OBJECT_LINE_TAIL_SKIP sets end 0 and SET_OBJECT_LINE_HEAD_SKIP end 1.
     */
    public double getSkip(int end) {
        return this.skip[end];
    }

    public void setSkip(int end, double skip) {
        this.skip[end] = skip;
    }

    public double getArrowLength(int end) {
        return this.arrowLength[end];
    }

    public void setArrowLength(int end, double length) {
        this.arrowLength[end] = length;
    }

    public double getArrowWidth(int end) {
        return this.arrowWidth[end];
    }

    public void setArrowWidth(int end, double width) {
        this.arrowWidth[end] = width;
    }
}
