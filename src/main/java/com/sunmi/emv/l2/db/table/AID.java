/*
 * Holds one row of AID terminal parameters as hex strings keyed by TLV tag, built from a
 * TLV-encoded hex string and turned back into one. createByHexAid parses the input with
 * TLVUtils.buildTLVMap, insists on tag 9F06, copies each known tag into its annotated field
 * through getTlvValue and keeps the untouched input in aid_all; the list overload drops entries
 * that fail. toTlvString re-encodes the tag fields in a fixed order, and getRawSelectColumnsSql
 * builds a column list from the DBColumn annotations by reflection, so fields, annotations and
 * both tag lists must change together.
 */
package com.sunmi.emv.l2.db.table;

import android.text.TextUtils;

import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.db.DBColumn;
import com.sunmi.emv.l2.db.DBTable;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AID 参数表定义
 */
@DBTable("AID")
public final class AID {

    /**
     * Each field holds the value of the tag named after its prefix as a hex string, or null when
     * the input lacked that tag; getRawSelectColumnsSql emits the DBColumn value, not the Java
     * field name, as the column name.
     */
    @DBColumn("aid_9F06")
    public String aid_9F06;
    @DBColumn("aid_DF01")
    public String aid_DF01;
    @DBColumn("aid_9F09")
    public String aid_9F09;
    @DBColumn("aid_DF11")
    public String aid_DF11;
    @DBColumn("aid_DF12")
    public String aid_DF12;
    @DBColumn("aid_DF13")
    public String aid_DF13;
    @DBColumn("aid_9F1B")
    public String aid_9F1B;
    @DBColumn("aid_DF15")
    public String aid_DF15;
    @DBColumn("aid_DF16")
    public String aid_DF16;
    @DBColumn("aid_DF17")
    public String aid_DF17;
    @DBColumn("aid_DF14")
    public String aid_DF14;
    @DBColumn("aid_DF18")
    public String aid_DF18;
    @DBColumn("aid_9F7B")
    public String aid_9F7B;
    @DBColumn("aid_DF19")
    public String aid_DF19;
    @DBColumn("aid_DF20")
    public String aid_DF20;
    @DBColumn("aid_DF21")
    public String aid_DF21;
    @DBColumn("aid_9F01")
    public String aid_9F01;
    @DBColumn("aid_9F4E")
    public String aid_9F4E;
    @DBColumn("aid_9F15")
    public String aid_9F15;
    @DBColumn("aid_9F16")
    public String aid_9F16;
    @DBColumn("aid_9F3C")
    public String aid_9F3C;
    @DBColumn("aid_9F3D")
    public String aid_9F3D;
    @DBColumn("aid_DFC108")
    public String aid_DFC108;
    @DBColumn("aid_DFC109")
    public String aid_DFC109;
    @DBColumn("aid_9F1C")
    public String aid_9F1C;
    @DBColumn("aid_9F1D")
    public String aid_9F1D;
    @DBColumn("aid_DF8101")
    public String aid_DF8101;
    @DBColumn("aid_DF8102")
    public String aid_DF8102;
    @DBColumn("aid_DFC10A")
    public String aid_DFC10A;
    @DBColumn("aid_DFC10B")
    public String aid_DFC10B;
    @DBColumn("aid_9F66")
    public String aid_9F66;
    @DBColumn("aid_DFC10C")
    public String aid_DFC10C;
    @DBColumn("aid_DFC10D")
    public String aid_DFC10D;
    /**
     * Keeps the complete input string as given, so tags without a field of their own are still
     * held here; toTlvString does not emit it and getRawSelectColumnsSql leaves it out.
     */
    @DBColumn("aid_all")
    public String aid_all;

