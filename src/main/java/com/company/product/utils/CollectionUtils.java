package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Short helpers to build and test collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** A new modifiable list holding the given items. */
    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items) {
        ArrayList<T> list = new ArrayList<>(items == null ? 0 : items.length);
        if (items != null) {
            Collections.addAll(list, items);
        }
        return list;
    }

    /** A new modifiable list holding the items of the collection (empty for null). */
    public static <T> ArrayList<T> arl(Collection<? extends T> items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /** A new modifiable list of the given items; same as {@link #arl(Object[])}, for mixed subtypes. */
    @SafeVarargs
    public static <T> List<T> arlm(T... items) {
        return arl(items);
    }

    /** The arguments as an array. */
    @SafeVarargs
    public static <T> T[] ar(T... items) {
        return items;
    }

    /** A new insertion-ordered set of the given items. */
    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        Set<T> set = new LinkedHashSet<>();
        if (items != null) {
            Collections.addAll(set, items);
        }
        return set;
    }

    /**
     * A new insertion-ordered map from alternating keys and values: map(k1, v1, k2, v2, ...).
     * The map is raw, so it can be assigned to a map of any key and value types.
     */
    @SuppressWarnings("rawtypes")
    public static Map map(Object... keysAndValues) {
        return lmap(keysAndValues);
    }

    /** Like {@link #map(Object...)}, typed as a LinkedHashMap. */
    @SuppressWarnings("unchecked")
    public static <K, V> LinkedHashMap<K, V> lmap(Object... keysAndValues) {
        if (keysAndValues != null && keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        LinkedHashMap<K, V> map = new LinkedHashMap<>();
        if (keysAndValues != null) {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
            }
        }
        return map;
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotNullAndNotEmpty(Collection<?> c) {
        return !isNullOrEmpty(c);
    }

    public static boolean isNotNullAndNotEmpty(Map<?, ?> m) {
        return !isNullOrEmpty(m);
    }

    public static boolean isNotNullAndNotEmpty(Object[] a) {
        return !isNullOrEmpty(a);
    }

    /** The items joined with ", "; "" for null. */
    public static String toString(Collection<?> items) {
        if (items == null) {
            return "";
        }
        return items.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    public static String toString(Object[] items) {
        return items == null ? "" : toString(Arrays.asList(items));
    }

    /** One item per line, for logs. */
    public static String toPrettyString(Collection<?> items) {
        if (items == null) {
            return "";
        }
        return items.stream().map(String::valueOf).collect(Collectors.joining(",\n  ", "[\n  ", "\n]"));
    }

    /** True when both hold the same items in the same order; two nulls are equal. */
    public static boolean equals(Collection<?> a, Collection<?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        return new ArrayList<>(a).equals(new ArrayList<>(b));
    }

    /** The values of the map for the given keys, in the keys' order; missing keys are skipped. */
    public static <K, V> List<V> collect(Map<K, ? extends V> map, Collection<? extends K> keys) {
        List<V> result = new ArrayList<>();
        if (map == null || keys == null) {
            return result;
        }
        for (K key : keys) {
            V value = map.get(key);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /** The map with keys and values swapped; of equal values the last key wins. */
    public static <K, V> Map<V, K> invert(Map<K, V> map) {
        Map<V, K> result = new HashMap<>();
        if (map != null) {
            for (Map.Entry<K, V> e : map.entrySet()) {
                result.put(e.getValue(), e.getKey());
            }
        }
        return result;
    }

    /** The same items as a list of a supertype. */
    public static <T> List<T> convertFrom(Collection<? extends T> items) {
        return items == null ? null : new ArrayList<>(items);
    }

}
