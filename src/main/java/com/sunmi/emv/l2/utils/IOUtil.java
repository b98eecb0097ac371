package com.sunmi.emv.l2.utils;

import android.os.SystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class IOUtil {

    private IOUtil() {
        throw new AssertionError("create instance of IOUtil is prohibited");
    }

    /**
     * Sleeps without throwing; an interrupt is kept pending for the caller.
     */
    public static void delay(long millis) {
        SystemClock.sleep(millis);
    }

    /**
     * The full stack trace as text; null gives "".
     */
    public static String exception2String(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        // Through printStackTrace, causes and suppressed exceptions are included in the text.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
