/*
 * Keeps a document's objects in painting order, with the main molecule wrapped in an
 * MChemicalStruct entry of that list that the struct field also points to. The focus,
 * text-selection holder, dragged object and highlighted object refer to list members, and
 * removeObject and clear reset them. Copies of single objects or of the whole document go through
 * Java serialization. calcCenter, transform and selectAllObjects loop over every listed object.
 */
package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * An ordered list of objects; the main structure is one of them, wrapped in an MChemicalStruct.
 */
public class MDocument implements Serializable {
    private static final long serialVersionUID = 1L;
    private Vector objects = new Vector();
    private MChemicalStruct struct;
    private MObject focus;
    private MObject objectContainingSelection;
    private MObject draggedObject;
    private MObject highlighted;

    public MDocument(MoleculeGraph main) {
        this.struct = new MChemicalStruct(main);
        this.objects.addElement(this.struct);
        main.document = this;
    }

    /**
     * A document around doc's structure (which keeps its own document) with copies of its other
     * objects.
     */
    public MDocument(MDocument doc) {
        // The focus, selection holder, dragged and highlighted references stay null in the new
        // document.
        this.struct = new MChemicalStruct(doc.getMainMoleculeGraph());
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject object = doc.getObject(i);
            this.objects.addElement(object == doc.struct?this.struct:copyOf(object));
        }
    }

    /**
     * A deep copy through serialization.
     */
    static Object copyOf(Object object) {
        // Anything the object references is written too. A non-serializable member raises an
        // IOException, which becomes an IllegalStateException carrying only its message, and
        // transient fields come back at their default values.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return this.struct.getMoleculeGraph();
    }

    public void setMainMoleculeGraph(MoleculeGraph main) {
        MChemicalStruct struct = new MChemicalStruct(main);
        // The new struct takes the old one's place, so painting order is kept. The old struct must
        // still be in the list: otherwise indexOf gives -1 and setElementAt throws.
        this.objects.setElementAt(struct, this.objects.indexOf(this.struct));
        this.struct = struct;
        main.document = this;
    }

    /**
     * Puts the structure last, where it is painted on top.
     */
    public void moveMainMoleculeGraphToFront() {
        // Removes the first occurrence, then appends, so the structure is painted after every
        // other object.
        this.objects.removeElement(this.struct);
        this.objects.addElement(this.struct);
    }

    public Molecule getPrimaryMolecule() {
        return (Molecule)this.getMainMoleculeGraph();
    }

    public int getObjectCount() {
        return this.objects.size();
    }

    public MObject getObject(int i) {
        return (MObject)this.objects.elementAt(i);
    }

    public int indexOf(MObject object) {
        return this.objects.indexOf(object);
    }

    public void addObject(MObject object) {
        this.objects.addElement(object);
    }

    /**
     * A removed object is no longer the focus, the holder of the text selection, the dragged or
     * the highlighted object.
     */
    public void removeObject(MObject object) {
        this.objects.removeElement(object);
        // Compared by identity; each reference is reset only when it pointed at the removed
        // object.
        this.focus = this.focus == object?null:this.focus;
        this.objectContainingSelection = this.objectContainingSelection == object?null:this.objectContainingSelection;
        this.draggedObject = this.draggedObject == object?null:this.draggedObject;
        this.highlighted = this.highlighted == object?null:this.highlighted;
    }

    /**
     * Moves the object to position index in the painting order.
     */
    public void moveObject(MObject object, int index) {
        // removeElement returns false for an object not in the list, so nothing is inserted then.
        // The index is clamped to the list size after removal. Example: moving the first of 3
        // objects to 10 clamps to 2 and makes it last, and a negative index puts it first.
        if (this.objects.removeElement(object)) {
            this.objects.insertElementAt(object, Math.max(0, Math.min(index, this.objects.size())));
        }
    }

    public void removeAtom(MolAtom atom) {
        this.getMainMoleculeGraph().removeNode(atom);
    }

    public boolean isEmpty() {
        // An empty list counts as empty. MObject's own isEmpty returns false, so an object that
        // does not override it keeps the document non-empty.
        for (int i = 0; i < this.objects.size(); ++i) {
            if (!this.getObject(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        // The same struct object stays as the only entry, with its molecule graph emptied rather
        // than replaced.
        this.getMainMoleculeGraph().removeAll();
        this.objects.removeAllElements();
        this.objects.addElement(this.struct);
        this.focus = null;
        this.objectContainingSelection = null;
        this.draggedObject = null;
        this.highlighted = null;
    }

    public MDocument cloneDocument() {
        // Everything is written to a single stream, so references shared inside the document are
        // still shared in the clone. For example, a focus that pointed at a listed object points
        // at that object's copy.
        return (MDocument)copyOf(this);
    }

    /**
     * The centre of the box around the atoms and object points, (0, 0, 0) when there is none.
     */
    public DPoint3 calcCenter() {
        // Minimum slots start at MAX_VALUE and maximum slots at -MAX_VALUE, so the first point
        // replaces both. With no points, box[0] stays above box[3] and the origin is returned.
        // Objects with no points add nothing. Example: points (0,0,0) and (2,4,0) give the centre
        // (1,2,0).
        double[] box = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < this.objects.size(); ++i) {
            MObject object = this.getObject(i);
            for (int j = 0; j < object.getPointCount(); ++j) {
                MPoint point = object.getPoint(j);
                double[] p = new double[]{point.getX(), point.getY(), point.getZ()};
                for (int k = 0; k < 3; ++k) {
                    box[k] = Math.min(box[k], p[k]);
                    box[k + 3] = Math.max(box[k + 3], p[k]);
                }
            }
        }
        return box[0] > box[3]?new DPoint3():new DPoint3((box[0] + box[3]) / 2.0D, (box[1] + box[4]) / 2.0D, (box[2] + box[5]) / 2.0D);
    }

    public void transform(CTransform3D t) {
        for (int i = 0; i < this.objects.size(); ++i) {
            this.getObject(i).transform(t);
        }
    }

    /**
     * Flag 1 tells that the document is a lone object beside an empty structure; it moves with
     * the fragment like any other content.
     */
    public void transform(CTransform3D t, int flags) {
        // The flags argument is not read; every object gets the same transform as in transform(t).
        this.transform(t);
    }

    public void selectAllObjects(boolean selected) {
        for (int i = 0; i < this.objects.size(); ++i) {
            this.getObject(i).setSelected(selected);
        }
    }

    public MObject getObjectContainingSelection() {
        return this.objectContainingSelection;
    }

    public void setObjectContainingSelection(MObject object) {
        this.objectContainingSelection = object;
    }

    public MObject getFocus() {
        return this.focus;
    }

    public void setFocus(MObject object) {
        this.focus = object;
    }

    public MObject getDraggedObject() {
        return this.draggedObject;
    }

    public void setDraggedObject(MObject object) {
        this.draggedObject = object;
    }

    public void highlight(MObject object) {
        this.highlighted = object;
    }

    public MObject getHighlighted() {
        return this.highlighted;
    }

    public void unhighlightAll() {
        this.highlighted = null;
    }
}
