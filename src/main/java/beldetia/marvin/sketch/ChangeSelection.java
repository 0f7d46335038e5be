/*
 * Applies the element or bond flags of a one-atom or one-bond piece to the selected atoms or bonds
 * whose value differs, and reports whether anything changed. The editor must send "init" before
 * "changeSelection", since the editor field is used unchecked. A piece that is neither an atom nor
 * a bond changes nothing and gives FALSE.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Applies a new atom or bond tool to the selection. Loaded by name; "init" brings the editor.
 */
public class ChangeSelection implements CallbackIface {
    private MolEditor editor;

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            this.editor = (MolEditor)arg;
        } else if (name.equals("changeSelection")) {
            return this.changeSelection((Molecule)arg);
        }
        return null;
    }

    /**
     * An atom piece gives the selected atoms its element, a bond piece gives the selected bonds
     * its flags. TRUE when something changed.
     */
    private Boolean changeSelection(Molecule piece) {
        MolEditor editor = this.editor;
        boolean changed = false;
        // Holding the molecule's lock keeps other lock holders out while the selection is
        // rewritten.
        synchronized (editor.getMol().getLock()) {
            MoleculeGraph selection = editor.getSelectionMolecule();
            if (piece.isAtom()) {
                int atno = piece.getAtom(0).getAtno();
                for (int i = 0; i < selection.getAtomCount(); ++i) {
                    MolAtom atom = selection.getAtom(i);
                    if (atom.getAtno() != atno) {
                        // The groups holding the atom are dissolved before its element changes.
                        editor.ungroupSgroupOf(atom);
                        atom.setAtno(atno);
                        atom.valenceCheck();
                        changed = true;
                    }
                }
            } else if (piece.isBond()) {
                int flags = piece.getBond(0).getFlags();
                for (int i = 0; i < selection.getBondCount(); ++i) {
                    MolBond bond = selection.getBond(i);
                    if (bond.getFlags() != flags) {
                        editor.ungroupSgroupOf(bond);
                        // The valence check uses newBond's atoms because setBondFlags answers the
                        // bond to use afterward, which need not be the old object.
                        MolBond newBond = editor.setBondFlags(bond, flags);
                        newBond.getAtom1().valenceCheck();
                        newBond.getAtom2().valenceCheck();
                        changed = true;
                    }
                }
            }
        }
        return changed?Boolean.TRUE:Boolean.FALSE;
    }
}
