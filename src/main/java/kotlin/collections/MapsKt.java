package kotlin.collections;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry points that pass each argument unchanged to MapsKt__MapsKt or MapsKt__MapsJVMKt.
 * They add no checks or logic of their own, so behavior on empty or duplicate input is whatever
 * those classes do.
 */
public final class MapsKt extends MapsKt___MapsKt {
    @NotNull
    public static Map build(@NotNull Map map) {
        return MapsKt__MapsJVMKt.build(map);
    }

    @NotNull
    public static Map createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    @NotNull
    public static Map createMapBuilder(int i) {
        return MapsKt__MapsJVMKt.createMapBuilder(i);
    }

    @NotNull
    public static Map emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static Object getValue(@NotNull Map map, Object obj) {
        return MapsKt__MapsKt.getValue(map, obj);
    }

    @NotNull
    public static HashMap hashMapOf(@NotNull Pair... pairArr) {
        return MapsKt__MapsKt.hashMapOf(pairArr);
    }

    /**
     * Forwards the expected entry count unchanged; any sizing rule is applied by
     * MapsKt__MapsJVMKt.
     */
    public static int mapCapacity(int i) {
        return MapsKt__MapsJVMKt.mapCapacity(i);
    }

    @NotNull
    public static Map mapOf(@NotNull Pair pair) {
        return MapsKt__MapsJVMKt.mapOf(pair);
    }

    @NotNull
    public static Map mapOf(@NotNull Pair... pairArr) {
        return MapsKt__MapsKt.mapOf(pairArr);
    }

    @NotNull
    public static Map mutableMapOf(@NotNull Pair... pairArr) {
        return MapsKt__MapsKt.mutableMapOf(pairArr);
    }

    @NotNull
    public static Map plus(@NotNull Map map, @NotNull Pair pair) {
        return MapsKt__MapsKt.plus(map, pair);
    }

    @NotNull
    public static Map toMap(@NotNull Iterable iterable) {
        return MapsKt__MapsKt.toMap(iterable);
    }

    @NotNull
    public static Map toMap(@NotNull Map map) {
        return MapsKt__MapsKt.toMap(map);
    }

    @NotNull
    public static Map toMutableMap(@NotNull Map map) {
        return MapsKt__MapsKt.toMutableMap(map);
    }
}
