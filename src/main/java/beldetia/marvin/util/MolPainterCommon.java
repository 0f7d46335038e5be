package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;

/**
 * The painter's shared state: colours, the flag word and what is shown.
 */
public class MolPainterCommon implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Bonds, and arrows of reactions and polylines. */
    public static final Color BOND_COLOR = Color.black;
    /** Atom labels and the small texts beside atoms and structures. */
    public static final Color LABEL_COLOR = new Color(0, 0, 160);
    /** Selection, highlights and the rings. */
    public static final Color HILITE_COLOR = new Color(0, 150, 255);
    private Color background = Color.white;
    private Color paintBackground;
    private transient Object component;
    private int flags;
    private boolean selectionShown = true;
    private boolean stereoFlagShown = true;

    public Color getBackground() {
        return this.background;
    }

    public void setBackground(Color color) {
        this.background = color;
    }

    /**
     * The background and component of a scaled paint, whose target MolEditor does not fill;
     * null and null go back to getBackground().
     */
    public void setPaintBackground(Color background, Object component) {
        this.paintBackground = background;
        this.component = component;
    }

    /**
     * The colour put behind labels: the scaled paint's background, else its component's
     * background, else getBackground().
     */
    public Color getLabelBackground() {
        if (this.paintBackground != null) {
            return this.paintBackground;
        }
        if (this.component instanceof Component && ((Component)this.component).getBackground() != null) {
            return ((Component)this.component).getBackground();
        }
        return this.background;
    }

    /**
     * Bits 8, 16 and 32 keep MolEditor from drawing the piece and the rings; the painter reads
     * no bit.
     */
    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Whether selected atoms and objects are painted in the highlight colour.
     */
    public void setSelectionShown(boolean shown) {
        this.selectionShown = shown;
    }

    public boolean isSelectionShown() {
        return this.selectionShown;
    }

    /**
     * Whether the word "Absolute" is painted under a structure with absolute stereo.
     */
    public boolean isStereoFlagShown() {
        return this.stereoFlagShown;
    }

    public void setStereoFlagShown(boolean shown) {
        this.stereoFlagShown = shown;
    }
}
