/*
 * Holds one atom's element number, coordinates, chemical and query properties and display state,
 * and converts between element numbers and symbols through a single space-separated table.
 * Molecule.add sets the package-visible parent, and the atom reaches its bonds through the
 * inherited edge list, which getBond, getLigandIndex and valenceCheck walk. valenceCheck must run
 * again after bonds, charge, radical or attachment change, as Molecule.removeEdge and the
 * MoleculeGraph editors do. cloneAtom and clear work on the same set of properties, from charge
 * through implicitHcount.
 */
package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.Hashtable;

/**
 * An atom. Numbers 1 to 109 are elements; 0 is a generic or query atom, 115 an R-group atom.
 */
public class MolAtom extends CNode {
    private static final long serialVersionUID = 1L;
    /**
     * The atom number of an explicit lone pair.
     */
    public static final int LONE_PAIR = 130;
    /**
     * Each symbol sits between single spaces and symbol k follows the k-th space, so atomic
     * numbers come from counting spaces. The leading and trailing spaces let every symbol,
     * including the first and the last (109), be matched and cut out the same way.
     */
    private static final String SYMBOLS = " H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt ";
    /**
     * Set by Molecule.add; it stays null for atoms made by the constructor or cloneAtom until
     * then.
     */
    CGraph parent;
    private int atno;
    private double x, y, z;
    private int charge;
    private int massno;
    private int radical;
    private int rgroup;
    private String aliasstr;
    private String querystr;
    private int queryAromaticity;
    private Hashtable qprops = new Hashtable();
    /**
     * Starts at -1, and clear returns it to -1.
     */
    private int valenceProp = -1;
    /**
     * Both repetition bounds start at 1, and clear restores them.
     */
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private int atomMap;
    private int reactionStereo;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int attach;
    private int implicitHcount;
    private boolean selected;
    /**
     * The four values stored by setCorners.
     */
    private double[] corners = new double[4];
    /**
     * -1 in a slot means that slot has no outer bond.
     */
    private int[] linkNodeOuters = new int[]{-1, -1};

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * The atomic number of an element symbol, 0 when it is none.
     */
    public static int numOf(String symbol) {
        // Wrapping the symbol in spaces matches only whole entries, so "C" does not hit "Cl" or
        // "Ca".
        int i = SYMBOLS.indexOf(" " + symbol + " ");
        if (symbol.length() == 0 || i < 0) {
            return 0;
        }
        // Counts the spaces up to and including the one just before the match; for "C" that is the
        // sixth space, giving 6.
        int atno = 0;
        for (int k = 0; k <= i; ++k) {
            if (SYMBOLS.charAt(k) == ' ') {
                ++atno;
            }
        }
        return atno;
    }

    /**
     * The element symbol, "R" and the id for an R-group atom, or "*" for other atoms that are no
     * element.
     */
    public String getSymbol() {
        // Numbers outside 1..109, such as 0 or LONE_PAIR, land here; 115 with rgroup 2 gives "R2".
        if (this.atno < 1 || this.atno > 109) {
            return this.atno == 115?"R" + this.rgroup:"*";
        }
        // Skips atno spaces: for atno 6, start ends just after the sixth space, and the substring
        // up to the next space is "C".
        int start = 0;
        for (int k = 0; k < this.atno; ++k) {
            start = SYMBOLS.indexOf(' ', start) + 1;
        }
        return SYMBOLS.substring(start, SYMBOLS.indexOf(' ', start));
    }

