/*
 * A single point object that copies its coordinates in and out, so no caller holds its stored
 * DPoint3. It is its own only point, measures pointer distance after the view rotation, and climbs
 * its parent chain to answer isChildOf.
 */
package beldetia.struc;

/**
 * A point object. A point of a polyline or a text box is also its handle and knows its parent.
 */
public class MPoint extends MObject {
    private static final long serialVersionUID = 1L;
    private DPoint3 location;
    private MObject parent;

    public MPoint(DPoint3 p) {
        this.location = new DPoint3(p);
    }

    public MPoint(DPoint3 p, MObject parent) {
        this.location = new DPoint3(p);
        this.parent = parent;
    }

    public double getX() {
        return this.location.x;
    }

    public double getY() {
        return this.location.y;
    }

    public double getZ() {
        return this.location.z;
    }

    public DPoint3 getLocation() {
        // Changing the returned copy does not move the point; setLocation or transform do.
        return new DPoint3(this.location);
    }

    public void setLocation(DPoint3 p) {
        this.location = new DPoint3(p);
    }

    public int getPointCount() {
        return 1;
    }

    public MPoint getPoint(int i) {
        return this;
    }

    public double distanceFrom(double x, double y, CTransform3D rTransform) {
        DPoint3 p = this.getLocation();
        rTransform.transform(p);
        // Only x and y after rotation count, so depth is ignored. Example: a rotated location
        // (3,4,z) and pointer (0,0) give 5.
        return Math.sqrt((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y));
    }

    public boolean isChildOf(MObject parent) {
        // True for the direct parent or any ancestor reached through parents' own isChildOf.
        return this.parent != null && (this.parent == parent || this.parent.isChildOf(parent));
    }

    public void transform(CTransform3D t) {
        t.transform(this.location);
    }
}
