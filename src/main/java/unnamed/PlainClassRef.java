/*
 * Wraps a Java class as a ClassReference whose equality and hash follow the wrapped Class
 * directly. toString adds a note that Kotlin reflection is not available.
 */
package unnamed;

public final class PlainClassRef implements ClassReference {
    public final Class<?> jClass;

    public PlainClassRef(Class<?> jClass) {
        this.jClass = jClass;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof PlainClassRef) && this.jClass.equals(((PlainClassRef) obj).jClass);
    }

    @Override
    public final int hashCode() {
        return this.jClass.hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }
}
