/*
 * Routes card detection, activation, removal and data exchange to the contact (ICC) or contactless
 * (PICC) manager wrapper, chosen from the device id string. It also wraps the EMV kernel steps of
 * EmvManagerWrapper: preprocessing, candidate list building, final selection, kernel TLV setup,
 * application init, reading application data and TLV queries. Each step returns the wrapper's
 * integer code, and negative values are treated as failure. The instance only carries paramType
 * for emvInitApp, and emvBaseTLVOperateQuery turns queried tags into a CardInfoEx.
 */
package com.sunmi.emv.l2.card;

import android.content.Intent;
import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CardUtils;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.c.bean.Emv_CandList;
import com.sunmi.emv.l2.cache.MemoryCache;
import com.sunmi.emv.l2.db.DBBusiness;
import com.sunmi.emv.l2.db.table.TermParam;
import com.sunmi.emv.l2.emv.EMVKernelUtil;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.manager.ICCManagerWrapper;
import com.sunmi.emv.l2.manager.PICCManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.tuple.Tuple;
import com.sunmi.emv.l2.tuple.TupleUtil;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.emv.l2.view.AppSelectActivity;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>
 * Commonly used by smart card operations <br>
 */
public class SmartCardOperate {

    private final static String TAG = "SmartCardOperate";

    /**
     * Passed to EMVKernelUtil.writeOptimalAidParamToKernel by emvInitApp; it stays null until
     * setParamType is called.
     */
    private String paramType;

    /**
     * These accessors only forward to the wrappers: the ATR comes from the contact reader and the
     * rest from the contactless one.
     */
    static String getAtr() {
        return ICCManagerWrapper.getAtr();
    }

    static String getUid() {
        return PICCManagerWrapper.getUid();
    }

    static String getATS() {
        return PICCManagerWrapper.getATS();
    }

    static int getSak() {
        return PICCManagerWrapper.getSAK();
    }

    static int getCardCategory() {
        return PICCManagerWrapper.getCardCategory();
    }

    static byte[] getAtqa() {
        return PICCManagerWrapper.getATQA();
    }

    static String getIDm() {
        return PICCManagerWrapper.getIDm();
    }

    static String getPMm() {
        return PICCManagerWrapper.getPMm();
    }

    public static byte[] getActiveData() {
        return PICCManagerWrapper.getActiveData();
    }

    /**
     * Card detection
     */
    public static int cardDetect(String deviceId) {
        if (CardUtils.isICCCard(deviceId)) {
            return ICCManagerWrapper.detect(deviceId).getCode();
        } else if (CardUtils.isPICCCard(deviceId)) {
            return PICCManagerWrapper.detect(deviceId).getCode();
        }
        // A device id that is neither contact nor contactless gets the unknown-type code without
        // touching any reader.
        return AidlErrorCode.READ_CARD_UNKNOWN_TYPE.getCode();
    }

    /**
     * Card activation
     */
    public static int cardActive(String deviceId, int ctrCode) {
        int code = 0;
        if (CardUtils.isICCCard(deviceId)) {
            // Get parameters and configure parameters
            int vcc = (ctrCode) & 0x03;
            // Together with vcc above, ctrCode packs five fields: bits 0-1 go to vcc, then bits 2
            // to 5 go one each to spd, pps, icc and protoSelect; e.g. 0x2D (101101b) gives vcc 1,
            // spd 1, pps 1, icc 0, protoSelect 1.
            int spd = (ctrCode >> 2) & 0x01;
            int pps = (ctrCode >> 3) & 0x01;
            int icc = (ctrCode >> 4) & 0x01;
            int protoSelect = (ctrCode >> 5) & 0x01;
            ICCManagerWrapper.setActiveCtrlCode(vcc, spd, pps, icc, protoSelect);
            code = ICCManagerWrapper.active(deviceId).getCode();
        } else if (CardUtils.isPICCCard(deviceId)) {
            code = PICCManagerWrapper.active(deviceId).getCode();
            // M1 & CPU card type
            if (code == 0 && AidlConstants.CardType.MIFARE.getMessage().equals(deviceId)) {
                // For MIFARE only: when the reserved option isolateM1AndCPU is true (its default),
                // a card whose SAK has bit 0x20 set or whose category equals 0x42 is reported as
                // no card even though activation succeeded; with the option off, every activated
                // card passes.
                boolean isolateM1AndCpu = PreferencesUtil.getSystemReservedConfig("isolateM1AndCPU", Boolean.class, true);
                int sak = PICCManagerWrapper.getSAK();
                int category = PICCManagerWrapper.getCardCategory();
                if (isolateM1AndCpu && (((sak & 0x20) == 0x20) || (category == 0x42))) {
                    code = SPErrorCode.CARD_ERR_NOCARD.getCode();
                }
            }
        } else {
            // Unknown device ids fail here with the IC read error code, while detect and remove
            // return the unknown-type code.
            code = AidlErrorCode.READ_CARD_FAIL_IC.getCode();
        }
        return code;
    }

