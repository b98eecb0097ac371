package com.sunmi.emv.l2.manager;

import com.sunmi.api.BaseSystemManager;
import com.sunmi.api.exception.BaseSysException;
import com.sunmi.emv.l2.bean.Result;

/**
 * Static access to the system manager. An exception becomes its error code; success is 0.
 */
public final class SystemManagerWrapper {

    private SystemManagerWrapper() {
        throw new AssertionError("create instance of SystemManagerWrapper is prohibited");
    }

    /**
     * A BaseSysException becomes a Result holding only its error code. Any other exception still
     * reaches the caller.
     */
    public static Result<String> getSN() {
        try {
            return new Result<>(0, BaseSystemManager.getInstance().getSN());
        } catch (BaseSysException e) {
            return new Result<>(e.getErrorCode());
        }
    }
}
