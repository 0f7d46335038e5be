package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * The atom map module: "init" takes the editor, "mapAtoms" maps (MAPATOMS) or unmaps
 * (UNMAPATOMS) the selected atoms, or all atoms when none is selected, and answers whether a map
 * changed.
 */
public class AtomMapper implements CallbackIface {
    private MolEditor editor;

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            this.editor = (MolEditor)arg;
        } else if (name.equals("mapAtoms")) {
            return Boolean.valueOf(this.mapAtoms(((Integer)arg).intValue()));
        }
        return null;
    }

    /**
     * MAPATOMS gives each unmapped atom, in the molecule's atom order, the lowest free map number;
     * UNMAPATOMS sets every map to 0.
     */
    private boolean mapAtoms(int op) {
        boolean changed = false;
        synchronized (this.editor.getMol().getLock()) {
            MoleculeGraph selection = this.editor.getSelectionMolecule();
            MoleculeGraph union = this.editor.getMol().getGraphUnion();
            for (int i = 0; i < union.getAtomCount(); ++i) {
                MolAtom atom = union.getAtom(i);
                boolean inScope = selection.isEmpty() || selection.contains(atom);
                if (inScope && op == MolEditor.MAPATOMS && atom.getAtomMap() == 0) {
                    atom.setAtomMap(this.editor.findFreeAtomMap());
                    changed = true;
                } else if (inScope && op == MolEditor.UNMAPATOMS && atom.getAtomMap() != 0) {
                    atom.setAtomMap(0);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
