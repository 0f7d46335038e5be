package beldetia.struc;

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
        case 1: return 0.37D;
        case 7: return 0.75D;
        case 8: return 0.73D;
        case 9: return 0.71D;
        case 14: return 1.11D;
        case 15: return 1.06D;
        case 16: return 1.02D;
        case 17: return 0.99D;
        case 35: return 1.14D;
        case 53: return 1.33D;
        default: return 0.77D;
        }
    }

    public boolean setChirality(int atomIndex, int value) {
        return false;
    }

    public boolean hydrogenize(boolean add) {
        return false;
    }

    public void addExplicitLonePairs() {
    }

    public void removeExplicitLonePairs() {
    }

    public void aromatize(int method) {
    }

    public void aromatize(boolean aromatize) {
    }

    public void setLinkNodeDefaultOuters(MolAtom node) {
    }

    public boolean isValidLinkNode(int node, int outer1, int outer2) {
        return false;
    }
}
