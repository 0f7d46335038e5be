/*
 * Drives a MolEditor with simulated pointer events to check how atom, bond and ring-template tools
 * add, join and change atoms, and how each of these jobs undoes. The callback only counts calls in
 * steps; oneStepBack relies on a finished job raising that count by exactly one before it undoes
 * the job. The pointer helpers set the screen position and then send POINTERMOVE, BUTTONDOWN,
 * POINTERDRAG and BUTTONUP in the order a mouse would. The positions passed to them are the same
 * molecule coordinates the asserts check.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import static org.junit.Assert.*;

public class DrawingTest {
    /**
     * Count of callback calls; a completed job is expected to add exactly one.
     */
    private int steps;
    private final MolEditor ed = new MolEditor(new MolPainter(), new CallbackIface() {
        public Object callback(String name, Object arg) {
            DrawingTest.this.steps++;
            return null;
        }
    });

    public DrawingTest() {
        // Every test uses stick and merge distances of 0.3; hits in the tests land within that
        // range, for example (0.1, 0) against the atom at the origin.
        this.ed.edit(MolEditor.SETSTICKDST, 0.3);
        this.ed.edit(MolEditor.SETMERGEDST, 0.3);
    }

    /** Atoms of the given symbols at x0, y0, x1, y1, ..., unbonded. */
    static Molecule atoms(String symbols, double... xy) {
        Molecule mol = new Molecule();
        // Symbols are separated by single spaces, and xy must hold two numbers per symbol or the
        // indexing below fails.
        String[] s = symbols.split(" ");
        for (int i = 0; i < s.length; ++i) {
            MolAtom atom = new MolAtom(MolAtom.numOf(s[i]));
            atom.setXY(xy[2 * i], xy[2 * i + 1]);
            mol.add(atom);
        }
        return mol;
    }

    static Molecule bond(Molecule mol, int i, int j) {
        mol.add(new MolBond(mol.getAtom(i), mol.getAtom(j), 1));
        // All valences are rechecked after each added bond, so hydrogen counts are current
        // whenever the molecule is loaded.
        for (int k = 0; k < mol.getAtomCount(); ++k) {
            mol.getAtom(k).valenceCheck();
        }
        return mol;
    }

    /** A six-ring of side 1.54 with atom 0 at the origin and atom 3 at (3.08, 0). */
    static Molecule ring() {
        Molecule mol = new Molecule();
        for (int k = 0; k < 6; ++k) {
            MolAtom atom = new MolAtom(6);
            // Angles start at pi and step by 60 degrees around the centre (1.54, 0), where the
            // radius equals the side. This puts atom 0 at the origin, atom 3 at (3.08, 0) and atom
            // 2 at (2.31, about -1.334).
            atom.setXY(1.54 + 1.54 * Math.cos(Math.PI + k * Math.PI / 3), 1.54 * Math.sin(Math.PI + k * Math.PI / 3));
            mol.add(atom);
            if (k > 0) {
                bond(mol, k - 1, k);
            }
        }
        // The closing bond from atom 5 to atom 0 is added last, giving six bonds in all.
        return bond(mol, 5, 0);
    }

    private Molecule load(Molecule mol) {
        this.ed.edit(MolEditor.SETMOL, mol);
        return this.ed.getMol();
    }

    private void tool(Molecule mol) {
        this.ed.edit(MolEditor.SETSKETCHOBJ, this.ed.createSM(mol, false, null));
    }

    private void at(double x, double y) {
        this.ed.setScreenPointerPos((float)x, (float)y, 0);
        this.ed.command(MolEditor.POINTERMOVE, 0);
    }

    private void press(double x, double y) {
        this.at(x, y);
        // The button goes down only after a move, so the editor has already seen the pointer over
        // this spot.
        this.ed.command(MolEditor.BUTTONDOWN, 0);
    }

    private void dragTo(double x, double y) {
        this.ed.setScreenPointerPos((float)x, (float)y, 0);
        // Only the position changes here; the button must already be down from press.
        this.ed.command(MolEditor.POINTERDRAG, 0);
    }

    private void click(double x, double y) {
        this.press(x, y);
        this.ed.command(MolEditor.BUTTONUP, 0);
    }

    private void paint() {
        // Paints into a throwaway 50 by 50 image; some tests call this mid-drag so the drawing
        // path runs while a piece is being placed.
        this.ed.paint(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB).getGraphics(), new Dimension(50, 50), 0, false, false, 1, Color.white, null);
    }

    /** The last job was one undo step; undo gives back the given atom count. */
    private void oneStepBack(int before, int atoms) {
        // The caller must read steps just before the job it passes here as before.
        assertEquals(before + 1, this.steps);
        assertTrue(this.ed.undo());
        assertEquals(atoms, this.ed.getMol().getAtomCount());
    }

    private static void assertAt(MolAtom atom, double x, double y) {
        assertEquals(x, atom.getX(), 1e-6);
        assertEquals(y, atom.getY(), 1e-6);
    }

    @Test
    public void atomToolClickAddsAtomOrSetsElement() {
        Molecule mol = load(atoms("C", 0, 0));
        tool(atoms("N", 0, 0));
        // the piece follows the pointer, so a move over empty space asks for a repaint
        this.ed.setScreenPointerPos(4, 4, 0);
        assertEquals(1, this.ed.command(MolEditor.POINTERMOVE, 0));
        int before = this.steps;
        // A click on empty space at (3, 1) adds an N there as a single undo step.
        click(3, 1);
        assertEquals(2, mol.getAtomCount());
        assertEquals(7, mol.getAtom(1).getAtno());
        assertAt(mol.getAtom(1), 3, 1);
        oneStepBack(before, 1);
        mol = this.ed.getMol();
        before = this.steps;
        // The press lands 0.1 from the carbon and the drag moves only (0.03, 0.02), staying on the
        // atom. BUTTONUP therefore turns the carbon into N instead of adding an atom, and the lone
        // N gets three hydrogens.
        press(0.1, 0);
        dragTo(0.13, 0.02);
        this.ed.command(MolEditor.BUTTONUP, 0);
        assertEquals(1, mol.getAtomCount());
        assertEquals(7, mol.getAtom(0).getAtno());
        assertEquals(3, mol.getAtom(0).getImplicitHcount());
        int same = this.steps;
        // Clicking N onto an atom that is already N changes nothing and fires no callback.
        click(0, 0);
        assertEquals(same, this.steps);
        oneStepBack(before, 1);
        // The element change undoes back to carbon.
        assertEquals(6, this.ed.getMol().getAtom(0).getAtno());
    }

    @Test
    public void atomToolDragFromAtomAddsBondedAtom() {
        Molecule mol = load(atoms("C", 0, 0));
        tool(atoms("N", 0, 0));
        int before = this.steps;
        // Dragging from the carbon toward (2, 0.1) adds an N bonded to it, placed at 1.52 along
        // the snapped x axis rather than at the pointer; afterwards the tool's piece is still a
        // single atom.
        press(0, 0);
        dragTo(2, 0.1);
        paint();
        this.ed.command(MolEditor.BUTTONUP, 0);
        assertEquals(2, mol.getAtomCount());
        assertEquals(6, mol.getAtom(0).getAtno());
        assertEquals(7, mol.getAtom(1).getAtno());
        assertSame(mol.getAtom(0), mol.getBond(0).getOtherAtom(mol.getAtom(1)));
        assertAt(mol.getAtom(1), 1.52, 0);
        assertTrue(this.ed.getPiece().isAtom());
        oneStepBack(before, 1);
    }

    @Test
    public void bondToolDragFromEmptySpaceSnapsTo15Degrees() {
        tool(MolEditor.getBondMol(1));
        int before = this.steps;
        // With nothing loaded, a drag from the origin toward (1, 1.2), about 50 degrees, snaps to
        // 45 degrees. The two new carbons end up 1.54 apart, so the second sits at (1.54 cos 45°,
        // 1.54 sin 45°).
        press(0, 0);
        dragTo(1, 1.2);
        this.ed.command(MolEditor.BUTTONUP, 0);
        Molecule mol = this.ed.getMol();
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
        assertEquals(6, mol.getAtom(1).getAtno());
        double d = 1.54 * Math.cos(Math.PI / 4);
        assertAt(mol.getAtom(1), d, d);
        oneStepBack(before, 0);
    }

    @Test
    public void bondToolClickAddsBondAt30Degrees() {
        Molecule mol = load(atoms("C", 0, 0));
        tool(MolEditor.getBondMol(1));
        int before = this.steps;
        // A click on an atom with the bond tool adds a bond leaving it at 30 degrees, so the new
        // atom lands at (1.54 cos 30°, 0.77).
        click(0, 0);
        assertEquals(2, mol.getAtomCount());
        assertAt(mol.getAtom(1), 1.54 * Math.cos(Math.PI / 6), 0.77);
        oneStepBack(before, 1);
        mol = this.ed.getMol();
        // A click on empty space adds both ends of the bond; the second end sits at (5, 5) plus
        // the same 30-degree offset.
        click(5, 5);
        assertEquals(3, mol.getAtomCount());
        assertEquals(6, mol.getAtom(1).getAtno());
        assertEquals(6, mol.getAtom(2).getAtno());
        assertAt(mol.getAtom(2), 5 + 1.54 * Math.cos(Math.PI / 6), 5.77);
    }

    @Test
    public void bondToolDragBetweenAtomsBondsThem() {
        Molecule mol = load(atoms("C O", 0, 0, 1.5, 0.9));
        tool(MolEditor.getBondMol(1));
        int before = this.steps;
        // Dragging from one atom and releasing on another joins the two instead of adding an atom,
        // and the O is left with one implicit hydrogen.
        press(0, 0);
        dragTo(1.5, 0.9);
        this.ed.command(MolEditor.BUTTONUP, 0);
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
        assertTrue(mol.getAtom(0).isBoundTo(mol.getAtom(1)));
        assertEquals(1, mol.getAtom(1).getImplicitHcount());
        oneStepBack(before, 2);
    }

    @Test
    public void doubleBondToolOnBondMakesItDouble() {
        Molecule mol = load(bond(atoms("C C", 0, 0, 1.54, 0), 0, 1));
        tool(MolEditor.getBondMol(2));
        int before = this.steps;
        // The point (0.77, 0.1) is near the bond's midpoint, so the double-bond tool upgrades that
        // bond instead of adding atoms.
        click(0.77, 0.1);
        assertEquals(2, mol.getAtomCount());
        assertEquals(2, mol.getBond(0).getType());
        oneStepBack(before, 2);
        assertEquals(1, this.ed.getMol().getBond(0).getType());
    }

    @Test
    public void templateAddsFusesAndDoublesNoBond() {
        tool(ring());
        int before = this.steps;
        // A click on empty space drops the whole six-ring there.
        click(10, 10);
        Molecule mol = this.ed.getMol();
        assertEquals(6, mol.getAtomCount());
        oneStepBack(before, 0);
        click(10, 10);
        mol = this.ed.getMol();
        before = this.steps;
        // The point (13.08, 10) is atom 3 of the placed ring. Clicking it fuses a new ring through
        // that one atom, adding 5 atoms and 6 bonds for 11 and 12 in all.
        click(13.08, 10);
        assertEquals(11, mol.getAtomCount());
        assertEquals(12, mol.getBondCount());
        oneStepBack(before, 6);
        mol = this.ed.getMol();
        // on atom 2 the ring shares atoms 2 and 3: fused on a bond, which is not doubled
        assertFalse(this.ed.maybeDnDDrag());
        // After a press on atom 2 of the ring at (12.31, 10 - 1.334), maybeDnDDrag reports true;
        // before any press it was false.
        press(12.31, 10 - 1.334);
        assertTrue(this.ed.maybeDnDDrag());
        dragTo(14, 7);
        this.ed.command(MolEditor.BUTTONUP, 0);
        // Atom 2 stays in place after the drag, and the ring fused on its bond adds 4 atoms and 5
        // bonds, for 10 and 11 in all.
        assertAt(mol.getAtom(2), 12.31, 10 - 0.77 * Math.sqrt(3));
        assertEquals(10, mol.getAtomCount());
        assertEquals(11, mol.getBondCount());
    }

    @Test
    public void templateDragTurnsItAboutJoinAtom() {
        load(atoms("C", 0, 0));
        tool(ring());
        int before = this.steps;
        press(0, 0);
        // Dragging to (2, 0) and then to (0, 2) turns the ring about the carbon it joins, so the
        // ring's far atom 3 ends at (0, 3.08), along the last drag direction.
        dragTo(2, 0);
        dragTo(0, 2);
        paint();
        this.ed.command(MolEditor.BUTTONUP, 0);
        Molecule mol = this.ed.getMol();
        assertEquals(6, mol.getAtomCount());
        assertAt(mol.getAtom(0), 0, 0);
        assertAt(mol.getAtom(3), 0, 3.08);
        oneStepBack(before, 1);
    }

    @Test
    public void endDragFalseLeavesMoleculeAsItWas() {
        load(atoms("C", 0, 0));
        tool(ring());
        int before = this.steps;
        press(0, 0);
        dragTo(2, 0);
        // ENDDRAG with false ends a drag without applying it, for the ring and the atom tool
        // alike: no atoms are added, no callback fires, and the piece is still a single atom.
        this.ed.edit(MolEditor.ENDDRAG, false);
        assertEquals(1, this.ed.getMol().getAtomCount());
        tool(atoms("N", 0, 0));
        press(0, 0);
        dragTo(2, 0);
        this.ed.edit(MolEditor.ENDDRAG, false);
        assertEquals(1, this.ed.getMol().getAtomCount());
        assertTrue(this.ed.getPiece().isAtom());
        assertEquals(before, this.steps);
    }

    @Test
    public void hitTestsAndMenuObjects() {
        Molecule mol = load(bond(atoms("C C", 0, 0, 1.54, 0), 0, 1));
        tool(MolEditor.getBondMol(1));
        // A pointer enter, a move and a paint make the nearby carbon the object under the pointer.
        this.ed.command(MolEditor.POINTERENTER, 0);
        at(0.1, 0);
        paint();
        assertSame(mol.getAtom(0), this.ed.getObjectAtPointer());
        // getMPointerPos(true) returns the hit object's position: the atom's x 0, or the bond
        // midpoint's x 0.77. Over empty space it returns null, while getMPointerPos(false) still
        // gives the raw point (5, 5, 0).
        assertEquals(0, this.ed.getMPointerPos(true).getX(), 0);
        at(0.8, 0.2);
        assertSame(mol.getBond(0), this.ed.getObjectAtPointer());
        assertEquals(0.77, this.ed.getMPointerPos(true).getX(), 1e-9);
        assertSame(mol.getBond(0), ((BondPO)this.ed.getObjectForPopup()).getBond());
        at(5, 5);
        assertNull(this.ed.getObjectAtPointer());
        assertNull(this.ed.getMPointerPos(true));
        assertEquals(new DPoint3(5, 5, 0), this.ed.getMPointerPos(false).getLocation());
        mol = bond(atoms("C C", 0, 0, 1.54, 0), 0, 1);
        // With one selected atom the menu object is that atom; with both ends selected, the popup
        // object is their bond.
        mol.getAtom(1).setSelected(true);
        load(mol);
        assertSame(mol.getAtom(1), ((AtomPO)this.ed.getObjectForMenu()).getAtom());
        mol = bond(atoms("C C", 0, 0, 1.54, 0), 0, 1);
        mol.getAtom(0).setSelected(true);
        mol.getAtom(1).setSelected(true);
        load(mol);
        assertSame(mol.getBond(0), ((BondPO)this.ed.getObjectForPopup()).getBond());
    }

    @Test
    public void removeAndBranch() {
        Molecule mol = load(bond(bond(atoms("C C C", 0, 0, 1.54, 0, 3.08, 0), 0, 1), 1, 2));
        int before = this.steps;
        // Removing the middle atom also removes both of its bonds, leaving two free carbons with
        // four hydrogens each.
        assertTrue(this.ed.edit(MolEditor.RMNODE, 1));
        assertEquals(2, mol.getAtomCount());
        assertEquals(0, mol.getBondCount());
        assertEquals(0, mol.getAtom(0).getBondCount());
        assertEquals(4, mol.getAtom(0).getImplicitHcount());
        oneStepBack(before, 3);
        mol = this.ed.getMol();
        assertTrue(this.ed.isBranchable(mol.getAtom(0)));
        assertTrue(this.ed.canHaveMoreBonds(mol.getAtom(0)));
        before = this.steps;
        // BRANCH on end atom 0 adds a carbon bonded to it at (-1.54, 0), with three implicit
        // hydrogens.
        assertTrue(this.ed.edit(MolEditor.BRANCH, 0));
        assertAt(mol.getAtom(3), -1.54, 0);
        assertEquals(3, mol.getAtom(3).getImplicitHcount());
        oneStepBack(before, 3);
        mol = this.ed.getMol();
        // With atom 1's hydrogens set to zero it is not branchable, so BRANCH returns false and
        // adds no atom.
        mol.getAtom(1).setImplicitHcount(0);
        assertFalse(this.ed.isBranchable(mol.getAtom(1)));
        assertFalse(this.ed.edit(MolEditor.BRANCH, 1));
        assertEquals(3, mol.getAtomCount());
    }

    @Test
    public void newToolAppliesToSelection() {
        Molecule mol = bond(bond(atoms("C C C", 0, 0, 1.54, 0, 3.08, 0), 0, 1), 1, 2);
        mol.getAtom(0).setSelected(true);
        mol.getAtom(1).setSelected(true);
        mol = load(mol);
        int before = this.steps;
        // Applying an atom piece to the selection turns every selected atom into N, while
        // unselected atom 2 stays carbon.
        assertTrue(this.ed.edit(MolEditor.SELSETSKETCHOBJ, this.ed.createSM(atoms("N", 0, 0), false, null)));
        assertEquals(7, mol.getAtom(0).getAtno());
        assertEquals(7, mol.getAtom(1).getAtno());
        assertEquals(6, mol.getAtom(2).getAtno());
        oneStepBack(before, 3);
        mol = this.ed.getMol();
        // A bond piece changes only bond 0, the one between the two selected atoms; applying it
        // again returns false because nothing changes.
        assertTrue(this.ed.edit(MolEditor.SELSETSKETCHOBJ, this.ed.createSM(MolEditor.getBondMol(2), false, null)));
        assertEquals(2, mol.getBond(0).getType());
        assertEquals(1, mol.getBond(1).getType());
        assertFalse(this.ed.edit(MolEditor.SELSETSKETCHOBJ, this.ed.createSM(MolEditor.getBondMol(2), false, null)));
    }

    @Test
    public void toolsForPiecesAndPieceState() {
        // createSM chooses the tool class from the piece: a single atom, a bond molecule, or a
        // larger molecule.
        assertTrue(this.ed.createSM(atoms("O", 0, 0), false, null) instanceof AtomSM);
        assertTrue(this.ed.createSM(MolEditor.getBondMol(3), false, null) instanceof BondSM);
        assertTrue(this.ed.createSM(ring(), false, null) instanceof MoleculeSM);
        Molecule mol = load(atoms("C", 0, 0));
        mol.getAtom(0).setAtomMap(1);
        tool(atoms("N", 0, 0));
        // The loaded atom holds map 1, so setFreePieceMap gives the piece map 2, and the AtomSM's
        // atom shows the same value.
        this.ed.setFreePieceMap();
        assertEquals(2, this.ed.getPiece().getAtom(0).getAtomMap());
        assertEquals(2, ((AtomSM)this.ed.getSketchMode()).getAtom().getAtomMap());
        tool(MolEditor.getBondMol(2));
        // After the double-bond tool, a tool built from this flag value leaves getLastBondFlags at
        // 2.
        tool(BondSM.createBondMol(1073741824));
        assertEquals(2, this.ed.getLastBondFlags());
    }
}
