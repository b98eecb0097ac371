package com.sunmi.api.utils;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties; never throws.
 */
public final class SystemPropertiesUtil {

    private SystemPropertiesUtil() {
        throw new AssertionError("create instance of SystemPropertiesUtil is prohibited");
    }

    public static int getInt(String key, int def) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method getInt = cls.getMethod("getInt", String.class, int.class);
            return (int) getInt.invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }
}
