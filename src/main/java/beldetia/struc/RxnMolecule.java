package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

/**
 * A reaction. It owns all its atoms and bonds, keeps its arrow (tail and head) and sorts its
 * fragments into reactant, product and agent components; a fragment belongs to one component.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;
    /**
     * The atom vectors of the components, by type.
     */
    private Vector[] structures = {new Vector(), new Vector(), new Vector()};
    private DPoint3[] arrow;

    public static RxnMolecule getReaction(Molecule mol) {
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }
        return mol instanceof RxnMolecule?(RxnMolecule)mol:null;
    }

    /**
     * A reaction that takes over mol's atoms, bonds and sgroups, each fragment a component by
     * where it lies along the arrow.
     */
    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arrow, int type) {
        RxnMolecule reaction = new RxnMolecule();
        reaction.fuse(mol);
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sgroup = mol.getSgroup(i);
            sgroup.parent = reaction;
            reaction.sgroups.addElement(sgroup);
        }
        reaction.setAbsStereo(mol.isAbsStereo());
        reaction.rebuildStructures(arrow, type);
        return reaction;
    }

    /**
     * The arrow's tail and head, or null when it has none.
     */
    public DPoint3[] getReactionArrow() {
        return this.arrow;
    }

    /**
     * Drops deleted atoms and places new fragments: a fragment that shares atoms with a component
     * joins the first such one, another becomes a component by where it lies along the arrow.
     */
    public void rebuildStructures() {
        this.update(false);
    }

    /**
     * Sets a new arrow and sorts every component again by where it lies along it.
     */
    public void rebuildStructures(DPoint3[] arrow, int type) {
        this.arrow = new DPoint3[]{new DPoint3(arrow[0]), new DPoint3(arrow[1])};
        this.update(true);
    }

    public int getReactantCount() {
        this.update(false);
        return this.structures[REACTANTS].size();
    }

    public int getProductCount() {
        this.update(false);
        return this.structures[PRODUCTS].size();
    }

    public int getAgentCount() {
        this.update(false);
        return this.structures[AGENTS].size();
    }

    /**
     * A copy of the i-th reactant; the reaction's atoms stay as they are.
     */
    public Molecule getReactant(int i) {
        this.update(false);
        return this.copyOf((Vector)this.structures[REACTANTS].elementAt(i));
    }

    public Molecule getProduct(int i) {
        this.update(false);
        return this.copyOf((Vector)this.structures[PRODUCTS].elementAt(i));
    }

    public Molecule getAgent(int i) {
        this.update(false);
        return this.copyOf((Vector)this.structures[AGENTS].elementAt(i));
    }

    /**
     * Makes the fragments of mol's atoms one component of the given type (REACTANTS, PRODUCTS or
     * AGENTS), taking them from other components. Atoms and bonds of mol that the reaction lacks
     * are added; the reaction's own atoms stay its own.
     */
    public void addStructure(Molecule mol, int type, boolean b) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            if (this.contains(atom)) {
                atom.parent = this;
            } else {
                this.add(atom);
            }
        }
        for (int i = 0; i < mol.getBondCount(); ++i) {
            if (!this.contains(mol.getBond(i))) {
                this.add(mol.getBond(i));
            }
        }
        int[] ids = this.getFragIds();
        boolean[] chosen = new boolean[ids.length];
        for (int j = 0; j < mol.getAtomCount(); ++j) {
            chosen[ids[this.indexOf(mol.getAtom(j))]] = true;
        }
        Vector atoms = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            if (chosen[ids[i]]) {
                atoms.addElement(this.getAtom(i));
            }
        }
        for (int t = 0; t < this.structures.length; ++t) {
            for (int c = 0; c < this.structures[t].size(); ++c) {
                Vector component = (Vector)this.structures[t].elementAt(c);
                for (int k = 0; k < atoms.size(); ++k) {
                    component.removeElement(atoms.elementAt(k));
                }
            }
        }
        this.structures[type].addElement(atoms);
        this.update(false);
    }

    /**
     * The only component as a molecule, else the reaction itself.
     */
    public Molecule simplifyIncompleteReactionToMolecule() {
        this.update(false);
        Vector[] s = this.structures;
        if (s[REACTANTS].size() + s[PRODUCTS].size() + s[AGENTS].size() != 1) {
            return this;
        }
        int t = s[REACTANTS].size() == 1?REACTANTS:(s[PRODUCTS].size() == 1?PRODUCTS:AGENTS);
        return this.copyOf((Vector)s[t].elementAt(0));
    }

    /**
     * Moves the arrow with the atoms.
     */
    public void transform(CTransform3D t) {
        super.transform(t);
        if (this.arrow != null) {
            t.transform(this.arrow[0]);
            t.transform(this.arrow[1]);
        }
    }

    /**
     * Rebuilds the components from the fragments: each old component keeps (with sort, gets
     * again by place) its type and takes the whole fragments of its remaining atoms that no
     * earlier component took; the other fragments are placed by the arrow.
     */
    private void update(boolean sort) {
        int[] ids = this.getFragIds();
        int fragCount = 0;
        for (int i = 0; i < ids.length; ++i) {
            fragCount = Math.max(fragCount, ids[i] + 1);
        }
        Vector[] frags = new Vector[fragCount];
        for (int f = 0; f < fragCount; ++f) {
            frags[f] = new Vector();
        }
        for (int i = 0; i < ids.length; ++i) {
            frags[ids[i]].addElement(this.getAtom(i));
        }
        boolean[] taken = new boolean[fragCount];
        Vector[] old = this.structures;
        this.structures = new Vector[]{new Vector(), new Vector(), new Vector()};
        for (int t = 0; t < old.length; ++t) {
            for (int c = 0; c < old[t].size(); ++c) {
                Vector atoms = (Vector)old[t].elementAt(c);
                Vector component = new Vector();
                for (int k = 0; k < atoms.size(); ++k) {
                    int i = this.indexOf((MolAtom)atoms.elementAt(k));
                    if (i >= 0 && !taken[ids[i]]) {
                        taken[ids[i]] = true;
                        component.addAll(frags[ids[i]]);
                    }
                }
                if (!component.isEmpty()) {
                    this.structures[sort?this.typeOf(component):t].addElement(component);
                }
            }
        }
        for (int f = 0; f < fragCount; ++f) {
            if (!taken[f]) {
                this.structures[this.typeOf(frags[f])].addElement(frags[f]);
            }
        }
    }

    /**
     * By the atoms' centre: before the arrow's tail a reactant, past its head a product, else an
     * agent.
     */
    private int typeOf(Vector atoms) {
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (int k = 0; k < atoms.size(); ++k) {
            MolAtom atom = (MolAtom)atoms.elementAt(k);
            x += atom.getX();
            y += atom.getY();
            z += atom.getZ();
        }
        int n = atoms.size();
        DPoint3 tail = this.arrow[0];
        DPoint3 head = this.arrow[1];
        double dx = head.x - tail.x;
        double dy = head.y - tail.y;
        double dz = head.z - tail.z;
        double along = ((x / n - tail.x) * dx + (y / n - tail.y) * dy + (z / n - tail.z) * dz) / (dx * dx + dy * dy + dz * dz);
        return along < 0.0D?REACTANTS:(along > 1.0D?PRODUCTS:AGENTS);
    }

    /**
     * A deep copy of the atoms, the bonds among them and the sgroups wholly inside them (or, when
     * contracted, whose superatom is one of them). The
     * parents are lent to the copy's source only while it is serialized.
     */
    private Molecule copyOf(Vector atoms) {
        Molecule mol = new Molecule();
        mol.nodes.addAll(atoms);
        for (int i = 0; i < this.getBondCount(); ++i) {
            MolBond bond = this.getBond(i);
            if (atoms.contains(bond.getAtom1()) && atoms.contains(bond.getAtom2())) {
                mol.edges.addElement(bond);
            }
        }
        for (int i = 0; i < this.getSgroupCount(); ++i) {
            Sgroup sgroup = this.getSgroup(i);
            if (atoms.containsAll(sgroup.atoms) || sgroup instanceof SuperatomSgroup && atoms.contains(((SuperatomSgroup)sgroup).getSuperAtom())) {
                mol.sgroups.addElement(sgroup);
            }
        }
        CGraph[] parents = new CGraph[atoms.size()];
        for (int k = 0; k < parents.length; ++k) {
            parents[k] = ((MolAtom)atoms.elementAt(k)).parent;
            ((MolAtom)atoms.elementAt(k)).parent = mol;
        }
        Molecule[] sgroupParents = new Molecule[mol.getSgroupCount()];
        for (int i = 0; i < sgroupParents.length; ++i) {
            sgroupParents[i] = mol.getSgroup(i).parent;
            mol.getSgroup(i).parent = mol;
        }
        try {
            return mol.cloneMolecule();
        } finally {
            for (int k = 0; k < parents.length; ++k) {
                ((MolAtom)atoms.elementAt(k)).parent = parents[k];
            }
            for (int i = 0; i < sgroupParents.length; ++i) {
                mol.getSgroup(i).parent = sgroupParents[i];
            }
        }
    }
}
