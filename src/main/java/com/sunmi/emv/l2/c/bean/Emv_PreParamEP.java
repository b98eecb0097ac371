package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

/**
 * Entry-point pre-processing parameters of one AID. The limits are 6-byte BCD amounts, each with
 * its own presence flag. Field names and array sizes follow the native struct.
 */
@JNIBean
public class Emv_PreParamEP {
    private byte[] aid = new byte[16];
    private byte aidLen;
    private byte[] kernelId = new byte[8];
    private byte kernelIdLen;
    private byte kernelType;
    private byte isTermCheckStatus;
    private byte zeroAmountNotAllowed;
    private byte[] reserved = new byte[2];
    private byte isExistCVMLmt;
    private byte[] cvmLmt = new byte[6];
    private byte isExistTermClssLmt;
    private byte[] termClssLmt = new byte[6];
    private byte isExistTermClssOfflineFloorLmt;
    private byte[] termClssOfflineFloorLmt = new byte[6];
    private byte isExistTermOfflineFloorLmt;
    private byte[] termOfflineFloorLmt = new byte[6];
    private byte[] ttq = new byte[4];
    private byte extSelectSupFlg;

    /**
     * Shares the Builder's arrays.
     */
    private Emv_PreParamEP(Builder builder) {
        aid = builder.aid;
        aidLen = builder.aidLen;
        kernelId = builder.kernelId;
        kernelIdLen = builder.kernelIdLen;
        kernelType = builder.kernelType;
        isTermCheckStatus = builder.isTermCheckStatus;
        zeroAmountNotAllowed = builder.zeroAmountNotAllowed;
        reserved = builder.reserved;
        isExistCVMLmt = builder.isExistCVMLmt;
        cvmLmt = builder.cvmLmt;
        isExistTermClssLmt = builder.isExistTermClssLmt;
        termClssLmt = builder.termClssLmt;
        isExistTermClssOfflineFloorLmt = builder.isExistTermClssOfflineFloorLmt;
        termClssOfflineFloorLmt = builder.termClssOfflineFloorLmt;
        isExistTermOfflineFloorLmt = builder.isExistTermOfflineFloorLmt;
        termOfflineFloorLmt = builder.termOfflineFloorLmt;
        ttq = builder.ttq;
        extSelectSupFlg = builder.extSelectSupFlg;
    }

    public Emv_PreParamEP() {
    }

    public byte[] getAid() {
        return aid;
    }

    public byte getAidLen() {
        return aidLen;
    }

    public byte getKernelType() {
        return kernelType;
    }

    public byte[] getReserved() {
        return reserved;
    }

    /**
     * Array setters copy at most the fixed buffer size from index 0; null throws.
     */
    public static class Builder {
        private byte[] aid = new byte[16];
        private byte aidLen;
        private byte[] kernelId = new byte[8];
        private byte kernelIdLen;
        private byte kernelType;
        private byte isTermCheckStatus;
        private byte zeroAmountNotAllowed;
        private byte[] reserved = new byte[2];
        private byte isExistCVMLmt;
        private byte[] cvmLmt = new byte[6];
        private byte isExistTermClssLmt;
        private byte[] termClssLmt = new byte[6];
        private byte isExistTermClssOfflineFloorLmt;
        private byte[] termClssOfflineFloorLmt = new byte[6];
        private byte isExistTermOfflineFloorLmt;
        private byte[] termOfflineFloorLmt = new byte[6];
        private byte[] ttq = new byte[4];
        private byte extSelectSupFlg;

        public Builder() {
        }

        public Builder aid(byte[] aid) {
            int minLen = Math.min(aid.length, this.aid.length);
            System.arraycopy(aid, 0, this.aid, 0, minLen);
            return this;
        }

        public Builder aidLen(byte aidLen) {
            this.aidLen = aidLen;
            return this;
        }

        public Builder kernelId(byte[] kernelId) {
            int minLen = Math.min(kernelId.length, this.kernelId.length);
            System.arraycopy(kernelId, 0, this.kernelId, 0, minLen);
            return this;
        }

        public Builder kernelIdLen(byte kernelIdLen) {
            this.kernelIdLen = kernelIdLen;
            return this;
        }

        public Builder kernelType(byte kernelType) {
            this.kernelType = kernelType;
            return this;
        }

        public Builder isTermCheckStatus(byte isTermCheckStatus) {
            this.isTermCheckStatus = isTermCheckStatus;
            return this;
        }

        public Builder zeroAmountNotAllowed(byte zeroAmountNotAllowed) {
            this.zeroAmountNotAllowed = zeroAmountNotAllowed;
            return this;
        }

        public Builder reserved(byte[] reserved) {
            int minLen = Math.min(reserved.length, this.reserved.length);
            System.arraycopy(reserved, 0, this.reserved, 0, minLen);
            return this;
        }

        public Builder isExistCVMLmt(byte isExistCVMLmt) {
            this.isExistCVMLmt = isExistCVMLmt;
            return this;
        }

        public Builder cvmLmt(byte[] cvmLmt) {
            int minLen = Math.min(cvmLmt.length, this.cvmLmt.length);
            System.arraycopy(cvmLmt, 0, this.cvmLmt, 0, minLen);
            return this;
        }

        public Builder isExistTermClssLmt(byte isExistTermClssLmt) {
            this.isExistTermClssLmt = isExistTermClssLmt;
            return this;
        }

        public Builder termClssLmt(byte[] termClssLmt) {
            int minLen = Math.min(termClssLmt.length, this.termClssLmt.length);
            System.arraycopy(termClssLmt, 0, this.termClssLmt, 0, minLen);
            return this;
        }

        public Builder isExistTermClssOfflineFloorLmt(byte isExistTermClssOfflineFloorLmt) {
            this.isExistTermClssOfflineFloorLmt = isExistTermClssOfflineFloorLmt;
            return this;
        }

        public Builder termClssOfflineFloorLmt(byte[] termClssOfflineFloorLmt) {
            int minLen = Math.min(termClssOfflineFloorLmt.length, this.termClssOfflineFloorLmt.length);
            System.arraycopy(termClssOfflineFloorLmt, 0, this.termClssOfflineFloorLmt, 0, minLen);
            return this;
        }

        public Builder isExistTermOfflineFloorLmt(byte isExistTermOfflineFloorLmt) {
            this.isExistTermOfflineFloorLmt = isExistTermOfflineFloorLmt;
            return this;
        }

        public Builder termOfflineFloorLmt(byte[] termOfflineFloorLmt) {
            int minLen = Math.min(termOfflineFloorLmt.length, this.termOfflineFloorLmt.length);
            System.arraycopy(termOfflineFloorLmt, 0, this.termOfflineFloorLmt, 0, minLen);
            return this;
        }

        public Builder ttq(byte[] ttq) {
            int minLen = Math.min(ttq.length, this.ttq.length);
            System.arraycopy(ttq, 0, this.ttq, 0, minLen);
            return this;
        }

        public Builder extSelectSupFlg(byte extSelectSupFlg) {
            this.extSelectSupFlg = extSelectSupFlg;
            return this;
        }

        public Emv_PreParamEP build() {
            return new Emv_PreParamEP(this);
        }
    }
}
