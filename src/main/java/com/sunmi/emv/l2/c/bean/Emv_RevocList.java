package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

/**
 * One revoked issuer certificate: RID, CA key index and certificate serial number. Field names and
 * array sizes follow the native struct.
 */
@JNIBean
public class Emv_RevocList {
    private byte[] rid = new byte[5];
    private byte index;
    private byte[] certSn = new byte[3];

    /**
     * Shares the Builder's arrays.
     */
    private Emv_RevocList(Builder builder) {
        rid = builder.rid;
        index = builder.index;
        certSn = builder.certSn;
    }

    public Emv_RevocList() {
    }

    public byte[] getRid() {
        return rid;
    }

    public byte getIndex() {
        return index;
    }

    /**
     * Array setters copy at most the fixed buffer size from index 0; null throws.
     */
    public static class Builder {
        private byte[] rid = new byte[5];
        private byte index;
        private byte[] certSn = new byte[3];

        public Builder() {
        }

        public Builder rid(byte[] rid) {
            int minLen = Math.min(rid.length, this.rid.length);
            System.arraycopy(rid, 0, this.rid, 0, minLen);
            return this;
        }

        public Builder index(byte index) {
            this.index = index;
            return this;
        }

        public Builder certSn(byte[] certSn) {
            int minLen = Math.min(certSn.length, this.certSn.length);
            System.arraycopy(certSn, 0, this.certSn, 0, minLen);
            return this;
        }

        public Emv_RevocList build() {
            return new Emv_RevocList(this);
        }
    }
}
