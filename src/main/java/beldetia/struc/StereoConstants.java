package beldetia.struc;

/**
 * Stereo constants shared by the structure classes and the editor.
 */
public interface StereoConstants {
}
