/*
 * Exercises the sketch editor's handling of graphical objects: property edits on polylines,
 * stacking, removal, text box focus, pointer hit tests, the object tool, replay of recorded edits
 * and serialization of the whole editor. JUnit creates a new instance for each test, so every test
 * starts with its own Counter and editor. load builds the document and makes the object tool for
 * the shared line active; tests then drive the editor through edit, command and
 * setScreenPointerPos. Most tests check both the live objects and the state after undo.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import org.junit.Test;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import static org.junit.Assert.*;

public class ObjectTest {
    /**
     * Counts every callback the editor makes and ignores the payload; the focus test compares the
     * count before and after each step to see how many callbacks it caused. Being Serializable
     * lets an editor built with it go through the ObjectOutputStream in the serialization test.
     */
    static class Counter implements CallbackIface, Serializable {
        int calls;

        public Object callback(String name, Object arg) {
            ++this.calls;
            return null;
        }
    }

    /**
     * Field initializers run in textual order, so counter must stay above editor; otherwise
     * editor(this.counter) would be given null.
     */
    private final Counter counter = new Counter();
    private final MolEditor editor = editor(this.counter);
    /**
     * Set by load on each call, so it always refers to the line of the most recently loaded
     * document.
     */
    private MPolyline line;

    /**
     * A stick and merge distance of 0.3 is what the snapping tests rely on: a drag ending at (3.1,
     * 0.1) lies about 0.14 from the handle at (3, 0) and lands on it.
     */
    private static MolEditor editor(Counter counter) {
        MolEditor editor = new MolEditor(new MolPainter(), counter);
        editor.edit(MolEditor.SETSTICKDST, 0.3);
        editor.edit(MolEditor.SETMERGEDST, 0.3);
        return editor;
    }

    /**
     * Reads the values as x, y pairs with z = 0; integer division drops an odd trailing value, so
     * five numbers give two points.
     */
    private static MPolyline line(double... xy) {
        DPoint3[] points = new DPoint3[xy.length / 2];
        for (int i = 0; i < points.length; ++i) {
            points[i] = new DPoint3(xy[2 * i], xy[2 * i + 1], 0);
        }
        return new MPolyline(points);
    }

    /**
     * Loads a document: a molecule (C-C at y = 2 when atoms is set), a
     * line from (0, 0) to (3, 0), then the extra objects; the object tool for the line is active.
     */
    private MDocument load(boolean atoms, MObject... extra) {
        Molecule mol = new Molecule();
        // With atoms false the loop body never runs and the molecule stays empty; otherwise the
        // two carbons sit at x 0 and 1.54.
        for (int i = 0; atoms && i < 2; ++i) {
            MolAtom atom = new MolAtom(6);
            atom.setXY(1.54 * i, 2);
            mol.add(atom);
        }
        if (atoms) {
            mol.add(new MolBond(mol.getAtom(0), mol.getAtom(1), 1));
        }
        MDocument doc = new MDocument(mol);
        // Assigning inside the call keeps this.line pointing at the very object that was added, so
        // tests can edit it and find it in the document.
        doc.addObject(this.line = line(0, 0, 3, 0));
        for (int i = 0; i < extra.length; ++i) {
            doc.addObject(extra[i]);
        }
        // The molecule is set before the tool, and the tool is built from this.line as its
        // template object.
        this.editor.edit(MolEditor.SETMOL, mol);
        // The returned document is read directly by the tests, which expect it to show the
        // editor's edits.
        this.editor.edit(MolEditor.SETSKETCHOBJ, this.editor.loadSM("MObjectSM", this.line, null));
        return doc;
    }

    @Test
    public void objectEditsSetTheObjectAndOutsidersWriteNothing() {
        MPolyline bent = line(0, 0, 1, 1, 2, 0);
        MDocument doc = load(false, bent);
        MPolyline p = this.line;
        assertTrue(this.editor.edit(MolEditor.SET_OBJECT_ARROW_HEAD_FLAGS, p, 1));
        this.editor.edit(MolEditor.SET_OBJECT_ARROW_TAIL_FLAGS, p, 2);
        this.editor.edit(MolEditor.SET_OBJECT_LINE_FLAGS, p, 4);
        assertTrue(this.editor.edit(MolEditor.SET_OBJECT_COLOR, p, Color.red));
        this.editor.edit(MolEditor.SET_OBJECT_LINE_COLOR, p, Color.blue);
        this.editor.edit(MolEditor.SET_OBJECT_BG, p, (Color)null);
        // values is indexed by the operation constant itself, and the final comparison against all
        // eight getters only passes if the ops from line thickness to arrow tail width run 0 to 7
        // in the order of got.
        double[] values = {0.1, 0.5, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7};
        for (int op = MolEditor.SET_OBJECT_LINE_THICKNESS; op <= MolEditor.SET_OBJECT_ARROW_TAIL_WIDTH; ++op) {
            assertTrue(this.editor.edit(op, p, values[op]));
        }
        // bent has three points, and the assert expects its arc angle to stay at 0 after this
        // edit.
        this.editor.edit(MolEditor.SET_OBJECT_LINE_ARC_ANGLE, bent, 1.0);
        assertEquals(0.0, bent.getArcAngle(), 0);
        assertEquals(1, p.getArrowFlags(0));
        assertEquals(2, p.getArrowFlags(1));
        assertEquals(4, p.getFlags());
        assertEquals(Color.red, p.getColor());
        assertEquals(Color.blue, p.getLineColor());
        assertNull(p.getBackground());
        double[] got = {p.getThickness(), p.getArcAngle(), p.getSkip(0), p.getSkip(1), p.getArrowLength(0),
            p.getArrowLength(1), p.getArrowWidth(0), p.getArrowWidth(1)};
        assertArrayEquals(values, got, 0);

        // Moving bent to stack position 0 puts it ahead of every other object, which indexOf
        // confirms.
        this.editor.edit(MolEditor.MOVEOBJECTINSTACK, bent, 0);
        assertEquals(0, doc.indexOf(bent));
        // With everything selected, removal has to take p out of the selection document as well as
        // the main one.
        this.editor.edit(MolEditor.SELECTALL);
        assertTrue(this.editor.edit(MolEditor.REMOVEOBJECT, p, 0));
        assertEquals(-1, doc.indexOf(p));
        assertEquals(-1, this.editor.getSelectionDocument().indexOf(p));
        // Undo brings back the removed line, so the count returns to the three objects present
        // before removal.
        assertTrue(this.editor.undo());
        assertEquals(3, this.editor.getDocument().getObjectCount());

        // From here on p counts as an outsider: each edit on it returns false and nothing reaches
        // the output stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.editor.setOutput(out);
        assertFalse(this.editor.edit(MolEditor.REMOVEOBJECT, p, 0));
        assertFalse(this.editor.edit(MolEditor.SET_OBJECT_COLOR, p, Color.red));
        assertFalse(this.editor.edit(MolEditor.SET_OBJECT_LINE_THICKNESS, p, 1.0));
        assertEquals(0, out.size());
    }

    @Test
    public void focusedTextBoxStaysInSubselectionAndGoesWhenEmpty() {
        // Both boxes share an anchor; the second has empty text, which is the case that gets
        // deleted when it loses focus.
        MTextBox box = new MTextBox(new DPoint3(5, 5, 0), "a");
        MTextBox empty = new MTextBox(new DPoint3(5, 5, 0), "");
        MDocument doc = load(false, box, empty);
        this.editor.getSelectionDocument().addObject(box);
        this.editor.updateFocus();
        // Unselecting everything except the subselection must keep the focused box both focused
        // and selected.
        this.editor.edit(MolEditor.UNSELECTALL_EXCEPT_SUBSELECTION);
        assertSame(box, this.editor.getFocusedMTextBox());
        assertTrue(box.isSelected());
        // Removing the focused box must also clear the focus.
        this.editor.edit(MolEditor.REMOVEOBJECT, box, 0);
        assertNull(this.editor.getFocusedMTextBox());
        this.editor.getSelectionDocument().addObject(empty);
        this.editor.updateFocus();
        // An empty box that loses focus through UNSELECTALL is dropped from both the document and
        // the selection.
        this.editor.edit(MolEditor.UNSELECTALL);
        assertNull(this.editor.getFocusedMTextBox());
        assertEquals(-1, doc.indexOf(empty));
        assertEquals(-1, this.editor.getSelectionDocument().indexOf(empty));
    }

    @Test
    public void losingFocusAddsAnUndoStepOnlyForChangedText() {
        MTextBox box = new MTextBox(new DPoint3(5, 5, 0), "a");
        load(false, box);
        // The first text equals the box's initial "a", so that round expects no callback; each
        // later round changes the text and expects exactly one, including the last, where "abc"
        // becomes "ab".
        String[] texts = {"a", "ab", "abc", "ab"};
        for (int i = 0; i < texts.length; ++i) {
            int calls = this.counter.calls;
            this.editor.setFocus(box);
            box.setText(texts[i]);
            this.editor.setFocus(null);
            assertEquals(texts[i], i == 0?0:1, this.counter.calls - calls);
        }
        // One undo reverts only the last focus change, giving back "abc"; the box sits at index 2
        // after the line.
        this.editor.undo();
        assertEquals("abc", ((MTextBox)this.editor.getDocument().getObject(2)).getText());
    }

    @Test
    public void pointerPicksObjectsAndHandles() {
        load(false);
        // (1.5, 0.2) is 0.2 above the middle of the line, close enough to pick the line itself and
        // highlight it.
        this.editor.setScreenPointerPos(1.5f, 0.2f, 0);
        assertSame(this.line, this.editor.getObjectAtPointer());
        assertSame(this.line, this.editor.getDocument().getHighlighted());
        // (2.9, 0.1) is about 0.14 from the end at (3, 0), so the end point handle wins over the
        // line.
        this.editor.setScreenPointerPos(2.9f, 0.1f, 0);
        assertSame(this.line.getPoint(1), this.editor.getObjectAtPointer());
        this.editor.edit(MolEditor.SELECTALL);
        assertArrayEquals(new MObject[] {this.line}, this.editor.getSelectedMObjects());
        // Selecting all selects the line together with both of its points.
        assertEquals(2, this.editor.getSelectedPointCount());
        assertSame(this.line, ((MObjectPO)this.editor.getObjectForMenu()).getMObject());
    }

    @Test
    public void hitTestsFollowArcsSegmentsAndTextBoxes() {
        MPolyline bent = line(10, 0, 13, 0, 13, 3);
        MTextBox box = new MTextBox(new DPoint3(20, 0, 0), "ab\nc");
        load(false, bent, box);
        // An arc angle of pi turns the chord from (0, 0) to (3, 0) into a half circle of radius
        // 1.5 centred at (1.5, 0); the expected hits show it bulges toward negative y.
        this.editor.edit(MolEditor.SET_OBJECT_LINE_ARC_ANGLE, this.line, Math.PI);
        // Row by row: 0.1 from the arc's lowest point at (1.5, -1.5); on the old chord, no longer
        // drawn; on the side without the arc; 0.2 from the vertical segment x = 13; twice inside
        // the text box; then past its right edge.
        float[][] hits = {{1.5f, -1.4f}, {1.5f, 0.1f}, {1.5f, 1.4f}, {13.2f, 1.5f}, {20.8f, -1f}, {20.5f, -1.3f}, {21.3f, -1f}};
        // The text box results put its area below its anchor in y, with its right edge between x
        // 20.8 and 21.3.
        Object[] expected = {this.line, null, null, bent, box, box, null};
        for (int i = 0; i < hits.length; ++i) {
            this.editor.setScreenPointerPos(hits[i][0], hits[i][1], 0);
            assertSame("pointer " + i, expected[i], this.editor.getObjectAtPointer());
        }
    }

    @Test
    public void objectToolAddsACopyAtThePointer() {
        Molecule template = new Molecule();
        MPolyline arrow = line(0, 0, 3, 0);
        arrow.setArrowFlags(0, 1);
        // The arrow must sit in a document of the template molecule for createSM, with the plugger
        // set, to produce an object tool.
        new MDocument(template).addObject(arrow);
        this.editor.setMObjectPlugger(new MObjectPlugger());
        MObjectSM mode = (MObjectSM)this.editor.createSM(template, false, null);
        // The tool holds the template object itself rather than a copy.
        assertSame(arrow, mode.object);
        this.editor.edit(MolEditor.SETSKETCHOBJ, mode);
        this.editor.setScreenPointerPos(5, 5, 0);
        // A click with no drag places a copy shifted so that its first point lands on the pointer:
        // (3, 0) + (5, 5) gives the second point (8, 5).
        this.editor.command(MolEditor.BUTTONDOWN, 0);
        this.editor.command(MolEditor.BUTTONUP, 0);
        MPolyline copy = (MPolyline)this.editor.getDocument().getObject(1);
        assertNotSame(arrow, copy);
        assertEquals(new DPoint3(8, 5, 0), copy.getPoint(1).getLocation());
        assertEquals(1, copy.getArrowFlags(0));
        assertTrue(this.editor.undo());
        assertEquals(1, this.editor.getDocument().getObjectCount());
        // loadSM also keeps the object it is given instead of copying it.
        assertSame(arrow, this.editor.loadSM("MObjectSM", arrow, null).object);
    }

    /** Presses at (x0, y0), drags to (x1, y1) and releases there, as the example canvas does. */
    private void drag(float x0, float y0, float x1, float y1) {
        this.editor.setScreenPointerPos(x0, y0, 0);
        this.editor.command(MolEditor.BUTTONDOWN, 0);
        this.editor.setScreenPointerPos(x1, y1, 0);
        this.editor.command(MolEditor.POINTERDRAG, 0);
        this.editor.command(MolEditor.BUTTONUP, 0);
    }

    @Test
    public void objectToolDrawsByDraggingAndSnapsToAnotherHandle() {
        MDocument doc = load(false);
        // Dragging over empty space draws a new two-point line from the press to the release
        // point; it becomes object 2, after the loaded line.
        drag(0, 5, 4, 8);
        MPolyline drawn = (MPolyline)doc.getObject(2);
        assertEquals(new DPoint3(0, 5, 0), drawn.getPoint(0).getLocation());
        assertEquals(new DPoint3(4, 8, 0), drawn.getPoint(1).getLocation());
        assertNull(doc.getDraggedObject());
        // The release at (3.1, 0.1) is within the 0.3 stick distance of the line's end, so the new
        // end snaps to (3, 0).
        drag(0, 3, 3.1f, 0.1f);
        assertEquals(new DPoint3(3, 0, 0), ((MPolyline)doc.getObject(3)).getPoint(1).getLocation());
        // Undo removes only the second drawn line, leaving three objects.
        assertTrue(this.editor.undo());
        assertEquals(3, this.editor.getDocument().getObjectCount());
    }

    @Test
    public void objectToolDragsAHandleAsOneUndoStep() {
        MDocument doc = load(false);
        // Pressing about 0.03 from the end handle drags that handle instead of drawing, so the
        // object count stays 2 and only point 1 moves.
        drag(3.02f, 0.02f, 4, 1);
        assertEquals(2, doc.getObjectCount());
        assertEquals(new DPoint3(4, 1, 0), this.line.getPoint(1).getLocation());
        assertEquals(new DPoint3(0, 0, 0), this.line.getPoint(0).getLocation());
        // The whole drag was a single undo step, so one undo puts the end back at (3, 0).
        assertTrue(this.editor.undo());
        assertEquals(new DPoint3(3, 0, 0), ((MPolyline)this.editor.getDocument().getObject(1)).getPoint(1).getLocation());
        this.editor.setScreenPointerPos(3.02f, 0.02f, 0);
        this.editor.command(MolEditor.BUTTONDOWN, 0);
        this.editor.setScreenPointerPos(5, 5, 0);
        this.editor.command(MolEditor.POINTERDRAG, 0);
        // Ending the drag with false mid-way, without a button release, leaves no dragged object
        // and the handle where it started.
        this.editor.edit(MolEditor.ENDDRAG, false);
        assertNull(this.editor.getDocument().getDraggedObject());
        assertEquals(new DPoint3(3, 0, 0), ((MPolyline)this.editor.getDocument().getObject(1)).getPoint(1).getLocation());
    }

    @Test
    public void recordedObjectEditsReplayInStep() throws Exception {
        MDocument doc = load(true);
        // The second editor starts from a clone of the same molecule graph, so replayed records
        // apply to matching atoms and objects.
        MolEditor second = editor(new Counter());
        second.edit(MolEditor.SETMOL, (Molecule)doc.cloneDocument().getMainMoleculeGraph());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.editor.setOutput(out);
        // Atom charge edits before and after the object edits check that the object records replay
        // in order with the molecule records around them.
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 0, 1);
        this.editor.edit(MolEditor.SET_OBJECT_LINE_THICKNESS, this.line, 0.2);
        this.editor.edit(MolEditor.SET_OBJECT_COLOR, this.line, new Color(10, 20, 30, 40));
        // Setting a red background and then null must replay to no background.
        this.editor.edit(MolEditor.SET_OBJECT_BG, this.line, Color.red);
        this.editor.edit(MolEditor.SET_OBJECT_BG, this.line, (Color)null);
        // Moving the line to stack position 0 is why the replayed line is read as object 0.
        this.editor.edit(MolEditor.MOVEOBJECTINSTACK, this.line, 0);
        this.editor.abEdit(MolEditor.ATOM_CHARGE, 1, -1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        // Each read consumes one recorded edit; looping until no bytes remain replays all of them.
        while (in.available() > 0) {
            second.read(in);
        }
        MDocument replayed = second.getDocument();
        MPolyline p = (MPolyline)replayed.getObject(0);
        assertEquals(0.2, p.getThickness(), 0);
        // The alpha value 40 must survive the recording as well as the RGB values.
        assertEquals(new Color(10, 20, 30, 40), p.getColor());
        assertNull(p.getBackground());
        assertEquals(1, second.getMol().getAtom(0).getCharge());
        assertEquals(-1, second.getMol().getAtom(1).getCharge());
    }

    @Test
    public void serializedEditorKeepsDocumentSelectionAndUndo() throws Exception {
        load(true);
        this.editor.edit(MolEditor.SELECTALL);
        this.editor.edit(MolEditor.SET_OBJECT_LINE_THICKNESS, this.line, 0.2);
        this.editor.edit(MolEditor.SET_OBJECT_LINE_FLAGS, this.line, 4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The whole editor is written, including its document, selection and undo history.
        out.writeObject(this.editor);
        out.close();
        MolEditor copy = (MolEditor)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, copy.getMol().getAtomCount());
        assertTrue(copy.getSelectionMolecule().contains(copy.getMol().getAtom(0)));
        // The selected object must be the very instance in the copied document, not a separate
        // copy of it.
        assertSame(copy.getDocument().getObject(1), copy.getSelectedMObjects()[0]);
        assertEquals(4, ((MPolyline)copy.getDocument().getObject(1)).getFlags());
        // Two undos revert the flags edit and then the thickness edit, so both return to 0.
        assertTrue(copy.undo());
        assertTrue(copy.undo());
        MPolyline p = (MPolyline)copy.getDocument().getObject(1);
        assertEquals(0, p.getFlags());
        assertEquals(0.0, p.getThickness(), 0);
    }
}
