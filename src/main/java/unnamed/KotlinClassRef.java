package unnamed;

import java.util.ArrayList;

/**
 * Equality and hashCode both go through ApiUtils.boxedClass, so the two must stay in step.
 */
public final class KotlinClassRef implements ClassReference {
    public final Class<?> jClass;

    public KotlinClassRef(Class<?> jClass) {
        this.jClass = jClass;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof KotlinClassRef) && ApiUtils.boxedClass(this).equals(ApiUtils.boxedClass((KotlinClassRef) obj));
    }

    @Override
    public final int hashCode() {
        return ApiUtils.boxedClass(this).hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }
}
