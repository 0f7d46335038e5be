package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serializable: fields marked transient are not written and are rebuilt by readObject through
 * initTransients, so any new transient field that must not be null after deserialization has to be
 * set there too.
 */
public class MolEditor implements Serializable, StereoConstants {
    private static final long serialVersionUID = -8111998739126632097L;
    /**
     * Bit masks for the modifier keys; a MODKEYCHANGE command carries such a mask as its argument,
     * and getModifiers returns the last mask received.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    /**
     * How moveCurfrag moves the fragment being placed and which ring picture paint draws: no move,
     * translation, rotation in the screen plane, or free 3D rotation.
     */
    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;
    /**
     * Codes for command() and for replay. read() treats code 0 as a pointer-position record and
     * every code from 1 to 9 as a command, so any new command code must stay below 10.
     */
    public static final int POINTERPOS = 0;
    public static final int POINTERMOVE = 1;
    public static final int POINTERDRAG = 2;
    public static final int POINTERENTER = 3;
    public static final int POINTEREXIT = 4;
    public static final int BUTTONDOWN = 5;
    public static final int BUTTONDOWN2 = 6;
    public static final int BUTTONUP = 7;
    public static final int MODKEYCHANGE = 8;
    /**
     * Ops for edit(int). Each op is written after the record code 10, so op values only need to be
     * unique within one overload; RESET0 and ENDDRAG both use 10 without clashing.
     */
    public static final int RESET0 = 10;
    public static final int RESET1 = 11;
    public static final int RESET = 12;
    public static final int SELECTALL = 13;
    public static final int UNSELECTALL = 14;
    public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int DELSEL = 18;
    public static final int CLEAR = 19;
    public static final int SGROUP_CONTRACT_ALL = 20;
    public static final int SGROUP_EXPAND_ALL = 21;
    public static final int SGROUP_UNGROUP_ALL = 22;
    public static final int MAPATOMS = 23;
    public static final int UNMAPATOMS = 24;
    /**
     * Ops for edit(int, boolean), recorded under code 11 and applied by editBoolean.
     */
    public static final int ENDDRAG = 10;
    public static final int HYDROGENIZE = 11;
    public static final int LP_ADD_OR_REMOVE = 12;
    public static final int ABSSTEREO = 13;
    /**
     * Ops for edit(int, int), recorded under code 12; for most of them the value is an atom or
     * bond index in the main molecule's graph union.
     */
    public static final int RMNODE = 10;
    public static final int RMEDGE = 11;
    public static final int RGROUP_APO = 12;
    public static final int HALIGNTOBOND = 13;
    public static final int VALIGNTOBOND = 14;
    public static final int RXN_GROUPFRAGS = 15;
    public static final int BRANCH = 16;
    public static final int SGROUP_CONTRACT = 17;
    public static final int SGROUP_EXPAND = 18;
    public static final int SGROUP_UNGROUP = 19;
    public static final int SGROUP_REMOVE = 20;
    public static final int AROMATIZE = 21;
    public static final int DEAROMATIZE = 22;
    /**
     * Ops for edit(int, double), recorded under code 13; setDoubleProperty only stores these
     * values and does not historize.
     */
    public static final int SETATOMSIZE = 10;
    public static final int SETBONDWIDTH = 11;
    public static final int SETMERGEDST = 12;
    public static final int SETSTICKDST = 13;
    /**
     * Ops for edit(int, String), recorded under code 14; the string is the superatom or
     * multiple-group subscript, or the packed data-group fields read by applyDataSgroupFields.
     */
    public static final int SGROUP_CREATE_SUP = 10;
    public static final int SGROUP_CREATE_MUL = 11;
    public static final int SGROUP_CREATE_DAT = 12;
    public static final int SGROUP_EDIT_DAT = 13;
    /**
     * Ops for edit(int, Molecule) and edit(int, SketchMode); those overloads write no record, so
     * replaying a stream does not reproduce them.
     */
    public static final int SETMOL = 4;
    public static final int SETSKETCHOBJ = 5;
    public static final int SELSETSKETCHOBJ = 6;
    /**
     * Ops for edit(int, MObject, int), recorded under code 15 with the object's index in the
     * document instead of the object itself.
     */
    public static final int MOVEOBJECTINSTACK = 0;
    public static final int REMOVEOBJECT = 1;
    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;
    /**
     * Ops for edit(int, MObject, Color), recorded under code 17.
     */
    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;
    /**
     * Ops for edit(int, MObject, double), recorded under code 18. setObjectDouble turns each
     * paired value into a side index by subtraction, so 2 and 3 give 0 and 1, 4 and 5 give 0 and
     * 1, and 6 and 7 give 0 and 1.
     */
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    /**
     * Ops for abEdit. Each op is also its record code, and read() sends every code of 20 or more
     * to applyIntEdit, so these values must stay at 20 or above.
     */
    public static final int ATOM_MASSNO = 20;
    public static final int ATOM_CHARGE = 21;
    public static final int ATOM_RADICAL = 22;
    public static final int ATOM_RGROUP = 23;
    public static final int ATOM_STEREO = 24;
    public static final int ATOM_MAP = 25;
    public static final int ATOM_LINKNODE_MINREP = 26;
    public static final int ATOM_LINKNODE_MAXREP = 27;
    public static final int BOND_FLAGS = 28;
    public static final int ATOM_RXNSTEREO = 29;
    public static final int ATOM_ENHANCEDSTEREO = 30;
    /**
     * Three lookup tables filled once by the static initializer and shared by every editor: bond
     * template by name, bond template by flags, and display label by name.
     */
    private static Hashtable bondMolsByLabel;
    private static Hashtable bondMolsByType;
    private static Hashtable bondLabelsByName;
    /**
     * Result of the last hit test, set by setPointedState and cleared by resetState and
     * setPointerMode; paint uses it to highlight what is under the pointer.
     */
    private transient PointedObject pointedObject;
    /**
     * Sgroups whose area contains the pointer, rebuilt by findSgroupAt and painted as highlights;
     * it is reset to an empty array, never null, because setPointedState reads its length.
     */
    public transient Sgroup pntSgroups[];
    /**
     * One of the MOV_ values; setMoveMode also resets moveStep.
     */
    private int moveMode = MOV_NONE;
    private boolean moveModePersistent = false;
    /**
     * Step counter for the automatic rotation in moveCurfrag: 1 once the rotation center and
     * radius have been computed for the current drag, 0 after setMoveMode.
     */
    private int moveStep = 0;
    private MObjectPlugger objectPlugger;
    private MDocument document;
    private MSelectionDocument selectionDocument;
    /**
     * Allowed-symbol lists built by initAllowedSyms; a null list means no restriction in
     * isAllowed.
     */
    private Vector allowedAtoms = null;
    private Vector allowedElements = null;
    private Vector allowedBondFlags = null;
    private Vector allowedQueryAtoms = null;
    /**
     * When false, isAllowed rejects bonds that rely only on the bit 1073741824 for acceptance.
     */
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;
    /**
     * Sizes set through edit(int, double). stickdst and mergedst are always multiplied by 1.54
     * before they are used as screen distances for snapping and merging.
     */
    private double atomSize;
    private double bondWidth;
    private double stickdst;
    private double mergedst;
    /**
     * Set by setPointerMode and the drag and end-drag paths; paint draws the piece, join hints and
     * rings only while at least one of the two is true.
     */
    boolean dragPending;
    boolean dragged;
    private int modifiers;
    /**
     * Current pointer position in screen coordinates, as last given to setScreenPointerPos0.
     */
    private double screenX, screenY, screenZ;
    /**
     * Pointer position from the call before, used for pointer deltas and the rotation angle.
     */
    private double prevX, prevY, prevZ;
    /**
     * Scratch list reused by findSgroupAt to gather the sgroups under the pointer before they are
     * copied into pntSgroups.
     */
    private transient Vector tmpSgroups;
    /**
     * Number of x,y pairs held in pointerHistory, capped at half its length.
     */
    private transient int historyCount;
    /**
     * Recent screen positions, newest pair at indexes 0 and 1; setScreenPointerPos0 derives
     * pointerAngle from them.
     */
    private transient double[] pointerHistory;
    /**
     * Direction of recent pointer motion in radians, used to orient a bond piece in paintPieceAt.
     */
    private transient double pointerAngle = 0.0D;
    /**
     * Per-value counter used by findFreeAtomMap, so every atom map value must be below its length
     * of 1024.
     */
    private transient int[] atomMapCounts = null;
    /**
     * Undo ring of cloned documents; historyIndex is the snapshot matching the current state and
     * historyMax the last one redo can reach.
     */
    private MDocument[] history;
    /**
     * Painter corner saved with each snapshot at the same index, so undo and redo restore the
     * scroll position too.
     */
    private Point[] cornerHistory;
    private MolPainter painter;
    private CallbackIface callback;
    private int undoSize = 100;
    private int historyIndex;
    private int historyMax;
    /**
     * Scratch transform reused by alignBond, moveCurfrag and setSketchMode; each of them resets it
     * before use, so it holds no state between calls.
     */
    private transient CTransform3D transform;
    /**
     * Document of the fragment being placed or the bond being drawn; setCurfrag clears the
     * document it replaces, so it must never be null.
     */
    private MDocument curfrag;
    /**
     * Copy of the bond being drawn whose end is snapped to the desired length and to 15 degree
     * steps, while curfrag's end atom follows the pointer freely.
     */
    public MoleculeGraph flyingBondMol;
    /**
     * Cleared on each button down and set by moveCurfrag, so it tells whether the fragment moved
     * since the button went down.
     */
    boolean curfragTransformed;
    /**
     * Whether the pointer lies within the outer rotation ring or the inner move disc around the
     * selection, as found by setPointedState.
     */
    boolean outerRing;
    boolean innerRing;
    /**
     * Rotation state for the fragment and for the ring pictures drawn by paint; rotCenter is
     * updated in place rather than replaced, except in moveCurfrag's automatic rotation.
     */
    private double rotRadius;
    private DPoint3 rotCenter = new DPoint3();
    private double rotAngle;
    private double spinX, spinY;
    private double spinAngle;
    /**
     * Piece to install at the pointer once endB finishes the bond being drawn.
     */
    Molecule pendingMol;
    /**
     * The current tool template, kept in model coordinates and moved with the pointer; pieceRef is
     * the molecule it was copied from, so a fresh copy can be made in placeCurfrag.
     */
    private Molecule piece;
    private Molecule pieceRef;
    private SketchMode sketchMode;
    /**
     * True from startBondDrawing until endB, RESET1, RESET, a tool change or updatePiece drops the
     * bond.
     */
    public boolean bondrawMode;
    /**
     * Bond length chosen in startBondDrawing for the flying bond.
     */
    private double desiredBondLength;
    /**
     * Flags of the last bond tool chosen, not counting a tool whose flags are exactly 1073741824.
     */
    private int lastBondFlags;
    /**
     * Atom kept fixed for joins and for rotation, set when a fragment is joined to one atom or the
     * pointer is on the rotation ring.
     */
    MolAtom pointedAtom = null;
    MolJoin curfragJoin = null;
    /**
     * When true, a bond piece is drawn at the pointer and turned to follow the pointer's
     * direction.
     */
    private boolean bondDraggedAlong = true;
    /**
     * Optional streams: when output is set, every recording method writes its record before
     * applying the change.
     */
    private transient DataInputStream input;
    private transient DataOutputStream output;
    /**
     * Set once the undo ring overflows and its oldest snapshot is dropped, so hasChanged stays
     * true even though historyIndex no longer grows.
     */
    private boolean changed = false;
    private boolean historizeEnabled = true;
    /**
     * Set by every historize and cleared by SETMOL and savePerformed.
     */
    private boolean changedByEditing = false;
    /**
     * While true, historize does not fire the property-change callback.
     */
    private transient boolean deserializing = false;
    /**
     * Set by findSgroupAt when the pointer is inside a data-group label, and copied into the
     * SgroupPO built by setPointedState.
     */
    private boolean labelHit = false;
    private boolean dataLabelMoving = false;
    /**
     * Data group used by SGROUP_EDIT_DAT and moveDataSgroupLabel; it must be set through
     * setDataSgroupObject before either runs.
     */
    private DataSgroup dataSgroup = null;
    static  {
        // The string holds label:name:flags triples. For "Double:kot2:2" the name kot2 maps to the
        // label Double and to a template built with flags 2, and that template is also stored
        // under flags 2. "Single/Double/Triple:kot123:1" shares flags 1 with "Single", and as the
        // later entry its template replaces the Single one under flags 1.
        StringTokenizer tokenizer = new StringTokenizer("Single:kot1:1:Double:kot2:2:Triple:kot3:3:Single/Double/Triple:kot123:1:Aromatic:kot4:4:Single Up:kotup:9:Single Down:kotdn:17:Single Up or Down:kotei:25:Double Cis or Trans:kotct:98:Double C/T or Unspec:kotctu:130:Single or Double:kot5:5:Single or Aromatic:kot6:6:Double or Aromatic:kot7:7:Any:kot0:0", ":");
        bondMolsByLabel = new Hashtable();
        bondMolsByType = new Hashtable();
        bondLabelsByName = new Hashtable();
        while (tokenizer.hasMoreTokens()) {
            String label = tokenizer.nextToken();
            String name = tokenizer.nextToken();
            int flags = Integer.parseInt(tokenizer.nextToken());
            Molecule bondMol = BondSM.createBondMol(flags);
            bondMolsByLabel.put(name, bondMol);
            bondMolsByType.put(new Integer(flags), bondMol);
            bondLabelsByName.put(name, label);
        }
    }

    /**
     * Returns the display label for a bond name from the static table, or null for an unknown
     * name.
     */
    public static String getBondLabel(String name) {
        return (String)bondLabelsByName.get(name);
    }

    /**
     * Returns the shared bond template for a name; callers get the same instance each time, so
     * they should copy it before changing it.
     */
    public static Molecule getBondMol(String name) {
        return (Molecule)bondMolsByLabel.get(name);
    }

    /**
     * Returns the shared bond template for a flags value, or null when no entry has those flags.
     */
    public static Molecule getBondMol(int flags) {
        return (Molecule)bondMolsByType.get(new Integer(flags));
    }

    /**
     * The history arrays and transients must exist before edit(SETMOL, ...). That call resets the
     * view transform and stores the initial empty RgMolecule as entry 0, which setCorner,
     * clearHistory and internalError depend on.
     */
    public MolEditor(MolPainter painter, CallbackIface callback) {
        super();
        this.callback = callback;
        this.painter = painter;
        // Both arrays are sized by undoSize, 100 by default; setUndo replaces them together.
        this.history = new MDocument[this.undoSize];
        this.cornerHistory = new Point[this.undoSize];
        this.historyMax = -1;
        this.historyIndex = -1;
        this.initTransients();
        this.edit(SETMOL, new RgMolecule());
        // curfrag starts as an empty selection document and is set here, after SETMOL, because
        // setCurfrag clears the previous document and so needs a non-null one.
        this.curfrag = new MSelectionDocument(new SelectionMolecule());
    }

