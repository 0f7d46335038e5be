package beldetia.struc.graphics;

import beldetia.struc.MObject;

/**
 * A box of text.
 */
public class MTextBox extends MObject {
    private static final long serialVersionUID = 1L;
    private String text = "";

    public String getText() {
        return this.text;
    }

    public boolean hasSelection() {
        return false;
    }
}
