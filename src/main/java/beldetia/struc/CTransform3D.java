/*
 * Stores an affine 3D map as a 3x3 matrix plus a translation column, and applies it to points in
 * place. setRotation and setScale change only the matrix part. setRotationCenter reads that
 * matrix, so it must come after them if the rotation is to act about the given point. mul composes
 * two transforms with the argument applied first, and invert fills this with another transform's
 * inverse.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * An affine 3D transform: a 3x3 matrix m and a translation (m03, m13, m23). mul(t) makes this
 * this·t, so t acts first.
 */
public class CTransform3D implements Serializable {
    private static final long serialVersionUID = 1L;
    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;

    public CTransform3D() {
        // A new transform starts as the identity, so it leaves points unchanged until it is set.
        this.setIdentity();
    }

    public void setIdentity() {
        this.m00 = this.m11 = this.m22 = 1.0D;
        this.m01 = this.m02 = this.m03 = 0.0D;
        this.m10 = this.m12 = this.m13 = 0.0D;
        this.m20 = this.m21 = this.m23 = 0.0D;
    }

    public void setTranslation(double x, double y, double z) {
        this.m03 = x;
        this.m13 = y;
        this.m23 = z;
    }

    public void setTranslation(DPoint3 t) {
        this.setTranslation(t.x, t.y, t.z);
    }

