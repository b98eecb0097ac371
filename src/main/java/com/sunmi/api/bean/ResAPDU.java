/*
 * Mutable holder for the reply to an APDU: the output data buffer, its length, and the two
 * status-word bytes SWA and SWB.
 */
package com.sunmi.api.bean;

/**
 *  APDU指令返回的状态字及附带数据
 */
public final class ResAPDU {

    /**
     * A 1920-byte buffer is preallocated. setOutdata replaces it with the caller's array
     * reference. mOutlen is stored separately and is not checked against the array length.
     */
    private byte[] mOutdata = new byte[1920];
    private short mOutlen;
    private byte mSwa;
    private byte mSwb;

    public short getOutlen() {
        return mOutlen;
    }

    public byte[] getOutdata() {
        return mOutdata;
    }

    public byte getSwa() {
        return mSwa;
    }

    public byte getSwb() {
        return mSwb;
    }

    public void setOutdata(byte[] outdata) {
        this.mOutdata = outdata;
    }

    public void setOutlen(short outlen) {
        this.mOutlen = outlen;
    }

    public void setSwa(byte swa) {
        this.mSwa = swa;
    }

    public void setSwb(byte swb) {
        this.mSwb = swb;
    }

}
