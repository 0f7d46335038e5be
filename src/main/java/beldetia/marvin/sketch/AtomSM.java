package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The atom tool.
 */
public class AtomSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    private MolAtom atom;

    AtomSM(MolEditor editor, MolAtom atom) {
        super(editor);
        this.atom = atom;
    }

    MolAtom a() {
        return this.atom;
    }

    Molecule b_() {
        return (Molecule)this.atom.getParent();
    }
}