    /**
     * A copy of the atom's properties and place, with no bonds and no parent.
     */
    public MolAtom cloneAtom() {
        // Bonds, parent, selection, label box and link-node outers are not copied, so they keep
        // the values of a new atom.
        MolAtom atom = new MolAtom(this.atno);
        atom.x = this.x;
        atom.y = this.y;
        atom.z = this.z;
        atom.charge = this.charge;
        atom.massno = this.massno;
        atom.radical = this.radical;
        atom.rgroup = this.rgroup;
        atom.aliasstr = this.aliasstr;
        atom.querystr = this.querystr;
        atom.queryAromaticity = this.queryAromaticity;
        // Hashtable.clone is shallow: the clone gets its own table but shares the key and value
        // objects.
        atom.qprops = (Hashtable)this.qprops.clone();
        atom.valenceProp = this.valenceProp;
        atom.minRepetitions = this.minRepetitions;
        atom.maxRepetitions = this.maxRepetitions;
        atom.atomMap = this.atomMap;
        atom.reactionStereo = this.reactionStereo;
        atom.stereoGroupType = this.stereoGroupType;
        atom.stereoGroupNumber = this.stereoGroupNumber;
        atom.attach = this.attach;
        atom.implicitHcount = this.implicitHcount;
        return atom;
    }

