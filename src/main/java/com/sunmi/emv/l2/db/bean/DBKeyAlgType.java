/*
 * Maps integer algorithm codes to key algorithm constants, each carrying its own name as its
 * string value: 1 gives 3DES, 2 AES, 3 SM4, and any other code ALG_UNKNOWN.
 */
package com.sunmi.emv.l2.db.bean;

public enum DBKeyAlgType {
    ALG_3DES("ALG_3DES"),
    ALG_AES("ALG_AES"),
    ALG_SM4("ALG_SM4"),
    ALG_UNKNOWN("ALG_UNKNOWN");
    private final String value;

    DBKeyAlgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static DBKeyAlgType getAlgType(int algType) {
        switch (algType) {
            case 1:
                return ALG_3DES;
            case 2:
                return ALG_AES;
            case 3:
                return ALG_SM4;
            default:
                return ALG_UNKNOWN;
        }
    }
}
