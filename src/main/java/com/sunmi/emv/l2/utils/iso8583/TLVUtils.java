/*
 * Parses hex-encoded BER-TLV data into TLV objects and encodes TLV objects back into hex or bytes.
 * The build methods walk the string with one cursor: getTag reads the tag, getLength reads the
 * length field and getValue slices out the value. Each returns the next position in its Tuple's b,
 * and that position feeds the next call. Parsing stops at the first empty or 00 tag, or at an
 * unreadable length. All positions and lengths passed between these methods count hex characters,
 * two per byte.
 */
package com.sunmi.emv.l2.utils.iso8583;

import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.tuple.Tuple;
import com.sunmi.emv.l2.tuple.TupleUtil;
import com.sunmi.emv.l2.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * tlv数据解析工具类
 */
public final class TLVUtils {
    private static final String TAG = "TLVUtils";

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private TLVUtils() {
        throw new AssertionError("Create instance of TLVUtils is prohibited");
    }

    /**
     * 把tlv数据的hex字符串封装成TLV bean, 可以使用Map<String, TLV>，TLV::getTag作为key
     * @param hexStr    数据的hex字符串
     * @return  TLV列表
     */
    public static List<TLV> buildTLVList(String hexStr) {
        List<TLV> tlvList = new ArrayList<>();
        int position = 0;
        Tuple<String, Integer> valueTuple = null;
        final int tlvLen = hexStr.length();
        // Loops until the cursor lands exactly on the end. A value that overruns the string makes
        // getValue jump the cursor to the end, which also ends the loop.
        while (position != tlvLen) {
            Tuple<String, Integer> tagTuple = getTag(hexStr, position);
            // An empty tag means getTag could not read at position. A 00 tag also ends parsing, so
            // anything after it is dropped.
            if (TextUtils.isEmpty(tagTuple.a) ||
                    "00".equals(tagTuple.a)) {
                break;
            }
            position = tagTuple.b;
            Tuple<Integer, Integer> lenTuple = getLength(hexStr, position);
            if (lenTuple.a < 0) {
                break;
            }
            position = lenTuple.b;
            valueTuple = getValue(hexStr, position, lenTuple.a);
            position = valueTuple.b;
            // When getValue could not slice the value, the entry is still added with its declared
            // length and an empty value.
            tlvList.add(new TLV(tagTuple.a, lenTuple.a, valueTuple.a));
        }
        return tlvList;
    }

    /**
     * 把tlv数据的hex字符串封装成TLV bean, 可以使用Map<String, TLV>，TLV::getTag作为key
     * @param hexStr    数据的hex字符串
     * @return  TLV Map数据
     */
    public static Map<String, TLV> buildTLVMap(String hexStr) {
        Map<String, TLV> tlvMap = new LinkedHashMap<>();
        // Null, empty or odd-length input yields an empty map, since an odd count of hex
        // characters cannot form whole bytes.
        if ((hexStr == null) || hexStr.isEmpty() || (hexStr.length() % 2) != 0) {
            return tlvMap;
        }
        int position = 0;
        Tuple<String, Integer> valueTuple = null;
        while (position < hexStr.length()) {
            Tuple<String, Integer> tagTuple = getTag(hexStr, position);
            if (TextUtils.isEmpty(tagTuple.a) ||
                    "00".equals(tagTuple.a)) {
                break;
            }
            position = tagTuple.b;
            Tuple<Integer, Integer> lenTuple = getLength(hexStr, position);
            if (lenTuple.a < 0) {
                break;
            }
            position = lenTuple.b;
            valueTuple = getValue(hexStr, position, lenTuple.a);
            position = valueTuple.b;
            // A repeated tag replaces the earlier TLV. Because LinkedHashMap keeps the first
            // insertion order, it stays in the earlier tag's place during iteration.
            tlvMap.put(tagTuple.a, new TLV(tagTuple.a, lenTuple.a, valueTuple.a));
        }
        return tlvMap;
    }

    /**
     * 把tlv数据的字节数组封装成TLV bean, 可以使用Map<String, TLV>，TLV::getTag作为key
     *
     * @param hexByte 数据的字节数组
     */
    public static List<TLV> buildTLVList(byte[] hexByte) {
        String hexStr = ByteUtil.bytes2HexString(hexByte);
        return buildTLVList(hexStr);
    }
    /**
     * 把tlv数据的字节数组封装成TLV bean
     *
     * @param hexByte 数据的字节数组
     */
    public static Map<String, TLV> buildTLVMap(byte[] hexByte) {
        String hexStr = ByteUtil.bytes2HexString(hexByte);
        return buildTLVMap(hexStr);
    }

