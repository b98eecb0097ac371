/*
 * Applies dynamic reader limits to a payWave contactless transaction in two calls on the
 * singleton. dealDrlList first turns every stored DRL entry into a DrlResult for the transaction
 * amount. It keeps the entry flagged default_limit in one field and the rest in a list.
 * payWaveSelect then digs tag 9F5A out of the kernel's FFFF06 data and picks the matching result.
 * It then either writes that result's flag bits into TTQ tag 9F66 or reruns final selection. Both
 * calls do nothing when DRL support is switched off in preferences.
 */
package com.sunmi.emv.l2.emv;

import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Dat_Op;
import com.sunmi.emv.l2.db.table.DRL;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.Utility;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 实现dynamic reader limit
 */
public class EMVPayWaveHelperV2 {

    private static final String TAG = "EMVPayWaveHelperV2";

    /**
     * Filled by dealDrlList and read by payWaveSelect, so dealDrlList must run first for each
     * transaction; stays null when no entry is flagged default_limit.
     */
    private DrlResult defaultDrlResult = null;
    /**
     * Results for entries without default_limit, searched by program-ID prefix; replaced by a new
     * empty list on every enabled dealDrlList call.
     */
    private ArrayList<DrlResult> notDefaultDrlResults = null;


    private EMVPayWaveHelperV2() {
    }

    /**
     * The nested holder makes the JVM create the single instance lazily and once, on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final EMVPayWaveHelperV2 INSTANCE = new EMVPayWaveHelperV2();
    }

    public static EMVPayWaveHelperV2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 实现分两步，第一步：根据 FFFF06 中的9F5A匹配drl，Contactless Application not allowed 时重新进行Final Select
     * 第二步：设置Paywave TTQ
     */
    int payWaveSelect(EMVOptHelperV2 emvOptHelper) {
        // Returns 0 when DRL is off or nothing matches, a negative read length when the kernel
        // read fails, the kernel update code after TTQ is set, or the first non-zero final-select
        // code.
        if (!PreferencesUtil.getSupportDrl()){
            LogUtil.e(TAG,"DRL 功能关闭");
            return 0;
        }
        String[] arrTag = {"FFFF06"};
        Map<String, TLV> tlvMap;
        byte[] respBuf = new byte[1024];
        int respLen;
        DrlResult drlResult;
        int code;
        // Each pass reads FFFF06 afresh, so after a final select that returns 0 the match is
        // redone on the data the kernel now holds; the loop ends only by a return or a non-zero
        // final-select code.
        do {
            respLen = EMVOptHelperV2.readKernelData(1,arrTag, respBuf);
            if (respLen < 0) {
                LogUtil.e(TAG,"读取FFFF06 len = "+respLen);
                return respLen;
            }
            // Only the first respLen bytes are parsed; the rest of the 1024-byte buffer is
            // ignored.
            tlvMap = TLVUtils.buildTLVMap(Arrays.copyOf(respBuf, respLen));
            TLV tlv9F5A = get9F5AFromFFFF06(tlvMap.get("FFFF06"));
            drlResult = getMatchDrlResult(tlv9F5A);
            // Null only when no entry matched and there is no default entry, including when
            // dealDrlList has not filled the fields; TTQ is then left unchanged.
            if (drlResult == null){
                return 0;
            }
            LogUtil.e(TAG,"匹配的drlResult = "+drlResult.toString());
            if (!drlResult.isContactlessApplicationNotAllowed) {
                return setPayWaveTTQ(drlResult.TTQByte2);
            } else {
                code = emvOptHelper.emvAppFinalSel(0);
            }
        } while (code == 0);
        LogUtil.e(TAG,"emvAppFinalSel code = "+code);
        return code;
    }

