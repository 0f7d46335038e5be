package beldetia.struc;

/**
 * Stereo constants shared by the structure classes and the editor.
 */
public interface StereoConstants {
    /**
     * The R configuration of a stereo centre, for MoleculeGraph.setChirality.
     */
    int CHIRALITY_R = 1;
    /**
     * The S configuration of a stereo centre, for MoleculeGraph.setChirality.
     */
    int CHIRALITY_S = 2;
}
