package com.sunmi.emv.l2.utils;

import java.util.Locale;

public final class Utility {

    private Utility() {
        throw new AssertionError("create instance of Utility is prohibited");
    }

    /**
     * String.format with the English locale, so digits stay ASCII whatever the device locale.
     */
    public static String formatMsgWithEnglishLocale(String format, Object... args) {
        // The decimal separator is also '.': %.2f of 1.5 gives 1.50 on any device.
        return String.format(Locale.ENGLISH, format, args);
    }
}
