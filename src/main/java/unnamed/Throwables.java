/*
 * Looks up, once at class load, Throwable's public addSuppressed method that takes a single
 * Throwable, and keeps it in addSuppressedMethod; it stays null if no such method exists.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class Throwables {
    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        methods.getClass();
        int length = methods.length;
        int i = 0;
        Method method;
        // look for Throwable.addSuppressed(Throwable)
        while (true) {
            // Reset on each pass so that running off the end of the array leaves null rather than
            // the last method examined.
            method = null;
            if (i >= length) {
                break;
            }
            method = methods[i];
            if (VpnHelper.equalsNullSafe(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                parameterTypes.getClass();
                Object parameterType = null;
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                }
                // A method named addSuppressed with any other parameter list is skipped.
                if (VpnHelper.equalsNullSafe(parameterType, Throwable.class)) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;
        for (Method candidate : methods) {
            if (VpnHelper.equalsNullSafe(candidate.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
