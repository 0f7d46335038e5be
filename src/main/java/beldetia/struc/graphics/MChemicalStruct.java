/*
 * Wraps a MoleculeGraph as a document object whose points, selection and transforms act on the
 * atoms of the graph's union, not on the graph alone. Emptiness comes from the graph itself.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

/**
 * The document object that holds a structure. Its points are the atoms.
 */
public class MChemicalStruct extends MObject {
    private static final long serialVersionUID = 1L;
    private MoleculeGraph graph;

    public MChemicalStruct(MoleculeGraph graph) {
        this.graph = graph;
    }

    public MoleculeGraph getMoleculeGraph() {
        return this.graph;
    }

    public boolean isEmpty() {
        return this.graph.isEmpty();
    }

    public void setSelected(boolean selected) {
        // The object's own flag is set first, then every atom of the union takes the same state,
        // so selecting the structure marks all its atoms.
        super.setSelected(selected);
        MoleculeGraph union = this.graph.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); ++i) {
            union.getAtom(i).setSelected(selected);
        }
    }

    public int getPointCount() {
        // Counts the union's atoms, so getPoint indices run over the union in its atom order.
        return this.graph.getGraphUnion().getAtomCount();
    }

    public MPoint getPoint(int i) {
        // A new MPoint is built from the atom's location on each call.
        return new MPoint(this.graph.getGraphUnion().getAtom(i).getLocation());
    }

    public void transform(CTransform3D t) {
        // Moves the union's atoms in place.
        this.graph.getGraphUnion().transform(t);
    }
}
