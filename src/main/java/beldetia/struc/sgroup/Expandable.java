package beldetia.struc.sgroup;

/**
 * An sgroup that can be shown contracted to one atom or expanded.
 */
public interface Expandable {
    boolean isExpanded();
}
