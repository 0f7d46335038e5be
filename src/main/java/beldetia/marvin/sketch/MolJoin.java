package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
 * Pairs the atoms of a fragment with the atoms of a molecule they meet.
 */
public class MolJoin {
    private Molecule mol;
    private MoleculeGraph frag;

    MolJoin(Molecule mol, MoleculeGraph frag, double stickDist, double mergeDist, MolAtom fixedAtom, CTransform3D rTransform) {
        this.mol = mol;
        this.frag = frag;
    }

    MolAtom[] a() {
        return null;
    }

    MolBond[] b() {
        return null;
    }

    SelectionMolecule a(MoleculeGraph frag, boolean merge, boolean bondMode) {
        return null;
    }

    static boolean a(MolAtom atom) {
        return true;
    }

    static MolAtom a(MolAtom[] atoms, double x, double y, double dist, boolean b, CTransform3D rTransform) {
        return null;
    }

    static MolBond a(MolBond[] bonds, double x, double y, double dist, CTransform3D rTransform) {
        return null;
    }

    static MolAtom[] a(MolAtom[][] pairs, double x, double y, double dist, double pairDist, CTransform3D rTransform) {
        return null;
    }

    static void a(MolAtom atom, Molecule mol) {
    }

    static void a(MolBond bond, Molecule mol) {
    }
}
