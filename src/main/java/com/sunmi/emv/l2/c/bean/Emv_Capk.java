/*
 * Carries one public-key record as byte fields and fixed-size arrays. It is either set through a
 * chained Builder, whose build() hands itself to a private constructor, or left at declared
 * defaults by the public no-argument constructor. Array setters copy into preallocated buffers, so
 * each array keeps its declared size whatever the input length. modulLen and exponentLen are
 * stored apart from modul and exponent and are never derived from them.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class Emv_Capk {
    private byte[] rid = new byte[5];
    private byte index;
    private byte hashInd;
    private byte arithInd;
    /**
     * Signed byte: a length of 248 is stored as -8, and & 0xFF gives back 248.
     */
    private byte modulLen;
    /**
     * A modulus shorter than 248 bytes sits at the front, followed by zero bytes in a fresh
     * Builder.
     */
    private byte[] modul = new byte[248];
    private byte exponentLen;
    private byte[] exponent = new byte[3];
    private byte[] expDate = new byte[3];
    private byte[] checkSum = new byte[20];

    /**
     * Takes the Builder's array references, so setter calls on the same Builder after build()
     * change this object's arrays too.
     */
    private Emv_Capk(Builder builder) {
        rid = builder.rid;
        index = builder.index;
        hashInd = builder.hashInd;
        arithInd = builder.arithInd;
        modulLen = builder.modulLen;
        modul = builder.modul;
        exponentLen = builder.exponentLen;
        exponent = builder.exponent;
        expDate = builder.expDate;
        checkSum = builder.checkSum;
    }

    public Emv_Capk() {
    }

    public byte[] getRid() {
        return rid;
    }

    public byte getIndex() {
        return index;
    }

    public byte getHashInd() {
        return hashInd;
    }

    public byte getArithInd() {
        return arithInd;
    }

    public byte getModulLen() {
        return modulLen;
    }

    public byte[] getModul() {
        return modul;
    }

    public byte getExponentLen() {
        return exponentLen;
    }

    public byte[] getExponent() {
        return exponent;
    }

    public byte[] getExpDate() {
        return expDate;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }

    public static class Builder {
        private byte[] rid = new byte[5];
        private byte index;
        private byte hashInd;
        private byte arithInd;
        private byte modulLen;
        private byte[] modul = new byte[248];
        private byte exponentLen;
        private byte[] exponent = new byte[3];
        private byte[] expDate = new byte[3];
        private byte[] checkSum = new byte[20];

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

        public Builder hashInd(byte hashInd) {
            this.hashInd = hashInd;
            return this;
        }

        public Builder arithInd(byte arithInd) {
            this.arithInd = arithInd;
            return this;
        }

        public Builder modulLen(byte modulLen) {
            this.modulLen = modulLen;
            return this;
        }

        /**
         * Copies min(modul.length, 248) bytes from index 0. A 128-byte modulus fills bytes 0-127
         * and leaves 128-247 as they were, and modulLen still has to be set on its own. Null
         * throws NullPointerException.
         */
        public Builder modul(byte[] modul) {
            int minLen = Math.min(modul.length, this.modul.length);
            System.arraycopy(modul, 0, this.modul, 0, minLen);
            return this;
        }

        public Builder exponentLen(byte exponentLen) {
            this.exponentLen = exponentLen;
            return this;
        }

        /**
         * Keeps at most 3 bytes; a 1-byte exponent fills only byte 0, and bytes 1-2 keep their
         * previous content.
         */
        public Builder exponent(byte[] exponent) {
            int minLen = Math.min(exponent.length, this.exponent.length);
            System.arraycopy(exponent, 0, this.exponent, 0, minLen);
            return this;
        }

        public Builder expDate(byte[] expDate) {
            int minLen = Math.min(expDate.length, this.expDate.length);
            System.arraycopy(expDate, 0, this.expDate, 0, minLen);
            return this;
        }

        /**
         * Keeps at most 20 bytes; longer input is cut without error.
         */
        public Builder checkSum(byte[] checkSum) {
            int minLen = Math.min(checkSum.length, this.checkSum.length);
            System.arraycopy(checkSum, 0, this.checkSum, 0, minLen);
            return this;
        }

        public Emv_Capk build() {
            return new Emv_Capk(this);
        }
    }
}
