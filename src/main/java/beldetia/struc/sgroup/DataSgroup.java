/*
 * Stores the data value, field name, units, query code and operator and display settings of a data
 * sgroup; it computes nothing from them. Placement is either absolute, at absoluteXY, or not, and
 * the data can be marked detached. The tag starts as a space, the counts as 0, the flags as false
 * and the strings as null until set.
 */
package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Data attached to a group of atoms, with a label.
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;
    private boolean dataDetached;
    private boolean absolutePlacement;
    /**
     * Starts as a point built with DPoint3's no-argument constructor, so getAbsoluteXY has
     * something to return before any setAbsoluteXY.
     */
    private DPoint3 absoluteXY = new DPoint3();
    private String data;
    private int displayedChars;
    private int displayedLines;
    private String fieldName;
    private String queryCode;
    private String queryOp;
    /**
     * A space, not the zero char, is the tag until setTag is called.
     */
    private char tag = ' ';
    private boolean unitDisplayed;
    private String units;

    public DataSgroup(Molecule parent) {
        super(parent);
    }

    public boolean isDataDetached() {
        return this.dataDetached;
    }

    public void setDataDetached(boolean detached) {
        this.dataDetached = detached;
    }

    public DPoint3 getAbsoluteXY() {
        // A new DPoint3 is built from the stored one, so the caller gets a different object from
        // the one kept here.
        return new DPoint3(this.absoluteXY);
    }

    public void setAbsoluteXY(DPoint3 p) {
        // Keeps a new DPoint3 built from p rather than p itself, so the stored object is not the
        // caller's.
        this.absoluteXY = new DPoint3(p);
    }

    public boolean isAbsolutePlacement() {
        return this.absolutePlacement;
    }

    public void setAbsolutePlacement(boolean absolute) {
        this.absolutePlacement = absolute;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getDisplayedChars() {
        return this.displayedChars;
    }

    public void setDisplayedChars(int n) {
        this.displayedChars = n;
    }

    public int getDisplayedLines() {
        return this.displayedLines;
    }

    public void setDisplayedLines(int n) {
        this.displayedLines = n;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String name) {
        this.fieldName = name;
    }

    public String getQueryCode() {
        return this.queryCode;
    }

    public void setQueryCode(String code) {
        this.queryCode = code;
    }

    public String getQueryOp() {
        return this.queryOp;
    }

    public void setQueryOp(String op) {
        this.queryOp = op;
    }

    public char getTag() {
        return this.tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    public boolean isUnitDisplayed() {
        return this.unitDisplayed;
    }

    public void setUnitDisplayed(boolean displayed) {
        this.unitDisplayed = displayed;
    }

    public String getUnits() {
        return this.units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