    public int getAtno() {
        return this.atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public String getAliasstr() {
        return this.aliasstr;
    }

    public String getQuerystr() {
        return this.querystr;
    }

    public int getQueryAromaticity() {
        return this.queryAromaticity;
    }

    public Object getQProp(String key) {
        return this.qprops.get(key);
    }

    public int getValenceProp() {
        return this.valenceProp;
    }

    public int getCharge() {
        return this.charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getMassno() {
        return this.massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public int getRadical() {
        return this.radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public int getRgroup() {
        return this.rgroup;
    }

    /**
     * Resets the atom's properties; the element, place, bonds and selection stay.
     */
    public void clear() {
        // Each value equals the field's initial value, so apart from the kept fields a cleared
        // atom reads like one fresh from the constructor.
        this.charge = 0;
        this.massno = 0;
        this.radical = 0;
        this.rgroup = 0;
        this.aliasstr = null;
        this.querystr = null;
        this.queryAromaticity = 0;
        this.qprops.clear();
        this.valenceProp = -1;
        this.minRepetitions = 1;
        this.maxRepetitions = 1;
        this.atomMap = 0;
        this.reactionStereo = 0;
        this.stereoGroupType = 0;
        this.stereoGroupNumber = 0;
        this.attach = 0;
        this.implicitHcount = 0;
    }

    /**
     * Sets the implicit hydrogen count from the usual valences of the element, the bond orders
     * (aromatic 1.5), the charge, the radical and the attachment points; bonds to lone pairs
     * count for nothing. Atoms that are no element of the table get none.
     */
    public void valenceCheck() {
        // Only the listed elements get a valence list. Each list is ascending, so the loop below
        // can pick the smallest valence that fits.
        int[] valences = null;
        switch (this.atno) {
        case 1: case 9: case 17: case 35: case 53:
            valences = new int[]{1};
            break;
        case 5: case 7:
            valences = new int[]{3};
            break;
        case 6: case 14:
            valences = new int[]{4};
            break;
        case 8:
            valences = new int[]{2};
            break;
        case 15:
            valences = new int[]{3, 5};
            break;
        case 16:
            valences = new int[]{2, 4, 6};
            break;
        default:
            this.implicitHcount = 0;
            return;
        }
        double sum = 0.0D;
        for (int i = 0; i < this.getBondCount(); ++i) {
            MolBond bond = this.getBond(i);
            // Reaction arrows and bonds to lone pairs are skipped. Aromatic bonds count 1.5,
            // double and triple bonds their order, and every other type counts 1.
            if (!bond.isArrow() && bond.getOtherAtom(this).atno != LONE_PAIR) {
                int type = bond.getType();
                sum += type == 4?1.5D:(type == 2 || type == 3?type:1);
            }
        }
        // The 0.01 slack keeps an exact sum from rounding up: two aromatic bonds give 3.0 and
        // count 3, while one aromatic bond gives 1.5 and counts 2. attach 3 uses two valences and
        // any other nonzero attach uses one; radical 2 uses one and any other nonzero radical uses
        // two.
        int used = (int)Math.ceil(sum - 0.01D) + (this.attach == 3?2:(this.attach != 0?1:0)) + (this.radical == 2?1:(this.radical != 0?2:0));
        // For B, C and Si any charge uses a valence. For other elements a positive charge frees
        // one and a negative charge uses one, so N+ with three single bonds has used 2 and gets
        // one H.
        used += this.atno == 5 || this.atno == 6 || this.atno == 14?Math.abs(this.charge):-this.charge;
        // Starts from the largest valence and, walking down, keeps the last one that still covers
        // used, which is the smallest. S with two double bonds (used 4) takes 4 and gets 0 H. When
        // used exceeds every entry the largest stays, and the count below is floored at 0.
        int valence = valences[valences.length - 1];
        for (int i = valences.length - 1; i >= 0; --i) {
            if (valences[i] >= used) {
                valence = valences[i];
            }
        }
        this.implicitHcount = Math.max(0, valence - used);
    }

    public int getMinRepetitions() {
        return this.minRepetitions;
    }

    public void setMinRepetitions(int n) {
        this.minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return this.maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        this.maxRepetitions = n;
    }

    public int getAtomMap() {
        return this.atomMap;
    }

    public void setAtomMap(int map) {
        this.atomMap = map;
    }

    public int getReactionStereo() {
        return this.reactionStereo;
    }

    public void setReactionStereo(int value) {
        this.reactionStereo = value;
    }

    public int getStereoGroupType() {
        return this.stereoGroupType;
    }

    public void setStereoGroupType(int type) {
        this.stereoGroupType = type;
    }

    public int getStereoGroupNumber() {
        return this.stereoGroupNumber;
    }

    public void setStereoGroupNumber(int number) {
        this.stereoGroupNumber = number;
    }

    public int getAttach() {
        return this.attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    /**
     * Also records the attachment point on a superatom sgroup.
     */
    public void setAttach(int attach, Sgroup sgroup) {
        // Any other sgroup type, or null, only sets the field.
        this.attach = attach;
        if (sgroup instanceof SuperatomSgroup) {
            ((SuperatomSgroup)sgroup).setAttachAtom(this, attach != 0);
        }
    }

    public int getImplicitHcount() {
        return this.implicitHcount;
    }

    public void setImplicitHcount(int count) {
        this.implicitHcount = count;
    }

    public CGraph getParent() {
        return this.parent;
    }

    public int getBondCount() {
        return this.edges.size();
    }

    public MolBond getBond(int i) {
        return (MolBond)this.edges.elementAt(i);
    }

    /**
     * The index counts positions in the edge list, so it is also a valid index for getBond; -1
     * means the atom is not a ligand.
     */
    public int getLigandIndex(MolAtom ligand) {
        for (int i = 0; i < this.edges.size(); ++i) {
            if (this.getLigand(i) == ligand) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(this.x, this.y, this.z);
    }

    /**
     * Fills the caller's point instead of allocating one; MoleculeGraph.transform relies on this
     * to reuse a single point across all atoms.
     */
    public void getLocation(DPoint3 out) {
        out.x = this.x;
        out.y = this.y;
        out.z = this.z;
    }

    public void setLocation(DPoint3 p) {
        this.setXYZ(p.x, p.y, p.z);
    }

    /**
     * The painter's cached label box, in pixels.
     */
    public void setCorners(double a, double b, double c, double d) {
        this.corners[0] = a;
        this.corners[1] = b;
        this.corners[2] = c;
        this.corners[3] = d;
    }

    /**
     * The ligand index of the link node's outer bond i (0 or 1), -1 for none.
     */
    public int getLinkNodeOuterAtom(int i) {
        // Indexes other than 0 and 1 throw ArrayIndexOutOfBoundsException.
        return this.linkNodeOuters[i];
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        this.linkNodeOuters[i] = ligandIndex;
    }
}
