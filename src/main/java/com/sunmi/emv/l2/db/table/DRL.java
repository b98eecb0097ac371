/*
 * Holds one set of reader limits as a row of strings for the DRL table, built from a DrlV2 bean by
 * create and printed by toString. Flags are stored as their string form, the program ID as hex
 * text, and the four amount limits as decimal digit text.
 */
package com.sunmi.emv.l2.db.table;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.db.DBColumn;
import com.sunmi.emv.l2.db.DBTable;
import com.sunmi.pay.hardware.aidlv2.bean.DrlV2;

@DBTable("DRL")
public final class DRL {

    //default_limit 是否使用默认DRL参数
    @DBColumn("default_limit")
    public String default_limit;

    /**
     * String form of statusCheck from the DrlV2 bean.
     */
    @DBColumn("status_check")
    public String status_check;

    @DBColumn("zero_check")
    public String zero_check;

    @DBColumn("program_id")
    public String program_id;

    //9F1B Terminal Floor Limit
    @DBColumn("drl_9F1B")
    public String drl_9F1B;

    //DF19 Reader Contactless Floor Limit
    @DBColumn("drl_DF19")
    public String drl_DF19;

    //DF20 Reader Contactless Transaction Limit
    @DBColumn("drl_DF20")
    public String drl_DF20;

    //DF21 Reader CVM Required Limit
    @DBColumn("drl_DF21")
    public String drl_DF21;

    /**
     * Holds the string form of termClssFloorLmtActivate; the two columns below do the same for the
     * DF20 and DF21 limits.
     */
    @DBColumn("drl_DF19_activate")
    public String drl_DF19_activate;

    @DBColumn("drl_DF20_activate")
    public String drl_DF20_activate;

    @DBColumn("drl_DF21_activate")
    public String drl_DF21_activate;

    /**
     * Each limit byte array becomes hex text, which is then parsed as a decimal long. Every nibble
     * must therefore be 0-9, or parseLong throws NumberFormatException. For example, bytes 00 00
     * 00 01 50 00 give "000001500000", which is stored as "1500000" with the leading zeros
     * dropped.
     */
    public static DRL create(DrlV2 drlV2) {
        DRL drl = new DRL();
        drl.default_limit = String.valueOf(drlV2.isDefaultLmt);
        drl.program_id = ByteUtil.bytes2HexString(drlV2.programID);
        drl.status_check = String.valueOf(drlV2.statusCheck);
        drl.zero_check = String.valueOf(drlV2.zeroCheck);
        drl.drl_DF21 = String.valueOf(Long.parseLong(ByteUtil.bytes2HexString(drlV2.cvmLmt)));
        drl.drl_DF20 = String.valueOf(Long.parseLong(ByteUtil.bytes2HexString(drlV2.termClssLmt)));
        drl.drl_DF19 = String.valueOf(Long.parseLong(ByteUtil.bytes2HexString(drlV2.termClssFloorLmt)));
        drl.drl_9F1B = String.valueOf(Long.parseLong(ByteUtil.bytes2HexString(drlV2.termFloorLmt)));
        drl.drl_DF21_activate = String.valueOf(drlV2.cvmLmtActivate);
        drl.drl_DF20_activate = String.valueOf(drlV2.termClssLmtActivate);
        drl.drl_DF19_activate = String.valueOf(drlV2.termClssFloorLmtActivate);
        return drl;
    }

    @Override
    public String toString() {
        return "DRL{" +
                "default_limit='" + default_limit + '\'' +
                ", status_check='" + status_check + '\'' +
                ", zero_check='" + zero_check + '\'' +
                ", program_id='" + program_id + '\'' +
                ", drl_9F1B='" + drl_9F1B + '\'' +
                ", drl_DF19='" + drl_DF19 + '\'' +
                ", drl_DF20='" + drl_DF20 + '\'' +
                ", drl_DF21='" + drl_DF21 + '\'' +
                ", drl_DF19_activate='" + drl_DF19_activate + '\'' +
                ", drl_DF20_activate='" + drl_DF20_activate + '\'' +
                ", drl_DF21_activate='" + drl_DF21_activate + '\'' +
                '}';
    }
}
