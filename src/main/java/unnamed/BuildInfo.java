/*
 * Reads Android's SDK_INT once by reflection at class load, so loading never fails where that
 * class is absent; a failed lookup, a non-Integer value, or a value of zero or below leaves
 * SDK_INT null.
 */
package unnamed;

public abstract class BuildInfo {
    public static final Integer SDK_INT;

    static {
        Integer num;
        try {
            Object it = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (it instanceof Integer) {
                num = (Integer) it;
            } else {
                num = null;
            }
        } catch (Throwable t) {
            num = null;
        }
        Integer it2 = num;
        if (it2 == null || it2.intValue() <= 0) {
            it2 = null;
        }
        SDK_INT = it2;
    }
}
