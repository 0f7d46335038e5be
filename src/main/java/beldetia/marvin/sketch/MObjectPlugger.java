package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * Names the type of a graphic object and the tool module for that type.
 */
public class MObjectPlugger {
    String a(MObject object) {
        return null;
    }

    String e(String type) {
        return null;
    }
}
