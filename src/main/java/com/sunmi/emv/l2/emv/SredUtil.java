package com.sunmi.emv.l2.emv;

import android.os.Bundle;

/**
 * Secure reading and exchange of data (SRED): while it is on, the clear PAN is not handed to the
 * host. This host does not run in SRED mode, so the PAN goes out clear and masking, where asked
 * for, uses maskPan's defaults.
 */
final class SredUtil {

    private SredUtil() {
        throw new AssertionError("create instance of SredUtil is prohibited");
    }

    static boolean getSred() {
        return false;
    }

    /**
     * The masking parameters (encMaskStart, encMaskEnd, encMaskWord); never null.
     */
    static Bundle getAccountDataSecParamBundle() {
        return new Bundle();
    }
}
