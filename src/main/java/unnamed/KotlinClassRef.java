package unnamed;

import java.util.ArrayList;

/**
 * Equality and hashCode both go through JsonUtils.boxedClass, so the two must stay in step.
 */
public final class KotlinClassRef implements ClassReference {
    public final Class<?> jClass;

    static {
        Iterable classes = ListUtils.listOf(new Class[]{Supplier.class, Function1.class, Function2.class, Function3.class, Function4.class, Function5.class, Function6.class, Function7.class, Function8.class, Function9.class, Function10.class, Function11.class, Function12.class, Function13.class, Function14.class, Function15.class, Function16.class, Function17.class, Function18.class, Function19.class, Function20.class, Function21.class, Function22.class});
        ArrayList arrayList = new ArrayList<>(Lists.copyOf(classes));
        int i = 0;
        // Supplier gets index 0 and FunctionN gets index N, up to 22. The exception fires only if
        // the counter wraps past Integer.MAX_VALUE.
        for (Object next : classes) {
            int nextIndex = i + 1;
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            arrayList.add(new Pair((Class) next, Integer.valueOf(i)));
            i = nextIndex;
        }
        MapsKt.toMap(arrayList);
    }

    public KotlinClassRef(Class<?> jClass) {
        this.jClass = jClass;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof KotlinClassRef) && JsonUtils.boxedClass(this).equals(JsonUtils.boxedClass((KotlinClassRef) obj));
    }

    @Override
    public final int hashCode() {
        return JsonUtils.boxedClass(this).hashCode();
    }

    @Override
    public final String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }
}