    /**
     * Card removal
     */
    public static int smartRemove(String deviceId) {
        if (CardUtils.isICCCard(deviceId)) {
            return ICCManagerWrapper.remove(deviceId).getCode();
        } else if (CardUtils.isPICCCard(deviceId)) {
            return PICCManagerWrapper.remove(deviceId).getCode();
        }
        return AidlErrorCode.READ_CARD_UNKNOWN_TYPE.getCode();
    }

    /**
     * Exchange data
     */
    public static int smartCardIoCtr(String deviceId, int ctrCode,
                                     byte[] dataIn, byte[] dataOut) {
        Result<byte[]> result = null;
        // Only ICC ids go to the contact reader; every other id, including unrecognised ones, is
        // sent to the contactless wrapper.
        if (CardUtils.isICCCard(deviceId)) {
            result = ICCManagerWrapper.ioCtrl(deviceId, ctrCode, dataIn);
        } else {
            result = PICCManagerWrapper.ioCtrl(deviceId, ctrCode, dataIn);
        }
        if (result.getCode() < 0) {
            return result.getCode();
        }
        // On success the reply is copied into the caller's buffer and its length is returned, so a
        // non-negative result is a byte count; e.g. a 12-byte reply into a 256-byte dataOut
        // returns 12, while a 10-byte or null buffer returns the exchange-parameter error and
        // nothing is copied.
        int len = result.getT().length;
        if (dataOut == null || dataOut.length < len) {
            return AidlErrorCode.READ_CARD_EXCHANGE_PARAMETER.getCode();
        }
        System.arraycopy(result.getT(), 0, dataOut, 0, len);
        return len;
    }

    /**
     * Data preprocessing
     */
    public static int emvPreProcess() {
        return EmvManagerWrapper.emvPreProc().getCode();
    }

    /**
     * Establish list
     *
     * @param cardType Card type
     * @return code,Select serial index
     */
    public static Tuple<Integer, Integer> emvAppBuildList(AidlConstants.CardType cardType) {
        int selMode = cardType == AidlConstants.CardType.NFC ? 1 : 2;
        Result<Emv_CandList[]> result = EmvManagerWrapper.emvAppBuildList(selMode);
        LogUtil.e(TAG, "建立候选列表,code:" + result.getCode());

        if (result.getCode() < 0) {
            return TupleUtil.tuple(result.getCode(), 0);
        }

        // With zero or one candidate no choice is needed, and index 0 is returned with the kernel
        // code.
        Emv_CandList[] candList = result.getT();
        if (candList == null || candList.length <= 1) {
            return TupleUtil.tuple(result.getCode(), 0);
        }

        // Select the candidate list by the default configuration. If the configured serial number exceeds the candidate
        // list length, ignore it and pop up the selection dialog.
        int defSelectedNum = PreferencesUtil.getSystemReservedConfig("defCandidateNum", Integer.class, -1);
        // E.g. with three candidates, a configured 1 returns index 1, while 5 or the unset default
        // -1 falls through to the dialog.
        if (defSelectedNum >= 0 && defSelectedNum < candList.length) {
            return TupleUtil.tuple(result.getCode(), defSelectedNum);
        }

        // popup interaction selection
        try {
            // The queue is stored in MemoryCache under the activity's key before the activity
            // starts; take() then blocks this thread until an index is put into that queue.
            LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<>();
            MemoryCache.getInstance().put(AppSelectActivity.CACHE_FINAL_SELECT_NO, queue);
            Intent intent = new Intent(ContextUtil.getContext(), AppSelectActivity.class);
            intent.putStringArrayListExtra(AppSelectActivity.EXTRA_APP_NAME_LIST, createAppNameList(candList));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextUtil.getContext().startActivity(intent);
            return TupleUtil.tuple(result.getCode(), queue.take());
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting in take(), is reported as the
            // build-app timeout code with index 0.
            e.printStackTrace();
            return TupleUtil.tuple(AidlErrorCode.READ_CARD_BUILD_APP_TIMEOUT.getCode(), 0); //build app timeout
        }
    }

