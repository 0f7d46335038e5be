package beldetia.struc;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A graph of atoms and bonds.
 */
public abstract class MoleculeGraph extends CGraph {
    private static final long serialVersionUID = 1L;
    MDocument document;

    public MoleculeGraph getGraphUnion() {
        return this;
    }

    public int getAtomCount() {
        return this.nodes.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom)this.nodes.elementAt(i);
    }

    public int getBondCount() {
        return this.edges.size();
    }

    public MolBond getBond(int i) {
        return (MolBond)this.edges.elementAt(i);
    }

    /**
     * The graph is a single atom.
     */
    public boolean isAtom() {
        return this.getAtomCount() == 1 && this.getBondCount() == 0;
    }

    /**
     * The graph is a single bond with its two atoms.
     */
    public boolean isBond() {
        return this.getAtomCount() == 2 && this.getBondCount() == 1;
    }

    public MDocument getDocument() {
        return this.document;
    }

    /**
     * The location of the first atom, (0, 0, 0) when there is none.
     */
    public DPoint3 getLocation() {
        return this.getAtomCount() == 0?new DPoint3():this.getAtom(0).getLocation();
    }

    public void transform(CTransform3D t) {
        DPoint3 p = new DPoint3();
        for (int i = 0; i < this.getAtomCount(); ++i) {
            MolAtom atom = this.getAtom(i);
            atom.getLocation(p);
            t.transform(p);
            atom.setLocation(p);
        }
    }

    /**
     * Adds the atoms and bonds of graph that this one lacks, without copying them.
     */
    public void fuse(MoleculeGraph graph) {
        for (int i = 0; i < graph.getAtomCount(); ++i) {
            if (!this.contains(graph.getAtom(i))) {
                this.add(graph.getAtom(i));
            }
        }
        for (int i = 0; i < graph.getBondCount(); ++i) {
            if (!this.contains(graph.getBond(i))) {
                this.add(graph.getBond(i));
            }
        }
    }

    public void removeAll() {
        this.edges.removeAllElements();
        this.nodes.removeAllElements();
    }

    /**
     * Adds this graph's atoms and bonds to target, without copying them.
     */
    public void clonelesscopy(MoleculeGraph target) {
        target.fuse(this);
    }

    /**
     * The fragment number of each atom: atoms joined through this graph's bonds share one.
     */
    public int[] getFragIds() {
        int n = this.getAtomCount();
        int[] ids = new int[n];
        for (int i = 0; i < n; ++i) {
            ids[i] = -1;
        }
        int count = 0;
        for (int i = 0; i < n; ++i) {
            if (ids[i] < 0) {
                this.markFrag(i, count++, ids);
            }
        }
        return ids;
    }

    private void markFrag(int start, int id, int[] ids) {
        int[] stack = new int[ids.length];
        int top = 0;
        stack[top++] = start;
        ids[start] = id;
        while (top > 0) {
            MolAtom atom = this.getAtom(stack[--top]);
            for (int i = 0; i < atom.getBondCount(); ++i) {
                MolBond bond = atom.getBond(i);
                int j = this.indexOf(bond.getOtherNode(atom));
                if (j >= 0 && ids[j] < 0 && this.contains(bond)) {
                    ids[j] = id;
                    stack[top++] = j;
                }
            }
        }
    }

    public int getFragCount() {
        int[] ids = this.getFragIds();
        int count = 0;
        for (int i = 0; i < ids.length; ++i) {
            count = Math.max(count, ids[i] + 1);
        }
        return count;
    }

    /**
     * Adds the atoms of the fragment of the atom at atomIndex, and the bonds among them, to frag.
     */
    public void findFrag(int atomIndex, CGraph frag) {
        int[] ids = this.getFragIds();
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == ids[atomIndex] && !frag.contains(this.getAtom(i))) {
                frag.add(this.getAtom(i));
            }
        }
        for (int i = 0; i < this.getBondCount(); ++i) {
            MolBond bond = this.getBond(i);
            if (frag.contains(bond.getAtom1()) && !frag.contains(bond)) {
                frag.add(bond);
            }
        }
    }

    /**
     * The usual drawn length of a bond: 1.54 for C-C single, scaled by the covalent radii of the
     * two elements and shortened for double, triple and aromatic bonds.
     */
    public double getDesiredLength(int atno1, int atno2, int bondType) {
        double factor = bondType == 2?0.87D:(bondType == 3?0.78D:(bondType == 4?0.91D:1.0D));
        return factor * (radiusOf(atno1) + radiusOf(atno2));
    }

    private static double radiusOf(int atno) {
        switch (atno) {
        case 1:
            return 0.37D;
        case 7:
            return 0.75D;
        case 8:
            return 0.73D;
        case 9:
            return 0.71D;
        case 14:
            return 1.11D;
        case 15:
            return 1.06D;
        case 16:
            return 1.02D;
        case 17:
            return 0.99D;
        case 35:
            return 1.14D;
        case 53:
            return 1.33D;
        default:
            return 0.77D;
        }
    }

    /**
     * Sets a wedge on a bond of the stereo centre at atomIndex so that, by CIP priorities and the
     * 2D layout, it reads as StereoConstants.CHIRALITY_R or CHIRALITY_S. A centre that reads the
     * other way has its wedges turned over; one with no readable wedge gets a new one on its
     * first free bond, narrow end at the centre. True when a bond changed, false on an atom that
     * is no stereo centre.
     */
    public boolean setChirality(int atomIndex, int value) {
        MolAtom centre = this.getAtom(atomIndex);
        int count = centre.getBondCount();
        if (count < 3 || count + centre.getImplicitHcount() != 4) {
            return false;
        }
        // The ligands as branches of the hierarchical digraph, highest priority first; an
        // Integer stands for the implicit hydrogen. The cache maps the atoms of aromatic bonds
        // to their Kekule partners, and each path explored to its branches.
        Hashtable cache = this.kekulePartners(new Vector(), new Vector());
        cache = cache == null?new Hashtable():cache;
        Object[] branches = new Object[4];
        for (int i = 0; i < 4; ++i) {
            MolBond bond = i < count?centre.getBond(i):null;
            if (bond != null && (bond.getType() != 1 || bond.isArrow())) {
                return false;
            }
            branches[i] = bond == null?new Integer(1):new MolAtom[]{centre, bond.getOtherAtom(centre)};
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = i + 1; j < 4; ++j) {
                if (cipCompare(branches[j], branches[i], cache) > 0) {
                    Object t = branches[i];
                    branches[i] = branches[j];
                    branches[j] = t;
                }
            }
        }
        MolAtom[] ligands = new MolAtom[4];
        for (int i = 0; i < 4; ++i) {
            if (i < 3 && cipCompare(branches[i], branches[i + 1], cache) == 0) {
                return false;
            }
            ligands[i] = branches[i] instanceof MolAtom[]?((MolAtom[])branches[i])[1]:null;
        }
        boolean wantR = value == StereoConstants.CHIRALITY_R;
        double volume = chiralVolume(centre, ligands);
        if (Math.abs(volume) > 0.01D) {
            if (volume < 0.0D == wantR) {
                return false;
            }
            for (int i = 0; i < count; ++i) {
                MolBond bond = centre.getBond(i);
                int stereo = bond.getFlags() & 24;
                if (bond.getAtom1() == centre && (stereo == 8 || stereo == 16)) {
                    bond.setFlags(bond.getFlags() ^ 24);
                }
            }
            return true;
        }
        boolean changed = false;
        for (int i = 0; i < count; ++i) {
            MolBond bond = centre.getBond(i);
            if (bond.getAtom1() == centre && (bond.getFlags() & 24) != 0) {
                bond.setFlags(bond.getFlags() & ~24);
                changed = true;
            }
        }
        for (int i = 0; i < count; ++i) {
            MolBond bond = centre.getBond(i);
            if ((bond.getFlags() & 24) == 0) {
                if (bond.getAtom1() != centre) {
                    bond.node2 = bond.node1;
                    bond.node1 = centre;
                }
                bond.setFlags(bond.getFlags() | 8);
                volume = chiralVolume(centre, ligands);
                if (Math.abs(volume) > 0.01D) {
                    if (volume < 0.0D != wantR) {
                        bond.setFlags(bond.getFlags() ^ 24);
                    }
                    return true;
                }
                bond.setFlags(bond.getFlags() & ~24);
            }
        }
        return changed;
    }

    /**
     * The CIP order of two branches of the hierarchical digraph: positive when a ranks higher.
     * The spheres are compared outward until they differ or both branches end; in each, the
     * sets of branches that hang on the nodes of the sphere before are compared in the order of
     * those nodes' rank, highest first, each set by atomic numbers, largest first.
     */
    private static int cipCompare(Object a, Object b, Hashtable cache) {
        Vector nodesA = new Vector();
        Vector nodesB = new Vector();
        nodesA.addElement(a);
        nodesB.addElement(b);
        int d = cipNumber(a) - cipNumber(b);
        while (d == 0 && (!nodesA.isEmpty() || !nodesB.isEmpty())) {
            Vector nextA = new Vector();
            Vector nextB = new Vector();
            for (int i = 0; d == 0 && i < Math.max(nodesA.size(), nodesB.size()); ++i) {
                Vector branchesA = cipBranches(i < nodesA.size()?nodesA.elementAt(i):null, cache);
                Vector branchesB = cipBranches(i < nodesB.size()?nodesB.elementAt(i):null, cache);
                for (int j = 0; d == 0 && j < Math.max(branchesA.size(), branchesB.size()); ++j) {
                    d = cipNumber(j < branchesA.size()?branchesA.elementAt(j):null) - cipNumber(j < branchesB.size()?branchesB.elementAt(j):null);
                }
                nextA.addAll(branchesA);
                nextB.addAll(branchesB);
            }
            nodesA = nextA;
            nodesB = nextB;
        }
        return d;
    }

    /**
     * The atomic number of a node: the Integer of a leaf, else of a path's last atom; 0 for no
     * node.
     */
    private static int cipNumber(Object node) {
        if (node instanceof Integer) {
            return ((Integer)node).intValue();
        }
        return node == null?0:cipNumber(((MolAtom[])node)[((MolAtom[])node).length - 1]);
    }

    /**
     * Lone pairs and atoms that are no element rank as 0.
     */
    private static int cipNumber(MolAtom atom) {
        return atom.getAtno() > 109?0:atom.getAtno();
    }

    /**
     * The branches of a node (a path of atoms from the centre), highest rank first, kept in the
     * cache: implicit hydrogens and duplicates (for multiple bonds, aromatic bonds that are
     * double in the Kekule form of the cache, and ring closures) as the Integer of their number,
     * which ends there, and the paths one bond longer. A leaf has none.
     */
    private static Vector cipBranches(Object node, Hashtable cache) {
        if (!(node instanceof MolAtom[])) {
            return new Vector();
        }
        Vector branches = (Vector)cache.get(node);
        if (branches != null) {
            return branches;
        }
        branches = new Vector();
        MolAtom[] path = (MolAtom[])node;
        MolAtom atom = path[path.length - 1];
        for (int k = 0; k < atom.getImplicitHcount(); ++k) {
            branches.addElement(new Integer(1));
        }
        for (int j = 0; j < atom.getBondCount(); ++j) {
            MolBond bond = atom.getBond(j);
            MolAtom ligand = bond.getOtherAtom(atom);
            Integer number = new Integer(cipNumber(ligand));
            if (ligand != path[path.length - 2] && !bond.isArrow()) {
                boolean closure = false;
                for (int k = 0; k < path.length; ++k) {
                    closure = closure || path[k] == ligand;
                }
                MolAtom[] longer = new MolAtom[path.length + 1];
                System.arraycopy(path, 0, longer, 0, path.length);
                longer[path.length] = ligand;
                branches.addElement(closure?number:longer);
            }
            int order = bond.getType() == 4?(cache.get(atom) == ligand?2:1):bond.getType();
            for (int k = 1; k < order && order <= 3 && !bond.isArrow(); ++k) {
                branches.addElement(number);
            }
        }
        for (int i = 1; i < branches.size(); ++i) {
            Object x = branches.elementAt(i);
            int k = i;
            while (k > 0 && cipCompare(branches.elementAt(k - 1), x, cache) < 0) {
                branches.setElementAt(branches.elementAt(k - 1), k);
                --k;
            }
            branches.setElementAt(x, k);
        }
        cache.put(node, branches);
        return branches;
    }

    /**
     * The signed volume of the ligands (highest priority first, null for the implicit hydrogen at
     * the centre) as unit 2D directions raised or lowered by the wedges that start at the centre.
     * Negative reads as R, positive as S, near 0 as unknown.
     */
    private static double chiralVolume(MolAtom centre, MolAtom[] ligands) {
        double[][] p = new double[4][3];
        for (int i = 0; i < 4; ++i) {
            MolAtom ligand = ligands[i];
            if (ligand != null) {
                double dx = ligand.getX() - centre.getX();
                double dy = ligand.getY() - centre.getY();
                double d = Math.sqrt(dx * dx + dy * dy);
                MolBond bond = bondBetween(centre, ligand);
                int stereo = bond.getAtom1() == centre?bond.getFlags() & 24:0;
                p[i][0] = dx / d;
                p[i][1] = dy / d;
                p[i][2] = stereo == 8?1.0D:(stereo == 16?-1.0D:0.0D);
            }
        }
        double[] a = new double[3];
        double[] b = new double[3];
        double[] c = new double[3];
        for (int k = 0; k < 3; ++k) {
            a[k] = p[0][k] - p[3][k];
            b[k] = p[1][k] - p[3][k];
            c[k] = p[2][k] - p[3][k];
        }
        return a[0] * (b[1] * c[2] - b[2] * c[1]) + a[1] * (b[2] * c[0] - b[0] * c[2]) + a[2] * (b[0] * c[1] - b[1] * c[0]);
    }

    private static MolBond bondBetween(MolAtom a, MolAtom b) {
        int i = a.getLigandIndex(b);
        return i < 0?null:a.getBond(i);
    }

    /**
     * With add, turns the implicit hydrogens of this graph's heavy atoms into explicit H atoms
     * bonded to them; else removes the explicit H atoms (no isotope, one bond) bonded to them.
     * True when anything changed.
     */
    public boolean hydrogenize(boolean add) {
        boolean changed = false;
        MolAtom[] atoms = this.atomArray();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom atom = atoms[i];
            if (atom.getAtno() != 1 && atom.getAtno() != MolAtom.LONE_PAIR) {
                if (add) {
                    atom.valenceCheck();
                    int count = atom.getImplicitHcount();
                    double[] angles = freeAngles(atom, count);
                    for (int k = 0; k < count; ++k) {
                        this.addLigand(atom, 1, angles[k], this.getDesiredLength(atom.getAtno(), 1, 1));
                        changed = true;
                    }
                } else {
                    for (int j = atom.getBondCount() - 1; j >= 0; --j) {
                        MolAtom h = (MolAtom)atom.getLigand(j);
                        if (h.getAtno() == 1 && h.getBondCount() == 1 && h.getMassno() == 0) {
                            this.removeLigand(h);
                            changed = true;
                        }
                    }
                }
                atom.valenceCheck();
            }
        }
        return changed;
    }

    /**
     * Bonds to each atom of this graph as many lone-pair atoms as its free valence electrons
     * make pairs, less those it has.
     */
    public void addExplicitLonePairs() {
        MolAtom[] atoms = this.atomArray();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom atom = atoms[i];
            if (atom.getAtno() != MolAtom.LONE_PAIR) {
                atom.valenceCheck();
                int electrons = valenceElectrons(atom.getAtno()) - atom.getCharge() - atom.getImplicitHcount();
                electrons -= atom.getRadical() == 2?1:(atom.getRadical() != 0?2:0);
                double order = 0.0D;
                int pairs = 0;
                for (int j = 0; j < atom.getBondCount(); ++j) {
                    MolBond bond = atom.getBond(j);
                    int type = bond.getType();
                    if (bond.getOtherAtom(atom).getAtno() == MolAtom.LONE_PAIR) {
                        ++pairs;
                    } else if (!bond.isArrow()) {
                        order += type == 4?1.5D:(type == 2 || type == 3?type:1);
                    }
                }
                electrons -= (int)Math.ceil(order - 0.01D);
                int count = Math.max(0, electrons) / 2 - pairs;
                double[] angles = freeAngles(atom, count);
                for (int k = 0; k < count; ++k) {
                    this.addLigand(atom, MolAtom.LONE_PAIR, angles[k], 0.5D);
                }
            }
        }
    }

    /**
     * The outer-shell electrons of a main-group element; 0 for the others and for atoms that
     * are no element.
     */
    private static int valenceElectrons(int atno) {
        int[] nobles = new int[]{0, 2, 10, 18, 36, 54, 86};
        for (int i = 1; i < nobles.length; ++i) {
            if (atno > nobles[i - 1] && atno <= nobles[i]) {
                int n = atno - nobles[i - 1];
                n -= i >= 4 && n > 2?10:0;
                n -= i >= 6 && n > 2?14:0;
                return Math.max(0, n);
            }
        }
        return 0;
    }

    /**
     * Removes the lone-pair atoms of this graph and those bonded to its atoms.
     */
    public void removeExplicitLonePairs() {
        Vector pairs = new Vector();
        MolAtom[] atoms = this.atomArray();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom atom = atoms[i];
            if (atom.getAtno() == MolAtom.LONE_PAIR && !pairs.contains(atom)) {
                pairs.addElement(atom);
            }
            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolAtom ligand = (MolAtom)atom.getLigand(j);
                if (ligand.getAtno() == MolAtom.LONE_PAIR && !pairs.contains(ligand)) {
                    pairs.addElement(ligand);
                }
            }
        }
        for (int i = 0; i < pairs.size(); ++i) {
            MolAtom pair = (MolAtom)pairs.elementAt(i);
            MolAtom atom = pair.getBondCount() > 0?(MolAtom)pair.getLigand(0):null;
            this.removeLigand(pair);
            if (atom != null) {
                atom.valenceCheck();
            }
        }
    }

    private MolAtom[] atomArray() {
        MolAtom[] atoms = new MolAtom[this.getAtomCount()];
        this.nodes.copyInto(atoms);
        return atoms;
    }

    /**
     * count angles spread evenly in the widest gap between the atom's bonds, seen in 2D, or
     * around the atom when it has none.
     */
    public static double[] freeAngles(MolAtom atom, int count) {
        int n = atom.getBondCount();
        double[] bonds = new double[n];
        for (int i = 0; i < n; ++i) {
            MolAtom ligand = (MolAtom)atom.getLigand(i);
            bonds[i] = Math.atan2(ligand.getY() - atom.getY(), ligand.getX() - atom.getX());
        }
        Arrays.sort(bonds);
        double start = 0.0D;
        double gap = 2.0D * Math.PI;
        for (int i = 0; i < n; ++i) {
            double g = (i + 1 < n?bonds[i + 1]:bonds[0] + 2.0D * Math.PI) - bonds[i];
            if (i == 0 || g > gap) {
                start = bonds[i];
                gap = g;
            }
        }
        double[] angles = new double[Math.max(0, count)];
        for (int k = 0; k < angles.length; ++k) {
            angles[k] = n == 0?gap * k / count:start + gap * (k + 1) / (count + 1);
        }
        return angles;
    }

    /**
     * Bonds a new atom of atno to atom at the angle and distance. It joins the atom's molecule,
     * and this graph too when that is another one (a selection), with the atom's selected flag.
     */
    private void addLigand(MolAtom atom, int atno, double angle, double length) {
        Molecule owner = (Molecule)atom.getParent();
        MolAtom ligand = new MolAtom(atno);
        ligand.setXYZ(atom.getX() + length * Math.cos(angle), atom.getY() + length * Math.sin(angle), atom.getZ());
        ligand.setSelected(atom.isSelected());
        MolBond bond = new MolBond(atom, ligand, 1);
        owner.add(ligand);
        owner.add(bond);
        if (!this.contains(ligand)) {
            this.add(ligand);
            this.add(bond);
        }
    }

    /**
     * Removes the atom from its molecule and, when this graph is another one, from this graph.
     */
    private void removeLigand(MolAtom atom) {
        ((Molecule)atom.getParent()).removeNode(atom);
        if (this.contains(atom)) {
            this.removeNode(atom);
        }
    }

    /**
     * Gives bond type 4 to the rings of up to 8 atoms of this graph whose pi electrons follow
     * the 4n+2 rule: 1 from each atom with a double or aromatic ring bond, 2 from an N, O or S
     * with single ring bonds, 0 from an atom with a double bond out of the ring. Rings next to
     * aromatic ones are looked at again. The method selects nothing else. Hydrogen counts stay.
     */
    public void aromatize(int method) {
        Vector rings = this.findRings(8);
        boolean found = true;
        while (found) {
            found = false;
            for (int r = 0; r < rings.size(); ++r) {
                MolBond[] bonds = (MolBond[])rings.elementAt(r);
                int electrons = 0;
                boolean aromatic = true;
                for (int i = 0; i < bonds.length && electrons >= 0; ++i) {
                    MolBond prev = bonds[i == 0?bonds.length - 1:i - 1];
                    MolAtom atom = bonds[i].getAtom1() == prev.getAtom1() || bonds[i].getAtom1() == prev.getAtom2()?bonds[i].getAtom1():bonds[i].getAtom2();
                    electrons = this.addPiElectrons(electrons, atom, prev.getType(), bonds[i].getType());
                    aromatic = aromatic && bonds[i].getType() == 4;
                }
                if (!aromatic && electrons % 4 == 2) {
                    for (int i = 0; i < bonds.length; ++i) {
                        bonds[i].setType(4);
                    }
                    found = true;
                }
            }
        }
    }

    /**
     * Adds the pi electrons of a ring atom with ring bonds of types t1 and t2 to sum; -1 when the
     * atom breaks the ring's conjugation.
     */
    private int addPiElectrons(int sum, MolAtom atom, int t1, int t2) {
        if (t1 == 3 || t2 == 3 || t1 > 4 || t2 > 4 || t1 == 0 || t2 == 0 || t1 == 2 && t2 == 2) {
            return -1;
        }
        if (t1 != 1 || t2 != 1) {
            return sum + 1;
        }
        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (atom.getBond(i).getType() == 2) {
                return sum;
            }
        }
        int atno = atom.getAtno();
        return atno == 7 || atno == 8 || atno == 16?sum + 2:-1;
    }

    /**
     * The simple cycles of up to maxSize atoms among this graph's atoms and bonds, each as its
     * bonds in ring order.
     */
    private Vector findRings(int maxSize) {
        int n = this.getAtomCount();
        int[][] adjacency = new int[n][];
        for (int i = 0; i < n; ++i) {
            MolAtom atom = this.getAtom(i);
            Vector list = new Vector();
            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolBond bond = atom.getBond(j);
                int k = this.indexOf(bond.getOtherAtom(atom));
                if (k >= 0 && this.contains(bond) && !bond.isArrow()) {
                    list.addElement(new Integer(k));
                }
            }
            adjacency[i] = new int[list.size()];
            for (int j = 0; j < adjacency[i].length; ++j) {
                adjacency[i][j] = ((Integer)list.elementAt(j)).intValue();
            }
        }
        Vector cycles = new Vector();
        int[] path = new int[maxSize];
        for (int i = 0; i < n; ++i) {
            path[0] = i;
            findCycles(adjacency, path, 1, cycles);
        }
        Vector rings = new Vector();
        for (int c = 0; c < cycles.size(); ++c) {
            int[] cycle = (int[])cycles.elementAt(c);
            MolBond[] bonds = new MolBond[cycle.length];
            for (int i = 0; i < cycle.length; ++i) {
                bonds[i] = bondBetween(this.getAtom(cycle[i]), this.getAtom(cycle[(i + 1) % cycle.length]));
            }
            rings.addElement(bonds);
        }
        return rings;
    }

    /**
     * Extends path (length len, starting at its lowest atom index) and collects the cycles that
     * close at its start, each once.
     */
    private static void findCycles(int[][] adjacency, int[] path, int len, Vector cycles) {
        int last = path[len - 1];
        for (int i = 0; i < adjacency[last].length; ++i) {
            int next = adjacency[last][i];
            boolean onPath = false;
            for (int k = 0; k < len; ++k) {
                onPath = onPath || path[k] == next;
            }
            if (next == path[0] && len >= 3 && path[1] < last) {
                int[] cycle = new int[len];
                System.arraycopy(path, 0, cycle, 0, len);
                cycles.addElement(cycle);
            } else if (next > path[0] && !onPath && len < path.length) {
                path[len] = next;
                findCycles(adjacency, path, len + 1, cycles);
            }
        }
    }

    /**
     * true aromatizes; false gives the aromatic bonds of this graph a Kekule form: every carbon
     * on them gets one double bond, other atoms only where needed and where they have room. Nothing changes when there is
     * no such form.
     */
    public void aromatize(boolean aromatize) {
        if (aromatize) {
            this.aromatize(1);
            return;
        }
        Vector bonds = new Vector();
        Vector atoms = new Vector();
        Hashtable partners = this.kekulePartners(bonds, atoms);
        if (partners == null) {
            return;
        }
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond bond = (MolBond)bonds.elementAt(i);
            bond.setType(partners.get(bond.getAtom1()) == bond.getAtom2()?2:1);
        }
        for (int i = 0; i < atoms.size(); ++i) {
            ((MolAtom)atoms.elementAt(i)).valenceCheck();
        }
    }

    /**
     * Fills bonds and atoms with the aromatic bonds of this graph and their atoms, and answers
     * a Kekule form, each atom of a double bond mapped to its partner, or null when there is none.
     */
    private Hashtable kekulePartners(Vector bonds, Vector atoms) {
        for (int i = 0; i < this.getBondCount(); ++i) {
            MolBond bond = this.getBond(i);
            if (bond.getType() == 4 && !bond.isArrow()) {
                bonds.addElement(bond);
                if (!atoms.contains(bond.getAtom1())) {
                    atoms.addElement(bond.getAtom1());
                }
                if (!atoms.contains(bond.getAtom2())) {
                    atoms.addElement(bond.getAtom2());
                }
            }
        }
        Hashtable partners = new Hashtable();
        return kekulize(atoms, 0, bonds, partners)?partners:null;
    }

    /**
     * Pairs the atoms from index i on along the bonds, each at most once, so that every carbon
     * is paired; partners maps each paired atom to its partner.
     */
    private static boolean kekulize(Vector atoms, int i, Vector bonds, Hashtable partners) {
        if (i == atoms.size()) {
            return true;
        }
        MolAtom atom = (MolAtom)atoms.elementAt(i);
        if (partners.containsKey(atom)) {
            return kekulize(atoms, i + 1, bonds, partners);
        }
        for (int j = 0; j < atom.getBondCount(); ++j) {
            MolBond bond = atom.getBond(j);
            MolAtom other = bond.getOtherAtom(atom);
            if (bonds.contains(bond) && !partners.containsKey(other) && hasFreeValence(atom) && hasFreeValence(other)) {
                partners.put(atom, other);
                partners.put(other, atom);
                if (kekulize(atoms, i + 1, bonds, partners)) {
                    return true;
                }
                partners.remove(atom);
                partners.remove(other);
            }
        }
        return atom.getAtno() != 6 && kekulize(atoms, i + 1, bonds, partners);
    }

    /**
     * Carbon, or another atom whose bonds and hydrogens leave room for a double bond (a
     * pyridine N, not a pyrrole NH, an N with a substituent or a furan O).
     */
    private static boolean hasFreeValence(MolAtom atom) {
        int atno = atom.getAtno();
        int valence = (atno == 5 || atno == 7 || atno == 15?3:2) + atom.getCharge();
        return atno == 6 || atom.getBondCount() + atom.getImplicitHcount() < valence;
    }

    /**
     * Makes the node's first two ligands its outer atoms.
     */
    public void setLinkNodeDefaultOuters(MolAtom node) {
        node.setLinkNodeOuterAtom(0, 0);
        node.setLinkNodeOuterAtom(1, 1);
    }

    /**
     * The node index is an atom of this graph; each outer is -1 or a ligand index of the node,
     * the two differ unless both are -1, and a node with more than two bonds has both.
     */
    public boolean isValidLinkNode(int node, int outer1, int outer2) {
        if (node < 0 || node >= this.getAtomCount()) {
            return false;
        }
        int count = this.getAtom(node).getBondCount();
        if (outer1 < -1 || outer1 >= count || outer2 < -1 || outer2 >= count) {
            return false;
        }
        if (outer1 == outer2 && outer1 != -1) {
            return false;
        }
        return count <= 2 || outer1 >= 0 && outer2 >= 0;
    }
}
