/*
 * Loads the native libraries when the class is first initialized and gives subclasses a typed
 * getInstance, which passes the class to SingletonManager and casts the result.
 */
package com.sunmi.api;

import com.sunmi.api.utils.SystemPropertiesUtil;

/**
 * BaseManager abstraction class to implement singleton pattern
 */
public abstract class BaseManager {

    private static final String TAG = "L2BaseManager";

    static {
        System.loadLibrary("sunmiapijni");
        // The second library loads only when this property reads exactly 1; if it is absent, the
        // default 0 skips it.
        int isSupportDev = SystemPropertiesUtil.getInt("ro.sunmi.extdev", 0);
        if (isSupportDev == 1) {
            System.loadLibrary("smextdevjni");
        }
    }

    protected static <T extends BaseManager> T getInstance(Class<T> cls) {
        return (T) SingletonManager.getObjectInstance(cls);
    }

}
