package beldetia.marvin.sketch;

import beldetia.struc.MObject;

import java.io.Serializable;

/**
 * Names the type of a graphic object (its class name without the package) and the tool module
 * for that type: MObjectSM serves every type.
 */
public class MObjectPlugger implements Serializable {
    private static final long serialVersionUID = 1L;

    String getType(MObject object) {
        String name = object.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    String getModuleName(String type) {
        return "MObjectSM";
    }
}
