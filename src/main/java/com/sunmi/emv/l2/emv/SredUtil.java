package com.sunmi.emv.l2.emv;

import android.os.Bundle;

import com.sunmi.emv.l2.pref.PreferencesUtil;

/**
 * Secure reading and exchange of data (SRED): while it is on, the clear PAN is not handed to the
 * host. The host turns it on with "sred": true in its Reserved configuration; masking uses
 * maskPan's defaults.
 */
final class SredUtil {

    private SredUtil() {
        throw new AssertionError("create instance of SredUtil is prohibited");
    }

    static boolean getSred() {
        // Absent from the Reserved configuration means false.
        return PreferencesUtil.getSystemReservedConfig("sred", Boolean.class, false);
    }

    /**
     * The masking parameters (encMaskStart, encMaskEnd, encMaskWord); never null.
     */
    static Bundle getAccountDataSecParamBundle() {
        // A new, empty Bundle is returned on every call, so changes made by one caller never reach
        // the next.
        return new Bundle();
    }
}
