/*
 * Drives a MolEditor through its edit, abEdit, undo/redo and recording calls, then checks the
 * molecule, the selection and the callback log after each job. Each test instance has its own
 * editor, and that editor's callback appends every callback name to the calls vector, so a test
 * can count notifications or check the last one. Most tests start with load, which marks the
 * chosen atoms selected, installs the molecule with SETMOL and then sets a single-bond sketch
 * object. This puts the editor in a bond-drawing state before the job under test runs.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import static org.junit.Assert.*;

public class CoreTest {
    /**
     * Callback names in the order the editor fired them; tests read its size to see whether a job
     * notified anything, and its last element to see which notification came last.
     */
    private final Vector calls = new Vector();
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh editor and log; the
     * recording test builds a second CoreTest only to obtain another editor wired to its own log.
     */
    private final MolEditor editor = new MolEditor(new MolPainter(), new CallbackIface() {
        public Object callback(String name, Object arg) {
            CoreTest.this.calls.addElement(name);
            return null;
        }
    });

    /** A chain of the given elements along x, 1.54 apart, joined by single bonds. */
    static Molecule chain(String... symbols) {
        Molecule mol = new Molecule();
        for (int i = 0; i < symbols.length; ++i) {
            MolAtom atom = new MolAtom(MolAtom.numOf(symbols[i]));
            atom.setXY(1.54 * i, 0);
            mol.add(atom);
            // Each new atom is bonded to the previous one, so n symbols give n-1 single bonds, and
            // a single symbol gives a molecule with no bonds.
            if (i > 0) {
                mol.add(new MolBond(mol.getAtom(i - 1), atom, 1));
            }
        }
        // Valence checks run only after every bond exists, so each atom's implicit hydrogen count
        // is computed against its final neighbours rather than a partial chain.
        for (int i = 0; i < symbols.length; ++i) {
            mol.getAtom(i).valenceCheck();
        }
        return mol;
    }

    /**
     * Selection flags are set before SETMOL, because the editor builds its selection molecule from
     * them when the molecule is installed. The method returns getMol(), and tests then inspect and
     * mutate that editor-held molecule directly.
     */
    private Molecule load(Molecule mol, int... selected) {
        for (int i : selected) {
            mol.getAtom(i).setSelected(true);
        }
        this.editor.edit(MolEditor.SETMOL, mol);
        // The tool is set after the molecule, so every loaded test starts from the same
        // single-bond sketch object.
        this.editor.edit(MolEditor.SETSKETCHOBJ, this.editor.createSM(MolEditor.getBondMol("kot1"), false, null));
        return this.editor.getMol();
    }

    @Test
    public void newEditorIsEmptyWithNothingToUndo() {
        // Constructing the editor fires exactly one callback, fireMolPropertyChange, and leaves
        // nothing to undo.
        assertTrue(this.editor.isEmpty());
        assertFalse(this.editor.isUndoEnabled());
        assertEquals(1, this.calls.size());
        assertEquals("fireMolPropertyChange", this.calls.elementAt(0));
    }

    @Test
    public void loadingRebuildsSelectionAndBringsDocument() {
        Molecule mol = load(chain("C", "C", "C"), 0, 1);
        // Two selected atoms joined by one bond give a selection molecule of 2 atoms and 1 bond,
        // and loading alone does not count as a change by editing.
        assertEquals(2, this.editor.getSelectionMolecule().getAtomCount());
        assertEquals(1, this.editor.getSelectionMolecule().getBondCount());
        assertFalse(this.editor.hasChangedByEditing());
        Molecule other = chain("N");
        // A molecule already owned by an MDocument keeps that document when it is set, so
        // getDocument returns the same document object.
        MDocument doc = new MDocument(other);
        this.editor.edit(MolEditor.SETMOL, other);
        assertSame(doc, this.editor.getDocument());
        assertNotSame(mol, this.editor.getMol());
    }

    @Test
    public void bondTable() {
        // The name kot2 gives the double bond; the same molecule instance comes back whether it is
        // looked up by name or by type 2.
        assertEquals("Double", MolEditor.getBondLabel("kot2"));
        Molecule bond = MolEditor.getBondMol("kot2");
        assertSame(bond, MolEditor.getBondMol(2));
        assertTrue(bond.isBond());
        assertEquals(2, bond.getBond(0).getType());
    }

    @Test
    public void allowedSymbols() {
        // The list accepts comma-separated symbols and also a range such as C-F. With the range, O
        // (inside it) passes and S (outside it) does not, and a null list lifts the restriction.
        this.editor.initAllowedSyms("C,N", null, null, null, null);
        assertFalse(this.editor.isAllowed(chain("O")));
        assertTrue(this.editor.isAllowed(chain("N")));
        this.editor.initAllowedSyms("C-F", null, null, null, null);
        assertTrue(this.editor.isAllowed(chain("O")));
        assertFalse(this.editor.isAllowed(chain("S")));
        this.editor.initAllowedSyms(null, null, null, null, null);
        assertTrue(this.editor.isAllowed(chain("S")));
    }

    @Test
    public void selectionJobs() {
        Molecule mol = load(chain("C", "N", "O"), 1, 2);
        // getMolSelection returns a separate molecule holding only the selected N and O, with
        // selection flags cleared, while the editor's own atoms stay selected.
        Molecule copy = this.editor.getMolSelection();
        assertEquals(2, copy.getAtomCount());
        assertEquals(7, copy.getAtom(0).getAtno());
        assertFalse(copy.getAtom(0).isSelected());
        assertTrue(mol.getAtom(1).isSelected());
        assertFalse(this.editor.isAllSelected());
        this.editor.edit(MolEditor.SELECTALL);
        assertTrue(this.editor.isAllSelected());
        assertTrue(mol.getAtom(0).isSelected());
        // With this setup, UNSELECTALL_EXCEPT_SUBSELECTION leaves no selection at all, clearing
        // atom 0 as well.
        this.editor.edit(MolEditor.UNSELECTALL_EXCEPT_SUBSELECTION);
        assertFalse(this.editor.hasSelection());
        assertFalse(mol.getAtom(0).isSelected());
        this.editor.edit(MolEditor.SELECTALL);
        this.editor.edit(MolEditor.UNSELECTALL);
        assertFalse(this.editor.hasSelection());
        // After UNSELECTALL the selection copy is an empty molecule, not null.
        assertEquals(0, this.editor.getMolSelection().getAtomCount());
    }

    @Test
    public void flipsMirrorSelectionOrWholeDocument() {
        Molecule mol = load(chain("C", "C", "C"), 1, 2);
        mol.getAtom(2).setXY(3.08, 1.0);
        // Only atoms 1 and 2 are selected, so the flip mirrors them across their own x span: 1.54
        // and 3.08 swap, and unselected atom 0 stays at 0.
        assertTrue(this.editor.edit(MolEditor.HFLIP));
        assertEquals(3.08, mol.getAtom(1).getX(), 1e-9);
        assertEquals(1.54, mol.getAtom(2).getX(), 1e-9);
        assertEquals(0.0, mol.getAtom(0).getX(), 1e-9);
        this.editor.edit(MolEditor.UNSELECTALL);
        // With nothing selected, VFLIP mirrors the whole molecule across its y span of 0 to 1.0,
        // so atom 2 goes from 1.0 to 0 and atom 0 from 0 to 1.0.
        assertTrue(this.editor.edit(MolEditor.VFLIP));
        assertEquals(0.0, mol.getAtom(2).getY(), 1e-9);
        assertEquals(1.0, mol.getAtom(0).getY(), 1e-9);
        // After a quarter-turn view rotation, HFLIP mirrors along molecule y instead of x: atom 2
        // returns to y 1.0 and keeps x 1.54.
        this.editor.getPainter().getRTransformRef().setRotation(0, 0, 1, Math.PI / 2);
        assertTrue(this.editor.edit(MolEditor.HFLIP));
        assertEquals(1.0, mol.getAtom(2).getY(), 1e-9);
        assertEquals(1.54, mol.getAtom(2).getX(), 1e-9);
    }

    @Test
    public void deleteSelectionAndClearCanBeUndone() {
        Molecule mol = load(chain("C", "C", "O"), 2);
        // Deleting the selected O leaves C-C; the second carbon's hydrogen count is recomputed to
        // 3 and the selection empties.
        assertTrue(this.editor.edit(MolEditor.DELSEL));
        assertEquals(2, this.editor.getMol().getAtomCount());
        assertEquals(1, this.editor.getMol().getBondCount());
        assertEquals(3, this.editor.getMol().getAtom(1).getImplicitHcount());
        assertFalse(this.editor.hasSelection());
        assertTrue(this.editor.edit(MolEditor.CLEAR));
        assertTrue(this.editor.isEmpty());
        // DELSEL and CLEAR are each one undo step, so two undos bring back three atoms, held in a
        // molecule object other than the one first loaded.
        assertTrue(this.editor.undo());
        assertTrue(this.editor.undo());
        assertEquals(3, this.editor.getMol().getAtomCount());
        assertNotSame(mol, this.editor.getMol());
    }

    @Test
    public void atomEdits() {
        // The extra bond from N to the last carbon is added after loading, so N carries three
        // bonds during the edits that follow.
        Molecule mol = load(chain("C", "N", "C", "C"));
        mol.add(new MolBond(mol.getAtom(1), mol.getAtom(3), 1));
        MolAtom n = mol.getAtom(1);
        // abEdit takes a job, an atom index and a value, and returns true when it changed the
        // atom.
        assertTrue(this.editor.abEdit(MolEditor.ATOM_CHARGE, 1, 1));
        assertEquals(1, n.getCharge());
        assertEquals(1, n.getImplicitHcount());
        assertTrue(this.editor.abEdit(MolEditor.ATOM_MASSNO, 1, 15));
        assertTrue(this.editor.abEdit(MolEditor.ATOM_RADICAL, 1, 2));
        assertEquals(2, n.getRadical());
        MolAtom c = mol.getAtom(0);
        // A repetition limit set before ATOM_RGROUP survives the atom's change into an R-group
        // atom with atomic number 115 and R-group 2.
        c.setMaxRepetitions(3);
        assertTrue(this.editor.abEdit(MolEditor.ATOM_RGROUP, 0, 2));
        assertEquals(115, c.getAtno());
        assertEquals(2, c.getRgroup());
        assertEquals(3, c.getMaxRepetitions());
        assertTrue(this.editor.abEdit(MolEditor.ATOM_MAP, 2, 4));
        assertEquals(4, mol.getAtom(2).getAtomMap());
        assertTrue(this.editor.abEdit(MolEditor.ATOM_RXNSTEREO, 2, 1));
        assertEquals(1, mol.getAtom(2).getReactionStereo());
        // One integer carries both stereo group fields; this value is expected to give group type
        // 2 and group number 3.
        assertTrue(this.editor.abEdit(MolEditor.ATOM_ENHANCEDSTEREO, 2, 196610));
        assertEquals(2, mol.getAtom(2).getStereoGroupType());
        assertEquals(3, mol.getAtom(2).getStereoGroupNumber());
        // abEdit returns false and fires no callback both when the value is already set and when
        // the index lies past the last atom.
        int steps = this.calls.size();
        assertFalse(this.editor.abEdit(MolEditor.ATOM_MAP, 2, 4));
        assertFalse(this.editor.abEdit(MolEditor.ATOM_MAP, 9, 4));
        assertEquals(steps, this.calls.size());
    }

    @Test
    public void bondFlagsSwapTheBondAlsoInSelection() {
        Molecule mol = load(chain("C", "C", "C"), 0, 1);
        MolBond old = mol.getBond(0);
        // BOND_FLAGS replaces the bond object rather than changing it in place. The test therefore
        // checks that the new bond is the one held by the selection molecule and by atom 0, and
        // the double bond drops atom 0 to two implicit hydrogens.
        assertTrue(this.editor.abEdit(MolEditor.BOND_FLAGS, 0, 2));
        MolBond bond = mol.getBond(0);
        assertNotSame(old, bond);
        assertEquals(2, bond.getType());
        assertSame(bond, this.editor.getSelectionMolecule().getBond(0));
        assertSame(bond, mol.getAtom(0).getBond(0));
        assertEquals(2, mol.getAtom(0).getImplicitHcount());
    }

    @Test
    public void pieceEditWithIndexMinusOne() {
        // With no molecule loaded, index -1 addresses the tool's piece, so the charge -1 lands on
        // the piece's first atom.
        this.editor.edit(MolEditor.SETSKETCHOBJ, this.editor.createSM(chain("C", "C", "C"), false, null));
        assertTrue(this.editor.abEdit(MolEditor.ATOM_CHARGE, -1, -1));
        assertEquals(-1, this.editor.getPiece().getAtom(0).getCharge());
    }

    @Test
    public void removeEdgeTakesArrowEndsAlong() {
        Molecule mol = load(chain("C", "C", "C", "C"));
        // With this flag set on bond 2, RMEDGE removes both its end atoms too, taking 4 atoms down
        // to 2. The plain removal of bond 0 afterwards keeps its atoms, and each carbon returns to
        // four implicit hydrogens.
        mol.getBond(2).setFlags(1073741824);
        assertTrue(this.editor.edit(MolEditor.RMEDGE, 2));
        assertEquals(2, mol.getAtomCount());
        assertTrue(this.editor.edit(MolEditor.RMEDGE, 0));
        assertEquals(0, mol.getBondCount());
        assertEquals(2, mol.getAtomCount());
        assertEquals(4, mol.getAtom(0).getImplicitHcount());
        assertEquals(4, mol.getAtom(1).getImplicitHcount());
    }

    @Test
    public void attachmentPointCycles() {
        Molecule mol = load(chain("C", "C", "C"));
        // Each RGROUP_APO call advances one atom's attachment value. Atom 2 gets 2 while atom 0
        // holds 1; moving atom 0 on to 3 clears atom 2 back to 0; a further call returns atom 0 to
        // 0.
        this.editor.edit(MolEditor.RGROUP_APO, 0);
        assertEquals(1, mol.getAtom(0).getAttach());
        this.editor.edit(MolEditor.RGROUP_APO, 2);
        assertEquals(2, mol.getAtom(2).getAttach());
        this.editor.edit(MolEditor.RGROUP_APO, 0);
        assertEquals(3, mol.getAtom(0).getAttach());
        assertEquals(0, mol.getAtom(2).getAttach());
        this.editor.edit(MolEditor.RGROUP_APO, 0);
        assertEquals(0, mol.getAtom(0).getAttach());
    }

    @Test
    public void alignToBond() {
        Molecule mol = load(chain("C", "C", "C"));
        // Atom 2 is lifted off the line. HALIGNTOBOND on bond 1 then levels that bond so both its
        // atoms share a y, and VALIGNTOBOND on bond 0 makes it vertical, with the bond length
        // still 1.54.
        mol.getAtom(2).setXY(2.54, 1.0);
        this.editor.edit(MolEditor.HALIGNTOBOND, 1);
        assertEquals(mol.getAtom(1).getY(), mol.getAtom(2).getY(), 1e-9);
        this.editor.edit(MolEditor.VALIGNTOBOND, 0);
        assertEquals(mol.getAtom(0).getX(), mol.getAtom(1).getX(), 1e-9);
        assertEquals(1.54, mol.getBond(0).getLength(), 1e-9);
    }

    @Test
    public void undoRedoAndHistory() {
        load(chain("C", "C"));
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 0, 1);
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 1, 1);
        assertTrue(this.editor.hasChanged());
        // Undo reverts only the last charge edit and enables redo; after one redo there is nothing
        // left, so a second redo returns false.
        assertTrue(this.editor.undo());
        assertTrue(this.editor.isRedoEnabled());
        assertEquals(0, this.editor.getMol().getAtom(1).getCharge());
        assertTrue(this.editor.redo());
        assertEquals(1, this.editor.getMol().getAtom(1).getCharge());
        assertFalse(this.editor.redo());
        this.editor.clearHistory();
        assertFalse(this.editor.isUndoEnabled());
        // With the undo limit set to 2, two further edits allow only one successful undo here. The
        // charge stays at 2 and the molecule still counts as changed.
        this.editor.setUndo(2);
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 0, 2);
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 0, 3);
        assertTrue(this.editor.undo());
        assertFalse(this.editor.undo());
        assertTrue(this.editor.hasChanged());
        assertEquals(2, this.editor.getMol().getAtom(0).getCharge());
        // The charge is set directly to 5, bypassing the editor; internalError restores the last
        // recorded state (charge 2) and reports through the internalError callback as the final
        // call.
        this.editor.getMol().getAtom(0).setCharge(5);
        this.editor.internalError(new RuntimeException("x"));
        assertEquals(2, this.editor.getMol().getAtom(0).getCharge());
        assertEquals("internalError", this.calls.lastElement());
    }

    @Test
    public void recordingReplaysIntoSecondEditor() throws Exception {
        // Every job below is written to the byte stream set with setOutput. The jobs are then
        // replayed into a second editor prepared the same way, with the same chain, atom 2
        // selected and a single-bond tool.
        load(chain("C", "C", "C"), 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.editor.setOutput(out);
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 0, -1);
        this.editor.edit(MolEditor.SETBONDWIDTH, 0.2);
        this.editor.edit(MolEditor.SETATOMSIZE, 0.4);
        this.editor.edit(MolEditor.SETMERGEDST, 0.2);
        this.editor.edit(MolEditor.SETSTICKDST, 0.3);
        this.editor.edit(MolEditor.RGROUP_APO, 1);
        this.editor.edit(MolEditor.HYDROGENIZE, false);
        this.editor.edit(MolEditor.DELSEL);
        // The pointer position is recorded as well; after the replay the second editor reports y
        // 2.0.
        this.editor.setScreenPointerPos(1, 2, 0);
        MolEditor second = new CoreTest().editor;
        Molecule mol = chain("C", "C", "C");
        mol.getAtom(2).setSelected(true);
        second.edit(MolEditor.SETMOL, mol);
        second.edit(MolEditor.SETSKETCHOBJ, second.createSM(MolEditor.getBondMol("kot1"), false, null));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        // Each read call consumes one recorded job, so the loop runs until no bytes remain.
        while (in.available() > 0) {
            second.read(in);
        }
        MoleculeGraph m = second.getMol();
        assertEquals(2, m.getAtomCount());
        assertEquals(-1, m.getAtom(0).getCharge());
        assertEquals(1, m.getAtom(1).getAttach());
        assertEquals(0.2, second.getBondWidth(), 0);
        assertEquals(0.4, second.getAtomSize(), 0);
        assertEquals(0.2, second.getMergedst(), 0);
        assertEquals(0.3, second.getStickdst(), 0);
        assertEquals(2.0, second.getScreenPointerPos().y, 0);
    }

    @Test
    public void boundsPointerAndFreeMap() {
        Molecule mol = load(chain("C", "C", "C"));
        mol.getAtom(2).setXY(3.08, 1.0);
        // Bounds come back as minimum x, y, z followed by maximum x, y, z over the atoms.
        assertArrayEquals(new double[]{0, 0, 0, 3.08, 1.0, 0}, this.editor.calcMolBoundsInMolCoords(), 1e-9);
        // Under a quarter-turn view rotation, screen point (0, 3) maps to molecule (3, 0). The
        // difference from the previous position (0, 1) is therefore 2 along molecule x.
        this.editor.getPainter().getRTransformRef().setRotation(0, 0, 1, Math.PI / 2);
        this.editor.setScreenPointerPos(0, 1, 0);
        this.editor.setScreenPointerPos(0, 3, 0);
        DPoint3 p = this.editor.getPointerPos();
        assertEquals(3.0, p.x, 1e-9);
        assertEquals(0.0, p.y, 1e-9);
        assertEquals(2.0, this.editor.getPointerPosDiff().x, 1e-9);
        mol.getAtom(0).setAtomMap(1);
        mol.getAtom(1).setAtomMap(2);
        mol.getAtom(2).setAtomMap(4);
        // Maps 1, 2 and 4 are in use, so the lowest free map is 3.
        assertEquals(3, this.editor.findFreeAtomMap());
    }
}
