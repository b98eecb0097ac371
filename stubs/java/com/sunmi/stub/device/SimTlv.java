// Part of the stand-in for the card in the reader (see SimCard): a small BER-TLV reader and writer.
package com.sunmi.stub.device;

import com.sunmi.api.utils.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One TLV entry. Public members:
 * tag (upper-case hex, e.g. "9F38"), value (raw bytes);
 * parse(String hex) / parse(byte[]): the top-level entries in order (BER tags, lengths up to 82 xx xx;
 * parse a template's value again to go down one level);
 * find(list, tag): the first value with that tag, or null;
 * encode(tag, value): tag, BER length and value as bytes.
 */
public final class SimTlv {
    public final String tag;
    public final byte[] value;

    public SimTlv(String tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public static List<SimTlv> parse(String hex) {
        return parse(ByteUtil.hexString2Bytes(hex));
    }

    public static List<SimTlv> parse(byte[] data) {
        List<SimTlv> list = new ArrayList<>();
        int p = 0;
        while (p < data.length) {
            if (data[p] == 0 || data[p] == (byte) 0xFF) { // padding between entries
                p++;
                continue;
            }
            int start = p;
            if ((data[p++] & 0x1F) == 0x1F) {
                while ((data[p++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            String tag = ByteUtil.bytes2HexString(data, start, p - start);
            int len = data[p++] & 0xFF;
            // A length byte of 80 is read as a length of 128 bytes here, where BER uses it for the
            // indefinite form.
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0) {
                    len = (len << 8) | (data[p++] & 0xFF);
                }
            }
            byte[] v = new byte[len];
            System.arraycopy(data, p, v, 0, len);
            p += len;
            list.add(new SimTlv(tag, v));
        }
        return list;
    }

    public static byte[] find(List<SimTlv> list, String tag) {
        for (SimTlv t : list) {
            if (t.tag.equalsIgnoreCase(tag)) {
                return t.value;
            }
        }
        return null;
    }

    public static byte[] encode(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteUtil.hexString2Bytes(tag));
        int len = value.length;
        if (len > 0xFF) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len > 0x7F) {
            out.write(0x81);
        }
        out.write(len);
        out.writeBytes(value);
        return out.toByteArray();
    }
}