    /**
     * Sets the matrix part to a rotation by angle (radians) about the axis; the translation stays.
     */
    public void setRotation(double ax, double ay, double az, double angle) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis has no direction, so it is replaced by z with angle 0, which gives the
        // identity matrix.
        if (len == 0.0D) {
            ax = 0.0D;
            ay = 0.0D;
            az = 1.0D;
            angle = 0.0D;
        } else {
            // The axis is normalised because Rodrigues' rotation formula below needs a unit axis.
            // Example: axis (0,0,1) and angle pi/2 give c=0, s=1 and t=1. That makes m00=0,
            // m01=-1, m10=1, m11=0 and m22=1, so (1,0,0) goes to (0,1,0).
            ax /= len;
            ay /= len;
            az /= len;
        }
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1.0D - c;
        this.m00 = t * ax * ax + c;
        this.m01 = t * ax * ay - s * az;
        this.m02 = t * ax * az + s * ay;
        this.m10 = t * ax * ay + s * az;
        this.m11 = t * ay * ay + c;
        this.m12 = t * ay * az - s * ax;
        this.m20 = t * ax * az - s * ay;
        this.m21 = t * ay * az + s * ax;
        this.m22 = t * az * az + c;
    }

    /**
     * Sets the translation so that the matrix part acts about center.
     */
    public void setRotationCenter(DPoint3 center) {
        // The translation becomes centre minus M·centre, so the centre maps to itself. Example:
        // with the pi/2 z-rotation and centre (1,0,0), M·centre is (0,1,0) and the translation is
        // (1,-1,0). The point (2,0,0) then goes to (0,2,0)+(1,-1,0) = (1,1,0).
        this.m03 = center.x - (this.m00 * center.x + this.m01 * center.y + this.m02 * center.z);
        this.m13 = center.y - (this.m10 * center.x + this.m11 * center.y + this.m12 * center.z);
        this.m23 = center.z - (this.m20 * center.x + this.m21 * center.y + this.m22 * center.z);
    }

    public void setScale(double scale) {
        // Only the matrix part is scaled and repeated calls multiply. If this runs after
        // setRotationCenter, the centre no longer stays fixed.
        this.m00 *= scale;
        this.m01 *= scale;
        this.m02 *= scale;
        this.m10 *= scale;
        this.m11 *= scale;
        this.m12 *= scale;
        this.m20 *= scale;
        this.m21 *= scale;
        this.m22 *= scale;
    }

    public void mul(CTransform3D t) {
        // Every entry is computed into a local before any is stored, because the formulas read
        // this's old entries. This also keeps mul(this) correct. The new translation is
        // M·t.translation + this.translation, which means t is applied first.
        double a00 = this.m00 * t.m00 + this.m01 * t.m10 + this.m02 * t.m20;
        double a01 = this.m00 * t.m01 + this.m01 * t.m11 + this.m02 * t.m21;
        double a02 = this.m00 * t.m02 + this.m01 * t.m12 + this.m02 * t.m22;
        double a03 = this.m00 * t.m03 + this.m01 * t.m13 + this.m02 * t.m23 + this.m03;
        double a10 = this.m10 * t.m00 + this.m11 * t.m10 + this.m12 * t.m20;
        double a11 = this.m10 * t.m01 + this.m11 * t.m11 + this.m12 * t.m21;
        double a12 = this.m10 * t.m02 + this.m11 * t.m12 + this.m12 * t.m22;
        double a13 = this.m10 * t.m03 + this.m11 * t.m13 + this.m12 * t.m23 + this.m13;
        double a20 = this.m20 * t.m00 + this.m21 * t.m10 + this.m22 * t.m20;
        double a21 = this.m20 * t.m01 + this.m21 * t.m11 + this.m22 * t.m21;
        double a22 = this.m20 * t.m02 + this.m21 * t.m12 + this.m22 * t.m22;
        double a23 = this.m20 * t.m03 + this.m21 * t.m13 + this.m22 * t.m23 + this.m23;
        this.m00 = a00;
        this.m01 = a01;
        this.m02 = a02;
        this.m03 = a03;
        this.m10 = a10;
        this.m11 = a11;
        this.m12 = a12;
        this.m13 = a13;
        this.m20 = a20;
        this.m21 = a21;
        this.m22 = a22;
        this.m23 = a23;
    }

    /**
     * Makes this the inverse of t.
     */
    public void invert(CTransform3D t) {
        // These are the cofactors of t's matrix, so the inverse matrix is the adjugate divided by
        // the determinant. A determinant of 0 gives infinite or NaN entries through double
        // division and throws nothing.
        double c00 = t.m11 * t.m22 - t.m12 * t.m21;
        double c01 = t.m02 * t.m21 - t.m01 * t.m22;
        double c02 = t.m01 * t.m12 - t.m02 * t.m11;
        double c10 = t.m12 * t.m20 - t.m10 * t.m22;
        double c11 = t.m00 * t.m22 - t.m02 * t.m20;
        double c12 = t.m02 * t.m10 - t.m00 * t.m12;
        double c20 = t.m10 * t.m21 - t.m11 * t.m20;
        double c21 = t.m01 * t.m20 - t.m00 * t.m21;
        double c22 = t.m00 * t.m11 - t.m01 * t.m10;
        double det = t.m00 * c00 + t.m01 * c10 + t.m02 * c20;
        // t's translation is saved before any field is written, because t may be this.
        double x = t.m03;
        double y = t.m13;
        double z = t.m23;
        this.m00 = c00 / det;
        this.m01 = c01 / det;
        this.m02 = c02 / det;
        this.m10 = c10 / det;
        this.m11 = c11 / det;
        this.m12 = c12 / det;
        this.m20 = c20 / det;
        this.m21 = c21 / det;
        this.m22 = c22 / det;
        // The inverse translation is minus the new inverse matrix times the old translation, using
        // the entries just stored.
        this.m03 = -(this.m00 * x + this.m01 * y + this.m02 * z);
        this.m13 = -(this.m10 * x + this.m11 * y + this.m12 * z);
        this.m23 = -(this.m20 * x + this.m21 * y + this.m22 * z);
    }

    public void transform(DPoint3 p) {
        // Locals keep p's old x and y for the y and z rows before p is overwritten.
        double x = this.m00 * p.x + this.m01 * p.y + this.m02 * p.z + this.m03;
        double y = this.m10 * p.x + this.m11 * p.y + this.m12 * p.z + this.m13;
        double z = this.m20 * p.x + this.m21 * p.y + this.m22 * p.z + this.m23;
        p.x = x;
        p.y = y;
        p.z = z;
    }
}
