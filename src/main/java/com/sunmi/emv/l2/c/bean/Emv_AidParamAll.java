/*
 * Holds one set of per-application parameters as byte fields and fixed-size byte arrays. The
 * public no-argument constructor keeps the initial values declared below; otherwise the nested
 * Builder stages values through chained setters, and build() hands it to the private constructor.
 * The Builder's array setters copy into preallocated buffers instead of storing the caller's
 * array, so each buffer keeps its declared capacity. Each length byte is set on its own and is
 * never computed from its array. After build(), the object and its Builder reference the same
 * arrays, and every getter returns its array without copying.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class Emv_AidParamAll {
    /**
     * aid does not update this, so a caller that supplies a 7-byte AID also needs aidLen((byte) 7)
     * for the two to agree; otherwise it stays 0 on a fresh Builder.
     */
    private byte aidLen;
    /**
     * Fixed 16-byte capacity: trailing bytes beyond the AID actually supplied stay zero unless
     * written.
     */
    private byte[] aid = new byte[16];
    private byte selFlag;
    private byte kernType;
    private byte targetPer;
    private byte maxTargetPer;
    private byte floorLimitCheck;
    private byte[] floorLimit = new byte[4];
    private byte randTransSel;
    private byte velocityCheck;

    private byte[] threshold = new byte[4];
    private byte[] TACDenial = new byte[5];
    private byte[] TACOnline = new byte[5];
    private byte[] TACDefault = new byte[5];
    private byte[] AcquierId = new byte[6];
    private byte dDOLLen;
    private byte[] dDOL = new byte[32];
    private byte tDOLLen;
    private byte[] tDOL = new byte[32];
    private byte[] version = new byte[2];
    private byte rMDLen;
    private byte[] riskManData = new byte[8];
    private byte[] merchName = new byte[128];

    private byte[] merchCateCode = new byte[2];
    private byte[] merchId = new byte[16];
    private byte[] termId = new byte[8];
    /**
     * These two arrays start with different bytes than the Builder's defaults. An object made with
     * the no-argument constructor and one made by a Builder with no currency setter called
     * therefore differ here.
     */
    private byte[] transCurrCode = {(byte) 0x01, (byte) 0x56};
    private byte transCurrExp;
    private byte[] referCurrCode = {(byte) 0x01, (byte) 0x56};
    private byte referCurrExp;
    private byte[] referCurrCon = new byte[4];
    private byte reserved;

    /**
     * Assigns every field from the builder, array references included, so the new object shares
     * the Builder's arrays. An array setter called on that same Builder after build() writes
     * straight into this object, and a second build() gives an object sharing the same arrays.
     */
    private Emv_AidParamAll(Builder builder) {
        aidLen = builder.aidLen;
        aid = builder.aid;
        selFlag = builder.selFlag;
        kernType = builder.kernType;
        targetPer = builder.targetPer;
        maxTargetPer = builder.maxTargetPer;
        floorLimitCheck = builder.floorLimitCheck;
        floorLimit = builder.floorLimit;
        randTransSel = builder.randTransSel;
        velocityCheck = builder.velocityCheck;
        threshold = builder.threshold;
        TACDenial = builder.TACDenial;
        TACOnline = builder.TACOnline;
        TACDefault = builder.TACDefault;
        AcquierId = builder.AcquierId;
        dDOLLen = builder.dDOLLen;
        dDOL = builder.dDOL;
        tDOLLen = builder.tDOLLen;
        tDOL = builder.tDOL;
        version = builder.version;
        rMDLen = builder.rMDLen;
        riskManData = builder.riskManData;
        merchName = builder.merchName;
        merchCateCode = builder.merchCateCode;
        merchId = builder.merchId;
        termId = builder.termId;
        transCurrCode = builder.transCurrCode;
        transCurrExp = builder.transCurrExp;
        referCurrCode = builder.referCurrCode;
        referCurrExp = builder.referCurrExp;
        referCurrCon = builder.referCurrCon;
        reserved = builder.reserved;
    }

    /**
     * Leaves every field at its declared initial value: zero bytes, zero-filled arrays of the
     * declared sizes, and the two currency arrays above.
     */
    public Emv_AidParamAll() {
    }

    /**
     * All byte fields are signed, so a value above 127 reads back negative; masking with 0xFF
     * restores 0 to 255, e.g. a stored (byte) 200 reads as -56, and -56 & 0xFF is 200.
     */
    public byte getAidLen() {
        return aidLen;
    }

    /**
     * Returns the internal array itself, so writing into it changes this object and, for a built
     * object, the Builder that produced it; every array getter below behaves the same way.
     */
    public byte[] getAid() {
        return aid;
    }

    public byte getSelFlag() {
        return selFlag;
    }

    public byte getKernType() {
        return kernType;
    }

    public byte getTargetPer() {
        return targetPer;
    }

    public byte getMaxTargetPer() {
        return maxTargetPer;
    }

    public byte getFloorLimitCheck() {
        return floorLimitCheck;
    }

    public byte[] getFloorLimit() {
        return floorLimit;
    }

    public byte getRandTransSel() {
        return randTransSel;
    }

    public byte getVelocityCheck() {
        return velocityCheck;
    }

    public byte[] getThreshold() {
        return threshold;
    }

    public byte[] getTACDenial() {
        return TACDenial;
    }

    public byte[] getTACOnline() {
        return TACOnline;
    }

    public byte[] getTACDefault() {
        return TACDefault;
    }

    public byte[] getAcquierId() {
        return AcquierId;
    }

    public byte getdDOLLen() {
        return dDOLLen;
    }

    public byte[] getdDOL() {
        return dDOL;
    }

    public byte gettDOLLen() {
        return tDOLLen;
    }

    public byte[] gettDOL() {
        return tDOL;
    }

    public byte[] getVersion() {
        return version;
    }

    public byte getrMDLen() {
        return rMDLen;
    }

    public byte[] getRiskManData() {
        return riskManData;
    }

    public byte[] getMerchName() {
        return merchName;
    }

    public byte[] getMerchCateCode() {
        return merchCateCode;
    }

    public byte[] getMerchId() {
        return merchId;
    }

    public byte[] getTermId() {
        return termId;
    }

    public byte[] getTransCurrCode() {
        return transCurrCode;
    }

    public byte getTransCurrExp() {
        return transCurrExp;
    }

    public byte[] getReferCurrCode() {
        return referCurrCode;
    }

    public byte getReferCurrExp() {
        return referCurrExp;
    }

    public byte[] getReferCurrCon() {
        return referCurrCon;
    }

    public byte getReserved() {
        return reserved;
    }

    /**
     * Fields never set keep the defaults declared below, and each setter returns this same Builder
     * so calls can be chained in any order.
     */
    public static class Builder {

        private byte aidLen;
        private byte[] aid = new byte[16];
        private byte selFlag;
        private byte kernType;
        private byte targetPer;
        private byte maxTargetPer;
        private byte floorLimitCheck;
        private byte[] floorLimit = new byte[4];
        private byte randTransSel;
        private byte velocityCheck;

        private byte[] threshold = new byte[4];
        private byte[] TACDenial = new byte[5];
        private byte[] TACOnline = new byte[5];
        private byte[] TACDefault = new byte[5];
        private byte[] AcquierId = new byte[6];
        private byte dDOLLen;
        private byte[] dDOL = new byte[32];
        private byte tDOLLen;
        private byte[] tDOL = new byte[32];
        private byte[] version = new byte[2];
        private byte rMDLen;
        private byte[] riskManData = new byte[8];
        private byte[] merchName = new byte[128];

        private byte[] merchCateCode = new byte[2];
        private byte[] merchId = new byte[16];
        private byte[] termId = new byte[8];
        /**
         * Builder defaults for both currency codes; these, not the outer class's initializers, end
         * up in any object built without calling transCurrCode or referCurrCode.
         */
        private byte[] transCurrCode = {(byte) 0x08, (byte) 0x40};
        private byte transCurrExp;
        private byte[] referCurrCode = {(byte) 0x08, (byte) 0x40};
        private byte referCurrExp;
        private byte[] referCurrCon = new byte[4];
        private byte reserved;

        public Builder() {
        }

        /**
         * Stored as given with no comparison against the 16-byte aid buffer, so any byte value is
         * kept.
         */
        public Builder aidLen(byte aidLen) {
            this.aidLen = aidLen;
            return this;
        }

        /**
         * Copies min(aid.length, 16) bytes from index 0 into the existing buffer. A 7-byte AID
         * fills bytes 0-6 and leaves 7-15 as they were: zero at first, or bytes left by an
         * earlier, longer call. A 20-byte input keeps only its first 16 bytes, and null throws
         * NullPointerException at aid.length. Every array setter in this Builder follows the same
         * copy rule with its own capacity.
         */
        public Builder aid(byte[] aid) {
            int minLen = Math.min(aid.length, this.aid.length);
            System.arraycopy(aid, 0, this.aid, 0, minLen);
            return this;
        }

        public Builder selFlag(byte selFlag) {
            this.selFlag = selFlag;
            return this;
        }

        public Builder kernType(byte kernType) {
            this.kernType = kernType;
            return this;
        }

        public Builder targetPer(byte targetPer) {
            this.targetPer = targetPer;
            return this;
        }

        public Builder maxTargetPer(byte maxTargetPer) {
            this.maxTargetPer = maxTargetPer;
            return this;
        }

        public Builder floorLimitCheck(byte floorLimitCheck) {
            this.floorLimitCheck = floorLimitCheck;
            return this;
        }

        /**
         * Only the first 4 bytes are kept; a 6-byte input silently loses its last two.
         */
        public Builder floorLimit(byte[] floorLimit) {
            int minLen = Math.min(floorLimit.length, this.floorLimit.length);
            System.arraycopy(floorLimit, 0, this.floorLimit, 0, minLen);
            return this;
        }

        public Builder randTransSel(byte randTransSel) {
            this.randTransSel = randTransSel;
            return this;
        }

        public Builder velocityCheck(byte velocityCheck) {
            this.velocityCheck = velocityCheck;
            return this;
        }

        public Builder threshold(byte[] threshold) {
            int minLen = Math.min(threshold.length, this.threshold.length);
            System.arraycopy(threshold, 0, this.threshold, 0, minLen);
            return this;
        }

        /**
         * Copies up to 5 bytes; TACOnline and TACDefault below follow the same 5-byte rule.
         * Because bytes are written into the existing array, objects already built from this
         * Builder see the new values.
         */
        public Builder TACDenial(byte[] TACDenial) {
            int minLen = Math.min(TACDenial.length, this.TACDenial.length);
            System.arraycopy(TACDenial, 0, this.TACDenial, 0, minLen);
            return this;
        }

        public Builder TACOnline(byte[] TACOnline) {
            int minLen = Math.min(TACOnline.length, this.TACOnline.length);
            System.arraycopy(TACOnline, 0, this.TACOnline, 0, minLen);
            return this;
        }

        public Builder TACDefault(byte[] TACDefault) {
            int minLen = Math.min(TACDefault.length, this.TACDefault.length);
            System.arraycopy(TACDefault, 0, this.TACDefault, 0, minLen);
            return this;
        }

        public Builder AcquierId(byte[] AcquierId) {
            int minLen = Math.min(AcquierId.length, this.AcquierId.length);
            System.arraycopy(AcquierId, 0, this.AcquierId, 0, minLen);
            return this;
        }

        public Builder dDOLLen(byte dDOLLen) {
            this.dDOLLen = dDOLLen;
            return this;
        }

        /**
         * Up to 32 bytes are kept. dDOLLen is not touched, so after passing 10 bytes here it still
         * holds whatever dDOLLen last set, zero by default.
         */
        public Builder dDOL(byte[] dDOL) {
            int minLen = Math.min(dDOL.length, this.dDOL.length);
            System.arraycopy(dDOL, 0, this.dDOL, 0, minLen);
            return this;
        }

        public Builder tDOLLen(byte tDOLLen) {
            this.tDOLLen = tDOLLen;
            return this;
        }

        /**
         * Same 32-byte rule as dDOL, with tDOLLen likewise left to its own setter.
         */
        public Builder tDOL(byte[] tDOL) {
            int minLen = Math.min(tDOL.length, this.tDOL.length);
            System.arraycopy(tDOL, 0, this.tDOL, 0, minLen);
            return this;
        }

        public Builder version(byte[] version) {
            int minLen = Math.min(version.length, this.version.length);
            System.arraycopy(version, 0, this.version, 0, minLen);
            return this;
        }

        public Builder rMDLen(byte rMDLen) {
            this.rMDLen = rMDLen;
            return this;
        }

        /**
         * Keeps up to 8 bytes; rMDLen is not changed here.
         */
        public Builder riskManData(byte[] riskManData) {
            int minLen = Math.min(riskManData.length, this.riskManData.length);
            System.arraycopy(riskManData, 0, this.riskManData, 0, minLen);
            return this;
        }

        /**
         * The buffer is 128 bytes, so a shorter name is followed by zero bytes in a fresh Builder,
         * and a longer one is cut at 128 without error.
         */
        public Builder merchName(byte[] merchName) {
            int minLen = Math.min(merchName.length, this.merchName.length);
            System.arraycopy(merchName, 0, this.merchName, 0, minLen);
            return this;
        }

        public Builder merchCateCode(byte[] merchCateCode) {
            int minLen = Math.min(merchCateCode.length, this.merchCateCode.length);
            System.arraycopy(merchCateCode, 0, this.merchCateCode, 0, minLen);
            return this;
        }

        public Builder merchId(byte[] merchId) {
            int minLen = Math.min(merchId.length, this.merchId.length);
            System.arraycopy(merchId, 0, this.merchId, 0, minLen);
            return this;
        }

        public Builder termId(byte[] termId) {
            int minLen = Math.min(termId.length, this.termId.length);
            System.arraycopy(termId, 0, this.termId, 0, minLen);
            return this;
        }

        /**
         * Overwrites the Builder's two default bytes in place; a 1-byte input replaces only the
         * first one and keeps the second default byte.
         */
        public Builder transCurrCode(byte[] transCurrCode) {
            int minLen = Math.min(transCurrCode.length, this.transCurrCode.length);
            System.arraycopy(transCurrCode, 0, this.transCurrCode, 0, minLen);
            return this;
        }

        public Builder transCurrExp(byte transCurrExp) {
            this.transCurrExp = transCurrExp;
            return this;
        }

        public Builder referCurrCode(byte[] referCurrCode) {
            int minLen = Math.min(referCurrCode.length, this.referCurrCode.length);
            System.arraycopy(referCurrCode, 0, this.referCurrCode, 0, minLen);
            return this;
        }

        public Builder referCurrCon(byte[] referCurrCon) {
            int minLen = Math.min(referCurrCon.length, this.referCurrCon.length);
            System.arraycopy(referCurrCon, 0, this.referCurrCon, 0, minLen);
            return this;
        }

        public Builder referCurrExp(byte referCurrExp) {
            this.referCurrExp = referCurrExp;
            return this;
        }

        public Builder reserved(byte reserved) {
            this.reserved = reserved;
            return this;
        }

        /**
         * Makes a new object from the Builder's current state; the Builder remains usable
         * afterwards but keeps sharing its arrays with what it built.
         */
        public Emv_AidParamAll build() {
            return new Emv_AidParamAll(this);
        }
    }
}