    /**
     * Names are added in candidate order, so a position in the dialog list lines up with the same
     * index in candList.
     */
    private static ArrayList<String> createAppNameList(Emv_CandList[] candList) {
        ArrayList<String> result = new ArrayList<>(candList.length);
        for (Emv_CandList emvCanList : candList) {
            result.add(ByteUtil.spBytes2String(emvCanList.getAppName()));
        }
        return result;
    }

    /**
     * Final choice
     */
    public static int emvAppFinalSel(int finalNo) {
        Result result = EmvManagerWrapper.emvAppFinalSel(finalNo);
        LogUtil.e(TAG, "最终选择,code:" + result.getCode());
        return result.getCode();
    }

    /**
     * Set kernel parameters
     */
    public int setKernelTLVData() {
        // Set kernel parameters
        // 3. Transaction date
        Date date = new Date();
        // Date and time are formatted from the same Date by reapplying the pattern, so tag 9A
        // (yyMMdd) and tag 9F21 (HHmmss) describe one instant.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        String dateStr = sdf.format(date);

        // 4. Transaction time
        sdf.applyPattern("HHmmss");
        String timeStr = sdf.format(date);

        // 5. TermParam
        EmvTermParam param = TermParam.toEmvTermParam(DBBusiness.instance().queryTermParam());
        // Without a stored terminal parameter record, a default EmvTermParam supplies the values
        // for 9F1A and 9F33.
        if (param == null) {
            param = new EmvTermParam();
        }

        // 6. Organize the data format for TLV
        List<TLV> tlvList = new ArrayList<>();
        tlvList.add(new TLV("9F1A", param.tag9F1A));
        tlvList.add(new TLV("9F33", param.tag9F33));
        tlvList.add(new TLV("9A", dateStr));
        tlvList.add(new TLV("9F21", timeStr));

        // Each TLV is rendered as hex and concatenated, then converted once to bytes for a single
        // kernel update.
        StringBuilder sb = new StringBuilder();
        for (TLV tlv : tlvList) {
            sb.append(tlv.recoverToHexStr());
        }
        byte[] tlvBytes = ByteUtil.hexString2Bytes(sb.toString());
        Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(tlvBytes);
        LogUtil.e(TAG, "设置内核TLV参数code:" + result.getCode());
        return result.getCode();
    }

    /**
     * Writes the AID parameters matching the selected application to the kernel, then initializes the application.
     */
    public int emvInitApp() {
        // A tag that is missing or empty reaches writeOptimalAidParamToKernel as an empty string;
        // if the kernel read itself fails, both lookups give null.
        String[] tags = {"9F06", "DF8204"};
        Map<String, String> map = readTlvValue(tags);
        int code = EMVKernelUtil.writeOptimalAidParamToKernel(map.get("9F06"), getParamType(), map.get("DF8204"));
        // When writing the AID parameters fails, application init is skipped and that error code
        // is returned.
        if (code < 0) {
            LogUtil.e(TAG, "将正确的AID Param写入内核出错");
            return code;
        }

        Result result = EmvManagerWrapper.emvInitApp();
        code = result.getCode();
        if (code < 0) {
            LogUtil.e(TAG, "emvOpt.emvInitApp---> code:" + code);
        }
        return code;
    }

    /**
     * Read TLV values from the kernel
     */
    public static Map<String, String> readTlvValue(String... tags) {
        // Each requested tag gets an entry, "" when absent or empty, but only when the kernel read
        // succeeds with data; otherwise the returned map is empty.
        Map<String, String> map = new HashMap<>();
        Result<byte[]> result = EMVKernelUtil.readKernelData(0, tags);
        if (result.getCode() < 0) {
            LogUtil.e(TAG, "NFC 从内核数据中读取AID 9F06出错");
            return map;
        }

        byte[] data = result.getT();
        if (CollectionUtil.isEmpty(data)) {
            return map;
        }

        Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(data);
        for (String t : tags) {
            TLV tlv = tlvMap.get(t);
            if (tlv != null && !TextUtils.isEmpty(tlv.getValue())) {
                map.put(t, tlv.getValue());
            } else {
                map.put(t, "");
            }
        }
        return map;
    }