    /**
     * 由hex aid解析成 AID 对象
     *
     * @param hexAid hex aid
     * @return AID
     */
    public static AID createByHexAid(final String hexAid) {
        // Any exception thrown while parsing, for example from malformed hex inside buildTLVMap,
        // is printed and turned into a null return, so callers see null for both broken and
        // rejected input.
        try {
            // 解析AID
            if (TextUtils.isEmpty(hexAid)) {
                return null;
            }

            // 检测必须存在的参数
            final Map<String, TLV> map = TLVUtils.buildTLVMap(hexAid);
            // Tag 9F06 is the only mandatory tag: if it is missing or its value is empty the
            // method logs which of the two occurred and returns null, while any other absent tag
            // just leaves its field null.
            final TLV tlv9f06 = map.get("9F06");
            if (tlv9f06 == null || TextUtils.isEmpty(tlv9f06.getValue())) {
                LogUtil.e("AID", "参数hexAid中tag 9F06" + (tlv9f06 == null ? "不存在" : "值为空"));
                return null;
            }

            final AID aid = new AID();
            // Fields are filled in the same tag order that toTlvString writes; a new tag needs a
            // field, a line here, a line in toTlvString and an entry in toString to stay
            // consistent.
            aid.aid_9F06 = getTlvValue("9F06", map);
            aid.aid_DF01 = getTlvValue("DF01", map);
            aid.aid_9F09 = getTlvValue("9F09", map);
            aid.aid_DF11 = getTlvValue("DF11", map);
            aid.aid_DF12 = getTlvValue("DF12", map);
            aid.aid_DF13 = getTlvValue("DF13", map);
            aid.aid_9F1B = getTlvValue("9F1B", map);
            aid.aid_DF15 = getTlvValue("DF15", map);
            aid.aid_DF16 = getTlvValue("DF16", map);
            aid.aid_DF17 = getTlvValue("DF17", map);
            aid.aid_DF14 = getTlvValue("DF14", map);
            aid.aid_DF18 = getTlvValue("DF18", map);
            aid.aid_9F7B = getTlvValue("9F7B", map);
            aid.aid_DF19 = getTlvValue("DF19", map);
            aid.aid_DF20 = getTlvValue("DF20", map);
            aid.aid_DF21 = getTlvValue("DF21", map);
            aid.aid_9F01 = getTlvValue("9F01", map);
            aid.aid_9F4E = getTlvValue("9F4E", map);
            aid.aid_9F15 = getTlvValue("9F15", map);
            aid.aid_9F16 = getTlvValue("9F16", map);
            aid.aid_9F3C = getTlvValue("9F3C", map);
            aid.aid_9F3D = getTlvValue("9F3D", map);
            aid.aid_DFC108 = getTlvValue("DFC108", map);
            aid.aid_DFC109 = getTlvValue("DFC109", map);
            aid.aid_9F1C = getTlvValue("9F1C", map);
            aid.aid_9F1D = getTlvValue("9F1D", map);
            aid.aid_DF8101 = getTlvValue("DF8101", map);
            aid.aid_DF8102 = getTlvValue("DF8102", map);
            aid.aid_DFC10A = getTlvValue("DFC10A", map);
            aid.aid_DFC10B = getTlvValue("DFC10B", map);
            aid.aid_9F66 = getTlvValue("9F66", map);
            aid.aid_DFC10C = getTlvValue("DFC10C", map);
            aid.aid_DFC10D = getTlvValue("DFC10D", map);
            // The raw input is stored rather than a re-encoded string, so it keeps the original
            // tag order and any tags that have no field.
            aid.aid_all = hexAid;

            return aid;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 由hex aid解析成 AID 对象列表
     *
     * @param hexAidList hex aid 列表
     * @return AID 列表
     */
    public static List<AID> createByHexAid(final List<String> hexAidList) {
        // Returns a fresh list and never null: a null or empty input yields an empty list, and
        // entries that createByHexAid rejects are skipped silently, so for the input ["", valid]
        // the result holds one AID and positions no longer line up with the input.
        final List<AID> result = new ArrayList<>();

        if (CollectionUtil.isEmpty(hexAidList)) {
            return result;
        }

        for (String hexAid : hexAidList) {
            AID aid = createByHexAid(hexAid);
            if (aid != null) {
                result.add(aid);
            }
        }

        return result;
    }

    /**
     * 获取表中除 aid_all 外的所有字段
     *
     * @return 字段
     */
    public static String getRawSelectColumnsSql() {
        // Takes every non-static field carrying DBColumn whose name is not aid_all, compared
        // ignoring case, and appends its annotation value plus a comma; getDeclaredFields does not
        // promise declaration order, so the column order in the result should not be relied on to
        // match the field order.
        final StringBuilder sb = new StringBuilder(1024);
        for (final Field f : AID.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(DBColumn.class) && !"aid_all".equalsIgnoreCase(f.getName())) {
                sb.append(f.getAnnotation(DBColumn.class).value()).append(",");
            }
        }

        // Drops the trailing comma, turning "aid_9F06,aid_DF01," into "aid_9F06,aid_DF01"; the
        // length check keeps an empty builder from failing when no field qualifies.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 转换成 tlv 格式字符串
     *
     * @return tlv string
     */
    public String toTlvString() {
        // Writes only the 33 tag fields, in field order rather than sorted tag order (DF14 comes
        // after DF17), and never aid_all, so tags from the input that have no field are lost; how
        // a null field is encoded is up to TLV.recoverToHexStr.
        final StringBuilder sb = new StringBuilder(1024);
        sb.append(new TLV("9F06", aid_9F06).recoverToHexStr());
        sb.append(new TLV("DF01", aid_DF01).recoverToHexStr());
        sb.append(new TLV("9F09", aid_9F09).recoverToHexStr());
        sb.append(new TLV("DF11", aid_DF11).recoverToHexStr());
        sb.append(new TLV("DF12", aid_DF12).recoverToHexStr());
        sb.append(new TLV("DF13", aid_DF13).recoverToHexStr());
        sb.append(new TLV("9F1B", aid_9F1B).recoverToHexStr());
        sb.append(new TLV("DF15", aid_DF15).recoverToHexStr());
        sb.append(new TLV("DF16", aid_DF16).recoverToHexStr());
        sb.append(new TLV("DF17", aid_DF17).recoverToHexStr());
        sb.append(new TLV("DF14", aid_DF14).recoverToHexStr());
        sb.append(new TLV("DF18", aid_DF18).recoverToHexStr());
        sb.append(new TLV("9F7B", aid_9F7B).recoverToHexStr());
        sb.append(new TLV("DF19", aid_DF19).recoverToHexStr());
        sb.append(new TLV("DF20", aid_DF20).recoverToHexStr());
        sb.append(new TLV("DF21", aid_DF21).recoverToHexStr());
        sb.append(new TLV("9F01", aid_9F01).recoverToHexStr());
        sb.append(new TLV("9F4E", aid_9F4E).recoverToHexStr());
        sb.append(new TLV("9F15", aid_9F15).recoverToHexStr());
        sb.append(new TLV("9F16", aid_9F16).recoverToHexStr());
        sb.append(new TLV("9F3C", aid_9F3C).recoverToHexStr());
        sb.append(new TLV("9F3D", aid_9F3D).recoverToHexStr());
        sb.append(new TLV("DFC108", aid_DFC108).recoverToHexStr());
        sb.append(new TLV("DFC109", aid_DFC109).recoverToHexStr());
        sb.append(new TLV("9F1C", aid_9F1C).recoverToHexStr());
        sb.append(new TLV("9F1D", aid_9F1D).recoverToHexStr());
        sb.append(new TLV("DF8101", aid_DF8101).recoverToHexStr());
        sb.append(new TLV("DF8102", aid_DF8102).recoverToHexStr());
        sb.append(new TLV("DFC10A", aid_DFC10A).recoverToHexStr());
        sb.append(new TLV("DFC10B", aid_DFC10B).recoverToHexStr());
        sb.append(new TLV("9F66", aid_9F66).recoverToHexStr());
        sb.append(new TLV("DFC10C", aid_DFC10C).recoverToHexStr());
        sb.append(new TLV("DFC10D", aid_DFC10D).recoverToHexStr());
        return sb.toString();
    }

    /**
     * Returns null when the tag is absent instead of throwing, which is what lets createByHexAid
     * treat every tag except 9F06 as optional.
     */
    private static String getTlvValue(String tag, Map<String, TLV> map) {
        final TLV tmp = map.get(tag);
        return tmp == null ? null : tmp.getValue();
    }

    @Override
    public String toString() {
        // Includes aid_all, so the full input string appears in the output alongside each parsed
        // value.
        return "AID{" +
                "aid_9F06='" + aid_9F06 + '\'' +
                ", aid_DF01='" + aid_DF01 + '\'' +
                ", aid_9F09='" + aid_9F09 + '\'' +
                ", aid_DF11='" + aid_DF11 + '\'' +
                ", aid_DF12='" + aid_DF12 + '\'' +
                ", aid_DF13='" + aid_DF13 + '\'' +
                ", aid_9F1B='" + aid_9F1B + '\'' +
                ", aid_DF15='" + aid_DF15 + '\'' +
                ", aid_DF16='" + aid_DF16 + '\'' +
                ", aid_DF17='" + aid_DF17 + '\'' +
                ", aid_DF14='" + aid_DF14 + '\'' +
                ", aid_DF18='" + aid_DF18 + '\'' +
                ", aid_9F7B='" + aid_9F7B + '\'' +
                ", aid_DF19='" + aid_DF19 + '\'' +
                ", aid_DF20='" + aid_DF20 + '\'' +
                ", aid_DF21='" + aid_DF21 + '\'' +
                ", aid_9F01='" + aid_9F01 + '\'' +
                ", aid_9F4E='" + aid_9F4E + '\'' +
                ", aid_9F15='" + aid_9F15 + '\'' +
                ", aid_9F16='" + aid_9F16 + '\'' +
                ", aid_9F3C='" + aid_9F3C + '\'' +
                ", aid_9F3D='" + aid_9F3D + '\'' +
                ", aid_DFC108='" + aid_DFC108 + '\'' +
                ", aid_DFC109='" + aid_DFC109 + '\'' +
                ", aid_9F1C='" + aid_9F1C + '\'' +
                ", aid_9F1D='" + aid_9F1D + '\'' +
                ", aid_DF8101='" + aid_DF8101 + '\'' +
                ", aid_DF8102='" + aid_DF8102 + '\'' +
                ", aid_DFC10A='" + aid_DFC10A + '\'' +
                ", aid_DFC10B='" + aid_DFC10B + '\'' +
                ", aid_9F66='" + aid_9F66 + '\'' +
                ", aid_DFC10C='" + aid_DFC10C + '\'' +
                ", aid_DFC10D='" + aid_DFC10D + '\'' +
                ", aid_all='" + aid_all + '\'' +
                '}';
    }
}
