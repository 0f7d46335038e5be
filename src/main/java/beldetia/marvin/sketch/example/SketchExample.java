/*
 * Runs a demo window whose canvas drives the sketch editor. The constructor sets the editor's
 * distances and builds the tool's piece. Mouse events become editor commands, each preceded by the
 * pointer position in screen units; key events send only modifier changes. The canvas repaints
 * when a command returns 1 or when the editor calls back with "fireMolPropertyChange". Painting
 * and coordinate conversion share one painter, so the corner and scale that forward inverts are
 * the ones used to draw.
 */
package beldetia.marvin.sketch.example;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window with a canvas that plays the editor's caller. The first argument is the tool: an
 * element symbol or a bond name such as kot2; kot1 by default.
 */
public class SketchExample {
    public static void main(String[] args) {
        final Frame frame = new Frame("Sketch");
        frame.add(new SketchCanvas(args.length > 0?args[0]:"kot1"));
        frame.setSize(600, 450);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing disposes the frame only; nothing calls System.exit.
                frame.dispose();
            }
        });
        frame.setVisible(true);
    }

    /**
     * Pointer events in, paint out.
     */
    public static class SketchCanvas extends Canvas implements CallbackIface, MouseListener, MouseMotionListener {
        private static final long serialVersionUID = 1L;
        private MolPainter painter = new MolPainter();
        private MolEditor editor;

        public SketchCanvas(String tool) {
            this.editor = new MolEditor(this.painter, this);
            this.editor.edit(MolEditor.SETSTICKDST, 0.3D);
            this.editor.edit(MolEditor.SETMERGEDST, 0.3D);
            // A name that numOf maps to a positive number replaces the bond piece with a one-atom
            // molecule of that number.
            Molecule mol = MolEditor.getBondMol(tool);
            if (MolAtom.numOf(tool) > 0) {
                mol = new Molecule();
                mol.add(new MolAtom(MolAtom.numOf(tool)));
            }
            this.editor.edit(MolEditor.SETSKETCHOBJ, this.editor.createSM(mol, true, this));
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            // Key events reach the canvas only while it has focus, which mousePressed requests.
            this.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    SketchCanvas.this.modifiersChanged(e);
                }

                public void keyReleased(KeyEvent e) {
                    SketchCanvas.this.modifiersChanged(e);
                }
            });
        }

        public Object callback(String name, Object arg) {
            if ("fireMolPropertyChange".equals(name)) {
                // Any property change repaints the whole canvas. An "internalError" callback only
                // prints the stack trace, and every callback answers null.
                this.repaint();
            } else if ("internalError".equals(name)) {
                ((Throwable)arg).printStackTrace();
            }
            return null;
        }

        public void paint(Graphics g) {
            this.editor.paint(g, this.getSize(), 0, false, false, 1.0D, null, null);
        }

        /**
         * The editor fills the background itself.
         */
        public void update(Graphics g) {
            // Skips AWT's default update, which would clear the canvas before painting.
            this.paint(g);
        }

        public void mouseMoved(MouseEvent e) {
            this.forward(e, MolEditor.POINTERMOVE, this.modifiers(e));
        }

        public void mouseDragged(MouseEvent e) {
            this.forward(e, MolEditor.POINTERDRAG, this.modifiers(e));
        }

        public void mousePressed(MouseEvent e) {
            this.requestFocus();
            // A double click is sent as its own command, BUTTONDOWN2.
            this.forward(e, e.getClickCount() == 2?MolEditor.BUTTONDOWN2:MolEditor.BUTTONDOWN, this.modifiers(e));
        }

        public void mouseReleased(MouseEvent e) {
            this.forward(e, MolEditor.BUTTONUP, this.modifiers(e));
        }

        public void mouseEntered(MouseEvent e) {
            // Enter and exit carry no modifiers.
            this.forward(e, MolEditor.POINTERENTER, 0);
        }

        public void mouseExited(MouseEvent e) {
            this.forward(e, MolEditor.POINTEREXIT, 0);
        }

        /**
         * Clicks are ignored because the press and the release are already forwarded.
         */
        public void mouseClicked(MouseEvent e) {
        }

        private void modifiersChanged(KeyEvent e) {
            int key = e.getKeyCode();
            // Other keys are ignored.
            if (key == KeyEvent.VK_SHIFT || key == KeyEvent.VK_CONTROL || key == KeyEvent.VK_ALT) {
                if (this.editor.command(MolEditor.MODKEYCHANGE, this.modifiers(e)) == 1) {
                    this.repaint();
                }
            }
        }

        /**
         * The pixel goes back to screen coordinates through the painter's corner and scale.
         */
        private void forward(MouseEvent e, int command, int arg) {
            Point corner = this.painter.getCorner();
            // With the painter's default scale of 28, one pixel is 0.055 units. With the corner at
            // (100, 100), pixel (128, 72) becomes (1.54, 1.54), the inverse of the painter's pixel
            // formula with y flipped.
            double unitsPerPixel = 1.54D / this.painter.getScale();
            this.editor.setScreenPointerPos((float)((e.getX() - corner.x) * unitsPerPixel), (float)((corner.y - e.getY()) * unitsPerPixel), 0.0F);
            // Only a return value of 1 triggers a repaint.
            if (this.editor.command(command, arg) == 1) {
                this.repaint();
            }
        }

        private int modifiers(InputEvent e) {
            // The flags are ORed together, so Shift with Ctrl sends MOD_SHIFT | MOD_CTRL.
            return (e.isShiftDown()?MolEditor.MOD_SHIFT:0) | (e.isControlDown()?MolEditor.MOD_CTRL:0) | (e.isAltDown()?MolEditor.MOD_ALT:0);
        }
    }
}
