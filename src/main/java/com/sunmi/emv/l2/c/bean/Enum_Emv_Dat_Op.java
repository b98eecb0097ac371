package com.sunmi.emv.l2.c.bean;

/**
 * Kernel data operations: the generic TLV store ops and one query/update pair per scheme's own store.
 */
public enum Enum_Emv_Dat_Op {
    OP_UPDATE(0),
    OP_QUERY(1),
    OP_CLEAR(2),
    OP_DEL(3),
    OP_SET_NOT_PRESENT(4),
    OP_ADD_SELF_DEFINE_TAG(5),
    OP_DEL_SELF_DEFINE_TAG(6),
    OP_ENCRYPT_PAN(7),
    OP_QUERY_PAYPASS(8),
    OP_UPDATE_PAYPASS(9),
    OP_QUERY_PAYWAVE(10),
    OP_UPDATE_PAYWAVE(11),
    OP_QUERY_MIR(12),
    OP_UPDATE_MIR(13),
    OP_QUERY_PAGO(14),
    OP_UPDATE_PAGO(15),
    OP_QUERY_JCB(16),
    OP_UPDATE_JCB(17),
    OP_QUERY_PURE(18),
    OP_UPDATE_PURE(19),
    OP_QUERY_AE(20),
    OP_UPDATE_AE(21),
    OP_QUERY_FLASH(22),
    OP_UPDATE_FLASH(23),
    OP_QUERY_DPAS(24),
    OP_UPDATE_DPAS(25),
    OP_QUERY_RUPAY(26),
    OP_UPDATE_RUPAY(27),
    OP_QUERY_EFTPOS(28),
    OP_UPDATE_EFTPOS(29),
    OP_QUERY_CPACE(30),
    OP_UPDATE_CPACE(31),
    OP_QUERY_CT_DPAS(32),
    OP_UPDATE_CT_DPAS(33);

    private final int code;

    Enum_Emv_Dat_Op(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
