/*
 * Drives reaction editing through an editor whose callback turns an "internalError" callback into
 * a failed assertion. Fragments are C-C pairs along the x axis, and rxn makes them into a reaction
 * whose arrow runs from (-2, 0) to (2, 0). load wraps a molecule in an RgMolecule and hands it to
 * the editor; drag simulates a press, four moves and a release with a given tool. reaction reads
 * the reaction back from the editor, and counts checks its components.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.*;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import org.junit.Test;

public class ReactionTest {
    private final MolEditor ed = new MolEditor(new MolPainter(), new CallbackIface() {
        public Object callback(String name, Object arg) {
            if (name.equals("internalError")) {
                throw new AssertionError(arg);
            }
            return null;
        }
    });

    /** One C-C fragment from (x, 0) to (x + 1.54, 0) per x. */
    private static Molecule frags(double... xs) {
        Molecule m = new Molecule();
        for (int i = 0; i < xs.length; ++i) {
            MolAtom a = new MolAtom(6);
            MolAtom b = new MolAtom(6);
            a.setXY(xs[i], 0);
            b.setXY(xs[i] + 1.54, 0);
            m.add(a);
            m.add(b);
            m.add(new MolBond(a, b, 1));
        }
        return m;
    }

    /** A reaction of the fragments, arrow from (-2, 0) to (2, 0). */
    private static RxnMolecule rxn(double... xs) {
        // With the arrow on -2 to 2, fragments left of it become reactants and fragments right of
        // it become products.
        return RxnMolecule.createReaction(frags(xs), new DPoint3[]{new DPoint3(-2, 0, 0), new DPoint3(2, 0, 0)}, 0);
    }

    /** Loads root in an RgMolecule with the given atoms selected. */
    private RgMolecule load(Molecule root, int... selected) {
        // Selection flags are set before SETMOL, so the editor receives the atoms already
        // selected.
        for (int i = 0; i < selected.length; ++i) {
            root.getAtom(selected[i]).setSelected(true);
        }
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        this.ed.edit(MolEditor.SETMOL, rg);
        return rg;
    }

    /** Press at (x1, y1), drag to (x2, y2) and release, with the given tool. */
    private void drag(Molecule tool, double x1, double y1, double x2, double y2) {
        // The distances and the tool are reset on every call, so each drag starts from the same
        // tool state.
        this.ed.edit(MolEditor.SETSTICKDST, 0.3);
        this.ed.edit(MolEditor.SETMERGEDST, 0.3);
        this.ed.edit(MolEditor.SETSKETCHOBJ, this.ed.createSM(tool, false, null));
        this.ed.setScreenPointerPos((float)x1, (float)y1, 0);
        // The move before the press puts the tool over whatever lies at the start point.
        this.ed.command(MolEditor.POINTERMOVE, 0);
        this.ed.command(MolEditor.BUTTONDOWN, 0);
        for (int i = 1; i <= 4; ++i) {
            // The pointer advances in quarters, so a drag from -2 to 2 passes -1, 0, 1 and 2.
            this.ed.setScreenPointerPos((float)(x1 + (x2 - x1) * i / 4), (float)(y1 + (y2 - y1) * i / 4), 0);
            // When start and end match, plain moves are sent instead of drags, which turns the
            // gesture into a click.
            this.ed.command(x1 == x2 && y1 == y2?MolEditor.POINTERMOVE:MolEditor.POINTERDRAG, 0);
        }
        this.ed.command(MolEditor.BUTTONUP, 0);
    }

    private RxnMolecule reaction() {
        return RxnMolecule.getReaction(this.ed.getMol());
    }

    private static void counts(RxnMolecule r, int reactants, int products, int agents) {
        // Comparing as one array reports all three counts when any of them is wrong.
        assertArrayEquals(new int[]{reactants, products, agents}, new int[]{r.getReactantCount(), r.getProductCount(), r.getAgentCount()});
    }

    @Test
    public void arrowOverEmptySpaceMakesAReactionAndUndoRestores() {
        // The fragments span -6 to -4.46 and 6 to 7.54, leaving the arrow's path from -2 to 2
        // empty.
        load(frags(-6, 6));
        drag(BondSM.createBondMol(1073741824), -2, 0, 2, 0);
        counts(reaction(), 1, 1, 0);
        assertTrue(this.ed.undo());
        assertNull(reaction());
        // Undo removes the reaction but leaves all four atoms in place.
        assertEquals(4, this.ed.getMol().getAtomCount());
    }

    @Test
    public void arrowBetweenAtomsMapsBoth() {
        RxnMolecule r = rxn(-10, 10);
        // Map 1 is already taken by atom 3 before the drag.
        r.getAtom(3).setAtomMap(1);
        load(r);
        // The drag runs from atom 1 at x -8.46 to atom 2 at x 10; both get map 2, the first number
        // above the existing 1, and no atoms are added.
        drag(BondSM.createBondMol(1073741824), -8.46, 0, 10, 0);
        assertEquals(2, r.getAtom(1).getAtomMap());
        assertEquals(2, r.getAtom(2).getAtomMap());
        assertEquals(4, r.getAtomCount());
    }

    @Test
    public void rgroupAtomDroppedOnItsDefinitionTogglesAttach() {
        RgMolecule rg = load(frags(0));
        Molecule member = frags(5);
        rg.addRgroup(1, member);
        MolAtom r1 = new MolAtom(115);
        r1.setRgroup(1);
        Molecule piece = new Molecule();
        piece.add(r1);
        // Clicking at (5, 0) drops the piece onto atom 0 of the member fragment, which sets its
        // attach value to 1.
        drag(piece, 5, 0, 5, 0);
        assertEquals(1, member.getAtom(0).getAttach());
    }

    @Test
    public void groupFragsMakesOneComponentOfTheType() {
        // Atoms 2 to 5 are the fragments at 10 and 15, both right of the arrow and thus products.
        load(rxn(-10, 10, 15), 2, 3, 4, 5);
        assertTrue(this.ed.edit(MolEditor.RXN_GROUPFRAGS, RxnMolecule.REACTANTS));
        // Grouping the selection as reactants leaves two reactants and no products; the two
        // selected fragments form the second reactant of four atoms, still owned by the reaction.
        counts(reaction(), 2, 0, 0);
        assertEquals(4, reaction().getReactant(1).getAtomCount());
        assertSame(reaction(), reaction().getAtom(2).getParent());
    }

    @Test
    public void mapAndUnmapSelectionElseAll() {
        Molecule m = frags(0, 5);
        m.getAtom(2).setAtomMap(5);
        load(m, 0, 1);
        // With atoms 0 and 1 selected the answer is false although atom 2 carries map 5.
        assertFalse(this.ed.hasMappedAtom());
        // The selected atoms are mapped first, taking 1 and 2.
        assertTrue(this.ed.edit(MolEditor.MAPATOMS));
        assertTrue(this.ed.hasMappedAtom());
        this.ed.edit(MolEditor.UNSELECTALL);
        // With nothing selected, mapping covers the remaining atoms: atom 2 keeps 5 and atom 3
        // takes 3.
        assertTrue(this.ed.edit(MolEditor.MAPATOMS));
        int[] maps = new int[4];
        for (int i = 0; i < 4; ++i) {
            maps[i] = m.getAtom(i).getAtomMap();
        }
        assertArrayEquals(new int[]{1, 2, 5, 3}, maps);
        assertTrue(this.ed.edit(MolEditor.UNMAPATOMS));
        assertFalse(this.ed.hasMappedAtom());
        // A second unmapping finds no map left to clear and reports no change.
        assertFalse(this.ed.edit(MolEditor.UNMAPATOMS));
    }

    @Test
    public void deletingTheProductLeavesAPlainMolecule() {
        load(rxn(-10, 10), 2, 3);
        // Deleting the selected product leaves no reaction; the root becomes a plain molecule that
        // owns the remaining two atoms.
        assertTrue(this.ed.edit(MolEditor.DELSEL));
        Molecule root = ((RgMolecule)this.ed.getMol()).getRoot();
        assertFalse(root instanceof RxnMolecule);
        assertEquals(2, root.getAtomCount());
        assertSame(root, root.getAtom(0).getParent());
    }

    @Test
    public void selectedReactantIsCopiedAsPlainMolecule() {
        RxnMolecule r = rxn(-10, 10);
        load(r, 0, 1);
        // The selection copy of the reactant is a plain molecule owning its own atoms, while the
        // reaction keeps its components and its atoms.
        Molecule sel = ((RgMolecule)this.ed.getMolSelection()).getRoot();
        assertFalse(sel instanceof RxnMolecule);
        assertEquals(2, sel.getAtomCount());
        assertSame(sel, sel.getAtom(0).getParent());
        counts(r, 1, 1, 0);
        assertSame(r, r.getAtom(0).getParent());
    }

    @Test
    public void rgroupIdsAndEditsFollowTheDefinitions() {
        RgMolecule rg = load(frags(0));
        Molecule member = frags(5);
        rg.addRgroup(1, member);
        MolAtom a = member.getAtom(0);
        assertEquals(1, this.ed.rgroupIdOf(a));
        // Atoms of the root molecule belong to no R-group definition, which is reported as -1.
        assertEquals(-1, this.ed.rgroupIdOf(rg.getAtom(0)));
        // The union of root and member holds all four atoms, and the bond index given to abEdit
        // counts in it.
        assertEquals(4, rg.getGraphUnion().getAtomCount());
        // Bond 1 here is the member's bond, since the edit changes the member's bond and not the
        // root's.
        assertTrue(this.ed.abEdit(MolEditor.BOND_FLAGS, 1, 2));
        assertEquals(2, member.getBond(0).getType());
        assertEquals(1, rg.getRoot().getBond(0).getType());
        // Removing a node through the RgMolecule takes it out of the member fragment that owns it.
        rg.removeNode(a);
        assertEquals(1, member.getAtomCount());
        assertEquals(2, rg.getRoot().getAtomCount());
    }

    @Test
    public void componentsSortByTheArrow() {
        // The middle fragment spans -0.77 to 0.77, lying on the arrow, so it counts as an agent.
        RxnMolecule r = rxn(-10, -0.77, 10);
        counts(r, 1, 1, 1);
        // With the arrow moved to x 20 to 25, all three fragments lie left of it and become
        // reactants.
        r.rebuildStructures(new DPoint3[]{new DPoint3(20, 0, 0), new DPoint3(25, 0, 0)}, 0);
        counts(r, 3, 0, 0);
    }

    @Test
    public void flipMovesTheArrowWithTheAtoms() {
        RxnMolecule r = rxn(-10, 10);
        load(r);
        assertTrue(this.ed.edit(MolEditor.HFLIP));
        // The atoms span -10 to 11.54, centred at 0.77; mirroring the arrow start -2 about that
        // line gives 3.54.
        assertEquals(3.54, r.getReactionArrow()[0].x, 1e-9);
    }

    @Test
    public void rebuildKeepsComponentsAndPlacesNewFragments() {
        RxnMolecule r = rxn(-10, 10);
        MolAtom c = new MolAtom(6);
        c.setXY(12, 30);
        r.add(c);
        // The new carbon is bonded to atom 3, so the product grows to three atoms even though the
        // carbon lies far off the axis.
        r.add(new MolBond(r.getAtom(3), c, 1));
        Molecule other = frags(-20);
        // The fused fragment at -20 is not yet part of any component and must be placed by the
        // rebuild.
        r.fuse(other);
        r.removeNode(r.getAtom(0));
        // Without an arrow argument the rebuild keeps existing components and adds the new
        // fragment as a second reactant, giving 2, 1 and 0.
        r.rebuildStructures();
        counts(r, 2, 1, 0);
        assertEquals(3, r.getProduct(0).getAtomCount());
    }
}