    /**
     * Turns a comma list of symbols into codes, with a "-" making a range. Named entries come from
     * a built-in table; other tokens go through MolAtom.numOf. For "a-b" where the symbols resolve
     * to 6 and 8, the result gets 6, then 7 and 8. Null input gives null, which callers read as no
     * restriction.
     */
    private static Vector parseSymbols(String symbols, boolean atoms, boolean elementsOnly) {
        if (symbols == null) {
            return null;
        }
        Vector result = new Vector();
        // The delimiters are returned as tokens, so the loop can tell a range marker from a
        // separator.
        StringTokenizer tokenizer = new StringTokenizer(symbols, ",-", true);
        int previous = 0;
        boolean range = false;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // A "-" only sets the flag; the range is filled in when the next symbol arrives,
            // starting one after the previous value.
            if (token.equals("-")) {
                range = true;
            } else if (!token.equals(",")) {
                int value = 0;
                // The table is searched only when names are allowed. A name listed twice adds
                // every code it has: "arom" in the atom table adds 205 and 206, "wedge" in the
                // bond table adds 9 and 17, and value keeps the last match.
                if (!elementsOnly) {
                    StringTokenizer names = new StringTokenizer(atoms ? "any,112,hetero,113,list,110,notlist,238,Rgroup,115,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207,alias,208,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,117" : "arom,4,any,0,wedge,9,wedge,17,either,25,either,98,ctu,130,1or2,5,aromany,6,aromany,7,topology,513,topology,1025", ",");
                    while (names.hasMoreTokens()) {
                        String name = names.nextToken();
                        int code = Integer.parseInt(names.nextToken());
                        if (token.equals(name)) {
                            value = code;
                            result.addElement(new Integer(code));
                        }
                    }
                }
                // Only tokens that matched no name are converted by MolAtom.numOf and may close a
                // range.
                if (value == 0) {
                    value = MolAtom.numOf(token);
                    if (range) {
                        for (int k = previous + 1; k <= value; k++) {
                            result.addElement(new Integer(k));
                        }
                        range = false;
                    } else {
                        result.addElement(new Integer(value));
                    }
                }
                // The value of this token becomes the start of a following range.
                previous = value;
            }
        }
        return result;
    }

    /**
     * Decides whether a tool molecule may be used under the lists set by initAllowedSyms: sgroup
     * molecules and molecules that are neither a single atom nor a single bond are always allowed.
     */
    public final boolean isAllowed(Molecule mol) {
        if (mol.isSgroup()) {
            return true;
        } else if (mol.isAtom()) {
            MolAtom atom = mol.getAtom(0);
            int atno = atom.getAtno();
            String alias = atom.getAliasstr();
            String query = atom.getQuerystr();
            // An atom with number 0 is mapped to the code that parseSymbols gives its query name,
            // taking the first property that matches: 200 "H", 201 "val", 202 "conn", 203 "rings",
            // 204 "srs", 213 "mdl_unsat", 211 "mdl_subst", 212 "mdl_rbcnt", 214 "imp_hs", 215
            // "exp_conn", 205 or 206 "arom", 208 "alias".
            if (atno == 0) {
                int aromaticity = atom.getQueryAromaticity();
                // A charged atom of number 0 is accepted before any list is consulted, as is one
                // that only carries a stereo group type.
                if (atom.getCharge() != 0) {
                    return true;
                }
                if (atom.getQProp("H") != null) {
                    atno = 200;
                } else if (atom.getValenceProp() >= 0) {
                    atno = 201;
                } else if (atom.getQProp("X") != null) {
                    atno = 202;
                } else if (atom.getQProp("R") != null) {
                    atno = 203;
                } else if (atom.getQProp("r") != null) {
                    atno = 204;
                } else if (atom.getQProp("u") != null) {
                    atno = 213;
                } else if (atom.getQProp("s") != null) {
                    atno = 211;
                } else if (atom.getQProp("rb") != null) {
                    atno = 212;
                } else if (atom.getQProp("h") != null) {
                    atno = 214;
                } else if (atom.getQProp("D") != null) {
                    atno = 215;
                } else if (aromaticity == 2) {
                    atno = 205;
                } else if (aromaticity == 1) {
                    atno = 206;
                } else if (alias != null) {
                    atno = 208;
                } else if (atom.getStereoGroupType() != 0) {
                    return true;
                }
            } else if (atno == 6 && query != null) {
                atno = 207;
            } else if (atno == 111) {
                return true;
            }
            Integer key = new Integer(atno);
            // Codes 1 to 109 are checked against allowedAtoms. Other codes go to allowedElements
            // when the atom has neither alias nor query string (209 and 210 pass at once), and
            // otherwise to allowedQueryAtoms; an atom still at 0 with no alias or query is looked
            // up as 0.
            return atno > 0 && atno < 110?(this.allowedAtoms == null || this.allowedAtoms.contains(key)):(alias == null && query == null?(atno == 209?true:(atno == 210?true:(this.allowedElements == null || this.allowedElements.contains(key)))):(this.allowedQueryAtoms == null || this.allowedQueryAtoms.contains(key)));
        } else if (mol.isBond()) {
            int flags = mol.getBond(0).getFlags();
            // Flags 1 to 3, 2561, 5121 and 258 always pass, as does any bond when allowedBondFlags
            // is null; a bond with bit 1073741824 set also passes when reactions are supported.
            return (flags & 1073741824) != 0 && this.reactionSupported || flags >= 1 && flags <= 3 || this.allowedBondFlags == null || this.allowedBondFlags.contains(new Integer(flags)) || flags == 2561 || flags == 5121 || flags == 258;
        } else {
            return true;
        }
    }

    /**
     * Builds the four allowed lists; each null argument lifts the matching restriction. The atom
     * list is parsed without names, so only element symbols and ranges count there.
     */
    public void initAllowedSyms(String atoms, String bonds, String elements, String extra, String queryAtoms) {
        this.allowedAtoms = parseSymbols(atoms, true, true);
        this.allowedBondFlags = parseSymbols(bonds, false, false);
        // With both elements and extra given, "any" and "hetero" are prepended, so their codes 112
        // and 113 become allowed; "C,N" becomes "any,hetero,C,N".
        if (elements != null && extra != null) {
            elements = "any,hetero," + elements;
        }
        this.allowedElements = parseSymbols(elements, true, false);
        this.allowedQueryAtoms = parseSymbols(queryAtoms, true, false);
    }

    public Point getCorner() {
        return this.painter.getCorner();
    }

    public MObjectPlugger getMObjectPlugger() {
        return this.objectPlugger;
    }

    public void setMObjectPlugger(MObjectPlugger plugger) {
        this.objectPlugger = plugger;
    }

    /**
     * Moves the view and records the new corner for the current snapshot, so historyIndex must
     * already be 0 or more, as it is once the constructor has run.
     */
    public void setCorner(Point corner) {
        this.painter.setCorner(corner);
        this.cornerHistory[this.historyIndex] = this.getCorner();
    }

    public MolPainter getPainter() {
        return this.painter;
    }

    public void setPainter(MolPainter painter) {
        this.painter = painter;
    }

    public void setReactionSupported(boolean supported) {
        this.reactionSupported = supported;
    }

    public boolean isReactionSupported() {
        return this.reactionSupported;
    }

    public void setChiralitySupport(int support) {
        this.chiralitySupport = support;
    }

    public int getChiralitySupport() {
        return this.chiralitySupport;
    }

    public int getLastBondFlags() {
        return this.lastBondFlags;
    }

    /**
     * Replay source for read(); each call wraps the given stream in a new DataInputStream.
     */
    public synchronized void setInput(InputStream stream) {
        this.input = new DataInputStream(stream);
    }

    /**
     * Recording target; once set, every recording method writes its record before applying the
     * change, and a write failure does not stop the change.
     */
    public synchronized void setOutput(OutputStream stream) {
        this.output = new DataOutputStream(stream);
    }

    /**
     * Index of the atom in the main molecule's graph union, the index space used by abEdit and
     * edit(int, int).
     */
    public final int indexOf(MolAtom atom) {
        Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            return mol.getGraphUnion().indexOf(atom);
        }
    }

    public final int indexOf(MolBond bond) {
        Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            return mol.getGraphUnion().indexOf(bond);
        }
    }

    // Replays one record written by the recording methods: 0 = pointer position,
    // below 10 = command, below 20 = typed edit, otherwise an atom/bond edit.
    public void read(DataInputStream stream) throws IOException {
        // Each record type here must match its writer field for field: pointer records come from
        // setScreenPointerPos, commands from command(), codes 10 to 18 from the edit overloads,
        // and codes 20 and up from abEdit. If one record reads a field its writer did not write,
        // every later record is read out of step.
        int code = stream.readByte();
        if (code == 0) {
            // Pointer records are applied through setScreenPointerPos0, and every branch below
            // calls an applier rather than a public recording method, so replaying with output set
            // does not write the records a second time.
            this.setScreenPointerPos0(stream.readFloat(), stream.readFloat(), stream.readFloat());
        } else {
            if (code < 10) {
                // A command's argument was written as one byte; readByte returns it signed, so
                // only arguments from 0 to 127 come back unchanged.
                this.applyCommand(code, stream.readByte());
            } else if (code < 20) {
                int op = stream.readByte();
                switch(code) {
                case 10:
                    this.edit0(op);
                    break;
                case 11:
                    this.editBoolean(op, stream.readBoolean());
                    break;
                case 12:
                    this.editInt(op, stream.readInt());
                    break;
                case 13:
                    this.setDoubleProperty(op, stream.readDouble());
                    break;
                case 15:
                    this.applyObjectIntEdit(op, stream.readInt(), stream.readInt());
                    break;
                case 17:
                    // A zero flag byte stands for a null color; otherwise the int is an ARGB value
                    // read with its alpha channel kept.
                    this.setObjectColor(op, stream.readInt(), stream.readByte() == 0?null:new Color(stream.readInt(), true));
                    break;
                case 18:
                    this.setObjectDouble(op, stream.readInt(), stream.readDouble());
                    break;
                case 14:
                    // The string record is a char count followed by that many UTF-16 chars,
                    // matching writeInt and writeChars in edit(int, String).
                    int length = stream.readInt();
                    char[] chars = new char[length];
                    for (int i = 0; i < length; ++i) {
                        chars[i] = stream.readChar();
                    }
                    this.setStringProperty(op, new String(chars));
                }
            } else {
                // For codes 20 and up the code itself is the abEdit op, followed by index and
                // value.
                this.applyIntEdit(code, stream.readInt(), stream.readInt());
            }
        }
    }

    /**
     * Writes op, index and value as one byte and two ints, the layout read() expects for codes 20
     * and up, so op must stay at 20 or above. A write failure is only printed and the edit is
     * still applied. An index of -1 edits the current piece instead of the document, or for ops 26
     * and 27 the selection's link node.
     */
    public synchronized boolean abEdit(int op, int index, int value) {
        if (this.output != null) {
            try {
                this.output.writeByte(op);
                this.output.writeInt(index);
                this.output.writeInt(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.applyIntEdit(op, index, value);
    }

    /**
     * index refers to the graph union. An out-of-range index leaves atom and bond null, so the op
     * does nothing. index -1 edits atom 0 of the piece, but ops 26 and 27 hand -1 on to
     * createLinkNode, where it means the selection. Only an actual change historizes.
     */
    private boolean applyIntEdit(int op, int index, int value) {
        Molecule mol = this.getMol();
        MoleculeGraph graph = mol;
        int linkIndex = index;
        if (index == -1) {
            // Index -1 addresses the piece, except for the two link-node ops, which keep the
            // molecule so createLinkNode can work on the selection.
            graph = op == ATOM_LINKNODE_MINREP || op == ATOM_LINKNODE_MAXREP?mol:this.getPiece();
            index = 0;
        }
        boolean modified = false;
        synchronized (mol.getLock()) {
            MoleculeGraph union = graph.getGraphUnion();
            // An index beyond the union's atoms or bonds gives null here, so ops that need that
            // kind of object do nothing and return false.
            MolAtom atom = index < union.getAtomCount()?union.getAtom(index):null;
            MolBond bond = index < union.getBondCount()?union.getBond(index):null;
            switch(op) {
            case ATOM_MASSNO:
                if (atom != null) {
                    atom.setMassno(value);
                    // Changing an atom property breaks up any sgroup holding the atom, so the
                    // stored group does not keep stale contents.
                    this.ungroupSgroupOf(atom);
                    modified = true;
                }
                break;
            case ATOM_CHARGE:
                if (atom != null) {
                    atom.setCharge(value);
                    atom.valenceCheck();
                    this.ungroupSgroupOf(atom);
                    modified = true;
                }
                break;
            case ATOM_RADICAL:
                if (atom != null) {
                    atom.setRadical(value);
                    atom.valenceCheck();
                    this.ungroupSgroupOf(atom);
                    modified = true;
                }
                break;
            case ATOM_RGROUP:
                if (atom != null) {
                    // atom.clear() resets the atom, so its repetition limits are saved first and
                    // restored before it becomes an R-group atom with number 115.
                    int minRep = atom.getMinRepetitions();
                    int maxRep = atom.getMaxRepetitions();
                    atom.clear();
                    atom.setMinRepetitions(minRep);
                    atom.setMaxRepetitions(maxRep);
                    atom.setAtno(115);
                    atom.setMassno(0);
                    atom.setRgroup(value);
                    atom.valenceCheck();
                    this.ungroupSgroupOf(atom);
                    modified = true;
                }
                break;
            case ATOM_STEREO:
                // Value 0 is ignored, and the result comes from setChirality, so a request it
                // cannot fulfil leaves the history alone.
                if (atom != null && value != 0) {
                    this.ungroupSgroupOf(atom);
                    modified = union.setChirality(index, value);
                }
                break;
            case ATOM_MAP:
                // Setting the same map value again reports no change.
                if (atom != null && atom.getAtomMap() != value) {
                    atom.setAtomMap(value);
                    modified = true;
                }
                break;
            case ATOM_LINKNODE_MINREP:
                // createLinkNode historizes by itself when something changed, so modified stays
                // false to avoid a second snapshot; it gets the original index, which may be -1.
                this.createLinkNode(op, linkIndex, value);
                modified = false;
                break;
            case ATOM_LINKNODE_MAXREP:
                this.createLinkNode(op, linkIndex, value);
                modified = false;
                break;
            case BOND_FLAGS:
                // setBondFlags puts a new bond object in the old bond's place, so the valence
                // checks use the atoms of the returned bond.
                if (bond != null && bond.getFlags() != value) {
                    this.ungroupSgroupOf(bond);
                    MolBond newBond = this.setBondFlags(bond, value);
                    MolAtom atom1 = newBond.getAtom1();
                    MolAtom atom2 = newBond.getAtom2();
                    atom1.valenceCheck();
                    atom2.valenceCheck();
                    modified = true;
                }
                break;
            case ATOM_RXNSTEREO:
                if (atom != null && atom.getReactionStereo() != value) {
                    this.ungroupSgroupOf(atom);
                    atom.setReactionStereo(value);
                    modified = true;
                }
                break;
            case ATOM_ENHANCEDSTEREO:
                if (atom != null) {
                    // the stereo group number is packed into the upper 16 bits
                    int current = atom.getStereoGroupType() & '\uffff';
                    if (current == 2 || current == 3) {
                        current |= atom.getStereoGroupNumber() << 16;
                    }
                    // value uses the same packing as current: type 2 with group 3 is 3 << 16 | 2 =
                    // 196610. For other types only the low 16 bits are compared and the group
                    // number is left alone.
                    if (current != value) {
                        this.ungroupSgroupOf(atom);
                        int type = value & '\uffff';
                        atom.setStereoGroupType(type);
                        if (type == 2 || type == 3) {
                            atom.setStereoGroupNumber(value >> 16);
                        }
                        modified = true;
                    }
                }
            }
        }
        if (modified) {
            this.historize();
        }
        return modified;
    }

    /**
     * Records code 10 and the op, then applies it through edit0.
     */
    public synchronized boolean edit(int op) {
        if (this.output != null) {
            try {
                this.output.writeByte(10);
                this.output.writeByte(op);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.edit0(op);
    }

    /**
     * Applies an edit(int) op inside the molecule lock; the selection, reset and flip ops work on
     * both documents, the sgroup and mapping ops are handed to modules. Only a change reported as
     * true is historized; the reset and select ops return true without a snapshot.
     */
    public boolean edit0(int op) {
        MDocument target = this.document;
        Molecule mol = this.getMol();
        boolean modified = false;
        synchronized (mol.getLock()) {
            switch(op) {
            case RESET0:
                // RESET0 only drops hover and move state; RESET1 drops the fragment and bond being
                // drawn; RESET does both and unselects.
                this.resetState();
                return true;
            case RESET1:
                this.clearCurfrag();
                this.bondrawMode = false;
                return true;
            case RESET:
                this.clearCurfrag();
                this.bondrawMode = false;
                this.edit0(UNSELECTALL);
                this.resetState();
                return true;
            case SELECTALL:
                // The selection is rebuilt from scratch: the whole graph union is fused into the
                // selection graph, then every other document object is added except the chemical
                // structure wrapping the main molecule, whose atoms are already there.
                this.selectionDocument.clear();
                this.sketchMode.reset();
                MoleculeGraph union = mol.getGraphUnion();
                this.selectionDocument.getMainMoleculeGraph().fuse(union);
                for (int i = 0; i < this.document.getObjectCount(); ++i) {
                    MObject object = this.document.getObject(i);
                    if (object instanceof MChemicalStruct) {
                        if (((MChemicalStruct)object).getMoleculeGraph() != mol) {
                            this.selectionDocument.addObject(object);
                        }
                    } else {
                        this.selectionDocument.addObject(object);
                    }
                }
                this.selectAll();
                return true;
            case UNSELECTALL:
                // unselect empties the selection; selectAll then brings the selected flags of both
                // documents in line with that empty selection.
                this.unselect();
                this.selectAll();
                return true;
            case UNSELECTALL_EXCEPT_SUBSELECTION:
                // The focused text box is looked up before the selection is cleared and then put
                // back, so a text box being edited stays selected along with the object that holds
                // the text subselection.
                MTextBox textBox = this.findFocusTextBox();
                this.selectionDocument.clear();
                this.selectionDocument.setObjectContainingSelection(this.getDocument().getObjectContainingSelection());
                if (textBox != null) {
                    this.selectionDocument.addObject(textBox);
                }
                this.getDocument().selectAllObjects(false);
                this.selectionDocument.selectAllObjects(true);
                this.dropArrowAtoms();
                return true;
            case HFLIP:
            case VFLIP:
                if (!this.selectionDocument.isEmpty()) {
                    target = this.selectionDocument;
                }
                // Flips the selection, or the whole document when nothing is selected, around its
                // center: HFLIP negates x, VFLIP negates y. The mirror is composed with the view
                // rotation and its inverse, so the center is taken in screen coordinates.
                if (!target.isEmpty()) {
                    CTransform3D toOrigin = new CTransform3D();
                    DPoint3 center = target.calcCenter();
                    this.painter.getRTransformRef().transform(center);
                    toOrigin.setTranslation(-center.x, -center.y, -center.z);
                    CTransform3D flip = new CTransform3D();
                    // Op 16 is HFLIP; any other op reaching here is VFLIP.
                    if (op == 16) {
                        flip.m00 = -1.0D;
                    } else {
                        flip.m11 = -1.0D;
                    }
                    flip.setTranslation(center);
                    flip.mul(toOrigin);
                    flip.mul(this.painter.getRTransformRef());
                    this.painter.getInvRTransform(toOrigin);
                    toOrigin.mul(flip);
                    target.transform(toOrigin);
                    modified = true;
                }
                break;
            case DELSEL:
                if (!this.selectionDocument.isEmpty()) {
                    // Objects are visited from the end because non-chemical ones are removed from
                    // the selection document during the loop.
                    for (int i = this.selectionDocument.getObjectCount() - 1; i >= 0; --i) {
                        MObject object = this.selectionDocument.getObject(i);
                        if (object instanceof MChemicalStruct) {
                            MoleculeGraph graph = ((MChemicalStruct)object).getMoleculeGraph();
                            for (int j = graph.getAtomCount() - 1; j >= 0; --j) {
                                MolAtom atom = graph.getAtom(j);
                                // Each atom is taken out of its sgroup before it leaves the
                                // document, then the selection graph is emptied in one step.
                                this.ungroupSgroupOf(atom);
                                target.removeAtom(atom);
                            }
                            graph.removeAll();
                        } else {
                            target.removeObject(object);
                            this.selectionDocument.removeObject(object);
                        }
                    }
                    // Deleting may leave a reaction with one component or none, which is turned
                    // back into a plain molecule before the remaining reaction parts are rebuilt.
                    this.restoreNonReactionIfPossible();
                    this.rebuildReaction();
                    modified = true;
                    this.resetState();
                }
                break;
            case CLEAR:
                // CLEAR empties the whole document regardless of selection; target is still the
                // document here because only the flip ops switch it.
                target.clear();
                this.selectionDocument.clear();
                this.restoreNonReactionIfPossible();
                this.resetState();
                modified = true;
                break;
            case SGROUP_CONTRACT_ALL:
                // These ops are done by modules loaded by name; callBoolean returns false when the
                // module is missing, and then nothing is historized.
                modified = this.callBoolean("SgroupUtil.contractAll", null);
                break;
            case SGROUP_EXPAND_ALL:
            case SGROUP_UNGROUP_ALL:
                modified = this.callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(op));
                break;
            case MAPATOMS:
            case UNMAPATOMS:
                modified = this.callBoolean("AtomMapper.mapAtoms", new Integer(op));
            }
        }
        if (modified) {
            this.historize();
        }
        return modified;
    }

    /**
     * Looks for a positive atom map among the selected atoms, or among all atoms of the molecule
     * when nothing is selected, and stops at the first one.
     */
    public boolean hasMappedAtom() {
        boolean found = false;
        MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
        MoleculeGraph graph = selection != null && !selection.isEmpty()?selection:this.getMol();
        for (int i = 0; !found && i < graph.getAtomCount(); ++i) {
            if (graph.getAtom(i).getAtomMap() > 0) {
                found = true;
            }
        }
        return found;
    }

    /**
     * With expand false, reports whether something could be expanded: a selected sgroup atom or a
     * selected atom in a non-expanded expandable group, or with no selection any expandable group.
     * With expand true, it asks the same about expanded groups, or with no selection about
     * contractable ones. A molecule without sgroups gives false at once.
     */
    public boolean hasContractableOrExpandableSgroup(boolean expand) {
        boolean result = false;
        Molecule mol = this.getMol();
        MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
        if (mol.getSgroupCount() == 0) {
            return result;
        } else if (!selection.isEmpty()) {
            boolean contracted = false;
            boolean expanded = false;
            for (int i = 0; i < selection.getAtomCount(); ++i) {
                MolAtom atom = selection.getAtom(i);
                if (atom instanceof SgroupAtom) {
                    contracted = true;
                } else {
                    Sgroup sgroup = mol.findSgroupContaining(atom);
                    if (sgroup != null) {
                        if (sgroup instanceof Expandable) {
                            contracted |= !((Expandable)sgroup).isExpanded();
                        }
                        if (sgroup instanceof Expandable) {
                            expanded |= ((Expandable)sgroup).isExpanded();
                        }
                    }
                }
            }
            if (contracted && !expand || expanded && expand) {
                result = true;
            }
            return result;
        } else {
            boolean expandable = mol.findExpandableSgroup() != null;
            boolean contractable = mol.findContractableSgroup() != null;
            if (expandable && !expand || contractable && expand) {
                result = true;
            }
            return result;
        }
    }

    /**
     * True as soon as one atom, among the selection or the whole union when the selection is
     * empty, is an sgroup atom or belongs to an sgroup that is not a data group.
     */
    public boolean hasUngroupableSgroup() {
        Molecule mol = this.getMol();
        MoleculeGraph graph = this.selectionDocument.getMainMoleculeGraph();
        graph = graph.isEmpty()?mol.getGraphUnion():graph;
        for (int i = 0; i < graph.getAtomCount(); ++i) {
            MolAtom atom = graph.getAtom(i);
            if (atom instanceof SgroupAtom) {
                return true;
            }
            Sgroup sgroup = mol.findSgroupContaining(atom);
            if (sgroup != null && !(sgroup instanceof DataSgroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a non-empty selection in which every atom has the same parent graph as the first
     * one and no atom is an sgroup atom or already inside an sgroup.
     */
    public boolean isSgroupCreationPossible() {
        Molecule mol = this.getMol();
        MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
        int atomCount = selection.getAtomCount();
        boolean possible = atomCount != 0;
        CGraph commonParent = null;
        for (int i = 0; i < atomCount && possible; ++i) {
            MolAtom atom = selection.getAtom(i);
            CGraph parent = atom.getParent();
            if (commonParent == null) {
                commonParent = parent;
            }
            if (atom instanceof SgroupAtom || mol.findSgroupContaining(atom) != null || commonParent != parent) {
                possible = false;
            }
        }
        return possible;
    }

    /**
     * A data group can be made from the selection or, with nothing selected, from the whole
     * molecule, so only an empty molecule rules it out.
     */
    public boolean isDataSgroupCreationPossible() {
        int atomCount = this.selectionDocument.getMainMoleculeGraph().getAtomCount();
        if (atomCount == 0) {
            atomCount = this.getMol().getAtomCount();
        }
        return atomCount != 0;
    }

    public boolean hasDataSgroup() {
        return this.getCurrentDataSgroup() != null;
    }

    /**
     * Searches in order: data groups of the selected atoms, the sgroup under the pointer, then the
     * pointed atom, sgroup or bond ends. The pointer step goes through findSgroupAt, which also
     * rebuilds pntSgroups and labelHit.
     */
    public DataSgroup getCurrentDataSgroup() {
        Molecule mol = this.getMol();
        MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
        MoleculeGraph graph = selection.isEmpty()?mol.getGraphUnion():selection;
        for (int i = 0; i < selection.getAtomCount(); ++i) {
            DataSgroup found = this.findDataSgroup(selection.getAtom(i), mol);
            if (found != null) {
                return found;
            }
        }
        DPoint3 pointer = this.getPointerPos();
        Sgroup sgroup = this.findSgroupAt(pointer.x, pointer.y);
        if (sgroup instanceof DataSgroup) {
            return (DataSgroup)sgroup;
        } else {
            PointedObject pointed = this.getPointedObject();
            if (pointed instanceof AtomPO) {
                DataSgroup found = this.findDataSgroup(((AtomPO)pointed).getAtom(), mol);
                if (found != null) {
                    return found;
                }
            } else if (pointed instanceof SgroupPO) {
                SgroupPO sgroupPO = (SgroupPO)pointed;
                if (sgroupPO.getSgroup() instanceof DataSgroup) {
                    return (DataSgroup)sgroupPO.getSgroup();
                }
            } else if (pointed instanceof BondPO) {
                BondPO bondPO = (BondPO)pointed;
                DataSgroup found = this.findDataSgroup(bondPO.getBond().getAtom1(), mol);
                if (found != null) {
                    return found;
                }
                found = this.findDataSgroup(bondPO.getBond().getAtom2(), mol);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /**
     * Returns the first data group that lists the atom; sgroup atoms are skipped and give null.
     */
    private DataSgroup findDataSgroup(MolAtom atom, Molecule mol) {
        if (!(atom instanceof SgroupAtom)) {
            for (int i = 0; i < mol.getSgroupCount(); ++i) {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(atom) != -1) {
                    return (DataSgroup)sgroup;
                }
            }
        }
        return null;
    }

    /**
     * A link node needs one selected atom or three, and all of them in one fragment, matching the
     * one-atom and middle-plus-two-neighbours cases of createLinkNode.
     */
    public boolean isLinkNodeCreationPossible() {
        MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
        int atomCount = selection.getAtomCount();
        return (atomCount == 1 || atomCount == 3) && selection.getFragCount() == 1;
    }

    /**
     * Records code 11, the op and the flag, then applies it through editBoolean.
     */
    public synchronized boolean edit(int op, boolean flag) {
        if (this.output != null) {
            try {
                this.output.writeByte(11);
                this.output.writeByte(op);
                this.output.writeBoolean(flag);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.editBoolean(op, flag);
    }

    /**
     * Applies an edit(int, boolean) op; every op except ENDDRAG historizes when it reports
     * success, and an unknown op returns false.
     */
    private boolean editBoolean(int op, boolean flag) {
        Molecule mol = this.getMol();
        switch(op) {
        case ENDDRAG:
            // With flag false the drag is cancelled: the document is replaced by a fresh clone of
            // the current snapshot, which undoes whatever the drag changed, and nothing is
            // historized.
            this.sketchMode.buttonUp(0, flag);
            this.dragged = false;
            this.dragPending = true;
            if (!flag) {
                this.setCurrentDocument(this.history[this.historyIndex].cloneDocument(), false);
                this.sketchMode.reset();
            }
            return true;
        case HYDROGENIZE:
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph graph = mol;
                    // Hydrogens are added or removed on the selection only when there is one,
                    // otherwise on the whole molecule; a false result from hydrogenize skips the
                    // snapshot.
                    if (this.hasSelection()) {
                        graph = this.getSelectionMolecule();
                    }
                    if (!graph.hydrogenize(flag)) {
                        return false;
                    }
                }
            } catch (Throwable e) {
                // internalError puts back a clone of the current snapshot, so a failing operation
                // leaves no half-applied change.
                this.internalError(e);
                return false;
            }
            break;
        case LP_ADD_OR_REMOVE:
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph graph = mol;
                    if (this.hasSelection()) {
                        graph = this.getSelectionMolecule();
                    }
                    int atomCount = graph.getAtomCount();
                    if (flag) {
                        graph.addExplicitLonePairs();
                    } else {
                        graph.removeExplicitLonePairs();
                    }
                    // Success is judged by whether the atom count changed, so a call that adds or
                    // removes no lone pair is not historized.
                    if (graph.getAtomCount() == atomCount) {
                        return false;
                    }
                }
            } catch (Throwable e) {
                this.internalError(e);
                return false;
            }
            break;
        case ABSSTEREO:
            synchronized (mol.getLock()) {
                mol.setAbsStereo(flag);
            }
            break;
        default:
            return false;
        }
        this.historize();
        return true;
    }

    /**
     * Records code 12, the op and the int, then applies it through editInt.
     */
    public synchronized boolean edit(int op, int value) {
        if (this.output != null) {
            try {
                this.output.writeByte(12);
                this.output.writeByte(op);
                this.output.writeInt(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.editInt(op, value);
    }

    /**
     * Applies an edit(int, int) op; value is a graph-union index for the atom and bond ops. A
     * successful op historizes, while BRANCH only returns whether branchCount found anything.
     */
    private boolean editInt(int op, int value) {
        Molecule mol = this.getMol();
        MoleculeGraph union = mol.getGraphUnion();
        Object lock = mol.getLock();
        switch(op) {
        case RMNODE:
            // The atom leaves its sgroups before the module removes it; a false result from the
            // module means nothing is historized.
            MolAtom atom = union.getAtom(value);
            this.ungroupSgroupOf(atom);
            if (!this.callBoolean("AtomActions.remove", atom)) {
                return false;
            }
            break;
        case RMEDGE:
            synchronized (lock) {
                MDocument doc = this.getDocument();
                CGraph selection = this.selectionDocument.getMainMoleculeGraph();
                MolBond bond = union.getBond(value);
                this.ungroupSgroupOf(bond);
                // The bond goes from the selection as well as the molecule. For an arrow bond its
                // two end atoms are removed from the selection and the document too, since they
                // exist only for the arrow.
                selection.removeEdge(bond);
                mol.removeEdge(bond);
                if (bond.isArrow()) {
                    MolAtom atom1 = bond.getAtom1();
                    MolAtom atom2 = bond.getAtom2();
                    selection.removeNode(atom1);
                    selection.removeNode(atom2);
                    doc.removeAtom(atom1);
                    doc.removeAtom(atom2);
                }
            }
            break;
        case RGROUP_APO:
            this.editAttach(value);
            break;
        case HALIGNTOBOND:
            this.alignBond(value, false);
            break;
        case VALIGNTOBOND:
            this.alignBond(value, true);
            break;
        case RXN_GROUPFRAGS:
            this.addStructureToReaction(value);
            break;
        case BRANCH:
            return this.branchCount(union.getAtom(value)) != 0;
        case SGROUP_CONTRACT:
        case SGROUP_EXPAND:
        case SGROUP_UNGROUP:
        case SGROUP_REMOVE:
            // The op and the index are passed together as an int pair to the module, which decides
            // what to do for each of the four ops.
            if (!this.callBoolean("SgroupUtil.editSgroup", new int[]{op, value})) {
                return false;
            }
            break;
        case AROMATIZE:
        case DEAROMATIZE:
            try {
                synchronized (mol.getLock()) {
                    MoleculeGraph graph = mol;
                    if (this.hasSelection()) {
                        graph = this.getSelectionMolecule();
                    }
                    // Op 21 is AROMATIZE and passes value on to aromatize; DEAROMATIZE calls
                    // aromatize(false).
                    if (op == 21) {
                        graph.aromatize(value);
                    } else {
                        graph.aromatize(false);
                    }
                }
            } catch (Throwable e) {
                this.internalError(e);
                return false;
            }
            break;
        default:
            return false;
        }
        this.historize();
        return true;
    }

    /**
     * Moves the selection into the reaction as a new component of the given type. Nothing happens
     * unless the molecule is a reaction or an R-group molecule whose root is one.
     */
    private void addStructureToReaction(int type) {
        CGraph mol = this.getMol();
        synchronized (mol.getLock()) {
            RxnMolecule reaction = null;
            RgMolecule rgMol = null;
            if (mol instanceof RxnMolecule) {
                reaction = (RxnMolecule)mol;
            } else if (mol instanceof RgMolecule) {
                rgMol = (RgMolecule)mol;
                Molecule root = rgMol.getRoot();
                if (root instanceof RxnMolecule) {
                    reaction = (RxnMolecule)root;
                }
            }
            if (reaction != null) {
                MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
                Molecule structure = new Molecule();
                // The selection is copied into a new molecule, that molecule becomes the
                // component, and the selection graph is emptied afterwards.
                selection.clonelesscopy(structure);
                reaction.addStructure(structure, type, true);
                if (rgMol != null) {
                    // The root is set again after the reaction changed so the R-group molecule
                    // picks up the new component.
                    rgMol.setRoot(reaction);
                }
                selection.removeAll();
            }
        }
    }

    /**
     * Cycles the attachment point of the atom at the given union index, keeping the other atoms of
     * the same fragment consistent, then clears the atom's implicit hydrogens and rechecks valence
     * for every atom whose attachment changed.
     */
    private void editAttach(int index) {
        Molecule mol = this.getMol();
        MoleculeGraph union = mol.getGraphUnion();
        int[] fragIds = union.getFragIds();
        int fragId = fragIds[index];
        MolAtom atom = union.getAtom(index);
        Sgroup sgroup = mol.findSgroupContaining(atom);
        int attach = atom.getAttach();
        Vector changedAtoms = new Vector();
        changedAtoms.addElement(atom);
        if (attach != 0) {
            // An atom with attachment 1 goes to 3 and one with 2 or 3 goes to 0. Going to 3 clears
            // every other attached atom of the fragment; going to 0 turns any other atom at 2 into
            // 1.
            int newAttach = attach == 1?3:0;
            atom.setAttach(newAttach, sgroup);
            for (int i = fragIds.length - 1; i >= 0; --i) {
                if (fragIds[i] == fragId && i != index) {
                    MolAtom other = union.getAtom(i);
                    Sgroup otherSgroup = mol.findSgroupContaining(other);
                    int otherAttach = other.getAttach();
                    if (otherAttach > 0) {
                        if (newAttach == 0) {
                            if (otherAttach == 2) {
                                otherAttach = 1;
                            }
                        } else {
                            otherAttach = 0;
                        }
                        other.setAttach(otherAttach, otherSgroup);
                        changedAtoms.addElement(other);
                    }
                }
            }
        } else {
            // The atom had no attachment, so the highest attachment elsewhere in the fragment
            // decides the new one: with at most 1 elsewhere it gets one more (0 gives 1, 1 gives
            // 2); with 2 or 3 elsewhere that atom is cleared and this one takes 2 or 1.
            int maxAttach = 0;
            MolAtom maxAtom = null;
            for (int i = fragIds.length - 1; i >= 0; --i) {
                if (fragIds[i] == fragId && i != index) {
                    MolAtom other = union.getAtom(i);
                    int otherAttach;
                    if ((otherAttach = other.getAttach()) > maxAttach) {
                        maxAttach = otherAttach;
                        maxAtom = other;
                    }
                }
            }
            if (maxAttach < 2) {
                atom.setAttach(maxAttach + 1, sgroup);
            } else {
                maxAtom.setAttach(0);
                atom.setAttach(maxAttach == 2?2:1, sgroup);
                changedAtoms.addElement(maxAtom);
            }
        }
        atom.setImplicitHcount(0);
        for (int i = 0; i < changedAtoms.size(); ++i) {
            ((MolAtom)changedAtoms.elementAt(i)).valenceCheck();
        }
    }

    /**
     * Rotates the fragments holding the bond and every selected atom about the z axis through the
     * bond's midpoint so the bond becomes horizontal or vertical.
     */
    private void alignBond(int index, boolean vertical) {
        MoleculeGraph union = this.getMol().getGraphUnion();
        synchronized (union.getLock()) {
            MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
            MolBond bond = union.getBond(index);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            SelectionMolecule frags = new SelectionMolecule();
            // frags collects whole fragments, so atoms bonded to the moved ones turn with them.
            union.findFrag(union.indexOf(atom1), frags);
            for (int i = selection.getAtomCount() - 1; i >= 0; --i) {
                union.findFrag(union.indexOf(selection.getAtom(i)), frags);
            }
            double dx = atom2.getX() - atom1.getX();
            double dy = atom2.getY() - atom1.getY();
            double along;
            double across;
            // along and across are the bond's components along and across the target axis with the
            // sign flipped so along is positive. Horizontally, dx 1 and dy 1 give along 1 and
            // across -1, an angle of -45 degrees; vertically the same bond gives across 1 and +45
            // degrees.
            if (vertical) {
                if (dy > 0.0D) {
                    along = dy;
                    across = dx;
                } else {
                    along = -dy;
                    across = -dx;
                }
            } else if (dx > 0.0D) {
                along = dx;
                across = -dy;
            } else {
                along = -dx;
                across = dy;
            }
            double angle = Math.atan2(across, along);
            DPoint3 center = new DPoint3((atom1.getX() + atom2.getX()) / 2.0D, (atom1.getY() + atom2.getY()) / 2.0D, 0.0D);
            // The shared scratch transform is rebuilt with setRotation and given the midpoint as
            // its center.
            CTransform3D rotation = this.transform;
            rotation.setRotation(0.0D, 0.0D, 1.0D, angle);
            rotation.setRotationCenter(center);
            frags.transform(rotation);
        }
    }

    /**
     * Records code 13, the op and the value, then stores it; nothing is historized.
     */
    public synchronized void edit(int op, double value) {
        if (this.output != null) {
            try {
                this.output.writeByte(13);
                this.output.writeByte(op);
                this.output.writeDouble(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setDoubleProperty(op, value);
    }

    /**
     * Records code 14, the op, the length and the chars of value, so value must not be null when
     * output is set.
     */
    public synchronized boolean edit(int op, String value) {
        if (this.output != null) {
            try {
                this.output.writeByte(14);
                this.output.writeByte(op);
                this.output.writeInt(value.length());
                this.output.writeChars(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.setStringProperty(op, value);
    }

    /**
     * Applies the sgroup ops of edit(int, String). Superatom and multiple-group creation need at
     * least one selected atom because the parent graph is taken from the first selected atom. Each
     * create op always historizes, SGROUP_EDIT_DAT only when a field changed, and an unknown op
     * returns false.
     */
    private boolean setStringProperty(int op, String value) {
        boolean created = false;
        Object lock = this.getMol().getLock();
        MoleculeGraph selection;
        switch(op) {
        case SGROUP_CREATE_SUP:
            synchronized (lock) {
                selection = this.selectionDocument.getMainMoleculeGraph();
                Molecule parent = (Molecule)selection.getAtom(0).getParent();
                Sgroup sgroup = new SuperatomSgroup(parent);
                sgroup.setSubscript(value);
                for (int i = 0; i < selection.getAtomCount(); ++i) {
                    // Each selected atom is put under the new group in the parent molecule.
                    parent.setSgroupParent(selection.getAtom(i), sgroup, true);
                }
                this.unselect();
                this.historize();
                created = true;
            }
            break;
        case SGROUP_CREATE_MUL:
            synchronized (lock) {
                selection = this.selectionDocument.getMainMoleculeGraph();
                Molecule parent = (Molecule)selection.getAtom(0).getParent();
                MultipleSgroup sgroup = new MultipleSgroup(parent, false);
                sgroup.setSubscript(value);
                for (int i = 0; i < selection.getAtomCount(); ++i) {
                    parent.setSgroupParent(selection.getAtom(i), sgroup, true);
                }
                // In a multiple group every selected atom is also marked as part of the repeating
                // unit.
                for (int i = 0; i < selection.getAtomCount(); ++i) {
                    sgroup.setRepeatingUnitAtom(selection.getAtom(i), true);
                }
                this.unselect();
                this.historize();
                created = true;
            }
            break;
        case SGROUP_CREATE_DAT:
            synchronized (lock) {
                selection = this.selectionDocument.getMainMoleculeGraph();
                // With nothing selected, the data group is attached to every atom of the molecule.
                if (selection.getAtomCount() == 0) {
                    selection = this.getMol();
                }
                Molecule parent = (Molecule)selection.getAtom(0).getParent();
                DataSgroup sgroup = new DataSgroup(parent);
                this.applyDataSgroupFields(sgroup, value);
                for (int i = 0; i < selection.getAtomCount(); ++i) {
                    parent.setSgroupParent(selection.getAtom(i), sgroup, true);
                }
                // A detached label is placed one unit right and one unit up from the middle of the
                // group's objects.
                if (sgroup.isDataDetached()) {
                    DPoint3 position = new DPoint3();
                    sgroup.getObjectsMiddle(position);
                    position.x += 1.0D;
                    position.y += 1.0D;
                    sgroup.setAbsoluteXY(position);
                }
                this.unselect();
                this.historize();
                created = true;
            }
            break;
        case SGROUP_EDIT_DAT:
            synchronized (lock) {
                DPoint3 position = null;
                // The group comes from setDataSgroupObject, not from the selection, so that must
                // have been called first.
                DataSgroup sgroup = this.dataSgroup;
                // An existing detached label keeps its absolute position; only a label that was
                // attached and becomes detached gets the default offset.
                if (sgroup.isDataDetached()) {
                    position = sgroup.getAbsoluteXY();
                }
                boolean modified = this.applyDataSgroupFields(sgroup, value);
                if (modified && sgroup.isDataDetached()) {
                    if (position == null) {
                        position = new DPoint3();
                        sgroup.getObjectsMiddle(position);
                        position.x += 1.0D;
                        position.y += 1.0D;
                    }
                    sgroup.setAbsoluteXY(position);
                }
                this.unselect();
                if (modified) {
                    this.historize();
                }
                return modified;
            }
        default:
            return created;
        }
        return created;
    }

    /**
     * Parses eleven separator-delimited fields in fixed order: absolute placement, data, detached,
     * displayed chars, displayed lines, field name, query code, query op, tag, unit displayed,
     * units. It returns whether any field differed from the group. Fewer fields make nextToken
     * throw.
     */
    private boolean applyDataSgroupFields(DataSgroup sgroup, String fields) {
        boolean modified = false;
        StringTokenizer tokenizer = new StringTokenizer(fields, "\u9999", false);
        boolean flag = this.parseBoolean(tokenizer.nextToken());
        if (sgroup.isAbsolutePlacement() != flag) {
            sgroup.setAbsolutePlacement(flag);
            modified = true;
        }
        String text = tokenizer.nextToken();
        if (sgroup.getData() == null || !sgroup.getData().equals(text)) {
            sgroup.setData(text);
            modified = true;
        }
        flag = this.parseBoolean(tokenizer.nextToken());
        if (sgroup.isDataDetached() != flag) {
            sgroup.setDataDetached(flag);
            modified = true;
        }
        int chars = Integer.parseInt(tokenizer.nextToken());
        if (sgroup.getDisplayedChars() != chars) {
            sgroup.setDisplayedChars(chars);
            modified = true;
        }
        int lines = Integer.parseInt(tokenizer.nextToken());
        if (sgroup.getDisplayedLines() != lines) {
            sgroup.setDisplayedLines(lines);
            modified = true;
        }
        String fieldName = tokenizer.nextToken();
        if (sgroup.getFieldName() == null || !sgroup.getFieldName().equals(fieldName)) {
            sgroup.setFieldName(fieldName);
            modified = true;
        }
        text = tokenizer.nextToken();
        // The token "none" leaves the existing query code as it is, so this field cannot clear it.
        if (!text.equals("none") && (sgroup.getQueryCode() == null || !sgroup.getQueryCode().equals(text))) {
            sgroup.setQueryCode(text);
            modified = true;
        }
        String queryOp = tokenizer.nextToken();
        // For the query op "none" does clear the value, by turning into null.
        if (queryOp.equals("none")) {
            queryOp = null;
        }
        if (queryOp == null?sgroup.getQueryOp() != null:!queryOp.equals(sgroup.getQueryOp())) {
            sgroup.setQueryOp(queryOp);
            modified = true;
        }
        String token = tokenizer.nextToken();
        // Only the first character of the tag token is used.
        if (sgroup.getTag() != token.charAt(0)) {
            sgroup.setTag(token.charAt(0));
            modified = true;
        }
        flag = this.parseBoolean(tokenizer.nextToken());
        if (sgroup.isUnitDisplayed() != flag) {
            sgroup.setUnitDisplayed(flag);
            modified = true;
        }
        token = tokenizer.nextToken();
        // StringTokenizer drops empty tokens, so empty units travel as a marker token that is
        // turned back into the empty string here.
        if (token.equals("\u9998")) {
            token = "";
        }
        if (sgroup.getUnits() == null || !sgroup.getUnits().equals(token)) {
            sgroup.setUnits(token);
            modified = true;
        }
        return modified;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case; every other text, including
     * null, gives false.
     */
    private boolean parseBoolean(String text) {
        return Boolean.valueOf(text).booleanValue();
    }

    /**
     * Stores one of the size settings; an unknown op is ignored.
     */
    private void setDoubleProperty(int op, double value) {
        switch(op) {
        case SETATOMSIZE:
            this.atomSize = value;
            break;
        case SETBONDWIDTH:
            this.bondWidth = value;
            break;
        case SETMERGEDST:
            this.mergedst = value;
            break;
        case SETSTICKDST:
            this.stickdst = value;
        }
    }

    /**
     * SETMOL loads a molecule, or a new empty R-group molecule for null, using its own document
     * when it has one; it resets view, selection and pointer state and stores a snapshot.
     * changedByEditing is cleared afterwards so loading does not count as an edit. Always returns
     * false.
     */
    public synchronized boolean edit(int op, Molecule mol) {
        MoleculeGraph previous = this.document == null?null:this.document.getMainMoleculeGraph();
        switch(op) {
        case SETMOL:
            if (mol == null) {
                mol = new RgMolecule();
            }
            if (mol.getDocument() != null) {
                this.setCurrentDocument(mol.getDocument(), false);
            } else {
                this.setCurrentDocument(new MDocument(mol), false);
            }
            this.resetState();
            this.historize();
            this.changedByEditing = false;
            return false;
        default:
            return false;
        }
    }

    /**
     * Switches tools; SELSETSKETCHOBJ also lets the new tool act on the current selection.
     */
    public synchronized boolean edit(int op, SketchMode mode) {
        switch(op) {
        case SETSKETCHOBJ:
            return this.setSketchMode(mode, false);
        case SELSETSKETCHOBJ:
            return this.setSketchMode(mode, true);
        default:
            return false;
        }
    }

    /**
     * Objects not in the document are rejected before anything is recorded; the record holds the
     * object's document index so read() can find it again.
     */
    public synchronized boolean edit(int op, MObject object, int value) {
        int index = this.document.indexOf(object);
        if (index < 0) {
            return false;
        } else {
            if (this.output != null) {
                try {
                    this.output.writeByte(15);
                    this.output.writeByte(op);
                    this.output.writeInt(index);
                    this.output.writeInt(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return this.applyObjectIntEdit(op, index, value);
        }
    }

    /**
     * Applies an object int edit and historizes for any op, even one that matches no case. The
     * flag ops cast to MPolyline, so they need a polyline at that index.
     */
    private synchronized boolean applyObjectIntEdit(int op, int index, int value) {
        MObject object = this.document.getObject(index);
        if (object != null) {
            switch(op) {
            case MOVEOBJECTINSTACK:
                // value is the new position of the object in the document's stacking order.
                this.document.moveObject(object, value);
                break;
            case REMOVEOBJECT:
                this.document.removeObject(object);
                this.selectionDocument.removeObject(object);
                // Hover and move state may still refer to the removed object, so it is reset.
                this.resetState();
                break;
            case SET_OBJECT_ARROW_HEAD_FLAGS:
                ((MPolyline)object).setArrowFlags(0, value);
                break;
            case SET_OBJECT_ARROW_TAIL_FLAGS:
                ((MPolyline)object).setArrowFlags(1, value);
                break;
            case SET_OBJECT_LINE_FLAGS:
                ((MPolyline)object).setFlags(value);
            }
            this.historize();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null color is recorded as a single zero byte; read() turns that back into null.
     */
    public synchronized boolean edit(int op, MObject object, Color color) {
        int index = this.document.indexOf(object);
        if (index < 0) {
            return false;
        } else {
            if (this.output != null) {
                try {
                    this.output.writeByte(17);
                    this.output.writeByte(op);
                    this.output.writeInt(index);
                    if (color == null) {
                        this.output.writeByte(0);
                    } else {
                        this.output.writeByte(1);
                        this.output.writeInt(color.getRGB());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return this.setObjectColor(op, index, color);
        }
    }

    /**
     * Sets one color of the object at the index; null passes through to the setter and the change
     * is historized.
     */
    private synchronized boolean setObjectColor(int op, int index, Color color) {
        MObject object = this.document.getObject(index);
        if (object != null) {
            switch(op) {
            case SET_OBJECT_COLOR:
                object.setColor(color);
                break;
            case SET_OBJECT_LINE_COLOR:
                object.setLineColor(color);
                break;
            case SET_OBJECT_BG:
                object.setBackground(color);
            }
            this.historize();
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean edit(int op, MObject object, double value) {
        int index = this.document.indexOf(object);
        if (index < 0) {
            return false;
        } else {
            if (this.output != null) {
                try {
                    this.output.writeByte(18);
                    this.output.writeByte(op);
                    this.output.writeInt(index);
                    this.output.writeDouble(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return this.setObjectDouble(op, index, value);
        }
    }

    /**
     * Applies a double value to the object at the index and historizes for any op. Every case
     * except the arc angle casts to MPolyline without checking.
     */
    private synchronized boolean setObjectDouble(int op, int index, double value) {
        MObject object = this.document.getObject(index);
        if (object != null) {
            switch(op) {
            case SET_OBJECT_LINE_THICKNESS:
                ((MPolyline)object).setThickness(value);
                break;
            case SET_OBJECT_LINE_ARC_ANGLE:
                // The arc angle applies only to a polyline with exactly two points; other objects
                // are still historized without change.
                if (object instanceof MPolyline) {
                    MPolyline polyline = (MPolyline)object;
                    if (polyline.getPointCount() == 2) {
                        polyline.setArcAngle(value);
                    }
                }
                break;
            case SET_OBJECT_LINE_TAIL_SKIP:
            case SET_OBJECT_LINE_HEAD_SKIP:
                ((MPolyline)object).setSkip(op - 2, value);
                break;
            case SET_OBJECT_ARROW_HEAD_LENGTH:
            case SET_OBJECT_ARROW_TAIL_LENGTH:
                ((MPolyline)object).setArrowLength(op - 4, value);
                break;
            case SET_OBJECT_ARROW_HEAD_WIDTH:
            case SET_OBJECT_ARROW_TAIL_WIDTH:
                ((MPolyline)object).setArrowWidth(op - 6, value);
            }
            this.historize();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes the selected flags match the selection document: everything in the document is
     * deselected, then everything in the selection document is selected again.
     */
    void selectAll() {
        synchronized (this.getMol().getLock()) {
            this.getDocument().selectAllObjects(false);
            this.selectionDocument.selectAllObjects(true);
            this.refreshSelection();
        }
    }

    public void unselect() {
        synchronized (this.getMol().getLock()) {
            MTextBox textBox = this.findFocusTextBox();
            // Focus is dropped only when the lone selected text box is the focused object;
            // setFocus then deletes it if it is empty.
            if (textBox != null && textBox == this.document.getFocus()) {
                this.setFocus(null);
            }
            this.selectionDocument.selectAllObjects(false);
            this.selectionDocument.clear();
            this.document.setObjectContainingSelection(null);
        }
    }

    /**
     * Gives focus to the lone selected text box, or clears focus when there is none.
     */
    public void updateFocus() {
        this.setFocus(this.findFocusTextBox());
    }

    /**
     * An empty text box that loses focus is deleted from both documents. A text box that loses
     * focus is historized unless the current snapshot has a text box with the same text at the
     * same index.
     */
    public void setFocus(MObject object) {
        MDocument doc = this.document;
        MObject oldFocus = doc.getFocus();
        if (oldFocus != null && oldFocus != object && oldFocus instanceof MTextBox && oldFocus.isEmpty()) {
            doc.removeObject(oldFocus);
            this.selectionDocument.removeObject(oldFocus);
            oldFocus = null;
        }
        doc.setFocus(object);
        // The text box also becomes the holder of the text subselection while it has selected
        // text.
        MTextBox textBox = object != null && object instanceof MTextBox?(MTextBox)object:null;
        doc.setObjectContainingSelection(textBox != null && textBox.hasSelection()?textBox:null);
        if (oldFocus != null && oldFocus != object && oldFocus instanceof MTextBox) {
            String text = ((MTextBox)oldFocus).getText();
            int index = doc.indexOf(oldFocus);
            MDocument current = this.historyIndex >= 0?this.history[this.historyIndex]:null;
            // Without a matching snapshot entry, such as after the box was added, the text is
            // historized so it is not lost on undo.
            if (current == null || index >= current.getObjectCount() || !(current.getObject(index) instanceof MTextBox)) {
                this.historize();
            } else if (!((MTextBox)current.getObject(index)).getText().equals(text)) {
                this.historize();
            }
        }
    }

    private MTextBox findFocusTextBox() {
        MObject object = this.findSingleObject();
        return object != null && object instanceof MTextBox?(MTextBox)object:null;
    }

    /**
     * Returns the one non-chemical object in the selection, provided every chemical structure
     * selected is empty and there is at most one. A selection holding the empty main structure
     * plus one text box gives that box; any selected atom gives null.
     */
    MObject findSingleObject() {
        int structCount = 0;
        MObject single = null;
        for (int i = 0; i < this.selectionDocument.getObjectCount(); ++i) {
            MObject object = this.selectionDocument.getObject(i);
            if (object instanceof MChemicalStruct) {
                if (!object.isEmpty()) {
                    return null;
                }
                ++structCount;
            } else {
                if (single != null) {
                    return null;
                }
                single = object;
            }
        }
        return structCount < 2?single:null;
    }

    /**
     * Lists selected drawing objects, leaving out chemical structures and objects that select
     * their own parts internally.
     */
    public MObject[] getSelectedMObjects() {
        Vector selected = new Vector();
        for (int i = 0; i < this.selectionDocument.getObjectCount(); ++i) {
            MObject object = this.selectionDocument.getObject(i);
            if (!(object instanceof MChemicalStruct) && !object.isInternalSelectable()) {
                selected.addElement(object);
            }
        }
        MObject[] objects = new MObject[selected.size()];
        selected.copyInto(objects);
        return objects;
    }

    /**
     * Sums getPointCount over every object in the selection document.
     */
    public int getSelectedPointCount() {
        MDocument selection = this.getSelectionDocument();
        int count = 0;
        for (int i = 0; i < selection.getObjectCount(); ++i) {
            count += selection.getObject(i).getPointCount();
        }
        return count;
    }

    /**
     * Joins a document into the molecule through the given MolJoin and returns a selection
     * document holding the joined atoms and the non-chemical objects of doc, or null when nothing
     * was joined and doc holds only its structure.
     */
    public MDocument join(MolJoin join, MDocument doc, boolean merge, boolean bondMode) {
        MoleculeGraph graph = doc == null?null:doc.getMainMoleculeGraph();
        SelectionMolecule joined = join != null?join.join(graph, merge, bondMode):null;
        // When the join gives nothing but doc carries other objects, an empty selection is made so
        // those objects are still returned.
        if (joined == null && doc.getObjectCount() > 1) {
            joined = new SelectionMolecule();
        }
        if (joined != null) {
            MDocument result = new MSelectionDocument(joined);
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                MObject object = doc.getObject(i);
                if (!(object instanceof MChemicalStruct) && !object.isInternalSelectable()) {
                    result.addObject(object);
                }
            }
            MoleculeGraph selection = this.selectionDocument.getMainMoleculeGraph();
            CGraph mol = this.getMol();
            // After merging, some selected atoms may no longer be part of the molecule, so they
            // are removed from the selection, walking from the end so removals do not shift
            // indexes still to be visited.
            for (int i = selection.getAtomCount() - 1; i >= 0; --i) {
                if (!mol.contains(selection.getAtom(i))) {
                    selection.removeNode(i);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Brings selection side state in line after the selection changed: lone arrow ends are
     * dropped, any text subselection is cleared once more than one object or any atom is selected,
     * and focus follows the lone selected text box.
     */
    void refreshSelection() {
        this.dropArrowAtoms();
        MDocument selectionDoc = this.selectionDocument;
        CGraph selection = selectionDoc.getMainMoleculeGraph();
        if (selectionDoc.getObjectCount() > 1 || !selection.isEmpty()) {
            this.getDocument().setObjectContainingSelection(null);
            this.selectionDocument.setObjectContainingSelection(null);
        }
        this.updateFocus();
    }

    // Deselects a lone reaction arrow end point when only one end of the arrow is selected.
    private void dropArrowAtoms() {
        MoleculeGraph mol = this.getMol();
        CGraph selection = this.selectionDocument.getMainMoleculeGraph();
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getBondCount() - 1; i >= 0; --i) {
            MolBond bond = union.getBond(i);
            if (bond.isArrow()) {
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                if (atom1.getBondCount() == 1 && atom2.getBondCount() == 1) {
                    boolean selected1 = atom1.isSelected();
                    boolean selected2 = atom2.isSelected();
                    if (selected1 && !selected2) {
                        atom1.setSelected(false);
                        selection.removeNode(atom1);
                    } else if (!selected1 && selected2) {
                        atom2.setSelected(false);
                        selection.removeNode(atom2);
                    }
                }
            }
        }
    }

    /**
     * Adds the node, then each of its edges whose other node is already in the graph. Adding atoms
     * A and B of bond A-B in either order adds the bond exactly once, when the second atom
     * arrives.
     */
    static void addWithEdges(CNode node, CGraph graph) {
        if (!graph.contains(node)) {
            graph.add(node);
        }
        for (int i = 0; i < node.getEdgeCount(); ++i) {
            CEdge edge = node.getEdge(i);
            if (graph.contains(edge.getOtherNode(node)) && !graph.contains(edge)) {
                graph.add(edge);
            }
        }
    }

    /**
     * Removes the atom from every graph of the selection document, clears its flag and updates
     * focus, since the selection may now be a lone text box.
     */
    void removeAtomFromSelection(MolAtom atom) {
        this.selectionDocument.removeNodeFromGraphs(atom);
        atom.setSelected(false);
        this.updateFocus();
    }

    public DPoint3 getO() {
        return this.document.getMainMoleculeGraph().getLocation();
    }

    public Object getObjectAtPointer() {
        PointedObject pointed = this.pointedObject;
        return pointed != null?pointed.getObject():null;
    }

    /**
     * Returns the pointed object's snap point, or with pointedOnly false a new point at the
     * pointer when nothing is under it.
     */
    public MPoint getMPointerPos(boolean pointedOnly) {
        PointedObject pointed = this.pointedObject;
        MPoint point = pointed != null?pointed.getSnapPoint():null;
        if (point == null && !pointedOnly) {
            point = new MPoint(this.getPointerPos());
        }
        return point;
    }

    /**
     * Returns the R-group id from the R-group molecule, or -1 when the molecule is not one or the
     * atom is null.
     */
    public int rgroupIdOf(MolAtom atom) {
        CGraph mol = this.getMol();
        if (mol instanceof RgMolecule && atom != null) {
            RgMolecule rgMol = (RgMolecule)mol;
            synchronized (mol.getLock()) {
                return rgMol.rgroupIdOf(atom);
            }
        } else {
            return -1;
        }
    }

    public Molecule getMol() {
        return (Molecule)this.document.getMainMoleculeGraph();
    }

    public MDocument getDocument() {
        return this.document;
    }

    /**
     * Installs a document. The view rotation is reset unless keepTransform is set and the document
     * has content. Switching to another document rebuilds the selection from the atoms' selected
     * flags and empties the old selection document.
     */
    private void setCurrentDocument(MDocument doc, boolean keepTransform) {
        if (!keepTransform || doc.isEmpty()) {
            this.getPainter().setIdentityTransform();
            this.transform.setIdentity();
        }
        if (this.document != doc) {
            MDocument oldSelection = this.selectionDocument;
            this.document = doc;
            this.selectionDocument = selectionDocumentOf(doc);
            if (oldSelection != null) {
                oldSelection.clear();
            }
        }
    }

    /**
     * Returns a copy of the molecule keeping only the selected atoms, with their flags cleared, or
     * a new empty molecule when nothing is selected.
     */
    public Molecule getMolSelection() {
        if (this.selectionDocument.isEmpty()) {
            return new Molecule();
        } else {
            Molecule mol = this.getMol();
            Molecule copy = mol.cloneMolecule();
            MoleculeGraph copyUnion = copy.getGraphUnion();
            // Walks the copy's union from the end because unselected atoms are removed during the
            // loop.
            for (int i = copyUnion.getAtomCount() - 1; i >= 0; --i) {
                MolAtom atom = copyUnion.getAtom(i);
                if (atom.isSelected()) {
                    atom.setSelected(false);
                } else {
                    copy.removeNode(atom);
                }
            }
            RgMolecule rgMol = null;
            RxnMolecule reaction = null;
            if (copy instanceof RgMolecule) {
                rgMol = (RgMolecule)copy;
                Molecule root = rgMol.getRoot();
                if (root instanceof RxnMolecule) {
                    reaction = (RxnMolecule)root;
                }
            } else if (copy instanceof RxnMolecule) {
                reaction = (RxnMolecule)copy;
            }
            // A copied reaction left with exactly one component is simplified into a plain
            // molecule, placed as the root of an R-group molecule or returned directly.
            if (reaction != null && reaction.getReactantCount() + reaction.getProductCount() + reaction.getAgentCount() == 1) {
                Molecule simplified = new Molecule();
                reaction.simplifyIncompleteReactionToMolecule().clonelesscopy(simplified);
                if (rgMol != null) {
                    rgMol.setRoot(simplified);
                } else {
                    copy = simplified;
                }
            }
            // A new document is built from the selection document with the copy as its main graph,
            // and the selected flags of its objects are cleared; only the copy is returned.
            MDocument doc = new MDocument(this.selectionDocument);
            doc.setMainMoleculeGraph(copy);
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                doc.getObject(i).setSelected(false);
            }
            return copy;
        }
    }

    public MSelectionDocument getSelectionDocument() {
        return this.selectionDocument;
    }

    /**
     * Compares object counts and then atom counts of the two graph unions; equal counts are taken
     * to mean everything is selected.
     */
    public boolean isAllSelected() {
        MDocument doc = this.document;
        MDocument selectionDoc = this.selectionDocument;
        if (doc.getObjectCount() != selectionDoc.getObjectCount()) {
            return false;
        } else {
            MoleculeGraph union = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph selectionUnion = selectionDoc.getMainMoleculeGraph().getGraphUnion();
            return union.getAtomCount() == selectionUnion.getAtomCount();
        }
    }

    /**
     * Replacing the fragment document clears the old one, so callers must not keep using it.
     */
    public void setCurfrag(MDocument doc) {
        MDocument old = this.curfrag;
        if (old != doc) {
            this.curfrag = doc;
            old.clear();
        }
    }

    public MDocument getCurfrag() {
        return this.curfrag;
    }

    public MolJoin getCurfragJoin() {
        return this.curfragJoin;
    }

    public void setCurfragJoin(MolJoin join) {
        this.curfragJoin = join;
    }

    public int getMoveMode() {
        return this.moveMode;
    }

    /**
     * Setting a mode also resets moveStep, so moveCurfrag's automatic rotation recomputes its
     * center on the next drag.
     */
    public void setMoveMode(int mode, boolean persistent) {
        this.moveMode = mode;
        this.moveModePersistent = persistent;
        this.moveStep = 0;
    }

    public boolean isMoveModePersistent() {
        return this.moveModePersistent;
    }

    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule)this.selectionDocument.getMainMoleculeGraph();
    }

    /**
     * Returns six bounds, minimum x, y, z then maximum x, y, z, from the painter for the primary
     * molecule, or null when it has no atoms.
     */
    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = this.getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            if (mol.getGraphUnion().getAtomCount() == 0) {
                return null;
            } else {
                return this.painter.preCalcBounds(mol);
            }
        }
    }

    /**
     * Converts the bounds to a screen rectangle, or an empty one at the origin when there are
     * none. The top is taken from max.y and the height as min.y minus max.y: after calcGP, min
     * (10, 80), max (50, 20) and corner (5, 5) give x 15, y 25, width 40, height 60.
     */
    public Rectangle calcMolBoundingRectangle() {
        double[] bounds = this.calcMolBoundsInMolCoords();
        if (bounds == null) {
            return new Rectangle(0, 0, 0, 0);
        } else {
            Point corner = this.getCorner();
            DPoint3 min = new DPoint3(bounds[0], bounds[1], bounds[2]);
            DPoint3 max = new DPoint3(bounds[3], bounds[4], bounds[5]);
            this.painter.calcGP(min);
            this.painter.calcGP(max);
            int x = (int)Math.round(min.x + corner.x);
            int width = (int)Math.round(max.x - min.x);
            int y = (int)Math.round(max.y + corner.y);
            int height = (int)Math.round(min.y - max.y);
            return new Rectangle(x, y, width, height);
        }
    }

    // Returns the center (a DPoint3, or the single atom linking the fragment to other atoms)
    // and, for more than one point, the root mean square distance from it.
    private Object[] computeCenterInfo(MDocument doc) {
        double sumX = 0.0D;
        double sumY = 0.0D;
        double sumZ = 0.0D;
        int linkCount = 0;
        MolAtom linkAtom = null;
        int pointCount = 0;
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject object = doc.getObject(i);
            if (object instanceof MChemicalStruct) {
                MoleculeGraph union = ((MChemicalStruct)object).getMoleculeGraph().getGraphUnion();
                for (int j = 0; j < union.getAtomCount(); ++j) {
                    MolAtom atom = union.getAtom(j);
                    sumX += atom.getX();
                    sumY += atom.getY();
                    sumZ += atom.getZ();
                    // An atom with any bond leading outside this graph links the fragment to the
                    // rest; setting k to 0 ends the loop, so each atom counts at most once.
                    for (int k = atom.getBondCount() - 1; k >= 0; --k) {
                        if (!union.contains(atom.getLigand(k))) {
                            linkAtom = atom;
                            ++linkCount;
                            k = 0;
                        }
                    }
                    ++pointCount;
                }
            } else {
                for (int j = 0; j < object.getPointCount(); ++j) {
                    MPoint point = object.getPoint(j);
                    sumX += point.getX();
                    sumY += point.getY();
                    sumZ += point.getZ();
                    ++pointCount;
                }
            }
        }
        if (pointCount == 0) {
            return null;
        } else {
            double centerX = sumX / pointCount;
            double centerY = sumY / pointCount;
            double centerZ = sumZ / pointCount;
            // The array has one slot for a single point, so callers that read the radius need at
            // least two points.
            Object[] result = new Object[pointCount == 1?1:2];
            // Exactly one linking atom makes that atom the center, so the fragment turns about the
            // point where it is attached.
            if (linkCount == 1) {
                centerX = linkAtom.getX();
                centerY = linkAtom.getY();
                centerZ = linkAtom.getZ();
                result[0] = linkAtom;
            } else {
                result[0] = new DPoint3(centerX, centerY, centerZ);
            }
            double sumDx2 = 0.0D;
            double sumDy2 = 0.0D;
            double sumDz2 = 0.0D;
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                MObject object = doc.getObject(i);
                for (int j = 0; j < object.getPointCount(); ++j) {
                    MPoint point = object.getPoint(j);
                    double dx = point.getX() - centerX;
                    double dy = point.getY() - centerY;
                    double dz = point.getZ() - centerZ;
                    sumDx2 += dx * dx;
                    sumDy2 += dy * dy;
                    sumDz2 += dz * dz;
                }
            }
            // The radius is the root mean square distance from the center: points (0,0,0) and
            // (2,0,0) give center (1,0,0) and radius sqrt((1 + 1) / 2) = 1.
            if (pointCount != 1) {
                result[1] = new Double(Math.sqrt((sumDx2 + sumDy2 + sumDz2) / pointCount));
            }
            return result;
        }
    }

    /**
     * Converts the point from model to screen coordinates in place and returns the same object.
     */
    DPoint3 transformPoint(DPoint3 point) {
        this.painter.getRTransformRef().transform(point);
        return point;
    }

    public boolean isEmpty() {
        return this.document.isEmpty();
    }

    public boolean hasSelection() {
        return !this.selectionDocument.isEmpty();
    }

    public double getAtomSize() {
        return this.atomSize;
    }

    public double getBondWidth() {
        return this.bondWidth;
    }

    public double getMergedst() {
        return this.mergedst;
    }

    public double getStickdst() {
        return this.stickdst;
    }

    /**
     * The screen position is mapped back into model coordinates with the inverse view rotation.
     */
    public DPoint3 getPointerPos() {
        DPoint3 pos = this.getScreenPointerPos();
        this.painter.getInvRTransformRef().transform(pos);
        return pos;
    }

    public DPoint3 getScreenPointerPos() {
        return new DPoint3(this.screenX, this.screenY, this.screenZ);
    }

    public DPoint3 getPrevPointerPos() {
        DPoint3 pos = this.prevScreenPos();
        this.painter.getInvRTransformRef().transform(pos);
        return pos;
    }

    private DPoint3 prevScreenPos() {
        return new DPoint3(this.prevX, this.prevY, this.prevZ);
    }

    public DPoint3 getPointerPosDiff() {
        DPoint3 pos = this.getPointerPos();
        DPoint3 prev = this.getPrevPointerPos();
        return new DPoint3(pos.x - prev.x, pos.y - prev.y, pos.z - prev.z);
    }

    /**
     * Angle swept by the pointer around rotCenter, measured on screen. With the center at the
     * origin, previous (1, 0) and current (0, 1) give pi/2. The difference is not wrapped, so
     * crossing the negative x axis yields a value near 2 pi; the automatic rotation in moveCurfrag
     * discards steps of pi/9 or more.
     */
    public double getPointerAngleDiff() {
        DPoint3 center = new DPoint3(this.rotCenter);
        this.painter.getRTransformRef().transform(center);
        return Math.atan2(this.screenY - center.y, this.screenX - center.x) - Math.atan2(this.prevY - center.y, this.prevX - center.x);
    }

    /**
     * Takes a model point, converts it to screen and records it; float precision is used because
     * that is the record format.
     */
    public boolean setPointerPos(DPoint3 pos) {
        DPoint3 screen = this.transformPoint(pos);
        return this.setScreenPointerPos((float)screen.x, (float)screen.y, (float)screen.z);
    }

    /**
     * Records code 0 and the three floats, then updates pointer state and hover.
     */
    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        if (this.output != null) {
            try {
                this.output.writeByte(0);
                this.output.writeFloat(x);
                this.output.writeFloat(y);
                this.output.writeFloat(z);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.setScreenPointerPos0(x, y, z);
    }

    /**
     * Updates pointer state: shifts the history by one pair, moves the current position into prev,
     * stores the new one, recomputes the motion direction and then the piece and hover. Returns
     * whether a repaint is needed.
     */
    public boolean setScreenPointerPos0(float x, float y, float z) {
        // System.arraycopy handles the overlapping ranges, so every pair moves one slot toward the
        // end and the oldest drops off once 100 pairs are held.
        System.arraycopy(this.pointerHistory, 0, this.pointerHistory, 2, this.pointerHistory.length - 2);
        if (this.historyCount < this.pointerHistory.length / 2) {
            ++this.historyCount;
        }
        this.pointerHistory[0] = x;
        this.pointerHistory[1] = y;
        this.prevX = this.screenX;
        this.prevY = this.screenY;
        this.prevZ = this.screenZ;
        this.screenX = x;
        this.screenY = y;
        this.screenZ = z;
        int i;
        // The direction comes from the newest older sample more than 1 unit away, by squared
        // distance. Samples (10,10), (10.5,10) and now (12,10) give 2.25 at the first step, so the
        // angle is atan2(0, 1.5) = 0.
        for (i = 1; i < this.historyCount; ++i) {
            double dx = this.screenX - this.pointerHistory[2 * i];
            double dy = this.screenY - this.pointerHistory[2 * i + 1];
            if (dx * dx + dy * dy > 1.0D) {
                this.pointerAngle = Math.atan2(dy, dx);
                break;
            }
        }
        // With no sample that far, the oldest one is used, but only when it differs in both x and
        // y; otherwise the previous angle stays.
        if (i == this.historyCount && this.historyCount > 1) {
            double dx = this.screenX - this.pointerHistory[2 * this.historyCount - 2];
            double dy = this.screenY - this.pointerHistory[2 * this.historyCount - 1];
            if (dx != 0.0D && dy != 0.0D) {
                this.pointerAngle = Math.atan2(dy, dx);
            }
        }
        synchronized (this.document.getMainMoleculeGraph().getLock()) {
            return this.updatePiece();
        }
    }

    public boolean setPointerPos0(DPoint3 pos) {
        DPoint3 screen = this.transformPoint(pos);
        return this.setScreenPointerPos0((float)screen.x, (float)screen.y, (float)screen.z);
    }

    /**
     * Rebuilds curfragJoin for the current pointer and then either runs the hover test, when no
     * tool piece exists, or moves the piece to the pointer. During bond drawing it drops the
     * drawing when the tool is no longer a bond and no atom is pending, or copies the tool's bond
     * type into the bond being drawn.
     */
    private boolean updatePiece() {
        Molecule mol = this.getMol();
        MoleculeGraph frag = this.curfrag.getMainMoleculeGraph();
        CTransform3D rTransform = this.painter.getRTransformRef();
        // The join is rebuilt on every pointer move so snapping follows the pointer; both
        // thresholds use the 1.54 scale.
        this.curfragJoin = this.curfrag.isEmpty()?null:new MolJoin(mol, frag, this.stickdst * 1.54D, this.mergedst * 1.54D, this.pointedAtom, rTransform);
        if (this.piece == null) {
            return this.setPointedState(true);
        } else {
            MoleculeSM.movePiece(this.getPointerPos(), this.piece);
            this.innerRing = false;
            this.outerRing = false;
            if (this.bondrawMode) {
                if (this.piece == null || !this.piece.isBond() && (this.pendingMol == null || !this.pendingMol.isAtom())) {
                    this.clearCurfrag();
                    this.bondrawMode = false;
                } else {
                    int type = this.piece.getBond(0).getType();
                    MolBond bond = this.curfrag.getMainMoleculeGraph().getBond(0);
                    // Changing the type in both copies keeps curfrag and flyingBondMol alike; the
                    // true result asks for a repaint.
                    if (bond.getType() != type) {
                        this.flyingBondMol.getBond(0).setType(type);
                        bond.setType(type);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Records the command and the low 8 bits of arg, then applies it; only arguments from 0 to 127
     * survive a replay unchanged.
     */
    public synchronized int command(int cmd, int arg) {
        if (this.output != null) {
            try {
                this.output.writeByte(cmd);
                this.output.writeByte((byte)(arg & 255));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this.applyCommand(cmd, arg);
    }

    /**
     * Passes pointer, button and key events to the sketch mode and returns its result; codes
     * without a case, including POINTERPOS, return -1.
     */
    private int applyCommand(int cmd, int arg) {
        int result = -1;
        switch(cmd) {
        case POINTERMOVE:
            return this.applyFlagCommand(arg);
        case POINTERDRAG:
            return this.applyBoolCommand(arg);
        case POINTERENTER:
            return this.setPointerMode(true);
        case POINTEREXIT:
            return this.setPointerMode(false);
        case BUTTONDOWN:
            return this.applySketchCommand(false, arg);
        case BUTTONDOWN2:
            return this.applySketchCommand(true, arg);
        case BUTTONUP:
            return this.sketchMode.buttonUp(arg, true);
        case MODKEYCHANGE:
            // The sketch mode sees the new mask before the field is updated, so during that call
            // getModifiers still returns the previous mask.
            result = this.sketchMode.modifiersChanged(arg);
            this.modifiers = arg;
        }
        return result;
    }

    private int applyFlagCommand(int arg) {
        synchronized (this.document.getMainMoleculeGraph().getLock()) {
            return this.sketchMode.pointerMoved(arg)?1:0;
        }
    }

    /**
     * Moves the fragment being placed by the pointer's last step according to moveMode and returns
     * whether it moved; an empty fragment or a step with no x and y change returns false.
     */
    boolean moveCurfrag(boolean autoRotate) {
        if (this.curfrag.isEmpty()) {
            return false;
        } else {
            DPoint3 diff = this.getPointerPosDiff();
            if (diff.x == 0.0D && diff.y == 0.0D) {
                return false;
            } else {
                CTransform3D t = this.transform;
                t.setIdentity();
                // Rotation in the screen plane: the z rotation is wrapped between the inverse view
                // rotation and the view rotation so it turns about the screen's z axis, centered
                // on rotCenter.
                if (this.moveMode == MOV_ROTZ && this.moveStep == 0) {
                    double angle = this.getPointerAngleDiff();
                    t.setRotation(0.0D, 0.0D, 1.0D, angle);
                    CTransform3D rotation = this.painter.getInvRTransform();
                    rotation.mul(t);
                    rotation.mul(this.painter.getRTransformRef());
                    rotation.setRotationCenter(this.rotCenter);
                    t = rotation;
                    this.rotAngle += angle;
                } else if (this.moveMode == MOV_ROT3D) {
                    // The rotation axis is taken across the pointer step and the angle is its
                    // length: a step of 4 screen units to the right gives axisX 0, axisY 2 and an
                    // angle of 2. The spin values are smoothed with weights 0.95 and 0.05 for the
                    // 3D ring picture.
                    double axisX = (this.screenY - this.prevY) / 2.0D;
                    double axisY = (this.screenX - this.prevX) / 2.0D;
                    double angle = Math.sqrt(axisX * axisX + axisY * axisY);
                    t.setRotation(axisX, -axisY, 0.0D, angle);
                    CTransform3D rotation = this.painter.getInvRTransform();
                    rotation.mul(t);
                    rotation.mul(this.painter.getRTransformRef());
                    rotation.setRotationCenter(this.rotCenter);
                    t = rotation;
                    this.spinX = this.spinX * 0.95D + axisX * 0.05D;
                    this.spinY = this.spinY * 0.95D + axisY * 0.05D;
                    this.spinAngle += angle;
                } else if (this.moveMode == MOV_TRANSLATE || !autoRotate) {
                    t.setTranslation(diff);
                    DPoint3 center = this.rotCenter;
                    center.x += diff.x;
                    center.y += diff.y;
                    center.z += diff.z;
                } else {
                    // Automatic rotation: the mode switches to MOV_ROTZ but moveStep 1 keeps the
                    // first branch from running, so later steps return here. The center and a
                    // radius of 1.5 times the spread are computed once per drag.
                    this.moveMode = MOV_ROTZ;
                    if (this.moveStep != 1) {
                        this.moveStep = 1;
                        Object[] centerInfo = this.computeCenterInfo(this.curfrag);
                        this.rotCenter = (DPoint3)centerInfo[0];
                        this.rotRadius = 1.5D * ((Double)centerInfo[1]).doubleValue();
                    }
                    // The angle is damped near the center by the product of both distances in 1.54
                    // units, capped at 1: distances of 0.5 and 0.5 scale it by 0.25. Steps of pi/9
                    // or more are discarded.
                    double dist = this.rotCenter.distance(this.getPointerPos()) / 1.54D;
                    double prevDist = this.rotCenter.distance(this.getPrevPointerPos()) / 1.54D;
                    double angle = this.getPointerAngleDiff() * Math.min(dist * prevDist, 1.0D);
                    if (Math.abs(angle) < Math.PI / 9.0D) {
                        t.setRotation(0.0D, 0.0D, 1.0D, angle);
                        t.setRotationCenter(this.rotCenter);
                        this.rotAngle += angle;
                    }
                }
                int transformFlags = 0;
                // Flag 1 is passed when the fragment is a lone non-chemical object beside an empty
                // main structure.
                if (this.curfrag.getObjectCount() == 2 && this.curfrag.getMainMoleculeGraph().isEmpty()) {
                    transformFlags |= 1;
                }
                this.curfrag.transform(t, transformFlags);
                this.curfragTransformed = true;
                return true;
            }
        }
    }

    /**
     * Passes a drag to the sketch mode under the molecule lock and marks the editor as dragged,
     * which makes paint show the overlays.
     */
    private int applyBoolCommand(int arg) {
        CGraph mol = this.document.getMainMoleculeGraph();
        synchronized (mol.getLock()) {
            boolean result = this.sketchMode.pointerDragged(arg);
            this.dragged = true;
            return result?1:0;
        }
    }

    /**
     * Handles pointer enter and exit: hover state is cleared, and with a bond piece the hover test
     * runs again without the ring check.
     */
    private int setPointerMode(boolean pending) {
        synchronized (this.document.getMainMoleculeGraph().getLock()) {
            this.dragPending = pending;
            this.setPointedObject(null);
            this.setPntbond(null);
            this.pntSgroups = new Sgroup[0];
            if (this.piece != null && this.piece.isBond()) {
                this.setPointedState(false);
            }
        }
        return 1;
    }

    /**
     * curfragTransformed is cleared before each button down, so it tells whether the fragment
     * moved during this press.
     */
    private int applySketchCommand(boolean second, int arg) {
        this.curfragTransformed = false;
        return this.sketchMode.buttonDown(second, arg);
    }

    void rebuildReaction() {
        RxnMolecule reaction = RxnMolecule.getReaction(this.getMol());
        if (reaction != null) {
            reaction.rebuildStructures();
        }
    }

    /**
     * Plain atoms can always take another bond; an sgroup atom needs at least one free legal
     * attachment atom.
     */
    public boolean canHaveMoreBonds(MolAtom atom) {
        return !(atom instanceof SgroupAtom) || ((SgroupAtom)atom).getSgroup().getFreeLegalAttachAtoms().length != 0;
    }

    /**
     * Asks the AtomActions module how many branches the atom has; a missing module or a null
     * answer counts as 0.
     */
    int branchCount(MolAtom atom) {
        CallbackIface actions = this.loadIface("AtomActions", null);
        if (actions != null) {
            Integer count = (Integer)actions.callback("branch", atom);
            if (count != null) {
                return count.intValue();
            }
        }
        return 0;
    }

    /**
     * An atom can take a branch when it is an sgroup atom with a free attachment, or when it has
     * implicit hydrogens, the piece is not an arrow bond, and no neighbour or neighbour's
     * neighbour lies within 0.0154, one hundredth of 1.54, of it.
     */
    public boolean isBranchable(MolAtom atom) {
        boolean arrow = this.piece != null && this.piece.isBond() && this.piece.getBond(0).isArrow();
        if (atom instanceof SgroupAtom) {
            return this.canHaveMoreBonds(atom);
        } else if (!arrow && atom.getImplicitHcount() != 0) {
            double x = atom.getX();
            double y = atom.getY();
            double z = atom.getZ();
            double minDist = 0.0154D;
            double minDist2 = minDist * minDist;
            for (int i = 0; i < atom.getBondCount(); ++i) {
                MolAtom ligand = (MolAtom)atom.getLigand(i);
                double lx = ligand.getX();
                double ly = ligand.getY();
                double lz = ligand.getZ();
                double dx = lx - x;
                double dy = ly - y;
                double dz = lz - z;
                if (dx * dx + dy * dy + dz * dz < minDist2) {
                    return false;
                }
                for (int j = 0; j < ligand.getBondCount(); ++j) {
                    MolAtom next = (MolAtom)ligand.getLigand(j);
                    if (next != atom) {
                        double nx = next.getX();
                        double ny = next.getY();
                        double nz = next.getZ();
                        double ndx = nx - x;
                        double ndy = ny - y;
                        double ndz = nz - z;
                        if (ndx * ndx + ndy * ndy + ndz * ndz < minDist2) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public Molecule getPiece() {
        return this.piece;
    }

    /**
     * Picks what the context menu should act on from the selection: one atom, one bond with at
     * most two atoms, the one sgroup all selected atoms share, or the lone drawing object beside
     * an empty structure. Any other selection gives null.
     */
    public PointedObject getObjectForMenu() {
        MDocument selectionDoc = this.selectionDocument;
        if (selectionDoc.isEmpty()) {
            return null;
        } else if (selectionDoc.getObjectCount() == 1) {
            MoleculeGraph selection = selectionDoc.getMainMoleculeGraph();
            if (selection.isAtom()) {
                return new AtomPO(selection.getAtom(0));
            } else if (selection.getAtomCount() <= 2 && selection.getBondCount() == 1) {
                return new BondPO(selection.getBond(0));
            } else {
                Sgroup common = null;
                Molecule mol = this.getMol();
                for (int i = 0; i < selection.getAtomCount(); ++i) {
                    Sgroup sgroup = mol.findSgroupOf(selection.getAtom(i));
                    if (common == null) {
                        common = sgroup;
                    } else if (common != sgroup) {
                        return null;
                    }
                }
                return common != null?new SgroupPO(common):null;
            }
        } else if (selectionDoc.getObjectCount() == 2 && selectionDoc.getMainMoleculeGraph().isEmpty()) {
            for (int i = 0; i < 2; ++i) {
                MObject object = selectionDoc.getObject(i);
                if (!(object instanceof MChemicalStruct)) {
                    return this.wrapObject(object);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Falls back to the hovered object only when nothing is selected; a selection with no menu
     * object gives null.
     */
    public PointedObject getObjectForPopup() {
        PointedObject forMenu = this.getObjectForMenu();
        if (forMenu != null) {
            return forMenu;
        } else {
            return !this.selectionDocument.isEmpty()?null:this.pointedObject;
        }
    }

    /**
     * Paints the document and, unless painting scaled or with any of the bits in 56 set, the
     * piece, join hints, rings and sketch-mode overlays. Scaled painting zooms the painter and its
     * corner, rounding to the nearest pixel, and restores both at the end.
     */
    public synchronized void paint(Graphics g, Dimension size, int flags, boolean skipJoinHints, boolean scaled, double zoom, Color background, Component component) {
        MolPainterCommon common = this.painter.getCommon();
        if (size.width > 0 && size.height > 0) {
            synchronized (this) {
                Color savedColor = common.getBackground();
                Point corner = this.getCorner();
                double scale = this.painter.getScale();
                if (scaled) {
                    this.painter.setScale(scale * zoom);
                    this.painter.setCorner(new Point((int)(corner.x * zoom + 0.5D), (int)(corner.y * zoom + 0.5D)));
                    common.setPaintBackground(background, component);
                } else {
                    g.setColor(common.getBackground());
                    g.fillRect(0, 0, size.width, size.height);
                    common.setPaintBackground(null, null);
                }
                Molecule mol = this.getMol();
                MoleculeGraph piece = this.piece;
                MDocument frag = this.curfrag;
                double stick = this.stickdst * 1.54D;
                double merge = this.mergedst * 1.54D;
                // Pointer and drag state is copied into locals once, so every step of this paint
                // uses the same values.
                double pointerX = this.screenX;
                double pointerY = this.screenY;
                double angle = this.pointerAngle;
                boolean pending = this.dragPending;
                boolean isDragged = this.dragged;
                this.sketchMode.beforePaint();
                int savedFlags = common.getFlags();
                common.setFlags(flags);
                MDocument molDocument = mol.getDocument();
                if (molDocument != null) {
                    this.painter.paintDocument(g, molDocument, this.selectionDocument);
                } else {
                    this.painter.paintMolecule(g, mol);
                }
                if ((pending || isDragged) && !scaled && (flags & 56) == 0) {
                    common.setSelectionShown(false);
                    // The shown graph is the fragment being placed when there is one, else the
                    // tool piece.
                    MoleculeGraph shown = !frag.isEmpty()?frag.getMainMoleculeGraph():(piece != null?piece:null);
                    MolJoin join = null;
                    // Join hints are computed only while the mode joins, and, with a bond piece,
                    // only when the fragment itself is a bond.
                    if (shown != null && this.sketchMode.isJoining() && (piece == null || !piece.isBond() || frag.getMainMoleculeGraph().isBond())) {
                        MolAtom fixedAtom = this.moveMode == MOV_ROTZ || this.outerRing?this.pointedAtom:null;
                        // Atom corners are cleared before the join is built from the shown atoms.
                        for (int i = 0; i < shown.getAtomCount(); ++i) {
                            shown.getAtom(i).setCorners(0.0D, 0.0D, 0.0D, 0.0D);
                        }
                        join = new MolJoin(mol, shown, stick, merge, fixedAtom, this.painter.getRTransformRef());
                    }
                    // No fragment means the piece is only hovering; a bond being drawn, or a
                    // pending molecule, uses the flying-bond painter.
                    if (frag.isEmpty()) {
                        this.paintPieceAt(g, shown, join, skipJoinHints);
                    } else if (piece != null && (piece.isBond() && frag.getMainMoleculeGraph().isBond() || this.pendingMol != null)) {
                        this.paintFlyingBond(g, shown, join, skipJoinHints);
                    } else if (join != null && !skipJoinHints) {
                        this.sketchMode.paintJoinHints(join, this.painter, mol, shown, stick, g);
                    }
                    common.setSelectionShown(true);
                    if (this.sketchMode.hasOverlay()) {
                        this.sketchMode.paintOverlay(g);
                    }
                }
                if ((pending || isDragged) && !scaled && (flags & 56) == 0) {
                    MObject pointed = null;
                    if (this.pointedObject != null && this.pointedObject instanceof MObjectPO) {
                        pointed = ((MObjectPO)this.pointedObject).getMObject();
                    }
                    // Ring pictures are skipped while the pointer is on the focused object or on
                    // one that selects its parts internally.
                    if (pointed == null || pointed != this.document.getFocus() && !pointed.isInternalSelectable()) {
                        if (this.moveMode == MOV_ROTZ || this.moveMode == MOV_NONE && this.outerRing) {
                            this.painter.rot2dPic(this.rotCenter, this.rotRadius, this.rotAngle, g);
                        } else if (this.moveMode == MOV_ROT3D) {
                            this.painter.rot3dPic(this.rotCenter, this.rotRadius, this.spinX, this.spinY, this.spinAngle, g);
                        } else if (this.moveMode == MOV_TRANSLATE || this.moveMode == MOV_NONE && this.innerRing) {
                            this.painter.movPic(this.rotCenter, this.rotRadius, g);
                        }
                    }
                    this.sketchMode.paintOnTop(g);
                }
                common.setFlags(savedFlags);
                common.setBackground(savedColor);
                if (scaled) {
                    this.painter.setScale(scale);
                    this.painter.setCorner(corner);
                    common.setPaintBackground(null, null);
                }
            }
        }
    }

    /**
     * Paints hover highlights, the sgroups under the pointer, and the tool piece at the pointer
     * when nothing is hovered, then the join hints. The pointed object's highlight may replace the
     * join.
     */
    private void paintPieceAt(Graphics g, MoleculeGraph shown, MolJoin join, boolean skipJoinHints) {
        Molecule mol = this.getMol();
        PointedObject pointed = this.pointedObject;
        if (pointed != null) {
            join = pointed.highlight(g, this.sketchMode, join, this.piece, this);
        }
        if (this.pntSgroups != null) {
            for (int i = this.pntSgroups.length - 1; i >= 0; --i) {
                this.painter.hilitSgroup(mol, this.pntSgroups[i], g);
            }
        }
        if (this.piece != null && pointed == null && !skipJoinHints) {
            MolBond bond = this.piece.isBond()?this.piece.getBond(0):null;
            if (bond != null && this.bondDraggedAlong) {
                // A bond piece is laid out 1.54 screen units long, pointing opposite to the
                // pointer's recent motion.
                this.placeAtom(this.piece.getAtom(0), this.piece.getAtom(1), 1.54D, this.pointerAngle + Math.PI);
            }
            MolPainterCommon common = this.painter.getCommon();
            int savedFlags = common.getFlags();
            int pieceFlags = savedFlags;
            if (this.piece.isAtom() || this.piece.isBond()) {
                // Atom and bond pieces are painted with the bits of 10752 cleared from the painter
                // flags.
                pieceFlags &= -10753;
            }
            if (!this.sketchMode.hasOverlay() && (bond == null || bond != null && this.bondDraggedAlong)) {
                common.setFlags(pieceFlags);
                MDocument pieceDocument = this.piece.getDocument();
                if (pieceDocument != null) {
                    this.painter.paintDocument(g, pieceDocument, null);
                } else {
                    boolean saved = common.isStereoFlagShown();
                    common.setStereoFlagShown(false);
                    this.painter.paintMolecule(g, this.piece);
                    common.setStereoFlagShown(saved);
                }
                common.setFlags(savedFlags);
            }
        }
        if (join != null && !skipJoinHints) {
            double stick = this.stickdst * 1.54D;
            this.sketchMode.paintJoinHints(join, this.painter, mol, shown, stick, g);
        }
    }

    /**
     * Paints the bond being drawn. If the pointer-following copy joins nothing, or joins only at
     * its start atom, the snapped copy and its join are shown instead, matching what endB will
     * place.
     */
    private void paintFlyingBond(Graphics g, MoleculeGraph shown, MolJoin join, boolean skipJoinHints) {
        Molecule mol = this.getMol();
        double stick = this.stickdst * 1.54D;
        double merge = this.mergedst * 1.54D;
        if (this.sketchMode.isJoining() && this.flyingBondMol != null) {
            MolJoin flyingJoin = new MolJoin(mol, this.flyingBondMol, stick, merge, this.pointedAtom, this.painter.getRTransformRef());
            MolAtom[] joined = join.getPairs();
            MolAtom[] flyingJoined = flyingJoin.getPairs();
            if (joined == null || joined.length == 2 && joined[1] == shown.getAtom(0)) {
                shown = this.flyingBondMol;
                join = flyingJoin;
            }
        }
        MolAtom atom = shown.getAtom(0);
        DPoint3 location = atom.getLocation();
        this.painter.getRTransformRef().transform(location);
        double dx = this.screenX - location.x;
        double dy = this.screenY - location.y;
        boolean reactionArrow = false;
        if (this.piece != null && this.piece.isBond()) {
            reactionArrow = (this.piece.getBond(0).getFlags() & 1073741824) != 0;
        }
        // While the pointer is still within the snap distance of the start atom, only that atom is
        // highlighted and no hints are drawn; a reaction arrow is always drawn.
        if (dx * dx + dy * dy < stick * stick && !reactionArrow) {
            this.painter.hilitAtom(atom, stick, g);
            join = null;
        } else {
            MolPainterCommon common = this.painter.getCommon();
            int savedFlags = common.getFlags();
            common.setFlags(savedFlags & -2561);
            this.painter.paintMolecule(g, shown);
            common.setFlags(savedFlags);
        }
        if (join != null && !skipJoinHints) {
            this.sketchMode.paintJoinHints(join, this.painter, mol, shown, stick, g);
        }
    }

    /**
     * Reports at least 2 dimensions, even for a molecule whose dimension is below 2.
     */
    public int getMolDim() {
        int dim = this.getMol().getDim();
        return dim >= 2?dim:2;
    }

    public int getUndo() {
        return this.undoSize;
    }

    /**
     * Replaces the undo ring with an empty one of the new size and stores the current document as
     * its first entry, so a document must already be set.
     */
    public void setUndo(int size) {
        this.history = new MDocument[size];
        this.undoSize = size;
        this.historyMax = -1;
        this.historyIndex = -1;
        this.cornerHistory = new Point[size];
        this.historize();
    }

    /**
     * Keeps only the current snapshot, moved to entry 0, so undo is disabled and redo entries are
     * dropped.
     */
    public void clearHistory() {
        this.history[0] = this.history[this.historyIndex];
        this.cornerHistory[0] = this.cornerHistory[this.historyIndex];
        this.historyMax = 0;
        this.historyIndex = 0;
    }

    /**
     * True once any snapshot beyond the first exists, or after the ring overflowed.
     */
    public boolean hasChanged() {
        return this.historyIndex > 0 || this.changed;
    }

    public boolean hasChangedByEditing() {
        return this.changedByEditing;
    }

    public boolean isUndoEnabled() {
        return this.historyIndex > 0;
    }

    public synchronized boolean isRedoEnabled() {
        return this.historyIndex < this.historyMax;
    }

    /**
     * Steps back one snapshot. A focused non-empty text box is historized first so its typed text
     * is kept as a redo step. The snapshot is cloned, so the stored entry stays intact for redo.
     */
    public synchronized boolean undo() {
        MObject focus = this.document.getFocus();
        if (focus != null && focus instanceof MTextBox && !focus.isEmpty()) {
            this.historize();
        }
        if (this.historyIndex <= 0) {
            return false;
        } else {
            Molecule[] mols = new Molecule[2];
            mols[0] = this.historyIndex >= 0?(Molecule)this.history[this.historyIndex].getMainMoleculeGraph():null;
            boolean wasEmpty = this.document.isEmpty();
            MDocument doc = this.history[--this.historyIndex].cloneDocument();
            this.painter.setCorner(this.cornerHistory[this.historyIndex]);
            this.setCurrentDocument(doc, true);
            // This goes through the recording edit(int), so a RESET0 record is written when output
            // is set.
            this.edit(RESET0);
            // Undoing from an empty document drops the redo entries beyond the new index.
            if (wasEmpty) {
                this.historyMax = this.historyIndex;
            }
            mols[1] = (Molecule)this.history[this.historyIndex].getMainMoleculeGraph();
            // Listeners get the old and the new main molecules.
            this.callback.callback("fireMolPropertyChange", mols);
            return true;
        }
    }

    /**
     * Steps forward one snapshot, restoring a clone and its corner while keeping the view
     * rotation, and notifies listeners; returns false at the end of the ring.
     */
    public synchronized boolean redo() {
        if (this.historyIndex < this.historyMax) {
            Molecule[] mols = new Molecule[2];
            mols[0] = this.historyIndex >= 0?(Molecule)this.history[this.historyIndex].getMainMoleculeGraph():null;
            MDocument doc = this.history[++this.historyIndex].cloneDocument();
            this.painter.setCorner(this.cornerHistory[this.historyIndex]);
            this.setCurrentDocument(doc, true);
            mols[1] = (Molecule)this.history[this.historyIndex].getMainMoleculeGraph();
            this.callback.callback("fireMolPropertyChange", mols);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverts to a clone of the current snapshot and reports the error through the callback.
     */
    public void internalError(Throwable e) {
        this.setCurrentDocument(this.history[this.historyIndex].cloneDocument(), true);
        this.callback.callback("internalError", e);
    }

    /**
     * While disabled, historize does nothing, so changes made meanwhile reach the history only
     * with the next historize after enabling.
     */
    public void setHistorizeEnabled(boolean enabled) {
        this.historizeEnabled = enabled;
    }

    /**
     * Stores a clone of the document and the corner after the current snapshot, dropping every
     * redo entry, then notifies listeners and marks the editor as changed by editing.
     */
    public void historize() {
        if (this.historizeEnabled) {
            Molecule[] mols = new Molecule[2];
            mols[0] = this.historyIndex >= 0?(Molecule)this.history[this.historyIndex].getMainMoleculeGraph():null;
            MDocument doc = this.document;
            synchronized (doc.getMainMoleculeGraph().getLock()) {
                // A current snapshot that is empty, other than entry 0, is overwritten, so empty
                // intermediate states do not stay in the history.
                if (this.historyIndex > 0 && this.history[this.historyIndex].isEmpty()) {
                    --this.historyIndex;
                }
                if (this.historyIndex < this.history.length - 1) {
                    this.history[++this.historyIndex] = doc.cloneDocument();
                    this.cornerHistory[this.historyIndex] = this.painter.getCorner();
                } else {
                    // With the ring full everything shifts down one slot and the oldest snapshot
                    // is lost: with 3 slots and index 2, entries become the old 1, the old 2 and
                    // the new one, and the index stays 2.
                    System.arraycopy(this.history, 1, this.history, 0, this.history.length - 1);
                    this.history[this.history.length - 1] = doc.cloneDocument();
                    System.arraycopy(this.cornerHistory, 1, this.cornerHistory, 0, this.cornerHistory.length - 1);
                    this.cornerHistory[this.history.length - 1] = this.painter.getCorner();
                    this.changed = true;
                }
                this.historyMax = this.historyIndex;
                mols[1] = (Molecule)this.history[this.historyIndex].getMainMoleculeGraph();
            }
            if (!this.deserializing) {
                this.callback.callback("fireMolPropertyChange", mols);
            }
            this.changedByEditing = true;
        }
    }

    public void savePerformed() {
        this.changedByEditing = false;
    }

    public boolean isBondDraggedAlong() {
        return this.bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean draggedAlong) {
        this.bondDraggedAlong = draggedAlong;
    }

    public void setDragged(boolean dragged) {
        this.dragged = dragged;
    }

    public boolean isDragged() {
        return this.dragged;
    }

    public int getModifiers() {
        return this.modifiers;
    }

    /**
     * A drag may become drag-and-drop only when translating, or hovering in the inner disc with no
     * move mode, and never on the outer rotation ring.
     */
    public boolean maybeDnDDrag() {
        return (this.moveMode == MOV_TRANSLATE || this.innerRing && this.moveMode == MOV_NONE) && !this.outerRing;
    }

    /**
     * Chooses a sketch mode for a template: a lone atom or bond gets an atom or bond mode, an
     * empty structure whose document has a non-empty object gets that object type's mode, and
     * anything else the molecule mode.
     */
    public SketchMode createSM(Molecule mol, boolean structureOnly, CallbackIface iface) {
        MDocument doc = mol.getDocument();
        boolean singleObject = doc == null || doc.getObjectCount() == 1;
        if (mol.isAtom() && singleObject) {
            // An sgroup template is cloned before its groups are contracted, so the caller's
            // molecule is not changed.
            if (mol.isSgroup()) {
                mol = mol.cloneMolecule();
                mol.contractSgroups();
            }
            return new AtomSM(this, mol.getAtom(0));
        }
        if (mol.isBond() && singleObject) {
            return new BondSM(this, mol.getBond(0));
        }
        if (mol.isEmpty() && doc != null && !structureOnly) {
            for (int i = 0; i < doc.getObjectCount(); ++i) {
                MObject object = doc.getObject(i);
                if (!object.isEmpty()) {
                    // The object type and its module name come from the object plugger, which must
                    // be set before such a template is used.
                    String type = this.objectPlugger.getType(object);
                    MObjectSM mode = (MObjectSM)this.loadSM(this.objectPlugger.getModuleName(type), iface);
                    mode.setObject(object);
                    return mode;
                }
            }
        }
        return new MoleculeSM(this, mol);
    }

    /**
     * Loads a sketch mode by name, prefixed with "sketch.", and binds it to this editor; returns
     * null when loading fails.
     */
    public SketchMode loadSM(String name, CallbackIface iface) {
        SketchMode mode = (SketchMode)MarvinModule.load("sketch." + name, iface);
        if (mode != null) {
            mode.setEditor(this);
        }
        return mode;
    }

    public MObjectSM loadSM(String name, MObject object, CallbackIface iface) {
        MObjectSM mode = (MObjectSM)this.loadSM(name, iface);
        if (mode != null) {
            mode.setObject(object);
        }
        return mode;
    }

    /**
     * Each call loads the module and sends it "init" with this editor before it is used.
     */
    private CallbackIface loadIface(String name, CallbackIface iface) {
        CallbackIface module = (CallbackIface)MarvinModule.load("sketch." + name, iface);
        if (module != null) {
            module.callback("init", this);
        }
        return module;
    }

    // Calls "Module.method" on the named sketch module.
    private Object callModule(String name, Object arg) {
        // The name is split at its last dot: "SgroupUtil.contractAll" loads module SgroupUtil and
        // calls contractAll.
        int dot = name.lastIndexOf('.');
        CallbackIface module = this.loadIface(name.substring(0, dot), null);
        if (module != null) {
            return module.callback(name.substring(dot + 1), arg);
        } else {
            return null;
        }
    }

    /**
     * A missing module or a null answer counts as false.
     */
    public boolean callBoolean(String name, Object arg) {
        Boolean result = (Boolean)this.callModule(name, arg);
        return result != null && result.booleanValue();
    }

    /**
     * A missing module or a null answer counts as 0.
     */
    public int callInteger(String name, Object arg) {
        Integer result = (Integer)this.callModule(name, arg);
        return result != null?result.intValue():0;
    }

    public SketchMode getSketchMode() {
        return this.sketchMode;
    }

    /**
     * A tool with a molecule turns it into the piece. A multi-atom piece is scaled so bondlength()
     * becomes 1.54; a length of 1.4 gives scale 1.1. A bond piece is laid out horizontally, 1.54
     * long from its location. With no molecule and painter flags & 56 zero, a mode whose
     * deletesSelection() is true deletes a non-empty selection at once when applyToSelection is
     * set; any other mode unselects. Historizes only when the piece was applied to the selection.
     */
    public boolean setSketchMode(SketchMode mode, boolean applyToSelection) {
        boolean modified = false;
        this.sketchMode = mode;
        Molecule mol = mode != null?mode.getMolecule():null;
        MDocument molDocument = mol != null?mol.getDocument():null;
        // A template's own document decides emptiness when it has one; otherwise a null or empty
        // molecule counts as empty.
        boolean empty = molDocument != null?molDocument.isEmpty():mol == null || mol.isEmpty();
        this.clearCurfrag();
        this.bondrawMode = false;
        this.pendingMol = null;
        if (mol != null && !mol.isEmpty() || mode instanceof MoleculeSM) {
            MDocument doc = mol.getDocument();
            // The piece is a copy of the template, so moving and scaling it never touches the
            // tool's molecule.
            this.setPiece(MoleculeSM.copyTemplate(mol), mol);
            if (doc == null || doc.getObjectCount() == 1) {
                Molecule newPiece = this.piece;
                if (!newPiece.isAtom() && !newPiece.isBond()) {
                    CTransform3D t = this.transform;
                    t.setIdentity();
                    // A template whose bond length is 1.4 is scaled by 1.54 / 1.4, which is 1.1.
                    t.setScale(1.54D / newPiece.bondlength());
                    newPiece.transform(t);
                } else {
                    if (newPiece.isBond()) {
                        MolAtom atom1 = this.piece.getAtom(0);
                        MolAtom atom2 = this.piece.getAtom(1);
                        DPoint3 location = this.piece.getLocation();
                        atom1.setXY(location.x, location.y);
                        atom2.setXY(location.x + 1.54D, location.y);
                        int flags = newPiece.getBond(0).getFlags();
                        // The flags value 1073741824 alone is not remembered as the last bond
                        // type.
                        if (flags != 1073741824) {
                            this.lastBondFlags = flags;
                        }
                    }
                    if (applyToSelection && this.hasSelection()) {
                        modified = this.callBoolean("ChangeSelection.changeSelection", newPiece);
                    }
                }
            }
        } else {
            this.setPiece(null, null);
            if ((this.painter.getCommon().getFlags() & 56) == 0) {
                if (mode.deletesSelection()) {
                    if (applyToSelection && !this.selectionDocument.isEmpty()) {
                        this.bondrawMode = false;
                        this.clearCurfrag();
                        this.edit0(DELSEL);
                        return true;
                    }
                } else {
                    this.unselect();
                }
            }
            this.document.unhighlightAll();
            this.setFocus(null);
        }
        // The new piece is moved to the pointer and the hover state refreshed at once.
        this.updatePiece();
        if (modified) {
            this.historize();
        }
        return modified;
    }

    /**
     * The piece is turned by the inverse view rotation, so it appears on screen as the template is
     * drawn.
     */
    void setPiece(Molecule piece, Molecule pieceRef) {
        if (piece != null) {
            piece.transform(this.painter.getInvRTransformRef());
        }
        this.piece = piece;
        this.pieceRef = pieceRef;
    }

    /**
     * Keeps the hovered object in step with the hovered bond: null clears it only when a bond is
     * hovered, and a new bond replaces the hover only when it differs.
     */
    public void setPntbond(MolBond bond) {
        PointedObject pointed = this.pointedObject;
        BondPO bondPO = pointed instanceof BondPO?(BondPO)pointed:null;
        if (bond == null && bondPO != null) {
            this.setPointedObject(null);
        } else if (bond != null && (bondPO == null || bondPO.getBond() != bond)) {
            this.setPointedObject(new BondPO(bond));
        }
    }

    public PointedObject getPointedObject() {
        return this.pointedObject;
    }

    public void setPointedObject(PointedObject pointed) {
        this.pointedObject = pointed;
    }

    /**
     * Clears hover, sgroup highlights, rings, move mode, the fixed atom and the dragged flag, and
     * resets the sketch mode when one is set.
     */
    private void resetState() {
        this.setPointedObject(null);
        this.setPntbond(null);
        this.pntSgroups = new Sgroup[0];
        if (this.sketchMode != null) {
            this.sketchMode.reset();
        }
        this.innerRing = false;
        this.outerRing = false;
        this.setMoveMode(MOV_NONE, false);
        this.pointedAtom = null;
        this.dragged = false;
    }

    /**
     * Empties the fragment document and forgets the flying bond, ending any drawn fragment.
     */
    public void clearCurfrag() {
        this.curfrag.clear();
        this.flyingBondMol = null;
    }

    /**
     * Turns the tool piece into the fragment and merges it into the molecule at the pointer. Atom
     * pieces are then adjusted in place; larger fragments get a move mode so the following drag
     * rotates or moves them.
     */
    void placeCurfrag() {
        Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            if (this.piece == null) {
                return;
            }

            if (!this.piece.isEmpty()) {
                // Pieces with content bring the main structure to the front of the document's
                // objects.
                this.document.moveMainMoleculeGraphToFront();
            }

            // A template with sgroup ligands is copied afresh from pieceRef and moved to the
            // pointer, so the join uses a clean copy.
            if (this.pieceRef != null && this.pieceRef.getSgroupLigands() != null) {
                this.piece = MoleculeSM.copyTemplate(this.pieceRef);
                MoleculeSM.movePiece(this.getPointerPos(), this.piece);
            }

            MoleculeGraph frag = MoleculeSM.copyTemplate(this.piece);
            String sgroupState = ((Molecule)frag).getProperty("sgroupState");
            // Sgroup pieces are placed contracted unless the piece's "sgroupState" property is
            // "expand".
            if (this.piece.isSgroup() && (sgroupState == null || !sgroupState.equals("expand"))) {
                ((Molecule)frag).contractSgroups();
            } else if (this.piece.isSgroup()) {
                ((Molecule)frag).expandSgroups();
            }

            MDocument fragDocument = frag.getDocument();
            if (fragDocument == null) {
                fragDocument = new MDocument(frag);
            }

            this.setCurfrag(fragDocument);
            // Attachment points outside any R-group or sgroup are cleared before joining.
            this.fixAttachAtoms(frag);
            MolJoin join = new MolJoin(mol, frag, this.stickdst * 1.54D, this.mergedst * 1.54D, this.pointedAtom, this.painter.getRTransformRef());
            this.curfragJoin = join;
            MolAtom[] joined = join != null?join.getPairs():null;
            boolean isAtom = this.piece.isAtom();
            boolean queryAtom = false;
            if (isAtom) {
                int atno = this.piece.getAtom(0).getAtno();
                // Atom pieces of number 0, 209 or 210 are placed only on an existing atom; with no
                // join partner the fragment is dropped and nothing is added.
                if (atno == 0 || atno == 209 || atno == 210) {
                    queryAtom = true;
                    if (joined == null) {
                        this.bondrawMode = false;
                        this.clearCurfrag();
                        this.curfragJoin = null;
                        return;
                    }
                }
            }

            MolAtom first = null;
            MolAtom second = null;
            // For an atom piece first and second are the two sides of the join pair, or the piece
            // atom itself when nothing joined.
            if (frag != null && isAtom) {
                first = joined != null?joined[0]:frag.getAtom(0);
                second = joined != null?joined[1]:frag.getAtom(0);
            }

            MDocument joinedDocument = this.join(join, this.curfrag, true, false);
            if (joinedDocument != null) {
                frag = joinedDocument.getMainMoleculeGraph();
                this.setCurfrag(joinedDocument);
                this.restoreNonReactionIfPossible();
                // Dropping an R-group atom onto an atom of the same R-group toggles that atom's
                // attachment point instead of leaving a plain join.
                if (second != null && second.getAtno() == 115 && this.rgroupIdOf(first) == second.getRgroup()) {
                    this.editAttach(mol.getGraphUnion().indexOf(first));
                }
            } else if (first != null) {
                first.valenceCheck();
            }

            if (isAtom) {
                // The atom that remained in the document is adjusted; a single-bonded one is moved
                // out to the desired bond length.
                MolAtom placed = this.document.getMainMoleculeGraph().contains(first)?first:second;
                if (placed != null && !queryAtom) {
                    int edgeCount = placed.getEdgeCount();
                    if (edgeCount == 1) {
                        this.stretchAtom(placed);
                    } else if (edgeCount == 2) {
                        this.noopAtom(placed);
                    }
                }

                PointedObject pointed = this.getPointedObject();
                if (pointed != null && pointed instanceof AtomPO) {
                    MolAtom target = ((AtomPO)pointed).getAtom();
                    // If the hovered atom lies exactly where the placed atom ended up, the hover
                    // moves to the placed atom.
                    if (target != placed && target.getLocation().equals(placed.getLocation())) {
                        this.setPointedObject(new AtomPO(placed));
                    }
                }
            }

            this.setMoveMode(MOV_NONE, false);
            if (joined != null && !frag.isAtom()) {
                Object[] centerInfo = this.computeCenterInfo(this.curfrag);
                // A fragment joined through one pair rotates about that joint (move mode 2); any
                // other joined fragment translates (move mode 1).
                this.setMoveMode(joined.length == 2?2:1, false);
                if (this.moveMode == MOV_ROTZ) {
                    this.moveStep = 0;
                    MolAtom center = joined[1];
                    this.rotCenter.x = center.getX();
                    this.rotCenter.y = center.getY();
                    this.rotCenter.z = center.getZ();
                    this.rotAngle = 0.0D;
                    this.pointedAtom = center;
                } else if (centerInfo[0] instanceof DPoint3) {
                    DPoint3 center = (DPoint3)centerInfo[0];
                    this.rotCenter.x = center.x;
                    this.rotCenter.y = center.y;
                    this.rotCenter.z = center.z;
                } else if (centerInfo[0] instanceof MolAtom) {
                    MolAtom center = (MolAtom)centerInfo[0];
                    this.rotCenter.x = center.getX();
                    this.rotCenter.y = center.getY();
                    this.rotCenter.z = center.getZ();
                }

                this.rotRadius = ((Double)centerInfo[1]).doubleValue();
            }
        }
    }

    /**
     * Clears attachment points of atoms that are neither in an R-group of an R-group molecule nor
     * inside an sgroup, rechecking their valence.
     */
    private void fixAttachAtoms(MoleculeGraph graph) {
        MoleculeGraph union = graph.getGraphUnion();
        Molecule mol = graph instanceof Molecule?(Molecule)graph:null;
        RgMolecule rgMol = graph instanceof RgMolecule?(RgMolecule)graph:null;
        for (int i = 0; i < union.getAtomCount(); ++i) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAttach() != 0) {
                boolean inRgroup = rgMol != null && rgMol.rgroupIndexOf(atom) >= 0;
                boolean inSgroup = mol != null && mol.findSgroupContaining(atom) != null;
                if (!inRgroup && !inSgroup) {
                    atom.setAttach(0);
                    atom.valenceCheck();
                }
            }
        }
    }

    /**
     * Moves the atom along its first bond so the bond gets the molecule's desired length: a length
     * of 1.0 with a desired 1.54 gives ratio 1.54, so an atom at (1, 0) from its partner at the
     * origin goes to (1.54, 0).
     */
    private void stretchAtom(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom other = bond.getOtherAtom(atom);
        if (other != null) {
            double ratio = this.getMol().getDesiredLength(bond) / bond.getLength();
            atom.setXYZ(other.getX() + (atom.getX() - other.getX()) * ratio, other.getY() + (atom.getY() - other.getY()) * ratio, other.getZ() + (atom.getZ() - other.getZ()) * ratio);
        }
    }

    private void noopAtom(MolAtom atom) {
    }

    /**
     * Starts drawing a bond from atom1 toward atom2 with the current bond piece, building the bond
     * molecule from the piece's flags.
     */
    void startBondDrawing(MolAtom atom1, MolAtom atom2) {
        this.startBondDrawing(atom1, atom2, null);
    }

    /**
     * Starts drawing using the given two-atom molecule as the bond.
     */
    void startPieceDrawing(Molecule mol) {
        this.startBondDrawing(mol.getAtom(0), mol.getAtom(1), mol);
    }

    private void startBondDrawing(MolAtom atom1, MolAtom atom2, Molecule bondMol) {
        MoleculeGraph mol = this.getMol();
        MolBond bond = this.piece.getBond(0);
        int atno = atom2.getAtno();
        // An atom of number 0 is treated as carbon when the desired length is looked up.
        if (atno == 0) {
            atno = 6;
        }
        PointedObject pointed = this.pointedObject;
        // Starting on a hovered atom snaps the start there and uses its element for the length;
        // otherwise carbon is assumed at both ends.
        if (pointed != null && pointed instanceof AtomPO) {
            MolAtom start = ((AtomPO)pointed).getAtom();
            atom1.setLocation(start.getLocation());
            this.desiredBondLength = mol.getDesiredLength(start.getAtno(), atno, bond.getType());
        } else {
            this.desiredBondLength = mol.getDesiredLength(6, atno, bond.getType());
        }
        if (bond.isArrow()) {
            // Arrow bonds are drawn twice as long.
            this.desiredBondLength *= 2.0D;
        }
        if (bondMol == null) {
            bondMol = BondSM.createBondMol(bond.getFlags(), atom1, atom2);
        }
        this.setCurfrag(new MDocument(bondMol));
        this.flyingBondMol = bondMol.cloneMolecule();
        this.bondrawMode = true;
        this.updateFlyingBond();
    }

    /**
     * Moves curfrag's end atom to the pointer and places the flying copy's end from its start at
     * the desired length, snapped in direction. Returns whether the pointer moved since the
     * previous call.
     */
    boolean updateFlyingBond() {
        MolAtom end = this.curfrag.getMainMoleculeGraph().getAtom(1);
        end.setLocation(this.getPointerPos());
        MolAtom start = this.flyingBondMol.getAtom(0);
        DPoint3 endLocation = end.getLocation();
        DPoint3 startLocation = start.getLocation();
        CTransform3D rTransform = this.painter.getRTransformRef();
        rTransform.transform(endLocation);
        rTransform.transform(startLocation);
        double dx = endLocation.x - startLocation.x;
        double dy = endLocation.y - startLocation.y;
        double angle = dx == 0.0D && dy == 0.0D?0.0D:Math.atan2(dy, dx);

        // the bond direction snaps to 15 degree steps
        double step = Math.PI / 12.0D;
        boolean arrow = this.curfrag.getMainMoleculeGraph().getBond(0).isArrow();
        double length = this.desiredBondLength;
        // Arrow length follows the pointer in steps of 0.77 with at least one step: a distance of
        // 2.0 gives (int)(2.597 + 0.5) = 3 steps, so 2.31.
        if (arrow) {
            double dist = Math.sqrt(dx * dx + dy * dy);
            double unit = 0.77D;
            int units = (int)(dist / unit + 0.5D);
            if (units == 0) {
                units = 1;
            }

            length = units * unit;
        }

        // The angle is rounded to the nearest step: 40 degrees gives round(40 / 15) = 3, so 45
        // degrees.
        this.placeAtom(start, this.flyingBondMol.getAtom(1), length, Math.round(angle / step) * step);
        return this.screenX != this.prevX || this.screenY != this.prevY;
    }

    /**
     * Finishes the bond being drawn: decides between the pointer-following and the snapped copy,
     * places the bond or builds a reaction for an arrow, historizes when something changed, then
     * leaves bond drawing and installs any pending piece.
     */
    public boolean endB() {
        boolean modified = false;
        double stick = this.stickdst * 1.54D;
        double merge = this.mergedst * 1.54D;
        Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            MoleculeGraph frag = this.curfrag.getMainMoleculeGraph();
            CTransform3D rTransform = this.painter.getRTransformRef();
            MolJoin join = new MolJoin(mol, frag, stick, merge, this.pointedAtom, rTransform);
            MolJoin flyingJoin = new MolJoin(mol, this.flyingBondMol, stick, merge, this.pointedAtom, rTransform);
            MolAtom[] joined = join.getPairs();
            MolAtom[] flyingJoined = flyingJoin.getPairs();
            MolAtom firstAtom = frag.getAtom(0);
            frag.getAtom(1);
            // Like paintFlyingBond, the snapped copy is used when the free end joins nothing, or
            // only the start atom is joined.
            if (joined == null || joined.length == 2 && joined[1] == firstAtom) {
                this.setCurfrag(new MDocument(this.flyingBondMol));
                frag = this.flyingBondMol;
                join = flyingJoin;
                joined = flyingJoined;
            }

            // A second join pair whose atom cannot take another bond aborts with false before the
            // cleanup at the end, so bond drawing stays active.
            if (joined != null && joined.length > 2 && !MolJoin.canTakeBond(joined[2])) {
                return false;
            }

            MolBond bond = frag.getBond(0);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            DPoint3 location1 = atom1.getLocation();
            DPoint3 location2 = atom2.getLocation();
            rTransform.transform(location1);
            rTransform.transform(location2);
            double distance = location1.distance(location2);
            double dx = this.screenX - location1.x;
            double dy = this.screenY - location1.y;
            double pointerDist2 = dx * dx + dy * dy;
            int pairCount = joined != null?joined.length / 2:0;
            // endJoined tells whether the bond's end atom is one of the join pairs, so it will
            // merge into an existing atom.
            boolean endJoined = pairCount != 0 && (joined[1] == atom2 || pairCount == 2 && joined[3] == atom2);
            boolean arrow = bond.isArrow();
            if (arrow) {
                modified = this.applyReactionBond(mol, bond, pairCount, joined);
            } else if (pointerDist2 > 0.25D * distance * distance || !this.dragged) {
                if (pairCount != 0) {
                    // Free ends still of number 0 become carbon; joined ends keep the element of
                    // the atom they merge into.
                    if (joined[1] != atom1 && (pairCount == 1 || joined[3] != atom1) && atom1.getAtno() == 0) {
                        atom1.setAtno(6);
                    }

                    if (!endJoined && atom2.getAtno() == 0) {
                        atom2.setAtno(6);
                    }

                    // Atoms joined to the bond lose attachment points 1 and 2, and 3 becomes 1.
                    for (int i = 0; i < joined.length; ++i) {
                        MolAtom atom = joined[i];
                        if (atom != atom1 && atom != atom2) {
                            int attach = atom.getAttach();
                            if (attach != 1 && attach != 2) {
                                if (attach == 3) {
                                    atom.setAttach(1);
                                }
                            } else {
                                atom.setAttach(0);
                            }
                        }
                    }
                } else {
                    if (atom1.getAtno() == 0) {
                        atom1.setAtno(6);
                    }

                    if (atom2.getAtno() == 0) {
                        atom2.setAtno(6);
                        PointedObject pointed = this.pointedObject;
                        // A click with no hovered atom places the end at an angle: with a length
                        // of 1, x moves back by 1 - cos 30 degrees, about 0.134, and y moves up by
                        // sin 30 degrees, 0.5, all in screen units before mapping back to the
                        // model.
                        if (pointerDist2 < stick * stick && !arrow && (pointed == null || !(pointed instanceof AtomPO))) {
                            location2.x -= distance - Math.cos(Math.PI / 6.0D) * distance;
                            location2.y += Math.sin(Math.PI / 6.0D) * distance;
                            this.painter.getInvRTransformRef().transform(location2);
                            atom2.setLocation(location2);
                        }
                    }
                }

                // A bond that the join matched to an existing bond is not added again.
                MolBond[] joinedBonds = join.getJoinedBonds();
                boolean newBond = true;
                if (joinedBonds != null) {
                    for (int i = 0; i < joinedBonds.length; ++i) {
                        if (joinedBonds[i] == bond) {
                            newBond = false;
                            break;
                        }
                    }
                }

                // A new bond is added only when it is longer than the snap distance, so very short
                // drags add nothing.
                if (newBond && distance > stick) {
                    MDocument joinedDocument = this.join(join, this.curfrag, true, true);
                    if (joinedDocument != null) {
                        this.setCurfrag(joinedDocument);
                    }

                    this.restoreNonReactionIfPossible();
                    atom1.valenceCheck();
                    atom2.valenceCheck();
                    this.ungroupSgroupOf(bond);
                    modified = true;
                }
            }
        }

        if (modified) {
            this.historize();
        }

        this.setPointedState(false);
        this.clearCurfrag();
        this.curfragJoin = null;
        this.setPntbond(null);
        this.bondrawMode = false;
        if (this.pendingMol != null) {
            this.pendingMol.moveTo(this.getPointerPos());
            this.setPiece(this.pendingMol, null);
            this.pendingMol = null;
        }

        return modified;
    }

    /**
     * Handles a finished arrow. With two join pairs the two joined atoms receive a shared atom
     * map, reusing the first atom's map or a free one. With no pairs the arrow turns the molecule
     * into a reaction or rebuilds the existing one around the arrow's ends. With one pair nothing
     * changes.
     */
    private boolean applyReactionBond(Molecule mol, MolBond bond, int pairCount, MolAtom[] joined) {
        boolean modified = false;
        if (pairCount == 2) {
            int atomMap = joined[0].getAtomMap();
            if (atomMap == 0) {
                atomMap = this.findFreeAtomMap();
            }
            joined[0].setAtomMap(atomMap);
            joined[2].setAtomMap(atomMap);
            modified = true;
        } else if (pairCount == 0) {
            DPoint3[] arrowPoints = new DPoint3[2];
            arrowPoints[0] = bond.getAtom1().getLocation();
            arrowPoints[1] = bond.getAtom2().getLocation();
            int type = bond.getType();
            // For an R-group molecule the reaction lives in its root; otherwise the reaction
            // becomes the document's main graph.
            if (mol instanceof RgMolecule) {
                RgMolecule rgMol = (RgMolecule)mol;
                Molecule root = rgMol.getRoot();
                if (root instanceof RxnMolecule) {
                    ((RxnMolecule)root).rebuildStructures(arrowPoints, type);
                } else {
                    rgMol.setRoot(RxnMolecule.createReaction(root, arrowPoints, type));
                }
                modified = true;
            } else {
                if (mol instanceof RxnMolecule) {
                    ((RxnMolecule)mol).rebuildStructures(arrowPoints, type);
                } else {
                    RxnMolecule reaction = RxnMolecule.createReaction(mol, arrowPoints, type);
                    this.document.setMainMoleculeGraph(reaction);
                }
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Re-runs hit testing at the pointer and returns whether anything that affects painting
     * changed. The tests run only in move mode 0 and while selectUtil.isDragging() is false.
     * Priority: atom, bond, atom pair (which also beats an atom when found), rings, document
     * objects, sgroups. A ring hit clears bond and pair hits.
     */
    boolean setPointedState(boolean checkRings) {
        Molecule mol = this.getMol();
        double stick = this.stickdst * 1.54D;
        boolean repaint = false;
        synchronized (mol.getLock()) {
            boolean oldOuterRing = this.outerRing;
            boolean oldInnerRing = this.innerRing;
            double oldAngle = this.rotAngle;
            double oldRadius = this.rotRadius;
            double oldCenterX = this.rotCenter.x;
            double oldCenterY = this.rotCenter.y;
            double oldCenterZ = this.rotCenter.z;
            PointedObject oldPointed = this.pointedObject;
            int oldSgroupCount = this.pntSgroups.length;
            this.setPointedObject(null);
            this.document.unhighlightAll();
            MObject object = null;
            MolAtom atom = null;
            MolBond bond = null;
            MolAtom[] atomPair = null;
            Sgroup sgroup = null;
            this.innerRing = false;
            this.outerRing = false;
            // A bond piece that is an arrow stops bond, pair and ring hits below.
            MolBond pieceBond = this.piece != null && this.piece.isBond()?this.piece.getBond(0):null;
            boolean arrow = pieceBond != null && pieceBond.isArrow();
            SelectUtil selectUtil = this.sketchMode.getSelectUtil();
            if (this.moveMode == MOV_NONE && (selectUtil == null || !selectUtil.isDragging())) {
                CTransform3D rTransform = this.painter.getRTransformRef();
                MolAtom otherAtom = null;
                if (this.sketchMode.canPointAtoms()) {
                    MolAtom[] candidates = this.sketchMode.getPointableAtoms(mol);
                    // The two nearest-atom searches differ only in their boolean flag; a result
                    // from the second stops every bond, pair and ring test.
                    atom = MolJoin.nearestAtom(candidates, this.screenX, this.screenY, stick, true, rTransform);
                    otherAtom = MolJoin.nearestAtom(candidates, this.screenX, this.screenY, stick, false, rTransform);
                }

                if (otherAtom == null && !arrow) {
                    if (atom == null && this.sketchMode.canPointBonds()) {
                        bond = MolJoin.nearestBond(this.sketchMode.getPointableBonds(mol), this.screenX, this.screenY, stick, rTransform);
                    }

                    if (bond == null && this.sketchMode.canPointAtomPairs()) {
                        MolAtom[][] pairs = this.sketchMode.getAtomPairs(mol);
                        double pairDistance = this.sketchMode.getAtomPairDistance();
                        MolAtom[] pair = MolJoin.nearestPair(pairs, this.screenX, this.screenY, stick, pairDistance, rTransform);
                        // A pair replaces an atom hit whenever a pair is found; with no atom hit
                        // the pair result, even null, is taken.
                        if (atom == null || atom != null && pair != null) {
                            atom = null;
                            atomPair = pair;
                        }
                    }

                    // The ring test is skipped during a drag and when an atom is hovered; it needs
                    // a selection with at least two points.
                    if (atom == null && checkRings && !this.dragged) {
                        Object[] centerInfo = this.computeCenterInfo(this.selectionDocument);
                        if (centerInfo != null && centerInfo.length == 2) {
                            this.rotAngle = 0.0D;
                            if (centerInfo[0] instanceof DPoint3) {
                                DPoint3 center = (DPoint3)centerInfo[0];
                                this.rotCenter.x = center.x;
                                this.rotCenter.y = center.y;
                                this.rotCenter.z = center.z;
                                this.pointedAtom = null;
                            } else if (centerInfo[0] instanceof MolAtom) {
                                MolAtom center = (MolAtom)centerInfo[0];
                                this.rotCenter.x = center.getX();
                                this.rotCenter.y = center.getY();
                                this.rotCenter.z = center.getZ();
                                this.pointedAtom = center;
                            }

                            double dx = this.screenX - this.rotCenter.x;
                            double dy = this.screenY - this.rotCenter.y;
                            double dist = Math.sqrt(dx * dx + dy * dy);
                            double spread = ((Double)centerInfo[1]).doubleValue();
                            this.rotRadius = spread;
                            // The pointer is compared with the spread of the selection: for a
                            // spread of 10, a distance of 4 is in the inner disc, 7 on the outer
                            // ring, and 12 in neither.
                            this.innerRing = dist < 0.5D * spread;
                            this.outerRing = dist < spread && !this.innerRing;
                            if (this.outerRing || this.innerRing) {
                                bond = null;
                                atomPair = null;
                            }
                        }
                    }
                }

                MObject focus = this.document.getFocus();
                // Objects are hit only when nothing has focus or the focused object is selected.
                if (this.sketchMode.canPointObjects() && (focus == null || focus.isSelected())) {
                    double[] distance = new double[1];
                    // An object is taken only at a non-zero distance; when it has a point within
                    // snap distance, that point becomes the hovered object.
                    if ((object = this.findObjectAt(this.screenX, this.screenY, distance)) != null && distance[0] != 0.0D) {
                        MPoint point = this.nearestPoint(object, this.screenX, this.screenY);
                        if (point != null) {
                            object = point;
                        }

                        repaint = true;
                    }
                }

                if (this.sketchMode.canPointSgroups() && !this.outerRing && !this.innerRing) {
                    sgroup = this.findSgroupAt(this.screenX, this.screenY);
                }
            }

            // The fixed atom survives only on the outer ring or while rotating.
            if (!this.outerRing && this.moveMode != MOV_ROTZ) {
                this.pointedAtom = null;
            }

            PointedObject pointed = null;
            if (atom != null) {
                pointed = new AtomPO(atom);
            } else if (bond != null) {
                pointed = new BondPO(bond);
            } else if (atomPair != null) {
                pointed = new AtomPairPO(atomPair);
            } else if (object != null) {
                pointed = this.wrapObject(object);
                this.document.highlight(object);
            } else if (sgroup != null) {
                pointed = new SgroupPO(sgroup);
                if (this.labelHit) {
                    ((SgroupPO)pointed).labelHit = true;
                }
            }

            // A repaint is needed when the hovered object, the sgroup highlights, the ring flags,
            // or the rotation center, radius or angle changed.
            if (oldPointed == null && pointed != null || oldPointed != null && (pointed == null || oldPointed.getObject() != pointed.getObject()) || oldSgroupCount != this.pntSgroups.length || oldOuterRing != this.outerRing || oldInnerRing != this.innerRing || oldAngle != this.rotAngle || oldCenterX != this.rotCenter.x || oldCenterY != this.rotCenter.y || oldCenterZ != this.rotCenter.z || oldRadius != this.rotRadius) {
                repaint = true;
            }

            this.setPointedObject(pointed);
            this.setPntbond(pointed != null && pointed instanceof BondPO?bond:null);
        }
        return repaint;
    }

    private MObjectPO wrapObject(MObject object) {
        return new MObjectPO(object);
    }

    /**
     * Gives the piece, its template and the atom sketch mode's atom the same free map number; the
     * current sketch mode must be an AtomSM.
     */
    public void setFreePieceMap() {
        int atomMap = this.findFreeAtomMap();
        this.piece.getAtom(0).setAtomMap(atomMap);
        this.pieceRef.getAtom(0).setAtomMap(atomMap);
        ((AtomSM)this.sketchMode).getAtom().setAtomMap(atomMap);
    }

    /**
     * Returns the smallest positive map number no atom uses, or 0 when 1 to 1023 are all used:
     * maps 0, 1, 2 and 4 give 3. Every existing map must be below 1024, the counter array's size.
     */
    public int findFreeAtomMap() {
        MoleculeGraph union = this.getMol().getGraphUnion();
        for (int i = 0; i < this.atomMapCounts.length; ++i) {
            this.atomMapCounts[i] = 0;
        }
        for (int i = 0; i < union.getAtomCount(); ++i) {
            MolAtom atom = union.getAtom(i);
            this.atomMapCounts[atom.getAtomMap()]++;
        }
        for (int i = 1; i < this.atomMapCounts.length; ++i) {
            if (this.atomMapCounts[i] == 0) {
                return i;
            }
        }
        return 0;
    }

    public MTextBox getFocusedMTextBox() {
        MObject focus = this.document.getFocus();
        return focus != null && focus instanceof MTextBox?(MTextBox)focus:null;
    }

    /**
     * Returns the object nearest the screen point within the snap distance, preferring one other
     * than the object being dragged; distanceOut gets the nearest distance, or Double.MAX_VALUE
     * when none is near. Objects are visited from the top of the stack down, and ties keep the one
     * visited first.
     */
    MObject findObjectAt(double x, double y, double[] distanceOut) {
        MDocument doc = this.getDocument();
        MObject dragged = doc.getDraggedObject();
        MObject nearest = null;
        MObject preferred = null;
        double nearestDist = Double.MAX_VALUE;
        double preferredDist = Double.MAX_VALUE;
        CTransform3D rTransform = this.painter.getRTransformRef();
        for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
            MObject object = doc.getObject(i);
            double dist = object.distanceFrom(x, y, rTransform);
            if (dist < nearestDist && dist < this.stickdst * 1.54D) {
                nearestDist = dist;
                nearest = object;
                if (doc.getDraggedObject() != object) {
                    preferred = object;
                }
            }

            // While dragging, an object that is not the dragged one and not its parent can be
            // preferred, so a drop targets what lies beneath.
            if (dragged != null && object != dragged && !dragged.isChildOf(object) && dist < preferredDist && dist < this.stickdst * 1.54D) {
                preferredDist = dist;
                preferred = object;
            }
        }

        if (distanceOut != null) {
            distanceOut[0] = nearestDist;
        }

        return preferred != null?preferred:nearest;
    }

    public void ungroupSgroupOf(MolAtom atom) {
        MolJoin.ungroupSgroups(atom, this.getMol());
    }

    public void ungroupSgroupOf(MolBond bond) {
        MolJoin.ungroupSgroups(bond, this.getMol());
    }

    /**
     * Returns the object's point reference nearest the screen point, measured on screen, within
     * the snap distance, or null.
     */
    MPoint nearestPoint(MObject object, double x, double y) {
        double stick = this.stickdst * 1.54D;
        double bestDist2 = stick * stick;
        MPoint best = null;
        CTransform3D rTransform = this.painter.getRTransformRef();
        for (int i = 0; i < object.getPointRefCount(); ++i) {
            MPoint point = object.getPointRef(i);
            DPoint3 location = point.getLocation();
            rTransform.transform(location);
            double dx = location.x - x;
            double dy = location.y - y;
            double dist2 = dx * dx + dy * dy;
            if (dist2 < bestDist2) {
                best = point;
                bestDist2 = dist2;
            }
        }

        return best;
    }

    /**
     * Finds the sgroup under the screen point: a data-group label hit counts as area 0, otherwise
     * the smallest margin-padded box around the atoms wins. Boxes spanning x 0 to 10 and y 0 to 4
     * with margin 1 have area 12 times 6 = 72. Every hit is collected into pntSgroups as a side
     * effect.
     */
    private Sgroup findSgroupAt(double x, double y) {
        this.labelHit = false;
        Molecule mol = this.getMol();
        double bestArea = Double.MAX_VALUE;
        Sgroup best = null;
        this.tmpSgroups.removeAllElements();
        synchronized (mol.getLock()) {
            DPoint3 point = new DPoint3();
            CTransform3D rTransform = this.painter.getRTransformRef();
            for (int i = 0; i < mol.getSgroupCount(); ++i) {
                Sgroup sgroup = mol.getSgroup(i);
                // Invisible groups, and superatom groups whose superatom is in the molecule, are
                // skipped.
                if (sgroup.isVisible() && (!(sgroup instanceof SuperatomSgroup) || !mol.contains(((SuperatomSgroup)sgroup).getSuperAtom()))) {
                    if (sgroup instanceof DataSgroup && this.isInDataSgroupLabel((DataSgroup)sgroup, x, y)) {
                        bestArea = 0.0D;
                        best = sgroup;
                        this.tmpSgroups.addElement(sgroup);
                        this.labelHit = true;
                    }

                    double minX = Double.MAX_VALUE;
                    double minY = Double.MAX_VALUE;
                    double maxX = -Double.MAX_VALUE;
                    double maxY = -Double.MAX_VALUE;
                    for (int j = 0; j < sgroup.getAtomCount(); ++j) {
                        sgroup.getAtom(j).getLocation(point);
                        rTransform.transform(point);
                        if (point.x < minX) {
                            minX = point.x;
                        }

                        if (point.y < minY) {
                            minY = point.y;
                        }

                        if (point.x > maxX) {
                            maxX = point.x;
                        }

                        if (point.y > maxY) {
                            maxY = point.y;
                        }
                    }

                    double margin = this.stickdst * 1.54D;
                    double left = minX - margin;
                    double bottom = minY - margin;
                    double right = maxX + margin;
                    double top = maxY + margin;
                    if (x > left && x < right && y > bottom && y < top) {
                        this.tmpSgroups.addElement(sgroup);
                        double area = (right - left) * (top - bottom);
                        if (area < bestArea) {
                            bestArea = area;
                            best = sgroup;
                        }
                    }
                }
            }

            this.tmpSgroups.copyInto(this.pntSgroups = new Sgroup[this.tmpSgroups.size()]);
            Sgroup.sort(this.pntSgroups, 2);
            return best;
        }
    }

    /**
     * An attached label is tested at each atom of the group, a detached one at its absolute
     * position.
     */
    public boolean isInDataSgroupLabel(DataSgroup sgroup, double x, double y) {
        DPoint3 point = new DPoint3();
        boolean inside = false;
        Rectangle bounds = this.painter.getDataLabelBounds(sgroup);
        if (!sgroup.isDataDetached()) {
            for (int i = 0; i < sgroup.getAtomCount(); ++i) {
                sgroup.getAtom(i).getLocation(point);
                if (this.labelContains(point, bounds, x, y)) {
                    inside = true;
                }
            }
        } else {
            DPoint3 position = sgroup.getAbsoluteXY();
            if (this.labelContains(position, bounds, x, y)) {
                inside = true;
            }
        }

        return inside;
    }

    /**
     * Converts the painter's label bounds into screen units and tests the point. With scale 30.8
     * there are 20 pixels per unit, so a bounds x of 10 becomes 0.5; the bounds' y grows downward,
     * so it is subtracted from the anchor's y.
     */
    private boolean labelContains(DPoint3 anchor, Rectangle bounds, double x, double y) {
        this.painter.getRTransformRef().transform(anchor);
        double pixelsPerUnit = this.painter.getScale() / 1.54D;
        DPoint3 topLeft = new DPoint3(anchor.x + bounds.x / pixelsPerUnit, anchor.y - bounds.y / pixelsPerUnit, 0.0D);
        double right = anchor.x + (bounds.x + bounds.width) / pixelsPerUnit;
        double bottom = anchor.y - (bounds.y + bounds.height) / pixelsPerUnit;
        DPoint3 bottomRight = new DPoint3(right, bottom, 0.0D);
        return topLeft.x < x && x < bottomRight.x && bottomRight.y < y && y < topLeft.y;
    }

    /**
     * Replaces the bond with a new one between the same atoms and flags, at the same index in the
     * molecule and, when selected, in the selection. Callers must use the returned bond.
     */
    public MolBond setBondFlags(MolBond bond, int flags) {
        MolBond newBond = new MolBond(bond.getAtom1(), bond.getAtom2(), flags);
        CGraph mol = this.getMol();
        SelectionMolecule selection = this.getSelectionMolecule();
        int index = mol.indexOf(bond);
        int selectionIndex = selection.indexOf(bond);
        mol.setEdge(index, newBond);
        if (selectionIndex >= 0) {
            selection.setEdge(selectionIndex, newBond);
        }
        return newBond;
    }

    /**
     * Sets the target atom's position at length and angle from the source atom, measured on screen
     * and mapped back to model coordinates; depth is kept.
     */
    private void placeAtom(MolAtom from, MolAtom to, double length, double angle) {
        DPoint3 location = from.getLocation();
        this.painter.getRTransformRef().transform(location);
        DPoint3 target = new DPoint3(location.x + length * Math.cos(angle), location.y + length * Math.sin(angle), location.z);
        this.painter.getInvRTransformRef().transform(target);
        to.setLocation(target);
    }

    /**
     * Turns a reaction with one reactant, one product or one agent and nothing else into a copy of
     * that molecule, and a reaction with no components into an empty molecule, as the R-group root
     * or as the main graph.
     */
    public void restoreNonReactionIfPossible() {
        Molecule mol = this.getMol();
        RxnMolecule reaction = null;
        RgMolecule rgMol = null;
        if (mol instanceof RxnMolecule) {
            reaction = (RxnMolecule)mol;
        } else if (mol instanceof RgMolecule) {
            rgMol = (RgMolecule)mol;
            Molecule root = rgMol.getRoot();
            if (root instanceof RxnMolecule) {
                reaction = (RxnMolecule)root;
            }
        }
        if (reaction != null) {
            Molecule single = null;
            int reactantCount = reaction.getReactantCount();
            int productCount = reaction.getProductCount();
            int agentCount = reaction.getAgentCount();
            if (reactantCount == 0 && productCount == 1 && agentCount == 0) {
                single = reaction.getProduct(0);
            } else if (reactantCount == 1 && productCount == 0 && agentCount == 0) {
                single = reaction.getReactant(0);
            } else if (reactantCount == 0 && productCount == 0 && agentCount == 1) {
                single = reaction.getAgent(0);
            } else if (reactantCount == 0 && productCount == 0 && agentCount == 0) {
                single = new Molecule();
            }
            if (single != null) {
                Molecule copy = single.cloneMolecule();
                if (rgMol != null) {
                    rgMol.setRoot(copy);
                } else {
                    this.document.setMainMoleculeGraph(copy);
                }
            }
        }
    }

    /**
     * Builds a selection from the atoms whose selected flag is set, with the bonds between them;
     * for a molecule the whole graph union is scanned.
     */
    static SelectionMolecule selectionOf(MoleculeGraph graph) {
        if (graph instanceof Molecule) {
            graph = ((Molecule) graph).getGraphUnion();
        }
        SelectionMolecule selection = new SelectionMolecule();
        for (int i = graph.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = graph.getAtom(i);
            if (atom.isSelected()) {
                addWithEdges(atom, selection);
            }
        }
        return selection;
    }

    static MSelectionDocument selectionDocumentOf(MDocument doc) {
        SelectionMolecule selection = selectionOf(doc.getMainMoleculeGraph());
        return new MSelectionDocument(selection);
    }

    /**
     * Creates the transient state: room for 100 pointer pairs, 1024 map counters, a scratch
     * transform and empty sgroup lists.
     */
    private void initTransients() {
        this.historyCount = 0;
        this.pointerHistory = new double[200];
        this.atomMapCounts = new int[1024];
        this.transform = new CTransform3D();
        this.pntSgroups = new Sgroup[0];
        this.tmpSgroups = new Vector();
    }

    /**
     * After default deserialization the transients are rebuilt, with the deserializing flag set
     * while that runs.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();
        this.deserializing = true;
        this.initTransients();
        this.deserializing = false;
    }

    /**
     * Sets up a link node and its repetition limits. With index -1 the node is the selected atom
     * bonded to every other selected atom, and its outer atoms are those atoms' ligand indexes, -1
     * when fewer exist. Otherwise the node comes from the union index. Historizes when anything
     * changed.
     */
    public void createLinkNode(int op, int index, int value) {
        MoleculeGraph union = this.getMol().getGraphUnion();
        int nodeIndex = index;
        int[] outers = new int[]{-1, -1};
        boolean fromIndex = false;
        int minRep = 1;
        int maxRep = 1;
        MolAtom node;
        if (index == -1) {
            MoleculeGraph selection = this.getSelectionMolecule();
            node = this.getMiddleSelectionAtom();
            nodeIndex = union.indexOf(node);
            int outerCount = 0;

            for(int i = 0; i < selection.getAtomCount() && outerCount < 2; ++i) {
                MolAtom atom = selection.getAtom(i);
                if (atom != node) {
                    outers[outerCount++] = node.getLigandIndex(atom);
                }
            }
        } else {
            fromIndex = true;
            node = union.getAtom(index);
        }

        // The op chooses which limit takes value; the other is kept from the node.
        switch(op) {
        case ATOM_LINKNODE_MINREP:
            maxRep = node.getMaxRepetitions();
            minRep = value;
            break;
        case ATOM_LINKNODE_MAXREP:
            maxRep = value;
            minRep = node.getMinRepetitions();
        }

        boolean modified = false;
        // An indexed node with two or more bonds gets its default outer atoms; otherwise the
        // configuration is checked first and an invalid one throws IllegalArgumentException before
        // anything changes.
        if (node != null && fromIndex && node.getBondCount() >= 2) {
            union.setLinkNodeDefaultOuters(node);
            modified = true;
        } else {
            if (!union.isValidLinkNode(nodeIndex, outers[0], outers[1])) {
                throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
            }
            if (node != null && node.getLinkNodeOuterAtom(0) != outers[0]) {
                node.setLinkNodeOuterAtom(0, outers[0]);
                modified = true;
            }

            if (node != null && node.getLinkNodeOuterAtom(1) != outers[1]) {
                node.setLinkNodeOuterAtom(1, outers[1]);
                modified = true;
            }
        }

        if (node != null && node.getMaxRepetitions() != maxRep) {
            node.setMaxRepetitions(maxRep);
            modified = true;
        }

        if (node != null && node.getMinRepetitions() != minRep) {
            node.setMinRepetitions(minRep);
            modified = true;
        }

        if (modified) {
            this.historize();
        }

    }

    /**
     * Returns the first selected atom bonded to every other selected atom. For a selected chain
     * A-B-C only B qualifies; a single selected atom is returned itself, and an empty selection
     * gives null.
     */
    public MolAtom getMiddleSelectionAtom() {
        MoleculeGraph selection = this.getSelectionMolecule();
        MolAtom middle = null;

        for(int i = 0; i < selection.getAtomCount(); ++i) {
            MolAtom candidate = selection.getAtom(i);
            boolean boundToAll = true;

            for(int j = 0; j < selection.getAtomCount(); ++j) {
                CNode other = selection.getAtom(j);
                if (other != candidate && !other.isBoundTo(candidate)) {
                    boundToAll = false;
                    break;
                }
            }

            if (boundToAll) {
                middle = candidate;
                break;
            }
        }

        return middle;
    }

    public void setDataSgroupLabelMoving(boolean moving) {
        this.dataLabelMoving = moving;
    }

    public boolean isDataSgroupLabelMoving() {
        return this.dataLabelMoving;
    }

    /**
     * Moves the data group's detached label by the pointer's model-space step; a step with no x
     * and y change returns false.
     */
    public boolean moveDataSgroupLabel() {
        DPoint3 diff = this.getPointerPosDiff();
        if (diff.x == 0.0D && diff.y == 0.0D) {
            return false;
        } else {
            DPoint3 position = this.dataSgroup.getAbsoluteXY();
            position.x += diff.x;
            position.y += diff.y;
            position.z += diff.z;
            this.dataSgroup.setAbsoluteXY(position);
            return true;
        }
    }

    public DataSgroup getDataSgroupObject() {
        return this.dataSgroup;
    }

    public void setDataSgroupObject(DataSgroup sgroup) {
        this.dataSgroup = sgroup;
    }
}
