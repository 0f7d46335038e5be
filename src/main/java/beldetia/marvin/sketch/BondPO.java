package beldetia.marvin.sketch;

import beldetia.struc.MolBond;

/**
 * A pointed bond.
 */
public class BondPO extends PointedObject {
    private MolBond bond;

    BondPO(MolBond bond) {
        this.bond = bond;
    }

    MolBond a() {
        return this.bond;
    }

    Object b() {
        return this.bond;
    }
}
