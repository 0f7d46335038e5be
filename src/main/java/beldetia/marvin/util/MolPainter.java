package beldetia.marvin.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * The view of a structure: corner, scale and rotation. Screen coordinates are the rotation
 * applied to molecule coordinates; a pixel is corner + screen * scale / 1.54 with y flipped.
 */
public class MolPainter implements Serializable {
    private static final long serialVersionUID = 1L;
    private Point corner = new Point(0, 0);
    private double scale = 28.0D;
    private CTransform3D rTransform = new CTransform3D();
    private CTransform3D invRTransform = new CTransform3D();
    private MolPainterCommon common = new MolPainterCommon();

    public Point getCorner() {
        return new Point(this.corner);
    }

    public void setCorner(Point corner) {
        this.corner = new Point(corner);
    }

    /**
     * The live view rotation, molecule to screen coordinates.
     */
    public CTransform3D getRTransformRef() {
        return this.rTransform;
    }

    /**
     * The inverse of the view rotation as it is now.
     */
    public CTransform3D getInvRTransformRef() {
        this.invRTransform.invert(this.rTransform);
        return this.invRTransform;
    }

    public CTransform3D getInvRTransform() {
        CTransform3D t = new CTransform3D();
        t.invert(this.rTransform);
        return t;
    }

    public void getInvRTransform(CTransform3D out) {
        out.invert(this.rTransform);
    }

    public void setIdentityTransform() {
        this.rTransform.setIdentity();
    }

    /**
     * Pixels per 1.54 units.
     */
    public double getScale() {
        return this.scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public MolPainterCommon getCommon() {
        return this.common;
    }

    /**
     * Min x, y, z then max x, y, z of the atoms, in molecule coordinates.
     */
    public double[] preCalcBounds(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        double[] bounds = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < union.getAtomCount(); ++i) {
            MolAtom atom = union.getAtom(i);
            double[] p = new double[]{atom.getX(), atom.getY(), atom.getZ()};
            for (int k = 0; k < 3; ++k) {
                bounds[k] = Math.min(bounds[k], p[k]);
                bounds[k + 3] = Math.max(bounds[k + 3], p[k]);
            }
        }
        return bounds;
    }

    /**
     * Molecule to pixel coordinates in place, without the corner.
     */
    public void calcGP(DPoint3 p) {
        this.rTransform.transform(p);
        p.x = p.x * this.scale / 1.54D;
        p.y = -p.y * this.scale / 1.54D;
    }

    public void paintDocument(Graphics g, MDocument doc, MSelectionDocument selection) {
    }

    public void paintMolecule(Graphics g, MoleculeGraph mol) {
    }

    public void rot2dPic(DPoint3 center, double radius, double angle, Graphics g) {
    }

    public void rot3dPic(DPoint3 center, double radius, double spinX, double spinY, double spinAngle, Graphics g) {
    }

    public void movPic(DPoint3 center, double radius, Graphics g) {
    }

    public void hilitSgroup(Molecule mol, Sgroup sgroup, Graphics g) {
    }

    public void hilitAtom(MolAtom atom, double radius, Graphics g) {
    }

    public Rectangle getDataLabelBounds(DataSgroup sgroup) {
        return new Rectangle();
    }
}