    /**
     * 获取Tag数据
     * @param tlvhexStr     tlv数据hex字符串
     * @param position          当前读取的位置
     * @return  返回当前Tag
     */
    public static Tuple<String, Integer> getTag(String tlvhexStr, int position) {
        // Follows the BER rule: if the low five bits of the first byte are all set, the tag
        // continues, and if the second byte has bit 0x80 set, a third byte follows. For 9F02, 0x9F
        // & 0x1F = 0x1F and 0x02 & 0x80 = 0, so the tag is 9F02 and the cursor moves by 4. For 5A,
        // 0x5A & 0x1F = 0x1A, so the tag is one byte.
        String tag = "";
        try {
            // Two bytes are always read first, so a one-byte tag that starts fewer than four hex
            // characters from the end throws here; the tag stays empty and the cursor does not
            // move.
            String byte1 = tlvhexStr.substring(position, position + 2);
            String byte2 = tlvhexStr.substring(position + 2, position + 4);
            int n = Integer.parseInt(byte1, 16);
            int m = Integer.parseInt(byte2, 16);
            if ((n & 0x1F) == 0x1F) {
                if ((m & 0x80) == 0x80) {
                    tag = tlvhexStr.substring(position, position + 6);
                } else {
                    tag = tlvhexStr.substring(position, position + 4);
                }
            } else {
                tag = tlvhexStr.substring(position, position + 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "TLV-build error:" + e.getMessage());
        }
        return TupleUtil.tuple(tag.toUpperCase(), position + tag.length());
    }

    /**
     * 获取长度
     * @param tlvhexStr     tlv数据hex字符串
     * @param position          当前读取的位置
     * @return  返回当前数据域的长度
     */
    public static Tuple<Integer, Integer> getLength(String tlvhexStr, int position) {
        try {
            String lengthStr = tlvhexStr.substring(position, position + 2);
            position = position + 2;
            int n = Integer.parseInt(lengthStr, 16);
            // Short form: a first byte below 0x80 is the length itself. Long form: its low seven
            // bits give how many following bytes hold the length, 1 to 4. For 8196, n = 0x81 and
            // cnt = 1, so lengthStr is 96, the length is 150 and the cursor moves four characters.
            if ((n & 0x80) != 0) {
                int cnt = n & 0x7F;
                if (cnt == 0 || cnt > 4) {
                    throw new IllegalArgumentException("TLV length field size: " + cnt);
                }
                lengthStr = tlvhexStr.substring(position, position + cnt * 2);
                position = position + cnt * 2;
            }
            // Parsed as a long because four length bytes can exceed Integer.MAX_VALUE; such
            // lengths are then rejected.
            long length = Long.parseLong(lengthStr, 16);
            if (length > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("TLV length: " + length);
            }
            return TupleUtil.tuple((int) length, position);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "TLV-build error:" + e.getMessage());
        }
        // A length of -1 makes both build methods stop. The returned position may already be past
        // the first length byte.
        return TupleUtil.tuple(-1, position);
    }

    /**
     * 根据当前数据长度获取数据域的值
     * @param tlvhexStr     tlv数据hex字符串
     * @param position          当前读取的位置
     * @param length            数据域长度
     * @return  返回当前数据域的值
     */
    private static Tuple<String, Integer> getValue(String tlvhexStr, int position, int length) {
        String value = "";
        // Computed in long so a large length cannot overflow length * 2. A value past the end
        // returns an empty string and moves the cursor to the end of the string.
        long end = (long) position + (long) length * 2;
        if (length < 0 || end > tlvhexStr.length()) {
            LogUtil.e(TAG, "TLV-build error: value length " + length + " at " + position);
            return TupleUtil.tuple(value, tlvhexStr.length());
        }
        try {
            value = tlvhexStr.substring(position, position + length * 2);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "TLV-build error:" + e.getMessage());
        }

        return TupleUtil.tuple(value.toUpperCase(), position + length * 2);
    }

    /**
     * 把TLV对象还原为hex字符串
     *
     * @param model tlv模型
     * @return tlv数据的hex形式字符串
     */
    public static String revertToHexStr(TLV model) {
        StringBuilder buffer = new StringBuilder();
        // The length field comes from model.getLength(), not from the size of the value, so the
        // two must agree for the output to parse back.
        buffer.append(model.getTag());
        buffer.append(TLVValueLengthToHexString(model.getLength()));
        buffer.append(model.getValue());
        return buffer.toString();
    }


    /**
     * 把TLV对象还原为字节数组
     *
     * @param model tlv模型
     * @return tlv数据的字节数组
     */
    public static byte[] revertToBytes(TLV model) {
        String hexStr = revertToHexStr(model);
        return ByteUtil.hexString2Bytes(hexStr);
    }

    /**
     * 把tlv value长度，转换为符合tlv数据格式的hex字符串形式。
     * 即根据value长度，构建长度字段。
     *
     * @return 长度字段hex字符串，如 81 96
     */
    public static String TLVValueLengthToHexString(int length) {
        if (length < 0) {
            throw new RuntimeException("不符要求的长度");
        }
        // The slices below take the low-order one, two or three bytes of this four-byte array.
        byte[] value = ByteUtil.int2BytesBE(length);
        // Up to 127 the length is a single byte. Above that, a prefix of 81, 82 or 83 gives the
        // number of length bytes, so 150 becomes 81 96 and 300 becomes 82 01 2C.
        if (length <= 127) {
            return ByteUtil.bytes2HexString(value, 3, 1);
        }
        if (length <= 255) {
            return "81" + ByteUtil.bytes2HexString(value, 3, 1);
        }
        if (length <= 65535) {
            return "82" + ByteUtil.bytes2HexString(value, 2, 2);
        }
        if (length <= 16777215) {
            return "83" + ByteUtil.bytes2HexString(value, 1, 3);
        }
        // Lengths above 16777215 would need four length bytes and are rejected.
        throw new RuntimeException("TLV 长度最多4个字节");
    }
}
