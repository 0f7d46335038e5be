/*
 * Simulates a mouse drag across a sketch canvas, paints it offscreen and checks that the dragged
 * row comes out mostly black.
 */
package beldetia.marvin.sketch.example;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class SketchExampleTest {
    @Test
    public void dragWithTheDefaultToolDrawsABond() {
        SketchExample.SketchCanvas c = new SketchExample.SketchCanvas("kot1");
        c.setSize(300, 200);
        // Pairs of event id and x coordinate, all on row 100, so the drag runs from x 50 to 130.
        int[] events = {MouseEvent.MOUSE_ENTERED, 50, MouseEvent.MOUSE_PRESSED, 50, MouseEvent.MOUSE_DRAGGED, 90, MouseEvent.MOUSE_DRAGGED, 130, MouseEvent.MOUSE_RELEASED, 130, MouseEvent.MOUSE_EXITED, 130};
        for (int i = 0; i < events.length; i += 2) {
            // Sent with zero time and modifiers, click count 1 and no popup trigger.
            c.dispatchEvent(new MouseEvent(c, events[i], 0, 0, events[i + 1], 100, 1, false));
        }
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        c.paint(img.getGraphics());
        int n = 0;
        // Scans the 25 pixels from x 52 to 76, of which more than 20 must be opaque black.
        for (int x = 52; x < 77; ++x) {
            n += img.getRGB(x, 100) == 0xff000000 ? 1 : 0;
        }
        assertTrue(n > 20);
    }
}
