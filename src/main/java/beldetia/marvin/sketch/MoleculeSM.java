package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * The template tool.
 */
public class MoleculeSM extends SketchMode {
    private static final long serialVersionUID = 1L;
    private Molecule template;

    MoleculeSM(MolEditor editor, Molecule template) {
        super(editor);
        this.template = template;
    }

    Molecule b_() {
        return this.template;
    }

    /**
     * Moves the piece so that its location is at pos.
     */
    static void a(DPoint3 pos, Molecule piece) {
        piece.moveTo(pos);
    }

    /**
     * A working copy of the template, inside a copy of its document when it has one.
     */
    static Molecule b(Molecule template) {
        MDocument doc = template.getDocument();
        if (doc != null) {
            return (Molecule)doc.cloneDocument().getMainMoleculeGraph();
        }
        return template.cloneMolecule();
    }
}
