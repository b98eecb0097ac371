/*
 * Plain holder for a voltage reading: an int vol, the readFromAdc byte, and a result byte array
 * with its own short length, each with a getter and setter.
 */
package com.sunmi.api.bean;

public class VolInfo {
    private int vol;
    private byte readFromAdc;
    private short mReslen;
    /**
     * res stays null until setRes is called. mReslen is set separately and is never compared with
     * res.length.
     */
    private byte[] res;

    public int getVol() {
        return vol;
    }

    public void setVol(int vol) {
        this.vol = vol;
    }

    public byte getReadFromAdc() {
        return readFromAdc;
    }

    public void setReadFromAdc(byte readFromAdc) {
        this.readFromAdc = readFromAdc;
    }

    public byte[] getRes() {
        return res;
    }

    public void setRes(byte[] res) {
        this.res = res;
    }

    public short getmReslen() {
        return mReslen;
    }

    public void setmReslen(short mReslen) {
        this.mReslen = mReslen;
    }

}
