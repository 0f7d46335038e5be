/*
 * Checks what the editor paints by rendering into a 400 by 300 image and counting pixels of
 * exactly the painter's bond, label and highlight colours inside chosen rectangles. mol builds a
 * chain of atoms; editor shows it with the origin's screen corner fixed at (60, 150) and a minimal
 * tool whose pointerMoved sets the pointed state. paint clears to white first, so any counted
 * pixel was drawn by the editor. Bounds from the editor and the painter are compared with where
 * the colours actually appear.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.*;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class PaintTest {
    static final Color BOND = MolPainterCommon.BOND_COLOR, LABEL = MolPainterCommon.LABEL_COLOR, HILITE = MolPainterCommon.HILITE_COLOR;
    static final CallbackIface CB = new CallbackIface() {
        public Object callback(String name, Object arg) {
            return null;
        }
    };

    /** atno, x, y triples, bonded in a chain of the given orders. */
    static Molecule mol(double[] atoms, int... orders) {
        Molecule m = new Molecule();
        for (int i = 0; i < atoms.length; i += 3) {
            MolAtom a = new MolAtom((int)atoms[i]);
            a.setXY(atoms[i + 1], atoms[i + 2]);
            m.add(a);
        }
        for (int i = 0; i < orders.length; ++i) {
            m.add(new MolBond(m.getAtom(i), m.getAtom(i + 1), orders[i]));
        }
        return m;
    }

    /** Shows m; its tool has no piece and tests the rings on each move. */
    static MolEditor editor(Molecule m) {
        MolEditor ed = new MolEditor(new MolPainter(), CB);
        ed.edit(MolEditor.SETSTICKDST, 0.3);
        ed.edit(MolEditor.SETMERGEDST, 0.3);
        ed.getPainter().setCorner(new Point(60, 150));
        // Each pointer move sets the pointed state, so the painter gets a reason to draw the
        // highlight ring.
        ed.edit(MolEditor.SETSKETCHOBJ, new SketchMode(ed) {
            boolean pointerMoved(int arg) {
                return this.editor.setPointedState(true);
            }
        });
        ed.edit(MolEditor.SETMOL, m);
        return ed;
    }

    /** Scaled with zoom 2 on yellow. */
    static BufferedImage paint(MolEditor ed, boolean scaled) {
        // RGB without alpha keeps getRGB values comparable with Color.getRGB in count.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 300);
        // The zoom of 2.0 and the yellow background apply only when scaled is true.
        ed.paint(g, new Dimension(400, 300), 0, false, scaled, 2.0, Color.yellow, null);
        return img;
    }

    /** Pixels of colour c in r (null: all). */
    static int count(BufferedImage img, Color c, Rectangle r) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); ++x) {
            for (int y = 0; y < img.getHeight(); ++y) {
                n += img.getRGB(x, y) == c.getRGB() && (r == null || r.contains(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    static Rectangle around(double px, double py, int r) {
        // The truncated centre is the middle pixel of a square of side 2r + 1.
        return new Rectangle((int)px - r, (int)py - r, 2 * r + 1, 2 * r + 1);
    }

    /**
     * C at the origin, C at (1.334, 0.77) and N at (2.668, 0), each given as atomic number, x, y.
     */
    static final double[] CCN = {6, 0, 0, 6, 1.334, 0.77, 7, 2.668, 0};

    @Test
    public void paintsLoadedMoleculeInsideItsBoundingRectangle() {
        Molecule m = mol(CCN, 1, 1);
        m.getAtom(0).setSelected(true);
        MolEditor ed = editor(m);
        BufferedImage img = paint(ed, false);
        Rectangle box = ed.calcMolBoundingRectangle();
        // The left edge is the corner x 60 of atom 0 at the origin, the upper edge is atom 1
        // raised 0.77, and the right edge near 108.5 is where the N label is checked.
        assertEquals(new Rectangle(60, 136, 49, 14), box);
        // Growing by one pixel on each side lets the bond strokes at the edges count as inside.
        box.grow(1, 1);
        assertTrue(count(img, BOND, null) > 20);
        assertEquals(count(img, BOND, null), count(img, BOND, box));
        assertTrue(count(img, LABEL, around(108.5, 150, 8)) > 5);
        // Only atom 0 is selected, so highlight pixels are expected at the corner point and none
        // near N.
        assertTrue(count(img, HILITE, around(60, 150, 5)) > 5);
        assertEquals(0, count(img, HILITE, around(108.5, 150, 8)));
    }

    @Test
    public void scaledPaintIsTwiceAsLargeOnItsOwnBackground() {
        MolEditor ed = editor(mol(CCN, 1, 1));
        Rectangle box = ed.calcMolBoundingRectangle();
        // Doubles the unscaled box and adds a pixel of slack on each side for the zoom of 2.
        Rectangle big = new Rectangle(box.x * 2 - 1, box.y * 2 - 1, box.width * 2 + 3, box.height * 2 + 3);
        BufferedImage img = paint(ed, true);
        // The scaled drawing must hold more than twice the unscaled bond pixel count, less a
        // margin of 10.
        assertTrue(count(img, BOND, big) > 2 * count(paint(ed, false), BOND, null) - 10);
        assertTrue(count(img, Color.yellow, null) > 0);
        // Scaled painting must leave the corner where it was, and the unscaled paint after it
        // shows no yellow.
        assertEquals(new Point(60, 150), ed.getCorner());
        assertEquals(28.0, ed.getPainter().getScale(), 0);
        assertEquals(0, count(paint(ed, false), Color.yellow, null));
    }

    @Test
    public void drawsThePieceUnderThePointerAndTheRingAroundTheSelection() {
        MolEditor ed = editor(mol(CCN, 1, 1));
        ed.setScreenPointerPos(5, -1, 0);
        ed.edit(MolEditor.SETSKETCHOBJ, ed.createSM(mol(new double[]{8, 0, 0}), true, CB));
        // Before the pointer enters, the O piece under the pointer is not drawn at all.
        assertEquals(0, count(paint(ed, false), LABEL, around(151, 168, 8)));
        ed.command(MolEditor.POINTERENTER, 0);
        assertTrue(count(paint(ed, false), LABEL, around(151, 168, 8)) > 5);

        ed = editor(mol(CCN, 1, 1));
        ed.edit(MolEditor.SELECTALL);
        ed.command(MolEditor.POINTERENTER, 0);
        // The top hundred rows hold no highlight before the pointer moves.
        assertEquals(0, count(paint(ed, false), HILITE, new Rectangle(0, 0, 400, 100)));
        ed.setScreenPointerPos(1.334f, 0, 0);
        // Moving onto the selected molecule lets the tool set the pointed state, and the ring then
        // shows above row 128.
        ed.command(MolEditor.POINTERMOVE, 0);
        BufferedImage img = paint(ed, false);
        assertTrue(count(img, HILITE, new Rectangle(0, 0, 400, 128)) > 0);
    }

    @Test
    public void findsPointsInsideDataLabelsWhereTheyArePainted() {
        Molecule m = mol(CCN, 1, 1);
        DataSgroup d = new DataSgroup(m);
        d.setData("pKa 4.2");
        m.setSgroupParent(m.getAtom(2), d, true);
        MolEditor ed = editor(m);
        // The label lies to the right of N at x 2.668: x 3.6 falls inside it and x 2.8 does not.
        assertTrue(ed.isInDataSgroupLabel(d, 3.6, 0));
        assertFalse(ed.isInDataSgroupLabel(d, 2.8, 0));
        Rectangle b = ed.getPainter().getDataLabelBounds(d);
        // The bounds are relative; shifting by (109, 150) puts them at N's pixel position before
        // they are compared with the painted label.
        b.translate(109, 150);
        b.grow(1, 1);
        BufferedImage img = paint(ed, false);
        Rectangle right = new Rectangle(116, 0, 300, 300);
        // All label-coloured pixels right of x 116 must fall inside the translated bounds.
        assertTrue(count(img, LABEL, right) > 20);
        assertEquals(count(img, LABEL, right), count(img, LABEL, b));
        // Once detached at (0, 3), y 2.8 is inside the label and y 3.2 outside, so the label
        // extends below its anchor.
        d.setDataDetached(true);
        d.setAbsoluteXY(new DPoint3(0, 3, 0));
        assertTrue(ed.isInDataSgroupLabel(d, 0.5, 2.8));
        assertFalse(ed.isInDataSgroupLabel(d, 0.5, 3.2));
    }
}