    /**
     * Walks the nested templates FFFF06, then 6F, then A5, then BF0C, and returns 9F5A from the
     * innermost one. It returns null as soon as any level is missing or empty, and also when BF0C
     * lacks 9F5A.
     */
    private TLV get9F5AFromFFFF06(TLV tlvFFFF06) {
        if (tlvFFFF06 == null || TextUtils.isEmpty(tlvFFFF06.getValue())){
            LogUtil.e(TAG,"从内核获取的FFFF06为空");
            return null;
        }
        Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(tlvFFFF06.getValue());
        TLV tlv6F = tlvMap.get("6F");
        if (tlv6F == null || TextUtils.isEmpty(tlv6F.getValue())){
            LogUtil.e(TAG,"从内核获取的6F为空");
            return null;
        }
        tlvMap = TLVUtils.buildTLVMap(tlv6F.getValue());
        TLV tlvA5 = tlvMap.get("A5");
        if (tlvA5 == null || TextUtils.isEmpty(tlvA5.getValue())){
            LogUtil.e(TAG,"从内核获取的A5为空");
            return null;
        }
        tlvMap = TLVUtils.buildTLVMap(tlvA5.getValue());
        TLV tlvBF0C = tlvMap.get("BF0C");
        if (tlvBF0C == null || TextUtils.isEmpty(tlvBF0C.getValue())){
            LogUtil.e(TAG,"从内核获取的BF0C为空");
            return null;
        }
        tlvMap = TLVUtils.buildTLVMap(tlvBF0C.getValue());
        return tlvMap.get("9F5A");
    }

    /**
     *  获取与9F5A匹配的drl
     */
    private DrlResult getMatchDrlResult(TLV tlv9F5A) {
        // Falls back to the default result when 9F5A is absent or no program ID is a prefix of it.
        // Among several matching prefixes the longest wins, and on equal lengths the earliest in
        // list order. Example: IDs "31" and "3108" with 9F5A "31080001" both match, and "3108" is
        // chosen.
        DrlResult drlResult = defaultDrlResult;
        if (tlv9F5A == null || TextUtils.isEmpty(tlv9F5A.getValue())){
            LogUtil.e(TAG,"从内核获取的9F5A为空");
            drlResult = defaultDrlResult;
        } else {
            LogUtil.e(TAG,"从内核获取的9F5A = "+ tlv9F5A.getValue());
            if (notDefaultDrlResults != null && notDefaultDrlResults.size() > 0){
                ArrayList<DrlResult> notDefaultMatchDrls = new ArrayList<>();
                for (int i = 0;i < notDefaultDrlResults.size();i++){
                    DrlResult tmpDrlResult = notDefaultDrlResults.get(i);
                    // Plain prefix test on the hex string, so an empty programID matches every
                    // 9F5A.
                    if (tlv9F5A.getValue().startsWith(tmpDrlResult.programID)){
                        notDefaultMatchDrls.add(tmpDrlResult);
                    }
                }
                if (notDefaultMatchDrls.size() == 0){
                    drlResult = defaultDrlResult;
                } else if (notDefaultMatchDrls.size() == 1){
                    drlResult = notDefaultMatchDrls.get(0);
                } else {
                    drlResult = notDefaultMatchDrls.get(0);
                    for (int i = 1;i < notDefaultMatchDrls.size();i++){
                        DrlResult tmp = notDefaultMatchDrls.get(i);
                        if (tmp.programID.length() > drlResult.programID.length()){
                            drlResult = tmp;
                        }
                    }
                }
            }
        }
        return drlResult;
    }


