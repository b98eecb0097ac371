// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidl.SPErrorCode (kernel outcome codes).
package com.sunmi.pay.hardware.aidl;

/**
 * Kernel and reader result codes. The outcomes are small non-negative numbers, the no-card code is
 * the reader's own, and every other code is negative.
 */
public enum SPErrorCode {
    EMV_OK_CONTINUE(0),
    EMV_APPROVE(1),
    EMV_ONLINE_REQUEST(2),
    EMV_SELECT_NEXT_APP(3),
    EMV_DECLINED(4),
    EMV_SELECT_NEXT_APP_MAX_LIMIT_EXCEED(10),
    EMV_TRY_AGAIN(11),
    EMV_SEE_PHONE(12),
    MIR_DATA_EXCHANGE(13),
    MIR_COMPLETE_TRANS_WITH_EMPTY(14),
    MIR_COMPLETE_TRANS_WITH_ODOL(15),
    MIR_COMPLETE_TRANS_RESELECT_APP(17),
    MIR_READCORD_TRANS_RESELECT_APP(18),
    WAVE_GOTO_DRL_FUNCTION(19),
    CARD_ERR_NOCARD(-12001),
    EMV_INVALID_PARAM(-4001),
    EMV_TRY_ANOTHER_INTERFACE(-4002),
    EMV_FINALSELECT_DATA_ERR(-4003),
    ENDAPPLICATION_NO_SCAPP(-4004),
    ENDAPPLICATION_APP_BLOCK(-4005),
    ENDAPPLICATION_CMD_SWAB_6985(-4006),
    ENDAPPLICATION_DATA_STORAGE_READ(-4007),
    ENDAPPLICATION_REPRESENT_CARD_TORN(-4008),
    ENDAPPLICATION_SPEEDUP_KERNEL_NOT_SUPPORT(-4009);

    private final int code;

    SPErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
