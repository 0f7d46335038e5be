package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import java.util.Vector;

/**
 * A named group of atoms that can be shown as one labelled atom. Contracted, its atoms and inner
 * bonds leave the molecule and the superatom stands in their place.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;
    private SgroupAtom superAtom = new SgroupAtom(this);
    private boolean expanded = true;
    /** Bonds between member atoms, kept while contracted. */
    private Vector innerBonds = new Vector();
    /** Bonds from member atoms to outside atoms as they were when contracted. */
    private Vector crossBonds = new Vector();
    private Vector attachAtoms = new Vector();

    public SuperatomSgroup(Molecule parent) {
        super(parent);
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public SgroupAtom getSuperAtom() {
        return this.superAtom;
    }

    /**
     * Records the atom as an attachment point of the group, or takes it off.
     */
    public void setAttachAtom(MolAtom atom, boolean attach) {
        this.attachAtoms.removeElement(atom);
        if (attach) {
            this.attachAtoms.addElement(atom);
        }
    }

    /**
     * The member atoms that are attachment points and have no bond to an outside atom yet.
     */
    public MolAtom[] getFreeLegalAttachAtoms() {
        Vector used = new Vector();
        if (this.expanded) {
            used = this.outsideEnds();
        } else {
            MolAtom[] ends = this.bondEnds();
            for (int i = 0; i < ends.length; ++i) {
                used.addElement(ends[i]);
            }
        }
        Vector free = this.freeAttachAtoms(used);
        MolAtom[] atoms = new MolAtom[free.size()];
        free.copyInto(atoms);
        return atoms;
    }

    /**
     * Puts the superatom, at the centre of the member atoms, in their place and bonds it to each
     * outside neighbour. Returns false when already contracted.
     */
    public boolean contract() {
        if (!this.expanded) {
            return false;
        }
        DPoint3 middle = new DPoint3();
        this.getObjectsMiddle(middle);
        this.innerBonds.removeAllElements();
        this.crossBonds.removeAllElements();
        for (int i = 0; i < this.getAtomCount(); ++i) {
            MolAtom atom = this.getAtom(i);
            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolBond bond = atom.getBond(j);
                if (this.indexOf(bond.getOtherAtom(atom)) < 0) {
                    this.crossBonds.addElement(bond);
                } else if (!this.innerBonds.contains(bond)) {
                    this.innerBonds.addElement(bond);
                }
            }
        }
        this.expanded = false;
        for (int i = 0; i < this.getAtomCount(); ++i) {
            this.parent.removeNode(this.getAtom(i));
        }
        this.superAtom.setLocation(middle);
        this.parent.add(this.superAtom);
        for (int i = 0; i < this.crossBonds.size(); ++i) {
            MolBond bond = (MolBond)this.crossBonds.elementAt(i);
            boolean first = this.indexOf(bond.getAtom1()) >= 0;
            MolAtom outside = first?bond.getAtom2():bond.getAtom1();
            this.parent.add(first?new MolBond(this.superAtom, outside, bond.getFlags()):new MolBond(outside, this.superAtom, bond.getFlags()));
            outside.valenceCheck();
        }
        return true;
    }

    /**
     * Puts the member atoms and inner bonds back, moved as far as the superatom moved, and bonds
     * each neighbour of the superatom to the member it was bonded to; a new neighbour goes to a
     * free attachment point, else to the nearest member. Returns false when already expanded.
     */
    public boolean expand() {
        if (this.expanded) {
            return false;
        }
        MolAtom[] ends = this.bondEnds();
        MolBond[] bonds = new MolBond[ends.length];
        for (int i = 0; i < bonds.length; ++i) {
            bonds[i] = this.superAtom.getBond(i);
        }
        DPoint3 middle = new DPoint3();
        this.getObjectsMiddle(middle);
        this.expanded = true;
        this.parent.removeNode(this.superAtom);
        for (int i = 0; i < this.getAtomCount(); ++i) {
            MolAtom atom = this.getAtom(i);
            atom.setXYZ(atom.getX() + this.superAtom.getX() - middle.x, atom.getY() + this.superAtom.getY() - middle.y, atom.getZ() + this.superAtom.getZ() - middle.z);
            this.parent.add(atom);
        }
        for (int i = 0; i < this.innerBonds.size(); ++i) {
            this.parent.add((MolBond)this.innerBonds.elementAt(i));
        }
        for (int i = 0; i < bonds.length; ++i) {
            MolAtom outside = bonds[i].getOtherAtom(this.superAtom);
            this.parent.add(bonds[i].getAtom1() == this.superAtom?new MolBond(ends[i], outside, bonds[i].getFlags()):new MolBond(outside, ends[i], bonds[i].getFlags()));
            outside.valenceCheck();
        }
        for (int i = 0; i < this.getAtomCount(); ++i) {
            this.getAtom(i).valenceCheck();
        }
        this.innerBonds.removeAllElements();
        this.crossBonds.removeAllElements();
        return true;
    }

    /**
     * The member atoms bonded to an outside atom, while expanded.
     */
    private Vector outsideEnds() {
        Vector ends = new Vector();
        for (int i = 0; i < this.getAtomCount(); ++i) {
            MolAtom atom = this.getAtom(i);
            for (int j = 0; j < atom.getBondCount(); ++j) {
                if (this.indexOf(atom.getBond(j).getOtherAtom(atom)) < 0) {
                    ends.addElement(atom);
                }
            }
        }
        return ends;
    }

    /**
     * The recorded attachment points that are still members, still marked and not in used.
     */
    private Vector freeAttachAtoms(Vector used) {
        Vector free = new Vector();
        for (int i = 0; i < this.attachAtoms.size(); ++i) {
            MolAtom atom = (MolAtom)this.attachAtoms.elementAt(i);
            if (this.indexOf(atom) >= 0 && atom.getAttach() != 0 && !used.contains(atom)) {
                free.addElement(atom);
            }
        }
        return free;
    }

    /**
     * While contracted: the member atom that each bond of the superatom stands for. A bond to an
     * atom the group was bonded to when contracted (or to the superatom standing for it, or to a
     * member of the group it stood for) keeps its member; the other bonds take the
     * free attachment points, then the nearest member.
     */
    private MolAtom[] bondEnds() {
        MolAtom[] ends = new MolAtom[this.superAtom.getBondCount()];
        Vector used = new Vector();
        Vector cross = (Vector)this.crossBonds.clone();
        for (int i = 0; i < ends.length; ++i) {
            MolAtom outside = this.superAtom.getBond(i).getOtherAtom(this.superAtom);
            for (int j = 0; ends[i] == null && j < cross.size(); ++j) {
                MolBond bond = (MolBond)cross.elementAt(j);
                MolAtom end = this.indexOf(bond.getAtom1()) >= 0?bond.getAtom1():bond.getAtom2();
                if (standsFor(outside, bond.getOtherAtom(end))) {
                    ends[i] = end;
                    used.addElement(ends[i]);
                    cross.removeElementAt(j);
                }
            }
        }
        for (int i = 0; i < ends.length; ++i) {
            if (ends[i] == null) {
                Vector free = this.freeAttachAtoms(used);
                ends[i] = free.isEmpty()?this.nearest(this.superAtom.getBond(i).getOtherAtom(this.superAtom)):(MolAtom)free.elementAt(0);
                used.addElement(ends[i]);
            }
        }
        return ends;
    }

    /**
     * The two are one atom, or one is the superatom of a group that holds the other (a neighbour
     * group contracted or expanded since).
     */
    private static boolean standsFor(MolAtom a, MolAtom b) {
        return a == b || a instanceof SgroupAtom && ((SgroupAtom)a).getSgroup().indexOf(b) >= 0 || b instanceof SgroupAtom && ((SgroupAtom)b).getSgroup().indexOf(a) >= 0;
    }

    private MolAtom nearest(MolAtom outside) {
        MolAtom best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < this.getAtomCount(); ++i) {
            double dist = this.getAtom(i).getLocation().distance(outside.getLocation());
            if (dist < bestDist) {
                bestDist = dist;
                best = this.getAtom(i);
            }
        }
        return best;
    }
}
