package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;

/**
 * A pointed atom.
 */
public class AtomPO extends PointedObject {
    private MolAtom atom;

    AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    MolAtom a() {
        return this.atom;
    }

    Object b() {
        return this.atom;
    }
}
