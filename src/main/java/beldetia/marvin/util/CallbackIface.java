package beldetia.marvin.util;

/**
 * A named call with one argument, answered with one object.
 */
public interface CallbackIface {
    Object callback(String name, Object arg);
}
