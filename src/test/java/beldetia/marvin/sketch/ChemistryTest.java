/*
 * Drives MolEditor through edit, abEdit and the link-node calls on small hand-built molecules and
 * checks hydrogens, lone pairs, the absolute-stereo flag, aromatization, stereo wedge flags and
 * link nodes. The editor's callback counts fireMolPropertyChange calls in steps; load puts a
 * molecule in the editor and then zeroes steps, so each steps assertion counts only the property
 * changes since that load.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.*;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.*;
import org.junit.Test;

public class ChemistryTest {
    private int steps;
    /**
     * Every callback named fireMolPropertyChange adds one to steps; other names add nothing.
     */
    private final MolEditor ed = new MolEditor(new MolPainter(), new CallbackIface() {
        public Object callback(String name, Object arg) {
            steps += name.equals("fireMolPropertyChange")?1:0;
            return null;
        }
    });

    /** Atoms by symbol, at xy or else round a hexagon; bonds as (atom, atom, type) triples. */
    private Molecule mol(String symbols, int[] bonds, double... xy) {
        Molecule m = new Molecule();
        String[] s = symbols.split(" ");
        for (int i = 0; i < s.length; ++i) {
            MolAtom a = new MolAtom(MolAtom.numOf(s[i]));
            // Without xy the atoms go round a circle of radius 1.54 at 60° steps, e.g. atom 1 at
            // (0.77, 1.334); with xy, atom i takes xy[2i] and xy[2i+1].
            a.setXY(xy.length > 0?xy[2 * i]:1.54 * Math.cos(i * Math.PI / 3),
                    xy.length > 0?xy[2 * i + 1]:1.54 * Math.sin(i * Math.PI / 3));
            m.add(a);
        }
        for (int i = 0; i < bonds.length; i += 3) {
            m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), bonds[i + 2]));
        }
        // Runs after all bonds are added, so each atom's implicit hydrogen count reflects its
        // bonds.
        for (int i = 0; i < s.length; ++i) {
            m.getAtom(i).valenceCheck();
        }
        return m;
    }

    private Molecule load(Molecule m) {
        ed.edit(MolEditor.SETMOL, m);
        // Zeroes steps after SETMOL, so loading itself is not counted.
        steps = 0;
        return m;
    }

    /** Ligands of the atom with atom number atno. */
    private static int count(MolAtom a, int atno) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); ++i) {
            n += a.getBond(i).getOtherAtom(a).getAtno() == atno?1:0;
        }
        return n;
    }

    private static String types(Molecule m) {
        String s = "";
        // Joins bond types in bond order, e.g. "444444" for six bonds of type 4, the type
        // AROMATIZE gives.
        for (int i = 0; i < m.getBondCount(); ++i) {
            s += m.getBond(i).getType();
        }
        return s;
    }

    /**
     * C0–C1 and C1–O2, both single.
     */
    private static final int[] ETHANOL = {0, 1, 1, 1, 2, 1};

    @Test
    public void hydrogenizeEthanol() {
        Molecule m = load(mol("C C O", ETHANOL));
        // Adds 3 + 2 + 1 = 6 explicit hydrogens to the three heavy atoms, giving 9 atoms, with
        // atom i carrying 3 − i of them.
        assertTrue(ed.edit(MolEditor.HYDROGENIZE, true));
        assertEquals(9, m.getAtomCount());
        for (int i = 0; i < 3; ++i) {
            assertEquals(3 - i, count(m.getAtom(i), 1));
            assertEquals(0, m.getAtom(i).getImplicitHcount());
        }
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < i; ++j) {
                double d = m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation());
                assertTrue("atoms " + j + ", " + i + " apart", d > 1.0);
            }
            // The heavy atoms 0 to 2 are skipped; each added hydrogen's first bond, to its heavy
            // atom, must be shorter than 1.2.
            assertTrue(i < 3 || m.getAtom(i).getBond(0).getLength() < 1.2);
        }
        // With no implicit hydrogens left, a second add returns false and adds no step, so two
        // successful edits give steps 2.
        assertFalse(ed.edit(MolEditor.HYDROGENIZE, true));
        assertTrue(ed.edit(MolEditor.HYDROGENIZE, false));
        assertEquals(3, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
        assertEquals(2, steps);
    }

    @Test
    public void hydrogenizeOnlyTheSelectedCarbon() {
        Molecule m = mol("C C O", ETHANOL);
        m.getAtom(1).setSelected(true);
        load(m);
        // Only the selected atom 1 gets its 2 hydrogens, so 3 + 2 = 5 atoms, and atom 0 keeps its
        // 3 implicit ones.
        assertTrue(ed.edit(MolEditor.HYDROGENIZE, true));
        assertEquals(5, m.getAtomCount());
        assertEquals(2, count(m.getAtom(1), 1));
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertSame(m, m.getAtom(4).getParent());
        assertTrue(ed.edit(MolEditor.HYDROGENIZE, false));
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getAtom(1).getImplicitHcount());
    }

    @Test
    public void lonePairsOnWater() {
        Molecule m = load(mol("O", new int[0]));
        // Oxygen with 2 implicit hydrogens gets 2 lone-pair ligands while its implicit count stays
        // 2; removing them returns it to one atom.
        assertTrue(ed.edit(MolEditor.LP_ADD_OR_REMOVE, true));
        assertEquals(2, count(m.getAtom(0), MolAtom.LONE_PAIR));
        assertEquals(2, m.getAtom(0).getImplicitHcount());
        assertFalse(ed.edit(MolEditor.LP_ADD_OR_REMOVE, true));
        assertTrue(ed.edit(MolEditor.LP_ADD_OR_REMOVE, false));
        assertEquals(1, m.getAtomCount());
        assertEquals(2, steps);
    }

    @Test
    public void absStereoFlag() {
        Molecule m = load(mol("C", new int[0]));
        assertTrue(ed.edit(MolEditor.ABSSTEREO, true));
        assertTrue(m.isAbsStereo());
        assertEquals(1, steps);
    }

    /**
     * A six-ring whose bonds alternate double and single from 0–1.
     */
    private static final int[] KEKULE = {0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1};

    @Test
    public void aromatizeBenzeneAndPyridineButNotCyclohexene() {
        Molecule benzene = load(mol("C C C C C C", KEKULE));
        assertTrue(ed.edit(MolEditor.AROMATIZE, 1));
        assertEquals("444444", types(benzene));
        Molecule pyridine = load(mol("N C C C C C", KEKULE));
        ed.edit(MolEditor.AROMATIZE, 1);
        assertEquals("444444", types(pyridine));
        // One double bond in the ring is not aromatized, so the types stay "211111".
        Molecule hexene = load(mol("C C C C C C", new int[]{0, 1, 2, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1, 5, 0, 1}));
        ed.edit(MolEditor.AROMATIZE, 1);
        assertEquals("211111", types(hexene));
        ed.edit(MolEditor.SETMOL, benzene);
        assertTrue(ed.edit(MolEditor.DEAROMATIZE, 0));
        for (int i = 0; i < 6; ++i) {
            // Each neighbouring pair of bonds sums to 3, so the Kekulé form alternates single and
            // double round the ring.
            assertEquals(3, benzene.getBond(i).getType() + benzene.getBond((i + 1) % 6).getType());
        }
    }

    @Test
    public void fiveRingsAndFusedRings() {
        Molecule pyrrole = load(mol("N C C C C", new int[]{0, 1, 1, 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 0, 1}));
        ed.edit(MolEditor.AROMATIZE, 1);
        assertEquals("44444", types(pyrrole));
        // The ring nitrogen keeps its one implicit hydrogen through aromatization.
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount());
        ed.edit(MolEditor.DEAROMATIZE, 0);
        assertEquals("12121", types(pyrrole));
        // 1-methylimidazole: the substituted N takes no double bond
        Molecule imidazole = load(mol("N C N C C C", new int[]{0, 1, 1, 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 0, 1, 0, 5, 1}));
        ed.edit(MolEditor.AROMATIZE, 1);
        ed.edit(MolEditor.DEAROMATIZE, 0);
        // The sixth bond, N0 to the methyl carbon, stays single.
        assertEquals("121211", types(imidazole));
        Molecule pentadiene = load(mol("C C C C C", new int[]{0, 1, 1, 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 0, 1}));
        ed.edit(MolEditor.AROMATIZE, 1);
        // An all-carbon five-ring with two double bonds is left as it was.
        assertEquals("12121", types(pentadiene));
        // naphthalene whose right ring has only two double bonds of its own
        Molecule naphthalene = load(mol("C C C C C C C C C C", new int[]{5, 0, 2, 0, 1, 1, 1, 2, 2, 2, 3, 1,
            3, 4, 2, 4, 5, 1, 4, 6, 1, 6, 7, 2, 7, 8, 1, 8, 9, 2, 9, 5, 1}));
        ed.edit(MolEditor.AROMATIZE, 1);
        // All eleven bonds, the shared one included, come out aromatic.
        assertEquals("44444444444", types(naphthalene));
    }

    @Test
    public void chiralityOfBromochlorofluoromethane() {
        // Carbon at the origin with Br, Cl and F round it; bond 0 is C–Br.
        Molecule m = load(mol("C Br Cl F", new int[]{0, 1, 1, 0, 2, 1, 0, 3, 1}, 0, 0, 0, 1.54, 1.33, -0.77, -1.33, -0.77));
        MolBond br = m.getBond(0);
        assertTrue(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_R));
        // Only bits 8 and 16 (mask 24) are checked: R puts 8 on the C–Br bond with the centre as
        // its first atom, S later puts 16.
        assertEquals(8, br.getFlags() & 24);
        assertSame(m.getAtom(0), br.getAtom1());
        // Asking for the configuration already set returns false and adds no step.
        assertFalse(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_R));
        assertTrue(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_S));
        assertEquals(16, br.getFlags() & 24);
        // Chirality 0 returns false and leaves the wedge bits as they were.
        assertFalse(ed.abEdit(MolEditor.ATOM_STEREO, 0, 0));
        assertEquals(16, br.getFlags() & 24);
        // Br has one ligand and is no centre, so the call fails; only the two true calls count,
        // giving steps 2.
        assertFalse(ed.abEdit(MolEditor.ATOM_STEREO, 1, StereoConstants.CHIRALITY_R));
        assertEquals(2, steps);
    }

    @Test
    public void chiralityTiesBrokenInDeeperSpheres() {
        // 2-butanol: the ethyl outranks the methyl only in the second sphere
        Molecule m = load(mol("C O C C C", new int[]{2, 0, 1, 0, 1, 1, 0, 3, 1, 3, 4, 1},
                0, 0, 0, 1.54, 1.33, -0.77, -1.33, -0.77, -2.66, 0));
        assertTrue(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_S));
        // Bond 0 was built with atom 2 first; after the edit the centre is its first atom.
        assertSame(m.getAtom(0), m.getBond(0).getAtom1());
        assertEquals(8, m.getBond(0).getFlags() & 24);
        // 3-pentanol: two ethyls, no centre
        MolAtom c = new MolAtom(6);
        m.add(c);
        // Atom 2 becomes an ethyl like atom 3's branch, so the centre's two carbon branches tie
        // and the edit fails.
        m.add(new MolBond(m.getAtom(2), c, 1));
        m.getAtom(2).valenceCheck();
        c.valenceCheck();
        assertFalse(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_R));
    }

    @Test
    public void chiralityRanksAromaticRingsAsKekuleAndBranchesInTheirOrder() {
        // 2-methyl-1-phenylpropan-1-ol: O > phenyl (C,C,C) > isopropyl (C,C,H), aromatic or Kekule
        for (int t = 0; t < 2; ++t) {
            // t = 0 gives an all-aromatic phenyl ring (type 4), t = 1 an alternating Kekulé one (2
            // and 1); both must give the same wedge bit 8.
            int a = t == 0?4:2;
            int b = t == 0?4:1;
            Molecule m = load(mol("C O C C C C C C C C C", new int[]{0, 1, 1, 0, 2, 1, 0, 3, 1, 3, 9, 1, 3, 10, 1,
                    2, 4, a, 4, 5, b, 5, 6, a, 6, 7, b, 7, 8, a, 8, 2, b},
                    0, 0, 0, 1.54, 1.33, -0.77, -1.33, -0.77, 2.66, 0, 4, -0.77, 4, -2.31, 2.66, -3, 1.33, -2.31,
                    -2.66, 0, -1.33, -2.31));
            assertTrue(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_R));
            assertEquals(8, m.getBond(0).getFlags() & 24);
        }
        // F-CH(A)(B), A = CH(NH2)COOH, B = CH(NHCH3)CH3: at (N,C,H) each, NHCH3 beats NH2, so B > A
        Molecule m = load(mol("C F C C N C O O N C C", new int[]{0, 1, 1, 0, 2, 1, 0, 3, 1, 2, 4, 1, 2, 5, 1,
                5, 6, 2, 5, 7, 1, 3, 8, 1, 8, 9, 1, 3, 10, 1},
                0, 0, 0, 1.54, 1.33, -0.77, -1.33, -0.77, 2.66, 0, 1.33, -2.31, 0, -3, 2.66, -3, -2.66, 0,
                -4, -0.77, -1.33, -2.31));
        assertTrue(ed.abEdit(MolEditor.ATOM_STEREO, 0, StereoConstants.CHIRALITY_R));
        // Here R gives bit 16 on the C–F bond.
        assertEquals(16, m.getBond(0).getFlags() & 24);
    }

    @Test
    public void linkNodes() {
        // A four-carbon chain with atoms 0 to 2 selected, so the middle atom 1 is the link node.
        Molecule m = mol("C C C C", new int[]{0, 1, 1, 1, 2, 1, 2, 3, 1});
        for (int i = 0; i < 3; ++i) {
            m.getAtom(i).setSelected(true);
        }
        load(m);
        assertTrue(ed.isLinkNodeCreationPossible());
        MolAtom node = m.getAtom(1);
        assertSame(node, ed.getMiddleSelectionAtom());
        // Each call sets one bound and counts one step, giving min 1, max 3 and steps 2.
        ed.createLinkNode(MolEditor.ATOM_LINKNODE_MINREP, -1, 1);
        ed.createLinkNode(MolEditor.ATOM_LINKNODE_MAXREP, -1, 3);
        assertEquals(1, node.getLinkNodeOuterAtom(0)); // the selection lists atom 2 first
        assertEquals(0, node.getLinkNodeOuterAtom(1));
        assertEquals(1, node.getMinRepetitions());
        assertEquals(3, node.getMaxRepetitions());
        assertEquals(2, steps);
        ed.abEdit(MolEditor.ATOM_LINKNODE_MAXREP, -1, 4); // -1 is the selection's link node
        assertEquals(4, node.getMaxRepetitions());
        // Atoms outside the selection keep a maximum repetition of 1.
        assertEquals(1, m.getAtom(0).getMaxRepetitions());
        // Naming atom 2 directly makes it a link node with its own outer atoms and maximum.
        ed.abEdit(MolEditor.ATOM_LINKNODE_MAXREP, 2, 3);
        assertEquals(1, m.getAtom(2).getLinkNodeOuterAtom(1));
        assertEquals(3, m.getAtom(2).getMaxRepetitions());
    }

    /**
     * Atom 0 has three neighbours and the selection names no outer atoms, so createLinkNode must
     * throw.
     */
    @Test(expected = IllegalArgumentException.class)
    public void linkNodeWithThreeBondsNeedsOuters() {
        Molecule m = mol("C C C C", new int[]{0, 1, 1, 0, 2, 1, 0, 3, 1});
        m.getAtom(0).setSelected(true);
        load(m);
        assertTrue(ed.isLinkNodeCreationPossible());
        ed.createLinkNode(MolEditor.ATOM_LINKNODE_MAXREP, -1, 2);
    }

    @Test
    public void linkNodeRules() {
        Molecule m = mol("C C C C", new int[]{0, 1, 1, 0, 2, 1, 0, 3, 1});
        // Atom 0 has three bonds and atom 1 one; these cases record which triples isValidLinkNode
        // accepts.
        assertTrue(m.isValidLinkNode(0, 2, 0));
        assertFalse(m.isValidLinkNode(0, 1, -1));
        // Naming atom 1 as both outer atoms is rejected.
        assertFalse(m.isValidLinkNode(0, 1, 1));
        assertFalse(m.isValidLinkNode(0, 0, 3));
        assertTrue(m.isValidLinkNode(1, 0, -1));
        // Index 4 is beyond the four atoms, so it is rejected.
        assertFalse(m.isValidLinkNode(4, -1, -1));
    }
}