    /**
     * Get application data
     */
    public int emvReadAppData() {
        return EmvManagerWrapper.emvReadAppData().getCode();
    }

    /**
     * Query TLV data: the kernel code and, on success, the card data read from it
     */
    public static Tuple<Integer, CardInfoEx> emvBaseTLVOperateQuery(String[] tags, int cardType) {
        // Tag names are joined as hex and converted to one byte array, e.g. {"57", "5A"} becomes
        // "575A" and then bytes 0x57 0x5A.
        StringBuilder sb = new StringBuilder();
        for (String s : tags) {
            sb.append(s);
        }
        byte[] tagBytes = ByteUtil.hexString2Bytes(sb.toString());
        long startTime = System.currentTimeMillis();

        Result<byte[]> result = EmvManagerWrapper.emvBaseTLVOperate_Query(tagBytes);

        long intervalTime = System.currentTimeMillis() - startTime;

        int code = result.getCode();
        LogUtil.e(TAG, "查询TLV数据code:" + code + " 执行时间:" + intervalTime);
        if (code < 0) {
            return TupleUtil.tuple(code, null);
        }

        byte[] bytes = result.getT();
        Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(bytes);

        // Tag 57 is parsed by TrackParseUtil.parseTrack2; the stored track2 has its F characters
        // stripped, e.g. "1234D5678901F" becomes "1234D5678901".
        TLV tlv_57 = tlvMap.get("57");
        CardInfoEx cardInfo;
        if (tlv_57 != null && !TextUtils.isEmpty(tlv_57.getValue())) {
            String tag_57 = tlv_57.getValue().toUpperCase();
            cardInfo = TrackParseUtil.parseTrack2(tag_57);
            cardInfo.track2 = tag_57.replaceAll("F", "");
        } else {
            LogUtil.e(TAG, "没有二磁");
            // Contactless reads fail with the track-2 error code when tag 57 is absent; other card
            // types continue with an empty CardInfoEx.
            if (cardType == AidlConstants.CardType.NFC.getValue()) {
                return TupleUtil.tuple(AidlErrorCode.READ_CARD_TRACK2.getCode(), null);
            }
            // IC card does not need to read track two
            cardInfo = new CardInfoEx();
        }

        // cardType is stored as given; NFC cards then record the contactless UID, and every other
        // type records the contact ATR.
        cardInfo.cardType = cardType;

        /* Set ATR or UUID*/
        if (cardType == AidlConstants.CardType.NFC.getValue()) {
            cardInfo.uuid = getUid();
        } else {
            cardInfo.atr = getAtr();
        }

        // Only IC cards take the card number from 5A with F padding removed, and the expiry from
        // 5F24 cut to its first four characters (e.g. "567831" becomes "5678"); for NFC these come
        // from tag 57 alone.
        if (cardType == AidlConstants.CardType.IC.getValue()) {
            TLV tlv_5a = tlvMap.get("5A");
            // 5A(card number)
            if (tlv_5a != null) {
                String tag_5a = tlv_5a.getValue().toUpperCase().replaceAll("F", "");
                cardInfo.cardNo = tag_5a;
                LogUtil.e(TAG, "卡号长度：" + tag_5a.length());
            }
            // 5F24(validity)
            TLV tlv_5f24 = tlvMap.get("5F24");
            if (tlv_5f24 != null) {
                String tag_5f24 = tlv_5f24.getValue().toUpperCase();
                if (tag_5f24.length() > 4) {
                    cardInfo.expireDate = tag_5f24.substring(0, 4);
                } else {
                    cardInfo.expireDate = tag_5f24;
                }
                LogUtil.e(TAG, "卡有效期为：" + tag_5f24);
            }
        }

        // 5F34(cardSerialNo)
        TLV tlv_5f34 = tlvMap.get("5F34");
        // isCardSerialNo is true only when 5F34 is present with a non-empty value.
        if (tlv_5f34 != null) {
            String tag_5f34 = tlv_5f34.getValue().toUpperCase();
            if (TextUtils.isEmpty(tag_5f34)) {
                cardInfo.isCardSerialNo = false;
            } else {
                cardInfo.isCardSerialNo = true;
                cardInfo.cardSerialNo = tag_5f34;
                LogUtil.e(TAG, "卡片序列号为：" + tag_5f34);
            }
        } else {
            cardInfo.isCardSerialNo = false;
        }
        return TupleUtil.tuple(code, cardInfo);
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }
}
