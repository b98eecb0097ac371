package com.sunmi.emv.l2.c.bean;

/**
 * Parameter structure types, used as the tag of an EmvParameterTlv.
 */
public enum Enum_Emv_Param_Type {
    TYPE_CAPK(0),
    TYPE_REVOCLIST(1),
    TYPE_TERMAIDLIST(2),
    TYPE_TERMPARAM(3),
    TYPE_PREPARAMEP(4),
    TYPE_AIDPARAM(5),
    TYPE_AIDPARAMALL(6);

    private final int code;

    Enum_Emv_Param_Type(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
