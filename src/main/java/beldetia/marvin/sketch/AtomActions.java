package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Removes an atom, or adds a branch to it. Loaded by name; "init" brings the editor.
 */
public class AtomActions implements CallbackIface {
    private MolEditor editor;

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            this.editor = (MolEditor)arg;
        } else if (name.equals("remove")) {
            return this.remove((MolAtom)arg);
        } else if (name.equals("branch")) {
            return this.branch((MolAtom)arg);
        }
        return null;
    }

    /**
     * Takes the atom and its bonds out of the molecule and the selection.
     */
    private Boolean remove(MolAtom atom) {
        synchronized (this.editor.getMol().getLock()) {
            this.editor.removeAtomFromSelection(atom);
            ((Molecule)atom.getParent()).removeNode(atom);
        }
        return Boolean.TRUE;
    }

    /**
     * Adds a carbon bonded to the atom in its freest direction, as one undo step: halfway across
     * the widest gap between its bonds, or at 30 degrees when it has none. Answers the number of
     * atoms added.
     */
    private Integer branch(MolAtom atom) {
        if (!this.editor.isBranchable(atom)) {
            return new Integer(0);
        }
        synchronized (this.editor.getMol().getLock()) {
            double angle = atom.getBondCount() == 0?Math.PI / 6.0D:MoleculeGraph.freeAngles(atom, 1)[0];
            Molecule parent = (Molecule)atom.getParent();
            double length = parent.getDesiredLength(atom.getAtno(), 6, 1);
            MolAtom carbon = new MolAtom(6);
            carbon.setXYZ(atom.getX() + length * Math.cos(angle), atom.getY() + length * Math.sin(angle), atom.getZ());
            parent.add(carbon);
            parent.add(new MolBond(atom, carbon, 1));
            atom.valenceCheck();
            carbon.valenceCheck();
        }
        this.editor.historize();
        return new Integer(1);
    }
}
