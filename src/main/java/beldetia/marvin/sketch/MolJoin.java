package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pairs the atoms of a fragment with the atoms of a molecule they meet. All distances are taken
 * in screen coordinates (x and y after the view rotation).
 */
public class MolJoin implements Serializable {
    private static final long serialVersionUID = 1L;
    private Molecule mol;
    private MoleculeGraph frag;
    /**
     * Flattened pairs {molAtom, fragAtom, ...}, or null when nothing is joined.
     */
    private MolAtom[] pairs;

    /**
     * Pairs each fragment atom with the nearest molecule atom within mergeDist that is not one of
     * the fragment's own and not paired yet. The fixed atom, when it is a fragment atom, is paired
     * first.
     */
    MolJoin(Molecule mol, MoleculeGraph frag, double stickDist, double mergeDist, MolAtom fixedAtom, CTransform3D rTransform) {
        this.mol = mol;
        this.frag = frag;
        MoleculeGraph union = mol.getGraphUnion();
        Vector candidates = new Vector();
        for (int i = 0; i < union.getAtomCount(); ++i) {
            if (!frag.contains(union.getAtom(i))) {
                candidates.addElement(union.getAtom(i));
            }
        }
        Vector order = new Vector();
        if (fixedAtom != null && frag.contains(fixedAtom)) {
            order.addElement(fixedAtom);
        }
        for (int i = 0; i < frag.getAtomCount(); ++i) {
            if (frag.getAtom(i) != fixedAtom) {
                order.addElement(frag.getAtom(i));
            }
        }
        Vector found = new Vector();
        for (int i = 0; i < order.size(); ++i) {
            MolAtom atom = (MolAtom)order.elementAt(i);
            MolAtom[] free = new MolAtom[candidates.size()];
            candidates.copyInto(free);
            DPoint3 p = atom.getLocation();
            rTransform.transform(p);
            MolAtom partner = nearestAtom(free, p.x, p.y, mergeDist, true, rTransform);
            if (partner != null) {
                found.addElement(partner);
                found.addElement(atom);
                candidates.removeElement(partner);
            }
        }
        if (found.size() > 0) {
            this.pairs = new MolAtom[found.size()];
            found.copyInto(this.pairs);
        }
    }

    MolAtom[] getPairs() {
        return this.pairs;
    }

    /**
     * The fragment bonds whose two atoms are joined to two atoms already bonded in the molecule.
     */
    MolBond[] getJoinedBonds() {
        Hashtable partners = this.partners();
        Vector bonds = new Vector();
        for (int i = 0; i < this.frag.getBondCount(); ++i) {
            MolBond bond = this.frag.getBond(i);
            MolAtom atom1 = (MolAtom)partners.get(bond.getAtom1());
            MolAtom atom2 = (MolAtom)partners.get(bond.getAtom2());
            if (atom1 != null && atom2 != null && atom1.isBoundTo(atom2)) {
                bonds.addElement(bond);
            }
        }
        if (bonds.size() == 0) {
            return null;
        }
        MolBond[] result = new MolBond[bonds.size()];
        bonds.copyInto(result);
        return result;
    }

    private Hashtable partners() {
        Hashtable partners = new Hashtable();
        for (int i = 0; this.pairs != null && i < this.pairs.length; i += 2) {
            partners.put(this.pairs[i + 1], this.pairs[i]);
        }
        return partners;
    }

