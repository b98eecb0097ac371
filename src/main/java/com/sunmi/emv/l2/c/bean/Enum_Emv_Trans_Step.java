package com.sunmi.emv.l2.c.bean;

/**
 * Transaction steps for emvProcStep; each code fits in one byte, and 0xFF stays reserved for the kernel log.
 */
public enum Enum_Emv_Trans_Step {
    STEP_CLSS(1),
    STEP_CLSS_FULL(2),
    STEP_CLSS_WAVE(3),
    STEP_CLSS_MC_SELECT_NEXT(4);

    private final int code;

    Enum_Emv_Trans_Step(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
