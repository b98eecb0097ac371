package com.sunmi.emv.l2.utils.iso8583;

/**
 * One TLV item: the tag and value as hex text, the length as a byte count.
 */
public class TLV {
    private final String tag;
    private final int length;
    private final String value;

    public TLV(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    /**
     * The length is taken from the hex value; a null value counts as empty.
     */
    public TLV(String tag, String value) {
        // Two hex digits make one byte, so "0102AB" gives 3. An odd digit count rounds down: five
        // digits give 2.
        this(tag, value == null ? 0 : value.length() / 2, value == null ? "" : value);
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        // The three-argument constructor can store null; this still returns "".
        return value == null ? "" : value;
    }

    public String recoverToHexStr() {
        return TLVUtils.revertToHexStr(this);
    }
}
