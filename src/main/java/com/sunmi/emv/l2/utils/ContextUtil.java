package com.sunmi.emv.l2.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Holds the application context. The host calls init once before using the EMV layer.
 */
public final class ContextUtil {

    /**
     * volatile, so a context set on one thread is seen by all others.
     */
    private static volatile Context sContext;

    private ContextUtil() {
        throw new AssertionError("create instance of ContextUtil is prohibited");
    }

    public static void init(Context context) {
        // Stores the application context rather than the one passed in. A null context throws
        // NullPointerException here.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * True when the host application is debuggable.
     */
    public static boolean isDebug() {
        Context context = sContext;
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int dp2px(Context context, float dp) {
        // The +0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
