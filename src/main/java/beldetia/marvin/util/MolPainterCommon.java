package beldetia.marvin.util;

import java.awt.Color;
import java.io.Serializable;

/**
 * The painter's shared state: colours and the flag word.
 */
public class MolPainterCommon implements Serializable {
    private static final long serialVersionUID = 1L;
    private Color background = Color.white;
    private int flags;

    public Color n() {
        return this.background;
    }

    public void a(Color color) {
        this.background = color;
    }

    public void a(Color background, Object component) {
    }

    public int f() {
        return this.flags;
    }

    public void a(int flags) {
        this.flags = flags;
    }

    public void g(boolean b) {
    }

    public boolean C() {
        return false;
    }

    public void h(boolean b) {
    }
}
