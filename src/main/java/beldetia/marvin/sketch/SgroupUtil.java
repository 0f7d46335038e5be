/*
 * Answers named calls from the editor: "init" stores the editor, and must come first because every
 * other name reads the molecule through it. Any other name runs its operation while holding the
 * molecule's lock, then drops from the selection the atoms the molecule no longer contains. That
 * cleanup runs even for an unknown name, which answers FALSE.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * The sgroup module: contracts, expands, ungroups and removes the sgroups of the editor's
 * molecule. Each call answers TRUE when something changed. Atoms that left the molecule leave
 * the selection.
 */
public class SgroupUtil implements CallbackIface {
    private MolEditor editor;

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            this.editor = (MolEditor)arg;
            return null;
        }
        Molecule mol = this.editor.getMol();
        boolean changed = false;
        synchronized (mol.getLock()) {
            if (name.equals("contractAll")) {
                // Walks from the last index down, so that if a step takes an sgroup out of the
                // list, the indices still to visit stay valid.
                for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
                    if (mol.getSgroup(i) instanceof SuperatomSgroup) {
                        // The OR keeps changed true once any contraction reports a change, while
                        // every later group is still tried.
                        changed |= ((SuperatomSgroup)mol.getSgroup(i)).contract();
                    }
                }
            } else if (name.equals("expandOrUngroupAll")) {
                // The argument must be an Integer. Any value other than SGROUP_EXPAND_ALL ungroups
                // instead of expanding.
                boolean expand = ((Integer)arg).intValue() == MolEditor.SGROUP_EXPAND_ALL;
                for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
                    Sgroup sgroup = mol.getSgroup(i);
                    if (expand && sgroup instanceof SuperatomSgroup) {
                        changed |= ((SuperatomSgroup)sgroup).expand();
                    } else if (!expand && (sgroup instanceof SuperatomSgroup || sgroup instanceof MultipleSgroup)) {
                        // Ungrouping reports no result, so it always counts as a change.
                        ungroup(sgroup);
                        changed = true;
                    }
                }
            } else if (name.equals("editSgroup")) {
                // args[0] is the operation and args[1] an atom index into the graph union. When no
                // sgroup holds that atom, the answer is FALSE.
                int[] args = (int[])arg;
                Sgroup sgroup = mol.findSgroupOf(mol.getGraphUnion().getAtom(args[1]));
                changed = sgroup != null && this.edit(mol, sgroup, args[0]);
            }
            MoleculeGraph selection = this.editor.getSelectionMolecule();
            // Walks backward because removing an atom from the selection can shrink it under the
            // loop.
            for (int i = selection.getAtomCount() - 1; i >= 0; --i) {
                if (!mol.contains(selection.getAtom(i))) {
                    this.editor.removeAtomFromSelection(selection.getAtom(i));
                }
            }
        }
        return changed?Boolean.TRUE:Boolean.FALSE;
    }

    private boolean edit(Molecule mol, Sgroup sgroup, int op) {
        switch (op) {
        case MolEditor.SGROUP_CONTRACT:
            return sgroup instanceof SuperatomSgroup && ((SuperatomSgroup)sgroup).contract();
        case MolEditor.SGROUP_EXPAND:
            return sgroup instanceof SuperatomSgroup && ((SuperatomSgroup)sgroup).expand();
        case MolEditor.SGROUP_UNGROUP:
            ungroup(sgroup);
            return true;
        case MolEditor.SGROUP_REMOVE:
            // A contracted superatom is removed through its single super atom. Any other group has
            // its member atoms removed one by one, last first.
            if (sgroup instanceof SuperatomSgroup && !((SuperatomSgroup)sgroup).isExpanded()) {
                mol.removeNode(((SuperatomSgroup)sgroup).getSuperAtom());
            } else {
                for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
                    mol.removeNode(sgroup.getAtom(i));
                }
            }
            return true;
        // An unknown operation changes nothing.
        default:
            return false;
        }
    }

    /**
     * Dissolves the group, expanded first when contracted; its atoms stay.
     */
    static void ungroup(Sgroup sgroup) {
        Molecule parent = sgroup.getParentMolecule();
        if (sgroup instanceof SuperatomSgroup) {
            ((SuperatomSgroup)sgroup).expand();
        }
        // Clears each atom's membership in the group, last atom first.
        for (int i = sgroup.getAtomCount() - 1; i >= 0; --i) {
            parent.setSgroupParent(sgroup.getAtom(i), sgroup, false);
        }
    }
}
