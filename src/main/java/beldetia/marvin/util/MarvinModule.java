package beldetia.marvin.util;

/**
 * Loads optional modules by name.
 */
public class MarvinModule {
    /**
     * A new instance of beldetia.marvin.&lt;name&gt; made with its no-argument constructor, or null
     * when that class is missing or cannot be made.
     */
    public static Object load(String name, CallbackIface iface) {
        try {
            return Class.forName("beldetia.marvin." + name).newInstance();
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }
}