    /**
     * Moves the atoms and bonds of graph into the molecule. With merge, each joined atom is
     * replaced by its partner (a contracted group's atom replaces its partner instead), and outside
     * bond mode a lone atom gives its partner its element. A bond between two atoms that are
     * bonded already is not added again. Returns the atoms and bonds that result, or null for a
     * null or empty graph.
     */
    SelectionMolecule join(MoleculeGraph graph, boolean merge, boolean bondMode) {
        if (graph == null || graph.isEmpty()) {
            return null;
        }
        Hashtable partners = merge?this.partners():new Hashtable();
        SelectionMolecule result = new SelectionMolecule();
        MolBond[] bonds = new MolBond[graph.getBondCount()];
        for (int i = 0; i < bonds.length; ++i) {
            bonds[i] = graph.getBond(i);
        }
        for (int i = 0; i < graph.getAtomCount(); ++i) {
            MolAtom atom = graph.getAtom(i);
            MolAtom partner = (MolAtom)partners.get(atom);
            if (partner != null && atom instanceof SgroupAtom) {
                // A contracted group dropped on an atom takes its place and its bonds.
                for (int j = partner.getBondCount() - 1; j >= 0; --j) {
                    MolBond bond = partner.getBond(j);
                    MolAtom other = bond.getOtherAtom(partner);
                    this.mol.add(bond.getAtom1() == partner?new MolBond(atom, other, bond.getFlags()):new MolBond(other, atom, bond.getFlags()));
                }
                this.mol.removeNode(partner);
                partners.remove(atom);
                partner = null;
            }
            if (partner == null) {
                this.mol.add(atom);
                result.add(atom);
            } else {
                if (!bondMode && graph.getAtomCount() == 1 && !this.isOwnRgroup(atom, partner)) {
                    partner.setAtno(atom.getAtno());
                    partner.setRgroup(atom.getRgroup());
                }
                if (!result.contains(partner)) {
                    result.add(partner);
                }
            }
        }
        for (int i = 0; i < bonds.length; ++i) {
            MolBond bond = bonds[i];
            MolAtom atom1 = (MolAtom)partners.get(bond.getAtom1());
            MolAtom atom2 = (MolAtom)partners.get(bond.getAtom2());
            if (atom1 == null && atom2 == null) {
                this.mol.add(bond);
                result.add(bond);
            } else {
                // The bond hangs on a dropped atom: it leaves the fragment, and a new bond joins
                // the partners.
                if (graph instanceof Molecule) {
                    ((Molecule)graph).removeEdge(bond);
                }
                atom1 = atom1 != null?atom1:bond.getAtom1();
                atom2 = atom2 != null?atom2:bond.getAtom2();
                int index = atom1.getLigandIndex(atom2);
                MolBond existing = index < 0?null:atom1.getBond(index);
                if (existing == null && atom1 != atom2) {
                    existing = new MolBond(atom1, atom2, bond.getFlags());
                    this.mol.add(existing);
                }
                if (existing != null && !result.contains(existing)) {
                    result.add(existing);
                }
            }
        }
        if (graph instanceof Molecule) {
            this.moveSgroups((Molecule)graph, partners);
        }
        for (int i = 0; i < result.getAtomCount(); ++i) {
            result.getAtom(i).valenceCheck();
        }
        return result;
    }

    /**
     * An R-group atom dropped on an atom of its own definition, which keeps its element (the
     * editor toggles its attachment point).
     */
    private boolean isOwnRgroup(MolAtom atom, MolAtom partner) {
        return atom.getAtno() == 115 && this.mol instanceof RgMolecule && ((RgMolecule)this.mol).rgroupIdOf(partner) == atom.getRgroup();
    }

    /**
     * The sgroups of the fragment join the molecule, a joined member replaced by its partner.
     */
    private void moveSgroups(Molecule graph, Hashtable partners) {
        Sgroup[] sgroups = new Sgroup[graph.getSgroupCount()];
        for (int i = 0; i < sgroups.length; ++i) {
            sgroups[i] = graph.getSgroup(i);
        }
        for (int i = 0; i < sgroups.length; ++i) {
            MolAtom[] members = new MolAtom[sgroups[i].getAtomCount()];
            for (int j = 0; j < members.length; ++j) {
                members[j] = sgroups[i].getAtom(j);
            }
            for (int j = 0; j < members.length; ++j) {
                MolAtom partner = (MolAtom)partners.get(members[j]);
                this.mol.setSgroupParent(partner != null?partner:members[j], sgroups[i], true);
                if (partner != null) {
                    this.mol.setSgroupParent(members[j], sgroups[i], false);
                }
            }
        }
    }

