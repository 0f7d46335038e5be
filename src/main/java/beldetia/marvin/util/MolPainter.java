package beldetia.marvin.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.Serializable;

/**
 * A plain stand-in for the full structure renderer: bonds as lines, labels as text, highlights
 * and rings as circles and boxes.
 * It keeps the view of a structure: corner, scale and rotation. Screen coordinates are the
 * rotation applied to molecule coordinates; a pixel is corner + screen * scale / 1.54 with y
 * flipped.
 */
public class MolPainter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final FontRenderContext FRC = new FontRenderContext(null, false, false);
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


    /**
     * Paints the objects in order: the chemical struct as a molecule, polylines, text boxes.
     * Selected objects and those of selection are painted in the highlight colour, and so are the
     * atoms of selection's molecule.
     */
    public void paintDocument(Graphics g, MDocument doc, MSelectionDocument selection) {
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject object = doc.getObject(i);
            boolean selected = this.common.isSelectionShown() && (object.isSelected() || selection != null && selection.indexOf(object) >= 0);
            if (object instanceof MChemicalStruct) {
                this.paintGraph(g, ((MChemicalStruct)object).getMoleculeGraph(), selection != null?selection.getMainMoleculeGraph():null);
            } else if (object instanceof MPolyline) {
                this.paintPolyline(g, (MPolyline)object, selected);
            } else if (object instanceof MTextBox) {
                this.paintTextBox(g, (MTextBox)object, selected);
            }
        }
    }

    public void paintMolecule(Graphics g, MoleculeGraph mol) {
        this.paintGraph(g, mol, null);
    }

    /**
     * Selected atoms get a disc under the bonds and their labels in the highlight colour; a bond
     * between two of them is drawn in it. Labels come last, on a box of the label background.
     */
    private void paintGraph(Graphics g, MoleculeGraph mol, MoleculeGraph selection) {
        MoleculeGraph union = mol.getGraphUnion();
        int halo = (int)Math.max(3.0D, this.scale * 0.18D);
        g.setColor(MolPainterCommon.HILITE_COLOR);
        for (int i = 0; i < union.getAtomCount(); ++i) {
            if (this.isSelected(union.getAtom(i), selection)) {
                DPoint3 p = this.toPixel(union.getAtom(i).getLocation());
                g.fillOval((int)Math.round(p.x) - halo, (int)Math.round(p.y) - halo, 2 * halo, 2 * halo);
            }
        }
        for (int i = 0; i < union.getBondCount(); ++i) {
            MolBond bond = union.getBond(i);
            if (bond.getAtom1().getAtno() == MolAtom.LONE_PAIR || bond.getAtom2().getAtno() == MolAtom.LONE_PAIR) {
                continue;
            }
            boolean selected = this.isSelected(bond.getAtom1(), selection) && this.isSelected(bond.getAtom2(), selection);
            this.paintBond(g, bond, selected?MolPainterCommon.HILITE_COLOR:MolPainterCommon.BOND_COLOR);
        }
        Font font = this.font(0.45D);
        Font small = this.font(0.3D);
        for (int i = 0; i < union.getAtomCount(); ++i) {
            MolAtom atom = union.getAtom(i);
            this.paintAtom(g, atom, this.isSelected(atom, selection)?MolPainterCommon.HILITE_COLOR:MolPainterCommon.LABEL_COLOR, font, small);
        }
        if (mol instanceof Molecule) {
            Molecule m = (Molecule)mol;
            for (int i = 0; i < m.getSgroupCount(); ++i) {
                if (m.getSgroup(i) instanceof DataSgroup) {
                    this.paintDataLabel(g, (DataSgroup)m.getSgroup(i));
                }
            }
            RxnMolecule reaction = RxnMolecule.getReaction(m);
            DPoint3[] arrow = reaction != null?reaction.getReactionArrow():null;
            if (arrow != null) {
                DPoint3 tail = this.toPixel(arrow[0]);
                DPoint3 head = this.toPixel(arrow[1]);
                g.setColor(MolPainterCommon.BOND_COLOR);
                this.line(g, tail.x, tail.y, head.x, head.y);
                this.arrowHead(g, head, tail);
            }
            if (this.common.isStereoFlagShown() && m.isAbsStereo() && union.getAtomCount() > 0) {
                double[] box = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
                for (int i = 0; i < union.getAtomCount(); ++i) {
                    DPoint3 p = this.toPixel(union.getAtom(i).getLocation());
                    box[0] = Math.min(box[0], p.x);
                    box[1] = Math.max(box[1], p.x);
                    box[2] = Math.max(box[2], p.y);
                }
                g.setFont(small);
                FontMetrics fm = g.getFontMetrics();
                g.setColor(MolPainterCommon.LABEL_COLOR);
                String word = "Absolute";
                g.drawString(word, (int)Math.round((box[0] + box[1]) / 2.0D) - fm.stringWidth(word) / 2, (int)Math.round(box[2]) + font.getSize() + fm.getAscent());
            }
        }
    }

    private boolean isSelected(MolAtom atom, MoleculeGraph selection) {
        return this.common.isSelectionShown() && (atom.isSelected() || selection != null && selection.contains(atom));
    }

    /**
     * A lone pair as a colon (its bond is not drawn). The symbol for atoms other than carbon and
     * bonded generic atoms (the ends of a bond tool's piece), and for lone atoms; the charge at the upper right,
     * the map number at the lower right and a link node's repetition range below.
     */
    private void paintAtom(Graphics g, MolAtom atom, Color color, Font font, Font small) {
        DPoint3 p = this.toPixel(atom.getLocation());
        int x = (int)Math.round(p.x);
        int y = (int)Math.round(p.y);
        int half = 0;
        if (atom.getAtno() == MolAtom.LONE_PAIR) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(":", x - g.getFontMetrics().stringWidth(":") / 2, y + g.getFontMetrics().getAscent() / 2);
            return;
        }
        if (atom.getAtno() != 6 && atom.getAtno() != 0 || atom.getBondCount() == 0) {
            String label = atom.getSymbol();
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(label);
            int h = fm.getAscent() + fm.getDescent();
            g.setColor(this.common.getLabelBackground());
            g.fillRect(x - w / 2 - 1, y - h / 2, w + 2, h);
            g.setColor(color);
            g.drawString(label, x - w / 2, y - h / 2 + fm.getAscent());
            half = w / 2 + 1;
        }
        g.setFont(small);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(color);
        int charge = atom.getCharge();
        if (charge != 0) {
            String text = (Math.abs(charge) == 1?"":String.valueOf(Math.abs(charge))) + (charge > 0?"+":"-");
            g.drawString(text, x + half + 1, y - 1);
        }
        if (atom.getAtomMap() != 0) {
            g.drawString(":" + atom.getAtomMap(), x + half + 1, y + fm.getAscent());
        }
        if (atom.getMaxRepetitions() > 1 || atom.getMinRepetitions() != 1) {
            String range = atom.getMinRepetitions() + "-" + atom.getMaxRepetitions();
            g.drawString(range, x - fm.stringWidth(range) / 2, y + font.getSize() / 2 + fm.getAscent());
        }
    }

    /**
     * Double and aromatic bonds get their second line on the side of the neighbours, or a
     * centred pair when there are none; wedges start narrow at the first atom.
     */
    private void paintBond(Graphics g, MolBond bond, Color color) {
        DPoint3 a = this.toPixel(bond.getAtom1().getLocation());
        DPoint3 b = this.toPixel(bond.getAtom2().getLocation());
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0.0D) {
            return;
        }
        double d = Math.max(3.0D, this.scale * 0.12D);
        double nx = -dy / len * d;
        double ny = dx / len * d;
        int flags = bond.getFlags();
        int type = flags & 7;
        g.setColor(color);
        if (bond.isArrow()) {
            this.line(g, a.x, a.y, b.x, b.y);
            this.arrowHead(g, b, a);
        } else if (type == 1 && (flags & 24) != 0) {
            this.paintWedge(g, a, b, nx * 0.6D, ny * 0.6D, flags & 24);
        } else if (type == 2 || type == 4) {
            double side = this.sideOf(bond, a, nx, ny);
            if (side == 0.0D) {
                this.line(g, a.x - nx / 2.0D, a.y - ny / 2.0D, b.x - nx / 2.0D, b.y - ny / 2.0D);
                this.secondLine(g, a.x + nx / 2.0D, a.y + ny / 2.0D, b.x + nx / 2.0D, b.y + ny / 2.0D, type == 4);
            } else {
                double sx = dx / len * d;
                double sy = dy / len * d;
                this.line(g, a.x, a.y, b.x, b.y);
                this.secondLine(g, a.x + side * nx + sx, a.y + side * ny + sy, b.x + side * nx - sx, b.y + side * ny - sy, type == 4);
            }
        } else if (type == 3) {
            this.line(g, a.x, a.y, b.x, b.y);
            this.line(g, a.x + nx, a.y + ny, b.x + nx, b.y + ny);
            this.line(g, a.x - nx, a.y - ny, b.x - nx, b.y - ny);
        } else {
            this.line(g, a.x, a.y, b.x, b.y);
        }
    }

    /**
     * 1 or -1 for the side of (nx, ny) where the other neighbours of the bond's atoms lie, 0
     * when they balance or there are none.
     */
    private double sideOf(MolBond bond, DPoint3 a, double nx, double ny) {
        double sum = 0.0D;
        for (int e = 0; e < 2; ++e) {
            MolAtom atom = e == 0?bond.getAtom1():bond.getAtom2();
            for (int i = 0; i < atom.getBondCount(); ++i) {
                MolBond other = atom.getBond(i);
                if (other != bond) {
                    DPoint3 p = this.toPixel(other.getOtherAtom(atom).getLocation());
                    sum += (p.x - a.x) * nx + (p.y - a.y) * ny;
                }
            }
        }
        return sum > 0.5D?1.0D:(sum < -0.5D?-1.0D:0.0D);
    }

    private void secondLine(Graphics g, double x1, double y1, double x2, double y2, boolean dashed) {
        if (!dashed) {
            this.line(g, x1, y1, x2, y2);
            return;
        }
        int n = (int)(Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)) / 3.0D);
        for (int k = 0; k < n; k += 2) {
            double t1 = (double)k / n;
            double t2 = (double)(k + 1) / n;
            this.line(g, x1 + (x2 - x1) * t1, y1 + (y2 - y1) * t1, x1 + (x2 - x1) * t2, y1 + (y2 - y1) * t2);
        }
    }

    /**
     * Up (8) is a filled triangle, down (16) a hashed one, either (24) an outlined one; (wx, wy)
     * is half the width at the second atom.
     */
    private void paintWedge(Graphics g, DPoint3 a, DPoint3 b, double wx, double wy, int stereo) {
        if (stereo == 16) {
            int n = Math.max(3, (int)(a.distance(b) / 4.0D));
            for (int k = 1; k <= n; ++k) {
                double t = (double)k / n;
                double cx = a.x + (b.x - a.x) * t;
                double cy = a.y + (b.y - a.y) * t;
                this.line(g, cx - wx * t, cy - wy * t, cx + wx * t, cy + wy * t);
            }
            return;
        }
        int[] xs = new int[]{(int)Math.round(a.x), (int)Math.round(b.x + wx), (int)Math.round(b.x - wx)};
        int[] ys = new int[]{(int)Math.round(a.y), (int)Math.round(b.y + wy), (int)Math.round(b.y - wy)};
        if (stereo == 8) {
            g.fillPolygon(xs, ys, 3);
        } else {
            g.drawPolygon(xs, ys, 3);
        }
    }

    /**
     * A filled head with its tip at tip, pointing away from from.
     */
    private void arrowHead(Graphics g, DPoint3 tip, DPoint3 from) {
        double len = tip.distance(from);
        if (len == 0.0D) {
            return;
        }
        double size = Math.max(5.0D, this.scale * 0.3D);
        double ux = (tip.x - from.x) / len * size;
        double uy = (tip.y - from.y) / len * size;
        int[] xs = new int[]{(int)Math.round(tip.x), (int)Math.round(tip.x - ux - uy / 2.0D), (int)Math.round(tip.x - ux + uy / 2.0D)};
        int[] ys = new int[]{(int)Math.round(tip.y), (int)Math.round(tip.y - uy + ux / 2.0D), (int)Math.round(tip.y - uy - ux / 2.0D)};
        g.fillPolygon(xs, ys, 3);
    }

    /**
     * Arrow flags: end 0 is the last point (head), end 1 the first (tail). The thickness is in
     * molecule units, at least one pixel.
     */
    private void paintPolyline(Graphics g, MPolyline polyline, boolean selected) {
        int n = polyline.getPointCount();
        DPoint3[] p = new DPoint3[n];
        for (int i = 0; i < n; ++i) {
            p[i] = this.toPixel(polyline.getPoint(i).getLocation());
        }
        Color color = polyline.getLineColor() != null?polyline.getLineColor():MolPainterCommon.BOND_COLOR;
        g.setColor(selected?MolPainterCommon.HILITE_COLOR:color);
        Graphics2D g2 = (Graphics2D)g;
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke((float)Math.max(1.0D, polyline.getThickness() * this.scale / 1.54D)));
        for (int i = 1; i < n; ++i) {
            this.line(g, p[i - 1].x, p[i - 1].y, p[i].x, p[i].y);
        }
        g2.setStroke(stroke);
        if (n > 1 && polyline.getArrowFlags(0) != 0) {
            this.arrowHead(g, p[n - 1], p[n - 2]);
        }
        if (n > 1 && polyline.getArrowFlags(1) != 0) {
            this.arrowHead(g, p[0], p[1]);
        }
    }

    /**
     * The text's lines from the box's top left corner, on the box's background when it has one.
     */
    private void paintTextBox(Graphics g, MTextBox box, boolean selected) {
        DPoint3 p = this.toPixel(box.getPoint(0).getLocation());
        g.setFont(this.font(0.45D));
        FontMetrics fm = g.getFontMetrics();
        String[] lines = box.getText().split("\n");
        int x = (int)Math.round(p.x);
        int y = (int)Math.round(p.y);
        if (box.getBackground() != null) {
            int width = 0;
            for (int i = 0; i < lines.length; ++i) {
                width = Math.max(width, fm.stringWidth(lines[i]));
            }
            g.setColor(box.getBackground());
            g.fillRect(x, y, width, lines.length * fm.getHeight());
        }
        g.setColor(selected?MolPainterCommon.HILITE_COLOR:(box.getColor() != null?box.getColor():MolPainterCommon.BOND_COLOR));
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x, y + i * fm.getHeight() + fm.getAscent());
        }
    }

    /**
     * The data at its absolute place when detached, else beside each of its atoms, laid out by
     * getDataLabelBounds.
     */
    private void paintDataLabel(Graphics g, DataSgroup sgroup) {
        String text = sgroup.getData();
        if (text == null) {
            return;
        }
        Rectangle bounds = this.getDataLabelBounds(sgroup);
        Font font = this.font(0.45D);
        int ascent = (int)Math.ceil(font.getLineMetrics(text, FRC).getAscent());
        g.setFont(font);
        g.setColor(MolPainterCommon.LABEL_COLOR);
        int n = sgroup.isDataDetached()?1:sgroup.getAtomCount();
        for (int i = 0; i < n; ++i) {
            DPoint3 p = this.toPixel(sgroup.isDataDetached()?sgroup.getAbsoluteXY():sgroup.getAtom(i).getLocation());
            g.drawString(text, (int)Math.round(p.x) + bounds.x, (int)Math.round(p.y) + bounds.y + ascent);
        }
    }

    /**
     * The rotation ring about center (molecule coordinates), radius in screen units, with the
     * radius at angle marked.
     */
    public void rot2dPic(DPoint3 center, double radius, double angle, Graphics g) {
        DPoint3 c = this.ring(center, radius, g);
        double r = radius * this.scale / 1.54D;
        this.markedRadius(g, c, r, Math.cos(angle), -Math.sin(angle));
    }

    /**
     * The ring with the spin axis (spinX, spinY) as a diameter and the radius at spinAngle
     * marked.
     */
    public void rot3dPic(DPoint3 center, double radius, double spinX, double spinY, double spinAngle, Graphics g) {
        DPoint3 c = this.ring(center, radius, g);
        double r = radius * this.scale / 1.54D;
        double axis = Math.sqrt(spinX * spinX + spinY * spinY);
        if (axis > 0.0D) {
            this.line(g, c.x - spinX / axis * r, c.y - spinY / axis * r, c.x + spinX / axis * r, c.y + spinY / axis * r);
        }
        this.markedRadius(g, c, r, Math.cos(spinAngle), -Math.sin(spinAngle));
    }

    public void movPic(DPoint3 center, double radius, Graphics g) {
        this.ring(center, radius, g);
    }

    private DPoint3 ring(DPoint3 center, double radius, Graphics g) {
        DPoint3 c = this.toPixel(center);
        int r = (int)Math.round(radius * this.scale / 1.54D);
        g.setColor(MolPainterCommon.HILITE_COLOR);
        g.drawOval((int)Math.round(c.x) - r, (int)Math.round(c.y) - r, 2 * r, 2 * r);
        return c;
    }

    private void markedRadius(Graphics g, DPoint3 c, double r, double ux, double uy) {
        this.line(g, c.x, c.y, c.x + ux * r, c.y + uy * r);
        g.fillOval((int)Math.round(c.x + ux * r) - 3, (int)Math.round(c.y + uy * r) - 3, 6, 6);
    }

    /**
     * A box around the sgroup's atoms.
     */
    public void hilitSgroup(Molecule mol, Sgroup sgroup, Graphics g) {
        if (sgroup.getAtomCount() == 0) {
            return;
        }
        double[] box = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < sgroup.getAtomCount(); ++i) {
            DPoint3 p = this.toPixel(sgroup.getAtom(i).getLocation());
            box[0] = Math.min(box[0], p.x);
            box[1] = Math.min(box[1], p.y);
            box[2] = Math.max(box[2], p.x);
            box[3] = Math.max(box[3], p.y);
        }
        int pad = (int)Math.max(3.0D, this.scale * 0.3D);
        g.setColor(MolPainterCommon.HILITE_COLOR);
        g.drawRect((int)Math.round(box[0]) - pad, (int)Math.round(box[1]) - pad, (int)Math.round(box[2] - box[0]) + 2 * pad, (int)Math.round(box[3] - box[1]) + 2 * pad);
    }

    /**
     * A circle about the atom, radius in screen units.
     */
    public void hilitAtom(MolAtom atom, double radius, Graphics g) {
        this.ring(atom.getLocation(), radius, g);
    }

    /**
     * The label's box in pixels relative to its anchor, y growing downward: a detached label
     * hangs from its absolute place, an attached one stands to the right of each atom, centred
     * on it.
     */
    public Rectangle getDataLabelBounds(DataSgroup sgroup) {
        String text = sgroup.getData();
        if (text == null) {
            return new Rectangle();
        }
        Font font = this.font(0.45D);
        LineMetrics metrics = font.getLineMetrics(text, FRC);
        int width = (int)Math.ceil(font.getStringBounds(text, FRC).getWidth());
        int height = (int)Math.ceil(metrics.getAscent()) + (int)Math.ceil(metrics.getDescent());
        if (sgroup.isDataDetached()) {
            return new Rectangle(0, 0, width, height);
        }
        return new Rectangle((int)Math.round(this.scale * 0.35D), -height / 2, width, height);
    }

    /**
     * Molecule coordinates to pixels, corner included.
     */
    private DPoint3 toPixel(DPoint3 p) {
        DPoint3 q = new DPoint3(p);
        this.calcGP(q);
        q.x += this.corner.x;
        q.y += this.corner.y;
        return q;
    }

    /**
     * A sans-serif font of size times the scale (pixels per bond length), at least 6.
     */
    private Font font(double size) {
        return new Font("SansSerif", Font.PLAIN, Math.max(6, (int)Math.round(this.scale * size)));
    }

    private void line(Graphics g, double x1, double y1, double x2, double y2) {
        g.drawLine((int)Math.round(x1), (int)Math.round(y1), (int)Math.round(x2), (int)Math.round(y2));
    }
}