    /**
     * Reads the current TTQ (9F66), replaces bits 0x80 and 0x40 of its second byte with ttqByte2,
     * and writes the tag back. Returns a negative read length, 0 when 9F66 is absent, or the
     * kernel update code.
     */
    private int setPayWaveTTQ(byte ttqByte2) {
        // Seven bytes hold the two-byte tag, one length byte and the four-byte TTQ value.
        byte[] respBuf = new byte[7];
        String[] arrTag = {"9F66"};
        int respLen = EMVOptHelperV2.readKernelData(2,arrTag, respBuf);
        if (respLen < 0){
            LogUtil.e(TAG,"setPayWaveTTQ len = "+ respLen);
            return respLen;
        }
        Map<String,TLV> tlvMap = TLVUtils.buildTLVMap(Arrays.copyOf(respBuf,respLen));
        TLV tlv9F66 = tlvMap.get("9F66");
        if (tlv9F66 == null || TextUtils.isEmpty(tlv9F66.getValue())){
            LogUtil.e(TAG,"设置Paywave TTQ为空");
            return 0;
        }
        LogUtil.e(TAG,"tlv9F66.getValue() = " + tlv9F66.getValue());
        byte[] bytesTTQ = ByteUtil.hexString2Bytes(tlv9F66.getValue());
        // 0x3F clears exactly the two bits a DrlResult can set, so their old values are dropped
        // before the OR; e.g. 0xC5 & 0x3F = 0x05, then 0x05 | 0x80 = 0x85.
        bytesTTQ[1] &= 0x3F;
        bytesTTQ[1] |= ttqByte2;
        TLV tlvTTQ = new TLV("9F66",ByteUtil.bytes2HexString(bytesTTQ));
        // Encodes tag, length and new value into the byte form passed to the kernel update.
        byte[] tmp = ByteUtil.hexString2Bytes(tlvTTQ.recoverToHexStr());
        Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PAYWAVE, tmp);
        LogUtil.e(TAG,"设置内核TLV参数code:"+result.getCode());
        return result.getCode();
    }


    /**
     * 处理drlList
     */
    void dealDrlList(EMVOptHelperV2 emvOptHelper,String transAmount) {
        // transAmount is parsed as a decimal long, as are the DRL limit fields, so a non-numeric
        // or empty string throws NumberFormatException.
        if (!PreferencesUtil.getSupportDrl()){
            LogUtil.e(TAG,"DRL 功能关闭");
            return;
        }
        List<DRL> drlList = emvOptHelper.queryAllDRL();
        // Shared results are reset before the empty-list check, so entries from an earlier
        // transaction never carry over into this one.
        notDefaultDrlResults = new ArrayList<>();
        defaultDrlResult = null;
        if (drlList.size() == 0) {
            LogUtil.e(TAG, "DrlList 长度为空");
            return;
        }
        DrlResult drlResult;
        long amount = Long.parseLong(transAmount);
        for (int i = 0; i<drlList.size();i++){
            DRL drl = drlList.get(i);
            drlResult = new DrlResult();
            drlResult.programID = drl.program_id;
            LogUtil.e(TAG, "drl.program_id = " + drl.program_id);
            // The status check applies only when the parsed amount is exactly 100.
            if (amount == 100 && Boolean.valueOf(drl.status_check)){
                LogUtil.e(TAG, "status_check");
                drlResult.TTQByte2 |= OnlineCryptogramRequired;
            }
            byte zeroCheck = Byte.valueOf(drl.zero_check);
            // zero_check 2 skips the zero-amount check. 0 requests an online cryptogram and 1
            // disallows contactless, but only for an online-capable reader; an offline-only reader
            // always disallows contactless at zero amount.
            if (amount == 0 && zeroCheck != 2){
                LogUtil.e(TAG, "zero_check");
                if (!getOfflineOnly()){
                    LogUtil.e(TAG, "onlineCapable");
                    if (zeroCheck == 0){
                        LogUtil.e(TAG, "option 1");
                        drlResult.TTQByte2 |= OnlineCryptogramRequired;
                    } else if (zeroCheck == 1){
                        LogUtil.e(TAG, "option 2");
                        drlResult.isContactlessApplicationNotAllowed = true;
                    }
                } else {
                    LogUtil.e(TAG, "not onlineCapable");
                    drlResult.isContactlessApplicationNotAllowed = true;
                }
            }
            // DF20 and DF21 trigger at amounts equal to or above their limit, while the DF19/9F1B
            // check below triggers only strictly above it; e.g. with limit 5000 and amount 5000,
            // DF20 fires but DF19 does not.
            if (amount >= Long.parseLong(drl.drl_DF20) && Boolean.valueOf(drl.drl_DF20_activate)){
                LogUtil.e(TAG, "drl_DF20");
                drlResult.isContactlessApplicationNotAllowed = true;
            }
            if (amount >= Long.parseLong(drl.drl_DF21) && Boolean.valueOf(drl.drl_DF21_activate)){
                LogUtil.e(TAG, "drl_DF21");
                drlResult.TTQByte2 |= CVMRequired;
            }

            // drl_DF19_activate selects the limit: 1 compares against drl_DF19, 2 against
            // drl_9F1B, and any other value skips the check.
            if (Byte.valueOf(drl.drl_DF19_activate) == 1){
                if (amount > Long.parseLong(drl.drl_DF19)){
                    LogUtil.e(TAG, "drl_DF19");
                    drlResult.TTQByte2 |= OnlineCryptogramRequired;
                }
            } else if (Byte.valueOf(drl.drl_DF19_activate) == 2){
                if (amount > Long.parseLong(drl.drl_9F1B)){
                    LogUtil.e(TAG, "drl_9F1B");
                    drlResult.TTQByte2 |= OnlineCryptogramRequired;
                }
            }

            // If several entries are flagged default_limit, the last one processed becomes the
            // default.
            if (Boolean.valueOf(drl.default_limit)){
                defaultDrlResult = drlResult;
            } else {
                notDefaultDrlResults.add(drlResult);
            }
            LogUtil.e(TAG,"处理后的DrlResult  = "+drlResult.toString());
        }
    }

    /**
     * True when bit 0x08 of the TTQ's first byte is set. A failed read or missing 9F66 returns
     * false, so the reader is then treated as online capable.
     */
    private boolean getOfflineOnly() {
        LogUtil.e(TAG, "联机能力：getOfflineOnly");
        byte[] respBuf = new byte[7];
        String[] arrTag = {"9F66"};
        int respLen = EMVOptHelperV2.readKernelData(2,arrTag, respBuf);
        if (respLen < 0){
            LogUtil.e(TAG,"getOfflineOnly len = "+ respLen);
            return false;
        }
        Map<String,TLV> tlvMap = TLVUtils.buildTLVMap(Arrays.copyOf(respBuf,respLen));
        TLV tlv9F66 = tlvMap.get("9F66");
        if (tlv9F66 == null || TextUtils.isEmpty(tlv9F66.getValue())){
            LogUtil.e(TAG,"Paywave TTO为空");
            return false;
        }
        byte[] bytesTTQ = ByteUtil.hexString2Bytes(tlv9F66.getValue());
        return (bytesTTQ[0] & OfflineOnly) == OfflineOnly;
    }


    /**
     * Per-entry outcome. TTQByte2 collects the bits ORed into the second TTQ byte, and
     * isContactlessApplicationNotAllowed makes payWaveSelect rerun final selection instead of
     * updating TTQ.
     */
    private static class DrlResult{
        private String programID;
        private byte TTQByte2 = 0;
        private boolean isContactlessApplicationNotAllowed;

        @Override
        public String toString() {
            return "DrlResult{" +
                    ", programID='" + programID + '\'' +
                    ",TTQByte2=" + Utility.formatMsgWithEnglishLocale("%02x", TTQByte2) +
                    ", isContactlessApplicationNotAllowed=" + isContactlessApplicationNotAllowed +
                    '}';
        }
    }

    /**
     * Online Cryptogram
     */
    private static final byte OnlineCryptogramRequired = (byte) 0x80;

    /**
     * CVM Required
     */
    private static final byte CVMRequired = 0x40;

    /**
     * Offline Only Reader
     */
    private static final byte OfflineOnly = 0x08;
}