    /**
     * Whether the atom can take one more bond: an sgroup atom only while it has a free legal
     * attachment atom.
     */
    static boolean canTakeBond(MolAtom atom) {
        return !(atom instanceof SgroupAtom) || ((SgroupAtom)atom).getSgroup().getFreeLegalAttachAtoms().length != 0;
    }

    /**
     * The nearest atom within dist of screen point (x, y). With fullDist false only an atom within
     * half that distance counts: the pointer is right on it.
     */
    static MolAtom nearestAtom(MolAtom[] atoms, double x, double y, double dist, boolean fullDist, CTransform3D rTransform) {
        double best = fullDist?dist:dist / 2.0D;
        MolAtom nearest = null;
        for (int i = 0; i < atoms.length; ++i) {
            DPoint3 p = atoms[i].getLocation();
            rTransform.transform(p);
            double d = Math.sqrt((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y));
            if (d < best) {
                best = d;
                nearest = atoms[i];
            }
        }
        return nearest;
    }

    /**
     * The nearest bond within dist of screen point (x, y).
     */
    static MolBond nearestBond(MolBond[] bonds, double x, double y, double dist, CTransform3D rTransform) {
        double best = dist;
        MolBond nearest = null;
        for (int i = 0; i < bonds.length; ++i) {
            double d = distance(bonds[i].getAtom1(), bonds[i].getAtom2(), x, y, rTransform);
            if (d < best) {
                best = d;
                nearest = bonds[i];
            }
        }
        return nearest;
    }

    /**
     * The nearest pair within dist of screen point (x, y), among pairs whose two atoms lie at
     * most pairDist apart.
     */
    static MolAtom[] nearestPair(MolAtom[][] pairs, double x, double y, double dist, double pairDist, CTransform3D rTransform) {
        double best = dist;
        MolAtom[] nearest = null;
        for (int i = 0; i < pairs.length; ++i) {
            double d = distance(pairs[i][0], pairs[i][1], x, y, rTransform);
            if (d < best && pairs[i][0].getLocation().distance(pairs[i][1].getLocation()) <= pairDist) {
                best = d;
                nearest = pairs[i];
            }
        }
        return nearest;
    }

    /**
     * Screen distance of (x, y) from the segment between the two atoms.
     */
    private static double distance(MolAtom atom1, MolAtom atom2, double x, double y, CTransform3D rTransform) {
        DPoint3 p1 = atom1.getLocation();
        DPoint3 p2 = atom2.getLocation();
        rTransform.transform(p1);
        rTransform.transform(p2);
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0.0D?0.0D:((x - p1.x) * dx + (y - p1.y) * dy) / length2;
        t = t < 0.0D?0.0D:(t > 1.0D?1.0D:t);
        double ex = p1.x + t * dx - x;
        double ey = p1.y + t * dy - y;
        return Math.sqrt(ex * ex + ey * ey);
    }

    /**
     * Dissolves the superatom and multiple groups that hold the atom (expanded first when
     * contracted); its atoms stay, and data groups stay too.
     */
    static void ungroupSgroups(MolAtom atom, Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sgroup = mol.getSgroup(i);
            if (!(sgroup instanceof DataSgroup) && sgroup.indexOf(atom) >= 0) {
                SgroupUtil.ungroup(sgroup);
            }
        }
    }

    /**
     * Dissolves the superatom and multiple groups that hold both atoms of the bond.
     */
    static void ungroupSgroups(MolBond bond, Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sgroup = mol.getSgroup(i);
            if (!(sgroup instanceof DataSgroup) && sgroup.indexOf(bond.getAtom1()) >= 0 && sgroup.indexOf(bond.getAtom2()) >= 0) {
                SgroupUtil.ungroup(sgroup);
            }
        }
    }
}
