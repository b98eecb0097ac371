/*
 * Carries one fixed-size parameter record as raw bytes: single-byte fields plus byte arrays sized
 * by their initializers, with the trailing size comments adding up to 282 bytes. Values are staged
 * in the nested Builder, whose array setters copy into arrays the Builder owns, and build() passes
 * every field to the private constructor. The public no-arg constructor skips the Builder and
 * keeps the field initializers. Getters return the stored values and arrays directly, with no
 * copying or checks.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class Emv_AidParam {

    /**
     * Single-byte fields are Java's signed byte, so a stored (byte) 0xC8 reads back as -56;
     * callers must mask with 0xFF to get 0 to 255.
     */
    private byte  targetPer;                       // 1
    private byte  maxTargetPer;                    // 1
    private byte  floorLimitCheck;                 // 1
    private byte[] floorLimit = new byte[4];       // 4
    private byte  randTransSel;                    // 1
    private byte  velocityCheck;                   // 1
    private byte[] threshold = new byte[4];        // 4
    private byte[] TACDenial = new byte[5];        // 5 default is all zero
    private byte[] TACOnline = new byte[5];        // 5
    private byte[] TACDefault = new byte[5];       // 5
    private byte[] AcquierId = new byte[6];        // 6
    /**
     * dDOLLen is a separate byte, and nothing here ties it to the contents of dDOL.
     */
    private byte  dDOLLen;                         // 1
    private byte[] dDOL = new byte[32];            // 32
    private byte  tDOLLen;                         // 1
    private byte[] tDOL = new byte[32];            // 32
    private byte[] version = new byte[2];          // 2
    /**
     * rMDLen is stored on its own call; riskManData always stays 8 bytes long whatever rMDLen
     * holds.
     */
    private byte  rMDLen;                          // 1
    private byte[] riskManData = new byte[8];      // 8
    private byte[] merchName = new byte[128];      // 128
    private byte[] merchCateCode = new byte[2];    // 2
    private byte[] merchId = new byte[16];         // 16
    private byte[] termId = new byte[8];           // 8
    private byte[] transCurrCode = {0x01, 0x56};   // 2
    private byte transCurrExp;                     // 1
    private byte[] referCurrCode = {0x01, 0x56};   // 2
    private byte referCurrExp;                     // 1
    private byte[] referCurrCon = new byte[4];     // 4
    private byte[] ecTransLimit = new byte[6];     // 6
    private byte  reserved;                        // 1

    /**
     * Array fields take the Builder's array references, not copies, so a built object shares its
     * arrays with the Builder, and a later array setter call on that Builder rewrites bytes in
     * this object too. Single-byte fields are copied by value and do not follow later changes.
     */
    private Emv_AidParam(Builder builder){
        this.targetPer = builder.targetPer;
        this.maxTargetPer = builder.maxTargetPer;
        this.floorLimitCheck = builder.floorLimitCheck;
        this.floorLimit = builder.floorLimit;
        this.randTransSel = builder.randTransSel;
        this.velocityCheck = builder.velocityCheck;
        this.threshold = builder.threshold;
        this.TACDenial = builder.TACDenial;
        this.TACOnline = builder.TACOnline;
        this.TACDefault = builder.TACDefault;
        this.AcquierId = builder.AcquierId;
        this.dDOLLen = builder.dDOLLen;
        this.dDOL = builder.dDOL;
        this.tDOLLen = builder.tDOLLen;
        this.tDOL = builder.tDOL;
        this.version = builder.version;
        this.rMDLen = builder.rMDLen;
        this.riskManData = builder.riskManData;
        this.merchName = builder.merchName;
        this.merchCateCode = builder.merchCateCode;
        this.merchId = builder.merchId;
        this.termId = builder.termId;
        this.transCurrCode = builder.transCurrCode;
        this.transCurrExp = builder.transCurrExp;
        this.referCurrCode = builder.referCurrCode;
        this.referCurrExp = builder.referCurrExp;
        this.referCurrCon = builder.referCurrCon;
        this.ecTransLimit = builder.ecTransLimit;
        this.reserved = builder.reserved;
    }

    /**
     * Leaves every field at its initializer: zero bytes and zero-filled arrays of the listed
     * sizes, except for the two preset currency code arrays.
     */
    public Emv_AidParam(){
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

    /**
     * Returns the stored array itself, as the other array getters do, so writing into it changes
     * this object and, after build(), the Builder's buffer too.
     */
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

    public byte[] getEcTransLimit() {
        return ecTransLimit;
    }

    public byte getReserved() {
        return reserved;
    }

    /**
     * Stages the values for one Emv_AidParam. Its arrays are fixed-size buffers created once per
     * Builder; setters fill them in place and never resize them, so every built object keeps the
     * sizes declared here.
     */
    public static class Builder{

        private byte  targetPer;                       // 1
        private byte  maxTargetPer;                    // 1
        private byte  floorLimitCheck;                 // 1
        private byte[] floorLimit = new byte[4];       // 4
        private byte  randTransSel;                    // 1
        private byte  velocityCheck;                   // 1
        private byte[] threshold = new byte[4];        // 4
        private byte[] TACDenial = new byte[5];        // 5 default is all zero
        private byte[] TACOnline = new byte[5];        // 5
        private byte[] TACDefault = new byte[5];       // 5
        private byte[] AcquierId = new byte[6];        // 6
        private byte  dDOLLen;                         // 1
        private byte[] dDOL = new byte[32];            // 32
        private byte  tDOLLen;                         // 1
        private byte[] tDOL = new byte[32];            // 32
        private byte[] version = new byte[2];          // 2
        private byte  rMDLen;                          // 1
        private byte[] riskManData = new byte[8];      // 8
        private byte[] merchName = new byte[128];      // 128
        private byte[] merchCateCode = new byte[2];    // 2
        private byte[] merchId = new byte[16];         // 16
        private byte[] termId = new byte[8];           // 8
        /**
         * The Builder's currency code arrays start at these bytes rather than the outer class's
         * initializers, so an object from an untouched Builder and one from new Emv_AidParam()
         * hold different bytes in these two fields.
         */
        private byte[] transCurrCode = {0x08, 0x40};   // 2
        private byte transCurrExp;                     // 1
        private byte[] referCurrCode = {0x08, 0x40};   // 2
        private byte referCurrExp;                     // 1
        private byte[] referCurrCon = new byte[4];     // 4
        private byte[] ecTransLimit = new byte[6];     // 6
        private byte  reserved;                        // 1


        public Builder(){

        }

        /**
         * Byte setters store the value with no range check and return this for chaining.
         */
        public Builder targetPer(byte targetPer){
            this.targetPer = targetPer;
            return this;
        }

        public Builder maxTargetPer(byte maxTargetPer){
            this.maxTargetPer = maxTargetPer;
            return this;
        }

        public Builder floorLimitCheck(byte floorLimitCheck){
            this.floorLimitCheck = floorLimitCheck;
            return this;
        }

        /**
         * Array setters copy min(input length, buffer length) bytes to the front of the buffer.
         * floorLimit(new byte[]{1, 2}) writes positions 0 and 1 and leaves 2 and 3 unchanged,
         * while a 6-byte input keeps only its first 4 bytes. A null input throws
         * NullPointerException when its length is read, before anything is copied. The caller's
         * array is copied, so changing it afterwards does not affect the Builder.
         */
        public Builder floorLimit(byte[] floorLimit){
            int len = Math.min(floorLimit.length, this.floorLimit.length);
            System.arraycopy(floorLimit, 0, this.floorLimit, 0, len);
            return this;
        }

        public Builder randTransSel(byte randTransSel){
            this.randTransSel = randTransSel;
            return this;
        }

        public Builder velocityCheck(byte velocityCheck){
            this.velocityCheck = velocityCheck;
            return this;
        }

        /**
         * Same copy rule with a 4-byte buffer; data is left-aligned, so a value shorter than 4
         * bytes is not padded at the front.
         */
        public Builder threshold(byte[] threshold){
            int len = Math.min(threshold.length, this.threshold.length);
            System.arraycopy(threshold, 0, this.threshold, 0, len);
            return this;
        }

        /**
         * Each of the three TAC buffers takes at most 5 bytes; an empty array copies nothing and
         * leaves the buffer as it was.
         */
        public Builder TACDenial(byte[] TACDenial){
            int len = Math.min(TACDenial.length, this.TACDenial.length);
            System.arraycopy(TACDenial, 0, this.TACDenial, 0, len);
            return this;
        }

        public Builder TACOnline(byte[] TACOnline){
            int len = Math.min(TACOnline.length, this.TACOnline.length);
            System.arraycopy(TACOnline, 0, this.TACOnline, 0, len);
            return this;
        }

        public Builder TACDefault(byte[] TACDefault){
            int len = Math.min(TACDefault.length, this.TACDefault.length);
            System.arraycopy(TACDefault, 0, this.TACDefault, 0, len);
            return this;
        }

        public Builder AcquierId(byte[] AcquierId){
            int len = Math.min(AcquierId.length, this.AcquierId.length);
            System.arraycopy(AcquierId, 0, this.AcquierId, 0, len);
            return this;
        }

        /**
         * Stores only the length byte; it is not checked against the 32-byte dDOL buffer or
         * against the bytes passed to dDOL.
         */
        public Builder dDOLLen(byte dDOLLen){
            this.dDOLLen = dDOLLen;
            return this;
        }

        /**
         * Copies up to 32 bytes and never changes dDOLLen; a 3-byte DOL leaves dDOLLen at 0 unless
         * dDOLLen((byte) 3) is also called.
         */
        public Builder dDOL(byte[] dDOL){
            int len = Math.min(dDOL.length, this.dDOL.length);
            System.arraycopy(dDOL, 0, this.dDOL, 0, len);
            return this;
        }

        public Builder tDOLLen(byte tDOLLen){
            this.tDOLLen = tDOLLen;
            return this;
        }

        /**
         * Same rule as dDOL: tDOLLen must be set with its own call.
         */
        public Builder tDOL(byte[] tDOL){
            int len = Math.min(tDOL.length, this.tDOL.length);
            System.arraycopy(tDOL, 0, this.tDOL, 0, len);
            return this;
        }

        public Builder version(byte[] version){
            int len = Math.min(version.length, this.version.length);
            System.arraycopy(version, 0, this.version, 0, len);
            return this;
        }

        public Builder rMDLen(byte rMDLen){
            this.rMDLen = rMDLen;
            return this;
        }

        /**
         * Copies up to 8 bytes without updating rMDLen.
         */
        public Builder riskManData(byte[] riskManData){
            int len = Math.min(riskManData.length, this.riskManData.length);
            System.arraycopy(riskManData, 0, this.riskManData, 0, len);
            return this;
        }

        /**
         * Repeated calls overlay rather than replace: after a 10-byte name and then a 4-byte one,
         * positions 0 to 3 hold the second input and 4 to 9 still hold the first.
         */
        public Builder merchName(byte[] merchName){
            int len = Math.min(merchName.length, this.merchName.length);
            System.arraycopy(merchName, 0, this.merchName, 0, len);
            return this;
        }

        public Builder merchCateCode(byte[] merchCateCode){
            int len = Math.min(merchCateCode.length, this.merchCateCode.length);
            System.arraycopy(merchCateCode, 0, this.merchCateCode, 0, len);
            return this;
        }

        public Builder merchId(byte[] merchId){
            int len = Math.min(merchId.length, this.merchId.length);
            System.arraycopy(merchId, 0, this.merchId, 0, len);
            return this;
        }

        public Builder termId(byte[] termId){
            int len = Math.min(termId.length, this.termId.length);
            System.arraycopy(termId, 0, this.termId, 0, len);
            return this;
        }

        /**
         * Overwrites the Builder's preset bytes; a 1-byte input replaces only the first byte and
         * keeps the preset second byte.
         */
        public Builder transCurrCode(byte[] transCurrCode){
            int len = Math.min(transCurrCode.length, this.transCurrCode.length);
            System.arraycopy(transCurrCode, 0, this.transCurrCode, 0, len);
            return this;
        }

        public Builder transCurrExp(byte transCurrExp){
            this.transCurrExp = transCurrExp;
            return this;
        }

        /**
         * Same rule as transCurrCode, applied to the reference currency preset.
         */
        public Builder referCurrCode(byte[] referCurrCode){
            int len = Math.min(referCurrCode.length, this.referCurrCode.length);
            System.arraycopy(referCurrCode, 0, this.referCurrCode, 0, len);
            return this;
        }

        /**
         * Setter order never matters, because each setter touches only its own field.
         */
        public Builder referCurrCon(byte[] referCurrCon){
            int len = Math.min(referCurrCon.length, this.referCurrCon.length);
            System.arraycopy(referCurrCon, 0, this.referCurrCon, 0, len);
            return this;
        }

        public Builder referCurrExp(byte referCurrExp){
            this.referCurrExp = referCurrExp;
            return this;
        }

        public Builder ecTransLimit(byte[] ecTransLimit){
            int len = Math.min(ecTransLimit.length, this.ecTransLimit.length);
            System.arraycopy(ecTransLimit, 0, this.ecTransLimit, 0, len);
            return this;
        }

        public Builder reserved(byte reserved){
            this.reserved = reserved;
            return this;
        }


        /**
         * Returns a new object on each call, but all objects built from one Builder share its
         * array buffers, so use a fresh Builder for each object whose arrays differ.
         */
        public Emv_AidParam build(){
            return new Emv_AidParam(this);
        }

    }

}
