package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;

/**
 * A pointed pair.
 */
public class AtomPairPO extends PointedObject {
    private MolAtom[] pair;

    AtomPairPO(MolAtom[] pair) {
        this.pair = pair;
    }

    MolAtom[] a() {
        return this.pair;
    }

    Object b() {
        return this.pair;
    }
}
