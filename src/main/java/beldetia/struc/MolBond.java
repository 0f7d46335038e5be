/*
 * Joins two atoms and packs its order, stereo marks and arrow mark into one int. The type and
 * arrow accessors read bit fields of that int, and getLength measures between the end atoms'
 * locations.
 */
package beldetia.struc;

/**
 * A bond. Its flag word holds the type (flags &amp; 7), stereo bits and bit 30 for a reaction arrow.
 */
public class MolBond extends CEdge {
    private static final long serialVersionUID = 1L;
    /**
     * MoleculeGraph reads the values 8 and 16 of flags & 24 as wedges whose narrow end is atom1.
     */
    private int flags;

    public MolBond(MolAtom atom1, MolAtom atom2, int flags) {
        super(atom1, atom2);
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return (MolAtom)this.node1;
    }

    public MolAtom getAtom2() {
        return (MolAtom)this.node2;
    }

    public MolAtom getOtherAtom(MolAtom atom) {
        return (MolAtom)this.getOtherNode(atom);
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getType() {
        return this.flags & 7;
    }

    public void setType(int type) {
        // Keeps every other bit and stores the type modulo 8: flags 9 after setType(2) becomes 10.
        this.flags = this.flags & ~7 | type & 7;
    }

    public boolean isArrow() {
        // 1073741824 is bit 30.
        return (this.flags & 1073741824) != 0;
    }

    public double getLength() {
        return this.getAtom1().getLocation().distance(this.getAtom2().getLocation());
    }
}
