/*
 * Enumerates key kinds, each carrying its own name as its string value, and converts integer
 * key-type codes into constants, returning UNKNOWN instead of throwing when a code has no case.
 */
package com.sunmi.emv.l2.db.bean;

/**
 * @desc: 密钥类型
 */
public enum DBKeyType {
    // 业务密钥
    BASE_KEY("BASE_KEY"),
    KEK("KEK"),
    TMK("TMK"),
    PIK("PIK"),
    MAK("MAK"),
    TDK("TDK"),
    REC("REC"),
    DUPKT_BDK("DUPKT_BDK"),
    DUPKT_IPEK("DUPKT_IPEK"),

    // 终端密钥
    KBPK("KBPK"),
    TADK("TADK"),

    // RSA
    RSA_PUK("RSA_PUK"),
    RSA_PVK("RSA_PVK"),

    // EC
    SM2_PUK("SM2_PUK"),
    SM2_PVK("SM2_PVK"),

    // ECC
    ECC_PUK("ECC_PUK"),
    ECC_PVK("ECC_PVK"),

    // CERT
    RSA_CERT("RSA_CERT"),
    ECC_CERT("ECC_CERT"),

    DEVICE_CERT_PVK("DEVICE_CERT_PVK"),

    UNKNOWN("UNKNOWN");

    private final String value;

    DBKeyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Codes 1 to 10 return KEK through TADK in declaration order, which matches their ordinals
     * only because BASE_KEY sits at ordinal 0; since each case is explicit, adding or moving
     * constants never shifts a code, and 0 or any other value returns UNKNOWN.
     */
    public static DBKeyType getKeyType(int keyType) {
        switch (keyType) {
            // 业务密钥
            case 1:
                return KEK;
            case 2:
                return TMK;
            case 3:
                return PIK;
            case 4:
                return MAK;
            case 5:
                return TDK;
            case 6:
                return REC;
            case 7:
                return DUPKT_BDK;
            case 8:
                return DUPKT_IPEK;
            case 9:
                return KBPK;
            case 10:
                return TADK;
            default:
                return UNKNOWN;
        }
    }
}
