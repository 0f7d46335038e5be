package beldetia.struc;

import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A molecule owns its atoms and bonds: adding sets an atom's parent and hangs a bond on both end
 * atoms.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;
    Vector sgroups = new Vector();
    private Hashtable properties = new Hashtable();
    private boolean absStereo;

    public void add(CNode node) {
        super.add(node);
        ((MolAtom)node).parent = this;
    }

    public void add(CEdge edge) {
        super.add(edge);
        if (!edge.node1.edges.contains(edge)) {
            edge.node1.edges.addElement(edge);
        }
        if (!edge.node2.edges.contains(edge)) {
            edge.node2.edges.addElement(edge);
        }
    }

    public void removeNode(CNode node) {
        this.nodes.removeElement(node);
        for (int i = node.edges.size() - 1; i >= 0; --i) {
            this.removeEdge((CEdge)node.edges.elementAt(i));
        }
        this.leaveSgroups(node);
    }

    /**
     * The removed atom leaves its sgroups, and a group left empty leaves the molecule. A member of
     * a contracted group stays in every group; removing the superatom of a contracted group
     * removes the group, and its members leave every group.
     */
    private void leaveSgroups(CNode node) {
        Sgroup removed = null;
        boolean hidden = false;
        for (int i = 0; i < this.sgroups.size(); ++i) {
            if (this.getSgroup(i) instanceof Expandable && !((Expandable)this.getSgroup(i)).isExpanded() && this.getSgroup(i).atoms.contains(node)) {
                hidden = true;
            }
        }
        for (int i = this.sgroups.size() - 1; i >= 0; --i) {
            Sgroup sgroup = this.getSgroup(i);
            if (sgroup instanceof SuperatomSgroup && ((SuperatomSgroup)sgroup).getSuperAtom() == node) {
                if (!((SuperatomSgroup)sgroup).isExpanded()) {
                    this.sgroups.removeElementAt(i);
                    removed = sgroup;
                }
            } else if (!hidden && sgroup.atoms.removeElement(node) && sgroup.atoms.isEmpty()) {
                this.sgroups.removeElementAt(i);
            }
        }
        for (int i = 0; removed != null && i < removed.getAtomCount(); ++i) {
            this.leaveSgroups(removed.getAtom(i));
        }
    }

    /**
     * The end atoms that stay get their implicit hydrogens again.
     */
    public void removeEdge(CEdge edge) {
        super.removeEdge(edge);
        edge.node1.edges.removeElement(edge);
        edge.node2.edges.removeElement(edge);
        if (this.contains(edge.node1)) {
            ((MolAtom)edge.node1).valenceCheck();
        }
        if (this.contains(edge.node2)) {
            ((MolAtom)edge.node2).valenceCheck();
        }
    }

    public void removeAll() {
        super.removeAll();
        this.sgroups.removeAllElements();
    }

    /**
     * Replaces the bond at index, on its end atoms too.
     */
    public void setEdge(int index, CEdge edge) {
        CEdge old = (CEdge)this.edges.elementAt(index);
        super.setEdge(index, edge);
        swapEdge(old.node1, old, edge);
        swapEdge(old.node2, old, edge);
    }

    private static void swapEdge(CNode node, CEdge old, CEdge edge) {
        int i = node.edges.indexOf(old);
        if (i >= 0) {
            node.edges.setElementAt(edge, i);
        }
    }

    /**
     * A deep copy of the same class, in no document.
     */
    public Molecule cloneMolecule() {
        MDocument doc = this.document;
        this.document = null;
        try {
            return (Molecule)MDocument.copyOf(this);
        } finally {
            this.document = doc;
        }
    }

    /**
     * The molecule is one superatom group with all its atoms, expanded, or its superatom alone,
     * contracted.
     */
    public boolean isSgroup() {
        if (this.sgroups.size() != 1 || !(this.sgroups.elementAt(0) instanceof SuperatomSgroup)) {
            return false;
        }
        SuperatomSgroup sgroup = (SuperatomSgroup)this.sgroups.elementAt(0);
        return sgroup.isExpanded()?sgroup.getAtomCount() == this.getAtomCount() && this.getAtomCount() > 0:this.getAtomCount() == 1 && this.contains(sgroup.getSuperAtom());
    }

    /**
     * A single atom, or one superatom group (see isSgroup), which a tool places as one atom.
     */
    public boolean isAtom() {
        return super.isAtom() || this.isSgroup();
    }

    public int getSgroupCount() {
        return this.sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup)this.sgroups.elementAt(i);
    }

    public Sgroup findSgroupContaining(MolAtom atom) {
        for (int i = 0; i < this.sgroups.size(); ++i) {
            if (this.getSgroup(i).indexOf(atom) >= 0) {
                return this.getSgroup(i);
            }
        }
        return null;
    }

    /**
     * The group of a superatom, else the group containing the atom.
     */
    public Sgroup findSgroupOf(MolAtom atom) {
        if (atom instanceof SgroupAtom && this.sgroups.contains(((SgroupAtom)atom).getSgroup())) {
            return ((SgroupAtom)atom).getSgroup();
        }
        return this.findSgroupContaining(atom);
    }

    /**
     * The first contracted group.
     */
    public Sgroup findExpandableSgroup() {
        for (int i = 0; i < this.sgroups.size(); ++i) {
            if (this.getSgroup(i) instanceof Expandable && !((Expandable)this.getSgroup(i)).isExpanded()) {
                return this.getSgroup(i);
            }
        }
        return null;
    }

    /**
     * The first expanded group that can contract.
     */
    public Sgroup findContractableSgroup() {
        for (int i = 0; i < this.sgroups.size(); ++i) {
            if (this.getSgroup(i) instanceof Expandable && ((Expandable)this.getSgroup(i)).isExpanded()) {
                return this.getSgroup(i);
            }
        }
        return null;
    }

    /**
     * Puts the atom into the sgroup, which joins the molecule and has it as parent (add), or takes
     * it out; a group left empty leaves the molecule.
     */
    public void setSgroupParent(MolAtom atom, Sgroup sgroup, boolean add) {
        if (add) {
            sgroup.parent = this;
            if (!this.sgroups.contains(sgroup)) {
                this.sgroups.addElement(sgroup);
            }
            if (sgroup.indexOf(atom) < 0) {
                sgroup.atoms.addElement(atom);
            }
        } else {
            sgroup.atoms.removeElement(atom);
            if (sgroup.atoms.isEmpty()) {
                this.sgroups.removeElement(sgroup);
            }
        }
    }

    /**
     * The molecule's sgroups, or null when it has none.
     */
    public Object getSgroupLigands() {
        return this.sgroups.isEmpty()?null:this.sgroups;
    }

    public void contractSgroups() {
        for (int i = 0; i < this.sgroups.size(); ++i) {
            if (this.getSgroup(i) instanceof SuperatomSgroup) {
                ((SuperatomSgroup)this.getSgroup(i)).contract();
            }
        }
    }

    public void expandSgroups() {
        for (int i = 0; i < this.sgroups.size(); ++i) {
            if (this.getSgroup(i) instanceof SuperatomSgroup) {
                ((SuperatomSgroup)this.getSgroup(i)).expand();
            }
        }
    }

    public String getProperty(String key) {
        return (String)this.properties.get(key);
    }

    public void setProperty(String key, String value) {
        this.properties.put(key, value);
    }

    public void setAbsStereo(boolean abs) {
        this.absStereo = abs;
    }

    public boolean isAbsStereo() {
        return this.absStereo;
    }

    /**
     * The mean length of the bonds that are no arrows, 1.54 when there is none.
     */
    public double bondlength() {
        double sum = 0.0D;
        int count = 0;
        for (int i = 0; i < this.getBondCount(); ++i) {
            if (!this.getBond(i).isArrow()) {
                sum += this.getBond(i).getLength();
                ++count;
            }
        }
        return count == 0 || sum == 0.0D?1.54D:sum / count;
    }

    /**
     * Moves the molecule so that its location is at p.
     */
    public void moveTo(DPoint3 p) {
        DPoint3 location = this.getLocation();
        CTransform3D t = new CTransform3D();
        t.setTranslation(p.x - location.x, p.y - location.y, p.z - location.z);
        this.transform(t);
    }

    public double getDesiredLength(MolBond bond) {
        return this.getDesiredLength(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getType());
    }

    /**
     * 0 with no atoms, 3 when an atom lies off the z = 0 plane, else 2.
     */
    public int getDim() {
        MoleculeGraph union = this.getGraphUnion();
        int dim = union.getAtomCount() == 0?0:2;
        for (int i = 0; i < union.getAtomCount(); ++i) {
            if (union.getAtom(i).getZ() != 0.0D) {
                dim = 3;
            }
        }
        return dim;
    }
}
