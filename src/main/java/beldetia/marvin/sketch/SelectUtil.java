package beldetia.marvin.sketch;

/**
 * Selection dragging state of a tool.
 */
public class SelectUtil {
    boolean isDragging() {
        return false;
    }
}
