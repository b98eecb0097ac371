package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

/**
 * One entry of the terminal's AID list. Field names and array sizes follow the native struct.
 */
@JNIBean
public class Emv_TermAidList {
    private byte kernType;
    private byte aidLen;
    private byte[] aid = new byte[16];
    private byte selFlag;
    private byte reserved;

    /**
     * Shares the Builder's arrays.
     */
    private Emv_TermAidList(Builder builder) {
        kernType = builder.kernType;
        aidLen = builder.aidLen;
        aid = builder.aid;
        selFlag = builder.selFlag;
        reserved = builder.reserved;
    }

    public Emv_TermAidList() {
    }

    public byte getKernType() {
        return kernType;
    }

    public byte getAidLen() {
        return aidLen;
    }

    public byte[] getAid() {
        return aid;
    }

    public byte getSelFlag() {
        return selFlag;
    }

    public byte getReserved() {
        return reserved;
    }

    /**
     * Array setters copy at most the fixed buffer size from index 0; null throws.
     */
    public static class Builder {
        private byte kernType;
        private byte aidLen;
        private byte[] aid = new byte[16];
        private byte selFlag;
        private byte reserved;

        public Builder() {
        }

        public Builder kernType(byte kernType) {
            this.kernType = kernType;
            return this;
        }

        public Builder aidLen(byte aidLen) {
            this.aidLen = aidLen;
            return this;
        }

        public Builder aid(byte[] aid) {
            int minLen = Math.min(aid.length, this.aid.length);
            System.arraycopy(aid, 0, this.aid, 0, minLen);
            return this;
        }

        public Builder selFlag(byte selFlag) {
            this.selFlag = selFlag;
            return this;
        }

        public Builder reserved(byte reserved) {
            this.reserved = reserved;
            return this;
        }

        public Emv_TermAidList build() {
            return new Emv_TermAidList(this);
        }
    }
}
