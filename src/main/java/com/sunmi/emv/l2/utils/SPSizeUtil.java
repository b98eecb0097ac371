package com.sunmi.emv.l2.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Sizes the native struct that a bean mirrors, from the bean's declared fields.
 */
public final class SPSizeUtil {

    private SPSizeUtil() {
        throw new AssertionError("create instance of SPSizeUtil is prohibited");
    }

    /**
     * Sum of the instance fields' sizes: a primitive counts its byte size, a primitive array its
     * actual length times the element size, and any other object is sized the same way. Null
     * gives 0.
     */
    public static int getBeanSize(Object bean) {
        if (bean == null) {
            return 0;
        }
        int size = 0;
        // Only fields declared on the class itself count; superclass fields are not included. No
        // padding is added, so a byte and an int give 5, not 8.
        for (Field field : bean.getClass().getDeclaredFields()) {
            // Synthetic fields such as an inner class's reference to its outer instance are
            // skipped. Otherwise the outer object would be sized too.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Class<?> type = field.getType();
            if (type.isPrimitive()) {
                size += primitiveSize(type);
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(bean);
                // A null array or object counts 0 whatever its declared type.
                if (value == null) {
                    continue;
                }
                if (type.isArray() && type.getComponentType().isPrimitive()) {
                    size += Array.getLength(value) * primitiveSize(type.getComponentType());
                } else {
                    // Arrays of objects declare no fields and so count 0. Other objects are summed
                    // recursively.
                    size += getBeanSize(value);
                }
            } catch (IllegalAccessException e) {
                LogUtil.e("SPSizeUtil", "getBeanSize: " + e.getMessage());
            }
        }
        return size;
    }

    private static int primitiveSize(Class<?> type) {
        if (type == long.class || type == double.class) {
            return 8;
        }
        if (type == int.class || type == float.class) {
            return 4;
        }
        if (type == short.class || type == char.class) {
            return 2;
        }
        // boolean and byte both count 1.
        return 1;
    }
}
