package kotlin.collections;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry points that forward every call unchanged to SetsKt__SetsKt or SetsKt__SetsJVMKt.
 * Any rule for empty or duplicate elements comes from those classes.
 */
public final class SetsKt extends SetsKt___SetsKt {
    @NotNull
    public static Set build(@NotNull Set set) {
        return SetsKt__SetsJVMKt.build(set);
    }

    @NotNull
    public static Set createSetBuilder() {
        return SetsKt__SetsJVMKt.createSetBuilder();
    }

    @NotNull
    public static Set createSetBuilder(int i) {
        return SetsKt__SetsJVMKt.createSetBuilder(i);
    }

    @NotNull
    public static Set emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    @NotNull
    public static HashSet hashSetOf(@NotNull Object... objArr) {
        return SetsKt__SetsKt.hashSetOf(objArr);
    }

    @NotNull
    public static Set mutableSetOf(@NotNull Object... objArr) {
        return SetsKt__SetsKt.mutableSetOf(objArr);
    }

    /**
     * The single-element overload goes to the JVM-specific class, while the varargs form below
     * goes to SetsKt__SetsKt.
     */
    @NotNull
    public static Set setOf(Object obj) {
        return SetsKt__SetsJVMKt.setOf(obj);
    }

    @NotNull
    public static Set setOf(@NotNull Object... objArr) {
        return SetsKt__SetsKt.setOf(objArr);
    }
}
