// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidl.AidlErrorCode (service-level errors).
package com.sunmi.pay.hardware.aidl;

/**
 * Service-level error codes: negative, distinct, and apart from the kernel codes in SPErrorCode.
 */
public enum AidlErrorCode {
    UNKNOWN(-5001, "Unknown error"),
    INVOKING_ERROR_PARAMS(-5002, "Invalid parameters"),
    INVOKING_THREAD_EXCEPTION(-5003, "Thread exception"),
    READ_CARD_UNKNOWN_TYPE(-5004, "Unknown card type"),
    READ_CARD_FAIL_IC(-5005, "Failed to read the IC card"),
    READ_CARD_EXCHANGE_PARAMETER(-5006, "Invalid card exchange parameters"),
    READ_CARD_BUILD_APP_TIMEOUT(-5007, "Application selection timed out"),
    READ_CARD_TRACK2(-5008, "Failed to read track 2"),
    EMV_TRANSDATA_INVALID(-5009, "Invalid transaction data"),
    EMV_APP_SELECT_INDEX_ERROR(-5010, "Invalid application index"),
    EMV_FINAL_SELECT_ERROR(-5011, "Final selection failed"),
    EMV_FINAL_SELECT_TIMEOUT(-5012, "Final selection timed out"),
    EMV_CONFIRM_CARD_INFO_ERROR(-5013, "Card number not confirmed"),
    EMV_PIN_CANCELED(-5014, "PIN entry cancelled"),
    EMV_PIN_ERROR(-5015, "PIN entry failed"),
    EMV_SIGNATURE_ERROR(-5016, "Signature failed"),
    EMV_CERT_VERIFY_ERROR(-5017, "Certificate verification failed"),
    EMV_ONLINE_PROCESS_ERROR(-5018, "Online processing failed"),
    EMV_TERMINAL_RISK_MANAGEMENT_ERROR(-5019, "Terminal risk management failed"),
    EMV_TERMINAL_RISK_MANAGEMENT_TIMEOUT(-5020, "Terminal risk management timed out"),
    EMV_PRE_FIRST_GAC_ERROR(-5021, "Processing before the first GENERATE AC failed"),
    EMV_PRE_FIRST_GAC_TIMEOUT(-5022, "Processing before the first GENERATE AC timed out"),
    EMV_DATA_EXCHANGE_ERROR(-5023, "Data exchange failed"),
    EMV_DATA_EXCHANGE_TIMEOUT(-5024, "Data exchange timed out");

    private final int code;
    private final String msg;

    AidlErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The constant with this code, or UNKNOWN for any other code.
     */
    public static AidlErrorCode valueOf(int code) {
        for (AidlErrorCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return UNKNOWN;
    }
}
