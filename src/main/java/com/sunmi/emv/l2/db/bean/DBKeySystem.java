/*
 * Enumerates key security systems, each constant carrying its own name as its string value, and
 * converts an integer system code into a constant, with unmapped codes falling back to SEC_UNKNOWN
 * rather than throwing.
 */
package com.sunmi.emv.l2.db.bean;

/**
 * @desc: 安全体系
 */
public enum DBKeySystem {
    SEC_MKSK("SEC_MKSK"),
    SEC_DUKPT("SEC_DUKPT"),
    SEC_RSA_KEY("SEC_RSA_KEY"),
    SEC_SM2_KEY("SEC_SM2_KEY"),
    SEC_ECC_KEY("SEC_ECC_KEY"),
    SEC_CERT("SEC_CERT"),
    SEC_DEVICE_CERT("SEC_DEVICE_CERT"),
    SEC_MKSK_NOLOST("SEC_MKSK_NOLOST"),
    SEC_RSA_KEY_NOLOST("SEC_RSA_KEY_NOLOST"),
    SEC_ECC_KEY_NOLOST("SEC_ECC_KEY_NOLOST"),
    SEC_CERT_NOLOST("SEC_CERT_NOLOST"),
    SEC_UNKNOWN("SEC_UNKNOWN");
    private final String value;

    DBKeySystem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Overloads the implicit valueOf(String) with an int lookup whose codes are assigned case by
     * case, not by ordinal: code 5 returns SEC_DEVICE_CERT, the seventh constant, and any code
     * outside 0 to 9, negatives included, returns SEC_UNKNOWN.
     */
    public static DBKeySystem valueOf(int keySystem) {
        switch (keySystem) {
            case 0:
                return SEC_MKSK;
            case 1:
                return SEC_DUKPT;
            case 2:
                return SEC_RSA_KEY;
            case 3:
                return SEC_SM2_KEY;
            case 4:
                return SEC_ECC_KEY;
            case 5:
                return SEC_DEVICE_CERT;
            case 6:
                return SEC_MKSK_NOLOST;
            case 7:
                return SEC_RSA_KEY_NOLOST;
            case 8:
                return SEC_ECC_KEY_NOLOST;
            case 9:
                return SEC_CERT_NOLOST;
            default:
                return SEC_UNKNOWN;
        }
    }
}
