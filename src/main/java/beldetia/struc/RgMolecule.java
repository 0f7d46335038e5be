package beldetia.struc;

import java.util.Vector;

/**
 * A molecule with a root structure (a molecule or a reaction) and R-group definitions (an id and
 * member molecules). It reads the root's atoms and bonds; its union adds the members, and
 * structural edits go to the part that owns the atom.
 */
public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;
    private Molecule root;
    private Vector rgroupIds = new Vector();
    /**
     * The member molecules of each definition, in the order of rgroupIds.
     */
    private Vector rgroupMembers = new Vector();

    public RgMolecule() {
        this.setRoot(new Molecule());
    }

    public Molecule getRoot() {
        return this.root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
        root.lockOwner = this;
        this.nodes = root.nodes;
        this.edges = root.edges;
        this.sgroups = root.sgroups;
    }

    /**
     * Adds member to the definition of R-group id, which is made when missing. The member keeps
     * its atoms and shares this molecule's lock.
     */
    public void addRgroup(int id, Molecule member) {
        int i = this.rgroupIds.indexOf(new Integer(id));
        if (i < 0) {
            i = this.rgroupIds.size();
            this.rgroupIds.addElement(new Integer(id));
            this.rgroupMembers.addElement(new Vector());
        }
        ((Vector)this.rgroupMembers.elementAt(i)).addElement(member);
        member.lockOwner = this;
    }

    /**
     * The root's union, followed by the members of the definitions when there are any.
     */
    public MoleculeGraph getGraphUnion() {
        MoleculeGraph union = this.root.getGraphUnion();
        if (this.rgroupIds.isEmpty()) {
            return union;
        }
        SelectionMolecule all = new SelectionMolecule();
        all.lockOwner = this;
        all.fuse(union);
        for (int i = 0; i < this.rgroupMembers.size(); ++i) {
            Vector members = (Vector)this.rgroupMembers.elementAt(i);
            for (int j = 0; j < members.size(); ++j) {
                all.fuse((Molecule)members.elementAt(j));
            }
        }
        return all;
    }

    public boolean isEmpty() {
        return this.getGraphUnion().isEmpty();
    }

    public boolean contains(CNode node) {
        return this.getGraphUnion().contains(node);
    }

    public boolean contains(CEdge edge) {
        return this.getGraphUnion().contains(edge);
    }

    public int indexOf(CNode node) {
        return this.getGraphUnion().indexOf(node);
    }

    public int indexOf(CEdge edge) {
        return this.getGraphUnion().indexOf(edge);
    }

    public void add(CNode node) {
        this.root.add(node);
    }

    public void add(CEdge edge) {
        this.ownerOf(((MolBond)edge).getAtom1()).add(edge);
    }

    public void removeNode(CNode node) {
        this.ownerOf((MolAtom)node).removeNode(node);
    }

    public void removeEdge(CEdge edge) {
        this.ownerOf(((MolBond)edge).getAtom1()).removeEdge(edge);
    }

    /**
     * Replaces the bond at index of the union, in the part that owns it.
     */
    public void setEdge(int index, CEdge edge) {
        MolBond old = this.getGraphUnion().getBond(index);
        Molecule owner = this.ownerOf(old.getAtom1());
        owner.setEdge(owner.indexOf(old), edge);
    }

    /**
     * Empties the root and drops the definitions.
     */
    public void removeAll() {
        this.root.removeAll();
        this.rgroupIds.removeAllElements();
        this.rgroupMembers.removeAllElements();
    }

    /**
     * The id of the definition whose members hold the atom, else -1.
     */
    public int rgroupIdOf(MolAtom atom) {
        int i = this.rgroupIndexOf(atom);
        return i < 0?-1:((Integer)this.rgroupIds.elementAt(i)).intValue();
    }

    /**
     * The index of the definition whose members hold the atom, else -1.
     */
    public int rgroupIndexOf(MolAtom atom) {
        for (int i = 0; i < this.rgroupMembers.size(); ++i) {
            if (this.memberOf(i, atom) != null) {
                return i;
            }
        }
        return -1;
    }

    private Molecule memberOf(int i, MolAtom atom) {
        Vector members = (Vector)this.rgroupMembers.elementAt(i);
        for (int j = 0; j < members.size(); ++j) {
            if (((Molecule)members.elementAt(j)).contains(atom)) {
                return (Molecule)members.elementAt(j);
            }
        }
        return null;
    }

    /**
     * The member molecule that holds the atom, else the root.
     */
    private Molecule ownerOf(MolAtom atom) {
        for (int i = 0; i < this.rgroupMembers.size(); ++i) {
            Molecule member = this.memberOf(i, atom);
            if (member != null) {
                return member;
            }
        }
        return this.root;
    }
}
