/*
 * Checks S-group editing in the sketch editor: creating, contracting, expanding, ungrouping and
 * removing superatom groups, multiple and data groups, the queries behind menus, pointer picking
 * and placing a grouped template. Most tests start from toluene, put ring atoms into a group with
 * group, and hand the molecule to the editor through load. Contracting and expanding can replace
 * the editor's molecule, so tests read ed.getMol() again after such edits. Undo checks show that
 * each such edit forms one step.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

import static org.junit.Assert.*;

public class SgroupTest {
    private final MolEditor ed = new MolEditor(new MolPainter(), new CallbackIface() {
        public Object callback(String name, Object arg) {
            return null;
        }
    });
    // absolute, data, detached, chars, lines, field, query code, query op, tag, unit shown, units
    private static final String FIELDS = "false\u99995 mg\u9999true\u99990\u99991\u9999mass\u9999none\u9999none\u9999 \u9999false\u9999\u9998";

    /** Toluene: ring atoms 0-5 around (0, 0), methyl 6 at (3.08, 0) on atom 0. */
    static Molecule toluene() {
        Molecule mol = new Molecule();
        // Ring atoms sit at multiples of 60 degrees on a radius of 1.54, so neighbours are 1.54
        // apart; atom 6 at (3.08, 0) is 1.54 from atom 0 at (1.54, 0).
        for (int i = 0; i < 7; ++i) {
            MolAtom atom = new MolAtom(6);
            double a = Math.PI / 3 * i;
            atom.setXY(i < 6 ? 1.54 * Math.cos(a) : 3.08, i < 6 ? 1.54 * Math.sin(a) : 0);
            mol.add(atom);
            if (i > 0) {
                // Ring atoms bond to the previous one, and atom 6 bonds to atom 0.
                mol.add(new MolBond(mol.getAtom(i < 6 ? i - 1 : 0), atom, 1));
            }
        }
        // Closing the ring gives seven bonds in total, six in the ring and one to the methyl.
        mol.add(new MolBond(mol.getAtom(5), mol.getAtom(0), 1));
        return mol;
    }

    /** Puts the atoms at the indices into a new superatom group. */
    static SuperatomSgroup group(Molecule mol, String name, int... atoms) {
        SuperatomSgroup sgroup = new SuperatomSgroup(mol);
        sgroup.setSubscript(name);
        for (int i : atoms) {
            mol.setSgroupParent(mol.getAtom(i), sgroup, true);
        }
        return sgroup;
    }

    /**
     * Selection flags are set before SETMOL, and the tool is set after the molecule is in place.
     */
    private Molecule load(Molecule mol, int... selected) {
        for (int i : selected) {
            mol.getAtom(i).setSelected(true);
        }
        this.ed.edit(MolEditor.SETMOL, mol);
        this.ed.edit(MolEditor.SETSTICKDST, 0.3);
        this.ed.edit(MolEditor.SETMERGEDST, 0.3);
        this.ed.edit(MolEditor.SETSKETCHOBJ, this.ed.createSM(MolEditor.getBondMol("kot1"), false, null));
        // The editor's molecule is returned, since that is the one later edits change.
        return this.ed.getMol();
    }

    @Test
    public void superatomContractExpandUngroupRemoveEachOneUndoStep() {
        Molecule mol = load(toluene(), 0, 1, 2, 3, 4, 5);
        // The six selected ring atoms form the group "Ph".
        assertTrue(this.ed.edit(MolEditor.SGROUP_CREATE_SUP, "Ph"));
        assertEquals(1, mol.getSgroupCount());
        assertTrue(this.ed.edit(MolEditor.SGROUP_CONTRACT, 0));
        mol = this.ed.getMol();
        // After contraction only the methyl and the superatom remain; the superatom sits at the
        // ring centre, the origin, and keeps the bond to the methyl.
        assertEquals(2, mol.getAtomCount());
        SgroupAtom ph = (SgroupAtom)mol.getAtom(1);
        assertEquals("Ph", ph.getSymbol());
        assertEquals(0, ph.getLocation().distance(new DPoint3()), 1e-9);
        assertTrue(ph.isBoundTo(mol.getAtom(0)));
        assertTrue(this.ed.edit(MolEditor.SGROUP_EXPAND, 1));
        mol = this.ed.getMol();
        assertEquals(7, mol.getAtomCount());
        assertEquals(7, mol.getBondCount());
        // Expansion restores the ring at its old place, so the methyl's neighbour is back at x
        // 1.54.
        assertEquals(1.54, ((MolAtom)mol.getAtom(0).getLigand(0)).getX(), 1e-9);
        assertTrue(this.ed.undo());
        assertEquals(2, this.ed.getMol().getAtomCount());
        // A second undo returns to the expanded group, which the ungroup then dissolves while
        // keeping its seven atoms.
        assertTrue(this.ed.undo());
        assertTrue(this.ed.edit(MolEditor.SGROUP_UNGROUP, 0));
        assertEquals(0, this.ed.getMol().getSgroupCount());
        assertEquals(7, this.ed.getMol().getAtomCount());
        assertTrue(this.ed.undo());
        // Removing the group deletes its atoms with it, so only the methyl is left.
        assertTrue(this.ed.edit(MolEditor.SGROUP_REMOVE, 0));
        assertEquals(1, this.ed.getMol().getAtomCount());
        assertEquals(0, this.ed.getMol().getSgroupCount());
    }

    @Test
    public void allGroupsContractExpandAndUngroup() {
        Molecule mol = toluene();
        group(mol, "A", 0, 1, 2);
        group(mol, "B", 3, 4);
        // Moving atom 0 to (-1, -0.9) places it nearer to group B than atom 2 is.
        mol.getAtom(0).setXY(-1, -0.9);
        mol = load(mol);
        MolAtom a2 = mol.getAtom(2);
        MolAtom b3 = mol.getAtom(3);
        // Both groups start expanded: the query with true, for groups that can be contracted, is
        // true, and with false, for groups that can be expanded, is false.
        assertFalse(this.ed.hasContractableOrExpandableSgroup(false));
        assertTrue(this.ed.hasContractableOrExpandableSgroup(true));
        assertTrue(this.ed.edit(MolEditor.SGROUP_CONTRACT_ALL));
        // The second call has nothing left to contract and returns false.
        assertFalse(this.ed.edit(MolEditor.SGROUP_CONTRACT_ALL));
        mol = this.ed.getMol();
        // Contraction leaves atoms 5 and 6 and one superatom for each group.
        assertEquals(4, mol.getAtomCount());
        assertTrue(this.ed.hasContractableOrExpandableSgroup(false));
        assertFalse(this.ed.hasContractableOrExpandableSgroup(true));
        assertTrue(this.ed.edit(MolEditor.SGROUP_EXPAND_ALL));
        assertEquals(7, this.ed.getMol().getAtomCount());
        assertEquals(7, this.ed.getMol().getBondCount());
        // the bond between the two groups comes back between the same atoms, though atom 0 of
        // group A lies nearer to group B
        assertTrue(a2.isBoundTo(b3));
        assertTrue(this.ed.edit(MolEditor.SGROUP_CONTRACT_ALL));
        // Ungrouping keeps all seven atoms and drops every group.
        assertTrue(this.ed.edit(MolEditor.SGROUP_UNGROUP_ALL));
        assertEquals(7, this.ed.getMol().getAtomCount());
        assertEquals(0, this.ed.getMol().getSgroupCount());
        assertFalse(this.ed.hasUngroupableSgroup());
    }

    @Test
    public void multipleGroupOfRepeatingUnits() {
        // Atoms 5 and 6 lie in no group, so a group can be made from them.
        Molecule mol = load(toluene(), 5, 6);
        assertTrue(this.ed.isSgroupCreationPossible());
        assertTrue(this.ed.edit(MolEditor.SGROUP_CREATE_MUL, "3"));
        MultipleSgroup sgroup = (MultipleSgroup)mol.getSgroup(0);
        assertEquals("3", sgroup.getSubscript());
        assertEquals(2, sgroup.getAtomCount());
        assertTrue(sgroup.indexOf(mol.getAtom(5)) >= 0 && sgroup.indexOf(mol.getAtom(6)) >= 0);
        assertTrue(this.ed.hasUngroupableSgroup());
    }

    @Test
    public void dataGroupOnWholeMoleculeEditedAndLabelMoved() {
        // Nothing is selected, so the data group that follows covers all seven atoms.
        Molecule mol = load(toluene());
        assertTrue(this.ed.isDataSgroupCreationPossible());
        assertTrue(this.ed.edit(MolEditor.SGROUP_CREATE_DAT, FIELDS));
        DataSgroup data = (DataSgroup)mol.getSgroup(0);
        assertEquals(7, data.getAtomCount());
        assertEquals("5 mg", data.getData());
        DPoint3 label = data.getAbsoluteXY();
        assertEquals(0.44 + 1, label.x, 1e-9);
        assertEquals(1, label.y, 1e-9);
        this.ed.setDataSgroupObject(data);
        // Resubmitting identical fields changes nothing and returns false; changing the data
        // returns true and leaves the label in place.
        assertFalse(this.ed.edit(MolEditor.SGROUP_EDIT_DAT, FIELDS));
        assertTrue(this.ed.edit(MolEditor.SGROUP_EDIT_DAT, FIELDS.replace("5 mg", "6 mg")));
        assertEquals("6 mg", data.getData());
        assertEquals(label.x, data.getAbsoluteXY().x, 1e-9);
        // The move uses the difference between the last two pointer positions, (1, 2), so the
        // label shifts by that much.
        this.ed.setScreenPointerPos(5, 5, 0);
        this.ed.setScreenPointerPos(6, 7, 0);
        assertTrue(this.ed.moveDataSgroupLabel());
        assertEquals(label.x + 1, data.getAbsoluteXY().x, 1e-9);
        assertEquals(label.y + 2, data.getAbsoluteXY().y, 1e-9);
    }

    @Test
    public void chargeOnGroupAtomDissolvesGroupButNotDataGroup() {
        Molecule mol = toluene();
        group(mol, "Ph", 0, 1, 2, 3, 4, 5);
        mol = load(mol);
        assertTrue(this.ed.edit(MolEditor.SGROUP_CREATE_DAT, FIELDS));
        // Changing bond 5 to type 2 leaves both groups standing.
        assertTrue(this.ed.abEdit(MolEditor.BOND_FLAGS, 5, 2));
        assertEquals(2, mol.getSgroupCount());
        // Charging atom 2, a member of the superatom group, dissolves that group but keeps the
        // data group and the charge.
        assertTrue(this.ed.abEdit(MolEditor.ATOM_CHARGE, 2, 1));
        assertEquals(1, mol.getSgroupCount());
        assertTrue(mol.getSgroup(0) instanceof DataSgroup);
        assertEquals(1, mol.getAtom(2).getCharge());
    }

    @Test
    public void queriesFollowSelectionAndGroups() {
        load(toluene());
        // Without a selection no group can be made.
        assertFalse(this.ed.isSgroupCreationPossible());
        Molecule mol = toluene();
        group(mol, "Ph", 0, 1, 2, 3, 4, 5);
        // Atom 5 lies in the group and atom 6 does not, so a group across that boundary is
        // refused.
        load(mol, 5, 6);
        assertFalse(this.ed.isSgroupCreationPossible());
        assertTrue(this.ed.hasContractableOrExpandableSgroup(true));
        assertFalse(this.ed.hasContractableOrExpandableSgroup(false));
        assertFalse(this.ed.hasDataSgroup());
        mol = toluene();
        // With the group already contracted, only the expand query answers true, and ungrouping
        // becomes possible.
        group(mol, "Ph", 0, 1, 2, 3, 4, 5).contract();
        load(mol, 1);
        assertTrue(this.ed.hasContractableOrExpandableSgroup(false));
        assertFalse(this.ed.hasContractableOrExpandableSgroup(true));
        assertTrue(this.ed.hasUngroupableSgroup());
        assertFalse(this.ed.isSgroupCreationPossible());
    }

    @Test
    public void pointerOverGroupAtomsPointsTheGroup() {
        Molecule mol = toluene();
        SuperatomSgroup ph = group(mol, "Ph", 0, 1, 2, 3, 4, 5);
        load(mol);
        // The pointer over the ring's centre points at the group, both in pntSgroups and as the
        // object at the pointer.
        this.ed.setScreenPointerPos(0, 0, 0);
        this.ed.command(MolEditor.POINTERMOVE, 0);
        assertArrayEquals(new Sgroup[]{ph}, this.ed.pntSgroups);
        assertSame(ph, this.ed.getObjectAtPointer());
        // At (0, 3) the pointer is outside the ring and no group is pointed.
        this.ed.setScreenPointerPos(0, 3, 0);
        this.ed.command(MolEditor.POINTERMOVE, 0);
        assertEquals(0, this.ed.pntSgroups.length);
        assertTrue(this.ed.edit(MolEditor.SGROUP_CREATE_DAT, FIELDS));
        // This point lies on the data group's label, which makes that group, sgroup 1, the current
        // one.
        this.ed.setScreenPointerPos(2.6f, 1, 0);
        assertTrue(this.ed.hasDataSgroup());
        assertSame(this.ed.getMol().getSgroup(1), this.ed.getCurrentDataSgroup());
    }

    @Test
    public void expandPutsNewBondOnFreeAttachPointAndFollowsSuperatom() {
        Molecule mol = toluene();
        SuperatomSgroup ph = group(mol, "Ph", 0, 1, 2, 3, 4, 5);
        mol = load(mol);
        // This edit leaves the group with exactly one free legal attachment atom.
        this.ed.edit(MolEditor.RGROUP_APO, 3);
        assertEquals(1, ph.getFreeLegalAttachAtoms().length);
        assertTrue(this.ed.edit(MolEditor.SGROUP_CONTRACT, 3));
        SgroupAtom sa = ph.getSuperAtom();
        // The contracted superatom accepts one bond; once N is attached to it, no more are
        // allowed.
        assertTrue(this.ed.canHaveMoreBonds(sa));
        MolAtom n = new MolAtom(7);
        n.setXY(-3, 5);
        mol.add(n);
        mol.add(new MolBond(sa, n, 1));
        assertFalse(this.ed.canHaveMoreBonds(sa));
        // Moving the superatom to (0, 5) makes expansion rebuild the ring around that point.
        sa.setXY(0, 5);
        assertTrue(ph.expand());
        // Atom 3 sits at angle pi, so it comes back at (-1.54, 5), and the new bond from N ends
        // there.
        assertEquals(-1.54, ((MolAtom)n.getLigand(0)).getX(), 1e-9);
        assertEquals(5, ((MolAtom)n.getLigand(0)).getY(), 1e-9);
        assertEquals(5, ((MolAtom)mol.getAtom(0).getLigand(0)).getY(), 1e-9);
        // The N bond took the only free attachment atom.
        assertEquals(0, ph.getFreeLegalAttachAtoms().length);
    }

    @Test
    public void deletingSuperatomRemovesGroupAndEmptiedDataGroupGoes() {
        Molecule mol = toluene();
        group(mol, "Ph", 0, 1, 2, 3, 4, 5).contract();
        DataSgroup data = new DataSgroup(mol);
        mol.setSgroupParent(mol.getAtom(0), data, true);
        load(mol, 1);
        // Deleting the selected atom 1 leaves one atom and one group.
        assertTrue(this.ed.edit(MolEditor.DELSEL));
        mol = this.ed.getMol();
        assertEquals(1, mol.getAtomCount());
        assertEquals(1, mol.getSgroupCount());
        // Removing that group leaves the molecule empty.
        assertTrue(this.ed.edit(MolEditor.SGROUP_REMOVE, 0));
        assertTrue(this.ed.getMol().isEmpty());
        assertEquals(0, this.ed.getMol().getSgroupCount());
    }

    @Test
    public void removingContractedGroupTakesItsAtomsOutOfOtherGroups() {
        Molecule mol = toluene();
        DataSgroup data = new DataSgroup(mol);
        for (int i = 0; i < 7; ++i) {
            mol.setSgroupParent(mol.getAtom(i), data, true);
        }
        group(mol, "Ph", 0, 1, 2, 3, 4, 5).contract();
        load(mol);
        // Removing the contracted group, sgroup 1, deletes the ring atoms and takes them out of
        // the data group, which keeps only the methyl.
        assertTrue(this.ed.edit(MolEditor.SGROUP_REMOVE, 1));
        assertEquals(1, this.ed.getMol().getSgroupCount());
        assertEquals(1, this.ed.getMol().getSgroup(0).getAtomCount());
    }

    @Test
    public void templateIsPlacedContractedUnlessStateIsExpand() {
        for (int k = 0; k < 2; ++k) {
            Molecule tpl = toluene();
            // Dropping the methyl leaves the bare ring as the template; its atom 0 gets an attach
            // value linked to the group.
            tpl.removeNode(tpl.getAtom(6));
            tpl.getAtom(0).setAttach(1, group(tpl, "Ph", 0, 1, 2, 3, 4, 5));
            if (k == 1) {
                tpl.setProperty("sgroupState", "expand");
            }
            // contracted, it is dropped on the end of an ethane, whose place and bond it takes
            Molecule mol = load(k == 0 ? CoreTest.chain("C", "C") : new Molecule());
            SketchMode sm = this.ed.createSM(tpl, false, null);
            // In both rounds the tool's atom is the group's superatom.
            assertTrue(((AtomSM)sm).getAtom() instanceof SgroupAtom);
            this.ed.edit(MolEditor.SETSKETCHOBJ, sm);
            // In round 0 the pointer lies on the chain's second atom at x 1.54; in round 1 it lies
            // on empty space at x 5.
            this.ed.setScreenPointerPos(k == 0 ? 1.54f : 5, 0, 0);
            this.ed.command(MolEditor.POINTERMOVE, 0);
            this.ed.command(MolEditor.BUTTONDOWN, 0);
            this.ed.command(MolEditor.BUTTONUP, 0);
            // Contracted, the template adds one superatom for two atoms in all; expanded, it adds
            // its six ring atoms to the empty molecule.
            assertEquals(k == 0 ? 2 : 6, mol.getAtomCount());
            assertEquals(1, mol.getSgroupCount());
            assertEquals(k == 0, mol.getAtom(k == 0 ? 1 : 0) instanceof SgroupAtom);
            assertTrue(k == 1 || mol.getAtom(0).isBoundTo(mol.getAtom(1)));
        }
    }
}
