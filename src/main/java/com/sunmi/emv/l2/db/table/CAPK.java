/*
 * Holds one public key entry as hex strings keyed by TLV tag. createByHexCapk parses a TLV hex
 * string, requires tags 9F06 and 9F22, copies the known tags into fields and keeps the raw input
 * in capk_all, while the list overload drops rejected entries; toTlvString re-encodes the tag
 * fields. getMod and getExp turn the stored DF02 and DF04 hex into length-prefixed byte arrays for
 * callers that expect that layout.
 */
package com.sunmi.emv.l2.db.table;

import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.db.DBColumn;
import com.sunmi.emv.l2.db.DBTable;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.Utility;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 终端管理公钥
 */
@DBTable("CAPK")
public final class CAPK {

    @DBColumn("capk_9F06")
    public String capk_9F06;
    @DBColumn("capk_9F22")
    public String capk_9F22;
    @DBColumn("capk_DF05")
    public String capk_DF05;
    @DBColumn("capk_DF06")
    public String capk_DF06;
    @DBColumn("capk_DF07")
    public String capk_DF07;
    @DBColumn("capk_DF02")
    public String capk_DF02;
    @DBColumn("capk_DF04")
    public String capk_DF04;
    @DBColumn("capk_DF03")
    public String capk_DF03;
    /**
     * Raw input string kept verbatim, including tags without a field of their own; toTlvString
     * does not write it back.
     */
    @DBColumn("capk_all")
    public String capk_all;

    /**
     * 由hex capk解析成 CAPK 对象
     *
     * @param hexCapk hex capk
     * @return CAPK
     */
    public static CAPK createByHexCapk(final String hexCapk) {
        try {
            // 解析CAPK
            if (TextUtils.isEmpty(hexCapk)) {
                return null;
            }

            // 检测必须存在的参数
            final Map<String, TLV> map = TLVUtils.buildTLVMap(hexCapk);
            // Both 9F06 and 9F22 must be present and non-empty; 9F06 is checked first, so input
            // lacking both logs only the 9F06 problem before returning null.
            final TLV tlv9f06 = map.get("9F06");
            final TLV tlv9f22 = map.get("9F22");

            if (tlv9f06 == null || TextUtils.isEmpty(tlv9f06.getValue())) {
                LogUtil.e("CAPK", "参数hexCapk中tag 9F06" + (tlv9f06 == null ? "不存在" : "值为空"));
                return null;
            }

            if (tlv9f22 == null || TextUtils.isEmpty(tlv9f22.getValue())) {
                LogUtil.e("CAPK", "参数hexCapk中tag 9F22" + (tlv9f22 == null ? "不存在" : "值为空"));
                return null;
            }

            final CAPK capk = new CAPK();
            capk.capk_9F06 = getTlvValue("9F06", map);
            capk.capk_9F22 = getTlvValue("9F22", map);
            capk.capk_DF05 = getTlvValue("DF05", map);
            capk.capk_DF06 = getTlvValue("DF06", map);
            capk.capk_DF07 = getTlvValue("DF07", map);
            capk.capk_DF02 = getTlvValue("DF02", map);
            capk.capk_DF04 = getTlvValue("DF04", map);
            capk.capk_DF03 = getTlvValue("DF03", map);
            capk.capk_all = hexCapk;
            return capk;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 由hex capk解析成 CAPK 对象列表
     *
     * @param hexCapkList hex capk 列表
     * @return CAPK 列表
     */
    public static List<CAPK> createByHexCapk(final List<String> hexCapkList) {
        // Never returns null: null or empty input gives an empty list, and entries that
        // createByHexCapk rejects are left out, so result indexes may not match input indexes.
        final List<CAPK> result = new ArrayList<>();

        if (CollectionUtil.isEmpty(hexCapkList)) {
            return result;
        }

        for (String hexCapk : hexCapkList) {
            CAPK capk = createByHexCapk(hexCapk);
            if (capk != null) {
                result.add(capk);
            }
        }

        return result;
    }

    /**
     * 转换成 tlv 格式字符串
     *
     * @return tlv string
     */
    public String toTlvString() {
        // Emits the eight tag fields in field order, DF05, DF06 and DF07 before DF02, DF04 and
        // DF03, and leaves out capk_all, so input tags without a field are dropped.
        final StringBuilder sb = new StringBuilder(1024);
        sb.append(new TLV("9F06", capk_9F06).recoverToHexStr());
        sb.append(new TLV("9F22", capk_9F22).recoverToHexStr());
        sb.append(new TLV("DF05", capk_DF05).recoverToHexStr());
        sb.append(new TLV("DF06", capk_DF06).recoverToHexStr());
        sb.append(new TLV("DF07", capk_DF07).recoverToHexStr());
        sb.append(new TLV("DF02", capk_DF02).recoverToHexStr());
        sb.append(new TLV("DF04", capk_DF04).recoverToHexStr());
        sb.append(new TLV("DF03", capk_DF03).recoverToHexStr());
        return sb.toString();
    }

    /**
     * 获取公钥模数，前两个字节为模数长度
     */
    public byte[] getMod() {
        // Prefixes the modulus bytes with their count as a two-byte big-endian value formatted
        // with %04x: a DF02 of 256 hex characters is 128 bytes, the prefix is "0080", and the
        // result is 130 bytes starting 0x00 0x80.
        final byte[] mod = ByteUtil.hexString2Bytes(capk_DF02);
        final String modLength = Utility.formatMsgWithEnglishLocale("%04x", mod.length);
        return ByteUtil.hexString2Bytes(modLength + capk_DF02);
    }

    /**
     * 获取公钥指数，第一个字节为指数长度
     */
    public byte[] getExp() {
        // Same scheme with a single length byte from %02x: a DF04 of "010001" is 3 bytes, the
        // prefix is "03", and the result is the 4 bytes 03 01 00 01.
        final byte[] exp = ByteUtil.hexString2Bytes(capk_DF04);
        final String expLength = Utility.formatMsgWithEnglishLocale("%02x", exp.length);
        return ByteUtil.hexString2Bytes(expLength + capk_DF04);
    }

    /**
     * Null for an absent tag, so every tag other than 9F06 and 9F22 is optional in
     * createByHexCapk.
     */
    private static String getTlvValue(String tag, Map<String, TLV> map) {
        final TLV tmp = map.get(tag);
        return tmp == null ? null : tmp.getValue();
    }

    @Override
    public String toString() {
        return "CAPK{" +
                "capk_9F06='" + capk_9F06 + '\'' +
                ", capk_9F22='" + capk_9F22 + '\'' +
                ", capk_DF05='" + capk_DF05 + '\'' +
                ", capk_DF06='" + capk_DF06 + '\'' +
                ", capk_DF07='" + capk_DF07 + '\'' +
                ", capk_DF02='" + capk_DF02 + '\'' +
                ", capk_DF04='" + capk_DF04 + '\'' +
                ", capk_DF03='" + capk_DF03 + '\'' +
                '}';
    }
}
