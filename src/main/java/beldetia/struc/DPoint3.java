/*
 * A mutable point or vector with double coordinates. Equality needs all three coordinates to be
 * exactly equal, and the hash folds them into one double.
 */
package beldetia.struc;

import java.io.Serializable;

public class DPoint3 implements Serializable {
    private static final long serialVersionUID = 1L;
    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public double distance(DPoint3 p) {
        double dx = this.x - p.x;
        double dy = this.y - p.y;
        double dz = this.z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public boolean equals(Object o) {
        // Uses == on each coordinate, so a point with any NaN coordinate never equals anything.
        return o instanceof DPoint3 && ((DPoint3)o).x == this.x && ((DPoint3)o).y == this.y && ((DPoint3)o).z == this.z;
    }

    public int hashCode() {
        // Different points can share a hash: (31,0,0) and (0,1,0) both sum to 31.
        return new Double(this.x + 31.0D * this.y + 961.0D * this.z).hashCode();
    }
}
