/*
 * Groups four status bytes, a length byte, an 80-byte array and a 3-byte array. It is filled
 * through a chained Builder whose build() passes itself to a private constructor, or left at
 * declared defaults by the public no-argument constructor. The Builder has only its implicit
 * constructor, and its array setters copy into fixed buffers rather than keeping the caller's
 * array.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class Emv_OutCome {
    private byte LastStep;
    private byte CVMType;
    private byte TransResult;
    private byte ReceiptFlag;
    private byte ScriptResultlen;
    private byte[] ScriptResult = new byte[80];
    private byte[] Reserved = new byte[3];

    /**
     * Shares the Builder's two arrays by reference, so later ScriptResult or Reserved calls on
     * that Builder alter this object.
     */
    private Emv_OutCome(Builder builder) {
        LastStep = builder.LastStep;
        CVMType = builder.CVMType;
        TransResult = builder.TransResult;
        ReceiptFlag = builder.ReceiptFlag;
        ScriptResultlen = builder.ScriptResultlen;
        ScriptResult = builder.ScriptResult;
        Reserved = builder.Reserved;
    }

    public Emv_OutCome() {
    }

    public byte getLastStep() {
        return LastStep;
    }

    public byte getCVMType() {
        return CVMType;
    }

    public byte getTransResult() {
        return TransResult;
    }

    public byte getReceiptFlag() {
        return ReceiptFlag;
    }

    /**
     * Set independently of ScriptResult; nothing here ties it to the number of bytes actually
     * copied into the 80-byte array.
     */
    public byte getScriptResultlen() {
        return ScriptResultlen;
    }

    public byte[] getScriptResult() {
        return ScriptResult;
    }

    public byte[] getReserved() {
        return Reserved;
    }

    public static class Builder {

        private byte LastStep;
        private byte CVMType;
        private byte TransResult;
        private byte ReceiptFlag;
        private byte ScriptResultlen;
        private byte[] ScriptResult = new byte[80];
        private byte[] Reserved = new byte[3];

        public Builder LastStep(byte LastStep) {
            this.LastStep = LastStep;
            return this;
        }

        public Builder CVMType(byte CVMType) {
            this.CVMType = CVMType;
            return this;
        }

        public Builder TransResult(byte TransResult) {
            this.TransResult = TransResult;
            return this;
        }

        public Builder ReceiptFlag(byte ReceiptFlag) {
            this.ReceiptFlag = ReceiptFlag;
            return this;
        }

        public Builder ScriptResultlen(byte ScriptResultlen) {
            this.ScriptResultlen = ScriptResultlen;
            return this;
        }

        /**
         * Because the parameter is named ScriptResul, the unqualified ScriptResult here is the
         * Builder's field. Up to 80 bytes are copied into it from index 0: longer input is cut,
         * shorter input leaves the tail unchanged, and null throws NullPointerException.
         */
        public Builder ScriptResult(byte[] ScriptResul) {
            int minLen = Math.min(ScriptResul.length, ScriptResult.length);
            System.arraycopy(ScriptResul, 0, ScriptResult, 0, minLen);
            return this;
        }

        /**
         * The parameter shadows the field here, so this.Reserved names the 3-byte destination
         * buffer.
         */
        public Builder Reserved(byte[] Reserved) {
            int minLen = Math.min(Reserved.length, this.Reserved.length);
            System.arraycopy(Reserved, 0, this.Reserved, 0, minLen);
            return this;
        }

        public Emv_OutCome build() {
            return new Emv_OutCome(this);
        }
    }
}
