/*
 * Passes error and info messages, with their tag, directly to android.util.Log, adding no
 * filtering or formatting.
 */
package com.sunmi.emv.l2.utils;

import android.util.Log;

/**
 * Log facade for the EMV layer.
 */
public final class LogUtil {

    private LogUtil() {
        throw new AssertionError("create instance of LogUtil is prohibited");
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
