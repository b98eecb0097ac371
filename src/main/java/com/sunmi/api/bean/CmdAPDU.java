/*
 * Mutable holder for an APDU command: a four-byte command header, the data length and data buffer,
 * and the expected response length, each set and read through plain accessors.
 */
package com.sunmi.api.bean;

/**
 *  APDU指令接口实体
 */
public final class CmdAPDU {

    /**
     * The default buffers are preallocated. setCommand and setData store the caller's array
     * reference in place of them. mDataLen is kept apart from mData.length, and nothing here keeps
     * the two in step.
     */
    private byte[] mCommand = new byte[4];
    private short mDataLen;
    private byte[] mData = new byte[1920];
    private short mExpLen;

    public void setCommand(byte[] command) {
        this.mCommand = command;
    }

    public void setDataLen(short dataLen) {
        this.mDataLen = dataLen;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public void setExpLen(short expLen) {
        this.mExpLen = expLen;
    }

    public byte[] getCommand() {
        return mCommand;
    }

    public short getDataLen() {
        return mDataLen;
    }

    public byte[] getData() {
        return mData;
    }

    public short getExpLen() {
        return mExpLen;
    }

}
