package com.sunmi.emv.l2.emv;

import android.os.Bundle;

import com.sunmi.api.SingletonManager;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.c.L2BaseManager;
import com.sunmi.emv.l2.db.table.AID;
import com.sunmi.emv.l2.db.table.CAPK;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVDataListenerV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;

/**
 * The host's door to the EMV flow. Creating it starts the EMV layer (kernel init, stored AID, CAPK
 * and terminal parameters loaded into the kernel, DEK callback registered); it then passes the
 * host's calls on to one long-lived EMVOptHelperV2. ContextUtil.init must have run first.
 */
public class Emvl2Splitter {

    private static final String TAG = "Emvl2Splitter";

    private final EMVOptHelperV2 helper;

    public static Emvl2Splitter getInstance() {
        return SingletonManager.getObjectInstance(Emvl2Splitter.class);
    }

    private Emvl2Splitter() {
        L2BaseManager.emvInit(ContextUtil.getContext());
        helper = new EMVOptHelperV2();
        helper.initAid();
        helper.initCapk();
        helper.initTermParam();
        EMVController.getInstance().registerEmvDekCallback();
    }

    /**
     * Bundle keys: amount, transType, flowType, cardType, and optionally cashbackAmount,
     * preProcessCompleted, emvAuthLevel, cardPollTimeout.
     */
    public void transactProcess(Bundle transData, EMVListenerV2 listener) {
        helper.transProcess(transData, listener);
    }

    public void abortTransactProcess() {
        helper.interruptTransProcess();
    }

    public void importAppSelect(int selectIndex) {
        helper.importAppSelect(selectIndex);
    }

    public void importAppFinalSelectStatus(int status) {
        helper.importAppFinalSelectStatus(status);
    }

    public void importCardNoStatus(int status) {
        helper.importCardNoStatus(status);
    }

    public void importPinInputStatus(int pinType, int inputResult) {
        helper.importPinInputStatus(pinType, inputResult);
    }

    public void importSignatureStatus(int status) {
        helper.importSignatureStatus(status);
    }

    public void importCertStatus(int status) {
        helper.importCertStatus(status);
    }

    public void importDataExchangeStatus(int status) {
        helper.importDataExchangeStatus(status);
    }

    public void importTermRiskManagementStatus(int status) {
        helper.importTermRiskManagementStatus(status);
    }

    public void importPreFirstGenACStatus(int status) {
        helper.importPreFirstGenACStatus(status);
    }

    public void importDataStorageData() {
        helper.importDataStorageData();
    }

    /**
     * The answer to onOnlineProc. When the card needs the issuer data (contact cards that went
     * online, PURE, DPAS, RuPay, AE with online processing), the tags go to the kernel completion
     * (second GENERATE AC), 55 data come back in out, and the completion code becomes the online
     * result; otherwise status is the online result. Returns the completion code, 0, or an error
     * when tags and values do not pair up.
     */
    public int importOnlineProcStatus(int status, String[] tags, String[] values, byte[] out) {
        if (!helper.checkOnlineProcData(tags, values)) {
            return AidlErrorCode.INVOKING_ERROR_PARAMS.getCode();
        }
        if (!helper.needImportOnlineData(helper.getEmvReadDataCode())) {
            helper.importOnlineResult(status);
            return 0;
        }
        byte[] issuerData = ByteUtil.hexString2Bytes(helper.combineOnlineProcData(tags, values));
        int code = EmvManagerWrapper.emvCompletion(status, issuerData, out).getCode();
        LogUtil.e(TAG, "emvCompletion code:" + code);
        helper.onICDataExchangeComplete();
        helper.importOnlineResult(code);
        return code;
    }

    /** Turns on the quick-chip rules of contact Mastercard and AE cards (their contact helpers). */
    public void setQuickChip(boolean quickChip) {
        helper.setQuickChip(quickChip);
    }

    /** The AE quick-chip amount up to which online PIN is skipped. */
    public void setNoSignatureOrPINThreshold(int threshold) {
        helper.setNoSignatureOrPINThreshold(threshold);
    }

    public void addEMVDataListener(EMVDataListenerV2 listener) {
        helper.addEMVDataListener(listener);
    }

    /** The host's answer to EMVDataListenerV2.onRequestDETData. */
    public int importDETData(byte[] data) {
        return EmvManagerWrapper.emvDETData(data, data.length).getCode();
    }

    /** Stores the AID (kernel type and ID filled in) in the database, then writes it to the kernel. */
    public int addAid(AidV2 aid) {
        String hex = AidCapkUtil.aidV2ToTlvString(aid);
        return helper.insertOrUpdateAid(hex) ? EMVKernelUtil.writeAidToKernel(hex)
                : AidlErrorCode.INVOKING_ERROR_PARAMS.getCode();
    }

    public int deleteAid(String aid9F06) {
        AID aid = helper.queryAid(aid9F06);
        if (aid == null) {
            return AidlErrorCode.INVOKING_ERROR_PARAMS.getCode();
        }
        int code = EMVKernelUtil.deleteAidFromKernel(aid.toTlvString());
        helper.deleteAid(aid9F06);
        return code;
    }

    public int clearAid() {
        helper.clearAid();
        return EMVKernelUtil.clearKernelAid();
    }

    public int addCapk(CapkV2 capk) {
        String hex = AidCapkUtil.capkV2ToTlvString(capk);
        return helper.insertOrUpdateCapk(hex) ? EMVKernelUtil.writeCapkToKernel(hex)
                : AidlErrorCode.INVOKING_ERROR_PARAMS.getCode();
    }

    public int deleteCapk(String rid9F06, String index9F22) {
        CAPK capk = helper.queryCapk(rid9F06, index9F22);
        if (capk == null) {
            return AidlErrorCode.INVOKING_ERROR_PARAMS.getCode();
        }
        int code = EMVKernelUtil.deleteCapkFromKernel(capk.toTlvString());
        helper.deleteCapk(rid9F06, index9F22);
        return code;
    }

    public int clearCapk() {
        helper.clearCapk();
        return EMVKernelUtil.clearKernelCapk();
    }

    /** Detects and activates the card, builds the candidate list and final-selects, without GPO. */
    public int noGPOEMVProcess(AidlConstants.CardType cardType) {
        return GPOUtil.noGPOEMVProcess(cardType);
    }

    /**
     * Called at every end of a transaction, around onTransResult. The kernel keeps the
     * transaction's TLV data, because the result and the host still read them afterwards; the
     * next transProcess starts a fresh transaction. Safe to call any number of times.
     */
    public void endEmvProcess() {
        LogUtil.e(TAG, "endEmvProcess");
    }

    /**
     * Drops the card data the kernel holds (used with 2 when the speed-up kernel gives way to the
     * regular flow on the same tap); terminal parameters and the transaction data stay.
     */
    public void clearData(int type) {
        int code = EmvManagerWrapper.emvBaseTLVOperate_ClearCard().getCode();
        LogUtil.e(TAG, "clearData(" + type + "),code:" + code);
    }
}
