/*
 * Describes one candidate application as byte fields and fixed-size byte arrays, filled through a
 * chained Builder or left at declared defaults by the public no-argument constructor. Most array
 * setters copy into preallocated buffers. issDiscrData instead allocates a new buffer sized by the
 * issDiscrDataLen set before it, so that setter depends on call order. Built objects share array
 * references with their Builder, and getters return those arrays directly.
 */
package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

@JNIBean
public class Emv_CandList {

    private short index;
    private byte[] aid = new byte[16];
    private byte aidLen;
    private byte[] appPreName = new byte[17];
    private byte[] appLabel = new byte[17];
    private byte issDiscrDataLen;
    /**
     * Starts empty; only the Builder's issDiscrData setter gives it a nonzero length.
     */
    private byte[] issDiscrData = new byte[0];
    private byte bytePriority;
    private byte[] appName = new byte[33];
    private byte kernelType;
    private byte[] kernelID = new byte[8];
    private byte kernelIDLen;

    /**
     * Takes the builder's array references, so later setter calls on the same Builder write into
     * this object's arrays. The exception is issDiscrData: its setter swaps in a fresh array, so
     * earlier built objects keep their old one.
     */
    private Emv_CandList(Builder builder) {
        index = builder.index;
        aid = builder.aid;
        aidLen = builder.aidLen;
        appPreName = builder.appPreName;
        appLabel = builder.appLabel;
        issDiscrDataLen = builder.issDiscrDataLen;
        issDiscrData = builder.issDiscrData;
        bytePriority = builder.bytePriority;
        appName = builder.appName;
        kernelType = builder.kernelType;
        kernelID = builder.kernelID;
        kernelIDLen = builder.kernelIDLen;
    }

    public Emv_CandList() {
    }

    public short getIndex() {
        return index;
    }

    public byte[] getAid() {
        return aid;
    }

    public byte getAidLen() {
        return aidLen;
    }

    public byte[] getAppPreName() {
        return appPreName;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    /**
     * Widens the signed byte with sign extension, so a stored (byte) 0xC8 returns -56 rather than
     * the 200 that the Builder's & 0xFF reading gives.
     */
    public short getIssDiscrDataLen() {
        return issDiscrDataLen;
    }

    public byte[] getIssDiscrData() {
        return issDiscrData;
    }

    public byte getBytePriority() {
        return bytePriority;
    }

    public byte[] getAppName() {
        return appName;
    }

    public byte getKernelType() {
        return kernelType;
    }

    public byte[] getKernelID() {
        return kernelID;
    }

    public byte getKernelIDLen() {
        return kernelIDLen;
    }

    public static class Builder {
        private short index;
        private byte[] aid = new byte[16];
        private byte aidLen;
        private byte[] appPreName = new byte[17];
        private byte[] appLabel = new byte[17];
        private byte issDiscrDataLen;
        private byte[] issDiscrData = new byte[0];
        private byte bytePriority;
        private byte[] appName = new byte[33];
        private byte kernelType;
        private byte[] kernelID = new byte[8];
        private byte kernelIDLen;

        public Builder() {
        }

        public Builder index(short index) {
            this.index = index;
            return this;
        }

        /**
         * Copies at most 16 bytes from index 0, leaving later bytes untouched; null throws
         * NullPointerException. appPreName, appLabel, appName and kernelID follow the same rule
         * with their own capacities.
         */
        public Builder aid(byte[] aid) {
            int minLen = Math.min(aid.length, this.aid.length);
            System.arraycopy(aid, 0, this.aid, 0, minLen);
            return this;
        }

        public Builder aidLen(byte aidLen) {
            this.aidLen = aidLen;
            return this;
        }

        public Builder appPreName(byte[] appPreName) {
            int minLen = Math.min(appPreName.length, this.appPreName.length);
            System.arraycopy(appPreName, 0, this.appPreName, 0, minLen);
            return this;
        }

        public Builder appLabel(byte[] appLabel) {
            int minLen = Math.min(appLabel.length, this.appLabel.length);
            System.arraycopy(appLabel, 0, this.appLabel, 0, minLen);
            return this;
        }

        public Builder issDiscrDataLen(byte issDiscrDataLen) {
            this.issDiscrDataLen = issDiscrDataLen;
            return this;
        }

        public Builder issDiscrData(byte[] issDiscrData) {
            // Sizes the buffer from issDiscrDataLen read as unsigned (0 to 255), so
            // issDiscrDataLen must be set first. With the default 0, the buffer is empty and
            // nothing is copied. With length 10 and a 4-byte input, bytes 4-9 stay zero; with
            // length 10 and 15 input bytes, only 10 are kept.
            this.issDiscrData = new byte[issDiscrDataLen & 0xFF];
            int minLen = Math.min(issDiscrData.length, this.issDiscrData.length);
            System.arraycopy(issDiscrData, 0, this.issDiscrData, 0, minLen);
            return this;
        }

        public Builder bytePriority(byte bytePriority) {
            this.bytePriority = bytePriority;
            return this;
        }

        public Builder appName(byte[] appName) {
            int minLen = Math.min(appName.length, this.appName.length);
            System.arraycopy(appName, 0, this.appName, 0, minLen);
            return this;
        }

        public Builder kernelType(byte kernelType) {
            this.kernelType = kernelType;
            return this;
        }

        public Builder kernelID(byte[] kernelID) {
            int minLen = Math.min(kernelID.length, this.kernelID.length);
            System.arraycopy(kernelID, 0, this.kernelID, 0, minLen);
            return this;
        }

        public Builder kernelIDLen(byte kernelIDLen) {
            this.kernelIDLen = kernelIDLen;
            return this;
        }

        /**
         * Each call makes a new object, but its fixed-size arrays are this Builder's own.
         */
        public Emv_CandList build() {
            return new Emv_CandList(this);
        }
    }
}
