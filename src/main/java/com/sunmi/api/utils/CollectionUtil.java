package com.sunmi.api.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null-or-empty checks; each overload is true for null or size 0.
 */
public final class CollectionUtil {

    private CollectionUtil() {
        throw new AssertionError("create instance of CollectionUtil is prohibited");
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(byte[] a) {
        return a == null || a.length == 0;
    }

    public static <T> boolean isEmpty(T[] a) {
        return a == null || a.length == 0;
    }
}
