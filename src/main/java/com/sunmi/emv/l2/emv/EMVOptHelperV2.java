/*
 * Runs one EMV card transaction on a pooled worker thread. transProcess turns the caller's Bundle
 * into transaction data, wraps the listener and queues run. run resets per-transaction state,
 * rewrites the DF816E configuration bits from preferences, then takes either the contactless
 * speedup path or the default read-data path. On those paths the worker sends an event to the
 * listener (application list, final select, card number, data storage) and blocks on a two-party
 * CyclicBarrier until the host answers through the matching import* method, which stores the
 * answer in a volatile field and joins the barrier. Once card data is read, an
 * EMVTransactProcessHelperV2 picked for the card finishes the transaction, and later import* calls
 * are forwarded to it.
 */
package com.sunmi.emv.l2.emv;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.c.bean.Emv_CandList;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Dat_Op;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Trans_Step;
import com.sunmi.emv.l2.card.CardInfoEx;
import com.sunmi.emv.l2.card.TrackParseUtil;
import com.sunmi.emv.l2.db.DBBusiness;
import com.sunmi.emv.l2.db.table.TermParam;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.IOUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.Utility;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVDataListenerV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EMVOptHelperV2 extends EMVOptHelper implements Runnable {
    private static final String TAG = "EMVOptHelperV2";
    /**
     * Rebuilt by every transProcess call and read from the worker thread. getCardType,
     * checkPureCard and checkEFTPOSCard check it for null because they can run before any
     * transaction has started.
     */
    private EMVTransDataV2Ex transData;
    /**
     * Every listener event of a run goes through this wrapper, including the final onTransResult.
     */
    private EMVListenerV2Wrapper listener;
    /**
     * A cached pool starts a new thread whenever no idle one is free, so a run blocked at the
     * barrier does not stop the next queued run from starting.
     */
    private ExecutorService executor;
    /**
     * Null until card data has been read, and cleared again by initTransaction. While it is null
     * the forwarding import* methods do nothing.
     */
    private EMVTransactProcessHelperV2 transactHelper;
    /**
     * The worker thread of the current run. initTransaction sets it and the finally block in run
     * clears it, so interruptTransProcess only ever targets a thread that is inside run.
     */
    private volatile Thread runner;
    /**
     * Set by interruptTransProcess. The next barrierAwait on either side sees it and interrupts
     * the worker, so a worker that is waiting, or about to wait, leaves through an exception
     * instead of going on.
     */
    private volatile boolean interrupted;
    /**
     * Candidate index stored by importAppSelect before the host joins the barrier, so the worker
     * reads the new value once the barrier trips. initTransaction resets it to 0.
     */
    private volatile int finalSelectNo;
    /**
     * Host answer to onAppFinalSelect. Only 0 lets emvAppFinalSel continue; any other value
     * becomes EMV_FINAL_SELECT_ERROR.
     */
    private volatile int finalSelectStatus;
    /**
     * Host answer to onConfirmCardNo. 0 continues; any other value becomes
     * EMV_CONFIRM_CARD_INFO_ERROR.
     */
    private volatile int cardStatus;
    /**
     * Two parties: the worker and one host thread inside an import* method. Each run gets a new
     * barrier, so a barrier broken by a timeout or an interrupt in an earlier run does not affect
     * the next one.
     */
    private volatile CyclicBarrier barrier;
    /**
     * Last kernel status from emvInitApp, emvReadAppData or completeTornTrans, and -1 before any
     * of them has run. emvReadAppData keeps an EMV_ONLINE_REQUEST value rather than overwriting
     * it.
     */
    private volatile int emvReadDataCode = -1;
    /**
     * Candidates from the last emvAppBuildList. Entries are removed as they are tried, so indexes
     * shift after each removal.
     */
    private Emv_CandList[] candLists;
    /**
     * Hex values read from the kernel. readTlvValue stores "" for an absent tag. tagDF817DValue is
     * what every check* method compares against.
     */
    private String tag9F06Value, tag8FValue, tag9F1AValue, tag9F33Value;
    private String tagDF8201Value, tagDF8202Value, tagDF8204Value;
    private String tagDF817DValue, tagDF817FValue, tagDF8403Value, tagDFC10BValue, tagDF8116Value;
    /**
     * Set true after the speedup pre-processing succeeds and false when the kernel reports no
     * speedup support. transProcessInternalReadDataPostProcess reads it to decide whether to write
     * the CAPK.
     */
    private boolean supportSpeedup;
    /**
     * This and noSignatureOrPINThreshold are only read and written through their accessors in this
     * file.
     */
    private boolean quickChip = false;
    private int noSignatureOrPINThreshold = 0;
    /**
     * Seconds an import* host call, or the worker in onDataStorageProc, waits at the barrier
     * before a TimeoutException.
     */
    private static final int WAIT_TIME = 60;
    // DF817F 为此值时提示 See Phone
    private static final String SEE_PHONE_SWAB = "026986";

    // 撕裂交易标志，仅对 PURE / DPAS 卡生效
    private volatile boolean isTornTrans;

    /**
     * Returns at once; the result reaches the listener from the pool thread. Each call replaces
     * transData and listener before run is queued.
     */
    void transProcess(Bundle transData, EMVListenerV2 listener) {
        this.transData = BundleToEMVTransDataV2Ex(transData);
        this.listener = new EMVListenerV2Wrapper(listener);
        executor.execute(this);
    }

    /**
     * Returns 0 before the first transProcess call.
     */
    int getCardType() {
        return transData == null ? 0 : transData.cardType;
    }

    int getEmvReadDataCode() { return emvReadDataCode; }

    /**
     * The executor exists from construction, so transProcess can be called right away.
     */
    EMVOptHelperV2() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * initTransaction runs first, so the barrier and runner exist before any host import* call can
     * join. Any exception ends the kernel process and reports UNKNOWN. If reporting also fails,
     * that second exception is only printed.
     */
    @Override
    public void run() {
        try {
            initTransaction();
            // Each init* step reads DF816E, sets or clears bits according to a preference, and
            // writes the whole tag back. Later steps therefore see the earlier steps' changes.
            initKernelIdConfig();
            initPOIConfig();//Clear POI config
            initDRLConfig();
            initDpasConfig();
            initQUICSConfig();
            initContactlessSpeedupConfig();
            initCertifiedEP();
            initAutoRun();
            initKernelsForCertEP();
            initAEConfig();
            initMCConfig();
            initCTDPASConfig();
            // Only contactless cards with flowType 4 or 5 take the speedup path; contactSpeedup
            // steps are chosen by flowType in contactlessSpeedupTransProcess.
            if (transData.cardType == AidlConstants.CardType.NFC.getValue()
                    && (transData.flowType == 4
                    || transData.flowType == 5)) {
                nfcSpeedupTransProcess();
            } else {
                defaultTransProcess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                endEmvProcess();
                listener.onTransResult(AidlErrorCode.UNKNOWN.getCode(
                ), AidlErrorCode.UNKNOWN.getMsg());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            runner = null;
        }
    }

    /**
     * First runs kernel data setup and pre-processing, unless the caller marked it as already
     * done. Then one kernel step call performs the contactless read, and its code is remapped for
     * see-phone cases before the outcome is chosen.
     */
    private void nfcSpeedupTransProcess() throws RemoteException {
        int code = nfcSpeedupTransProcessInternalReadData();
        if (code != 0) {
            endEmvProcess();
            listener.onTransResult(code, AidlErrorCode.valueOf(code).getMsg());
        } else {
            setSupportSpeedup(true);
            code = contactlessSpeedupTransProcess();
            LogUtil.e(TAG, "nfcSpeedupTransProcess--->>code:" + code);
            // The two remappings run in sequence on the same code. A code already turned into
            // EMV_SEE_PHONE by the first one cannot match the second, because the second only acts
            // on EMV_TRY_AGAIN.
            code = replaceQpbocVisaSeePhoneCode(code);

            code = replaceMasterCardSeePhoneCode(code);

            // These four kernel outcomes mean card data was exchanged, so the host is told before
            // post-processing picks the transaction helper.
            if ((code == SPErrorCode.EMV_DECLINED.getCode() ||
                    code == SPErrorCode.EMV_APPROVE.getCode() ||
                    code == SPErrorCode.EMV_ONLINE_REQUEST.getCode() ||
                    code == SPErrorCode.EMV_SEE_PHONE.getCode())) {
                listener.onCardDataExchangeComplete();
                // Only when SRED is on is cardNo refreshed here from 57 or 5A. This refresh does
                // not ask the host to confirm, unlike emvBaseTLVOperateQuery.
                if (SredUtil.getSred()) {
                    emvBaseTLVOperateQuerySpeedUp();
                }
                transProcessInternalReadDataPostProcess(code);

            } else if (code == SPErrorCode.ENDAPPLICATION_SPEEDUP_KERNEL_NOT_SUPPORT.getCode()) {
                setSupportSpeedup(false);
                Emvl2Splitter.getInstance().clearData(2);
                defaultTransProcess();
            } else {
                finishTransProcess(code);
            }

        }
    }

    private int replaceQpbocVisaSeePhoneCode(int code) {

        if ((checkUnionPay() || checkVisa())
                && !TextUtils.isEmpty(tagDF817FValue) && SEE_PHONE_SWAB.equals(tagDF817FValue)) {
            code = SPErrorCode.EMV_SEE_PHONE.getCode();
        }
        return code;
    }

    private int replaceMasterCardSeePhoneCode(int code) {
        // Reads DF8116 with op code 1, while the other reads in this file use different op codes.
        // The check applies only to EMV_TRY_AGAIN results for cards that pass checkMasterCard.
        if (checkMasterCard() && SPErrorCode.EMV_TRY_AGAIN.getCode() == code) {
            String[] tags = new String[]{"DF8116"};
            Map<String, String> tlvMap = readTlvValue(256, 1, tags);
            tagDF8116Value = tlvMap.get(tags[0]);
            // Only the first byte of DF8116 is compared; an empty value keeps the try-again code.
            if (tagDF8116Value.startsWith("20")) {
                code = SPErrorCode.EMV_SEE_PHONE.getCode();
            }
        }
        return code;
    }


    /**
     * Order: host told the data exchange is over, kernel process ended, then the result reported
     * with the message for its code.
     */
    private void finishTransProcess(int code) throws RemoteException {
        listener.onCardDataExchangeComplete();
        endEmvProcess();
        listener.onTransResult(code, AidlErrorCode.valueOf(code).getMsg());
    }

    private void transProcessInternalReadDataPostProcess(int code) throws RemoteException {
        // Online initialisation is flagged when emvInitApp or emvReadAppData left
        // EMV_ONLINE_REQUEST, but never for checkVisa cards. The flag, AID and 8F index go to
        // writeCapkToKernel.
        boolean initAppOnline = (emvReadDataCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode());
        if (checkVisa()) {
            initAppOnline = false;
        }
        // CAPK writing is skipped only for a speedup flow (4 or 5) that the kernel supported. A
        // CAPK error is only logged and the flow continues.
        if (!(transData.flowType == 4 || transData.flowType == 5) || !isSupportSpeedup()) {
            int errCode = writeCapkToKernel(initAppOnline, tag9F06Value, tag8FValue);
            if (errCode < 0) {
                LogUtil.e(TAG, "写入CAPK到内核出错,errCode:" + errCode);
            }
        }
        // getTransactProcessHelper picks the helper from transData, so the AID and DF817D must be
        // copied in first.
        transData.tag9F06Value = tag9F06Value;
        transData.tagDF817DValue = tagDF817DValue;
        transactHelper = EMVTransactProcessHelperV2.getTransactProcessHelper(transData, this);
        if (transactHelper == null) {
            endEmvProcess();
            listener.onTransResult(AidlErrorCode.INVOKING_ERROR_PARAMS.getCode(),
                    AidlErrorCode.INVOKING_ERROR_PARAMS.getMsg());
        } else {
            // 内核未给出9F06时从交易处理器获取
            if (TextUtils.isEmpty(tag9F06Value)) {
                transactHelper.tag9F06Value = transactHelper.getTag9F06Value();
                tag9F06Value = transactHelper.tag9F06Value;
            }
            // A see-phone result for these two checks ends the transaction here. Every other code,
            // including a see-phone code from the other remapping, goes on to the helper's
            // transactProcess.
            if (code == SPErrorCode.EMV_SEE_PHONE.getCode()
                    && (checkVisa() || checkUnionPay())) {
                finishTransProcess(code);
            } else {
                transactHelper.transactProcess(listener, emvReadDataCode);
            }
        }
    }

    Bundle EMVTransDataV2ToBundle(EMVTransDataV2 bean) {
        // Writes only four keys. The extra fields read by BundleToEMVTransDataV2Ex come back as
        // Bundle defaults when this bundle is fed back.
        Bundle bundle = new Bundle();
        bundle.putString("amount", bean.amount);
        bundle.putString("transType", bean.transType);
        bundle.putInt("flowType", bean.flowType);
        bundle.putInt("cardType", bean.cardType);
        return bundle;
    }

    EMVTransDataV2Ex BundleToEMVTransDataV2Ex(Bundle bundle) {
        // Missing keys fall back to the Bundle defaults: getString gives null, getInt 0,
        // getBoolean false. A missing emvAuthLevel therefore selects the 0 path, in which
        // initKernelData runs.
        EMVTransDataV2Ex bean = new EMVTransDataV2Ex();
        bean.amount = bundle.getString("amount");
        bean.transType = bundle.getString("transType");
        bean.flowType = bundle.getInt("flowType");
        bean.cardType = bundle.getInt("cardType");
        bean.cashbackAmount = bundle.getString("cashbackAmount");
        bean.preProcessCompleted = bundle.getBoolean("preProcessCompleted");
        bean.emvAuthLevel = bundle.getInt("emvAuthLevel");
        bean.cardPollTimeout = bundle.getInt("cardPollTimeout");
        return bean;
    }

    private void barrierAwait(long timeout, TimeUnit unit) throws InterruptedException,
            TimeoutException, BrokenBarrierException {

        if (runner != null && interrupted) {
            runner.interrupt();
        }

        barrier.await(timeout, unit);
    }

    void importAppSelect(int selectIndex) {
        // The index is stored before joining, and the join only happens when the worker is already
        // waiting. The 10 ms delay comes before both. Timeouts and broken barriers are only
        // printed.
        try {
            IOUtil.delay(10L);
            finalSelectNo = selectIndex;
            if (barrier != null && barrier.getNumberWaiting() > 0) {
                LogUtil.e(TAG, "importAppSelect");
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void importAppFinalSelectStatus(int status) {
        // Same pattern as importAppSelect. The stored status is what emvAppFinalSel checks after
        // its barrier trips.
        try {
            IOUtil.delay(10L);
            finalSelectStatus = status;
            if (barrier != null && barrier.getNumberWaiting() > 0) {
                LogUtil.e(TAG, "importAppFinalSelectStatus");
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void importDataStorageData() {
        // First releases a worker waiting in onDataStorageProc. In the contact data-storage path,
        // icTransProcessInternalReadData has already created transactHelper, so the call is then
        // also forwarded to it.
        try {
            IOUtil.delay(10L);
            if (barrier != null && barrier.getNumberWaiting() > 0) {
                LogUtil.e(TAG, "importDataStorageData");
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
            }
            if (transactHelper != null) {
                IOUtil.delay(10L);
                LogUtil.e(TAG, "importDataStorageData");
                transactHelper.importDataStorageData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void importCardNoStatus(int status) {
        // Same pattern as importAppSelect. The stored status is what emvBaseTLVOperateQuery checks
        // after its barrier trips.
        try {
            IOUtil.delay(10L);
            cardStatus = status;
            if (barrier != null && barrier.getNumberWaiting() > 0) {
                LogUtil.e(TAG, "importCardNoStatus");
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void importPinInputStatus(int pinType, int inputResult) {
        // This and the following import* methods only forward to transactHelper after a 10 ms
        // delay. A call made while no helper exists, such as during card reading, has no effect.
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importPinInputStatus,pinType:" + pinType + ",inputResult:" + inputResult);
            transactHelper.importPinInputStatus(pinType, inputResult);
        }
    }

    void importSignatureStatus(int status) {
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importSignatureStatus,status:" + status);
            transactHelper.importSignatureStatus(status);
        }
    }

    void importCertStatus(int status) {
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importCertStatus,status:" + status);
            transactHelper.importCertStatus(status);
        }
    }

    void importOnlineResult(int status) {
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importOnlineResult,status:" + status);
            transactHelper.importOnlineResult(status);
        }
    }

    void importDataExchangeStatus(int status) {
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importDataExchangeStatus,status:" + status);
            transactHelper.importDataExchangeStatus(status);
        }
    }

    void importTermRiskManagementStatus(int status) {
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importTermRiskManagementStatus,status:" + status);
            transactHelper.importTermRiskManagementStatus(status);
        }
    }

    void importPreFirstGenACStatus(int status) {
        if (transactHelper != null) {
            IOUtil.delay(10L);
            LogUtil.e(TAG, "importPreFirstGenACStatus,status:" + status);
            transactHelper.importPreFirstGenACStatus(status);
        }
    }

    void interruptTransProcess() {
        // The field is copied into a local so a run ending at the same moment cannot null it
        // between the check and the use. The worker is interrupted directly only when a party is
        // waiting. Otherwise the flag makes the next barrierAwait do it.
        Thread runner = this.runner;
        if (runner != null) {
            interrupted = true;
            if (barrier.getNumberWaiting() > 0) {
                runner.interrupt();
            }
        }
        if (transactHelper != null) {
            transactHelper.interruptProcess();
        }
    }

    void onICDataExchangeComplete() {
        // Only contact (IC) cards send the data-exchange event from here. A listener failure is
        // logged and does not reach the caller.
        try {
            if (transData.cardType == AidlConstants.CardType.IC.getValue()) {
                LogUtil.e(TAG, "onICDataExchangeComplete");
                listener.onCardDataExchangeComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "onICDataExchangeComplete error:" + e.getMessage());
        }
    }

    boolean needImportOnlineData(int emvReadDataCode) {
        // PURE and DPAS cards, RuPay cards unless emvReadDataCode is 8, and AE cards with the
        // AE-online preference always need online data. Otherwise only IC cards whose helper does
        // online processing, or with the import-script preference, need it.
        if (checkPureCard() || checkDPASCard()
                || (checkRupayCard() && emvReadDataCode != 8)
                || (checkAECard() && PreferencesUtil.getAEOnlineProcessSupport())) {
            return true;
        }
        return transData.cardType == AidlConstants.CardType.IC.getValue()
                && transactHelper != null && (transactHelper.hasOnlineProc()
                || PreferencesUtil.getImportScriptData());
    }

    boolean checkRupayCard() {
        // "%02X" of 10 gives "0A", so this holds only when DF817D reads exactly "0A". An empty or
        // null value gives false.
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(String.format(Locale.getDefault(), "%02X"
                                , 10));
    }

    private boolean checkAECard() {
        // Holds only when DF817D reads "04", which is "%02X" of 4.
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(String.format(Locale.getDefault(), "%02X"
                , 4));
    }

    boolean checkOnlineProcData(String[] outTagKeys, String[] outTagValues) {
        // Both arrays empty counts as valid: no online data. Example: keys {"91"} with values {}
        // gives false; keys {"91","8A"} with two values gives true.
        if (CollectionUtil.isEmpty(outTagKeys) && CollectionUtil.isEmpty(outTagValues)) {
            return true;
        }
        if (CollectionUtil.isEmpty(outTagKeys) || CollectionUtil.isEmpty(outTagValues)
                || outTagKeys.length != outTagValues.length) {
            return false;
        }
        return true;
    }

    String combineOnlineProcData(String[] outTagKeys, String[] outTagValues) {
        // Each key/value pair becomes one TLV hex string. Pairs tagged 71 or 72 are gathered and
        // each group is wrapped in one outer 71 or 72 TLV. Example: keys {"8A","71","71"} give the
        // 8A TLV followed by a single 71 whose value is the two inner 71 TLVs. Mismatched arrays
        // give "".
        StringBuilder sb = new StringBuilder();
        StringBuilder sb71 = new StringBuilder();
        StringBuilder sb72 = new StringBuilder();
        if (!CollectionUtil.isEmpty(outTagKeys)
                && !CollectionUtil.isEmpty(outTagValues)
                && outTagKeys.length == outTagValues.length) {
            for (int i = 0; i < outTagKeys.length; i++) {
                TLV tlv = new TLV(outTagKeys[i], outTagValues[i]);
                String strTlv = tlv.recoverToHexStr();
                if (TextUtils.equals(outTagKeys[i], "71")) {
                    sb71.append(strTlv);
                } else if (TextUtils.equals(outTagKeys[i], "72")) {
                    sb72.append(strTlv);
                } else {
                    sb.append(strTlv);
                }
            }
            // The wrapped 71 group is appended after all other tags and before the 72 group,
            // whatever order the input had.
            if (sb71.length() > 0) {
                TLV tlv71 = new TLV("71", sb71.toString());
                sb.append(tlv71.recoverToHexStr());
            }
            if (sb72.length() > 0) {
                TLV tlv72 = new TLV("72", sb72.toString());
                sb.append(tlv72.recoverToHexStr());
            }
        }
        return sb.toString();
    }

    private int completeTornTrans() {
        // The flag is cleared first, so a failing completion is not retried on the next run. The
        // length byte is the AID hex length divided by two. A 7-byte AID (14 hex characters) gives
        // 07, so the TLV is "9F0607" followed by the AID. Completion runs with 0 and empty arrays,
        // and its code becomes emvReadDataCode.
        isTornTrans = false;
        String aidTlv = "9F06" + ByteUtil.bytes2HexString((byte) (tag9F06Value.length() / 2))
                + tag9F06Value;
        EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PURE, ByteUtil.hexString2Bytes(aidTlv));
        LogUtil.e(TAG, "AID:" + aidTlv);
        Result result = EmvManagerWrapper.emvCompletion(0, new byte[0], new byte[0]);
        emvReadDataCode = result.getCode();
        LogUtil.e(TAG, "isTornTrans---> emvCompletion code:" + result.getCode());
        return result.getCode();
    }

    private void initTransaction() {
        // tagDF817DValue and the other tag fields are not reset here. A torn-transaction retry
        // therefore still sees the previous card's scheme in checkPureCard and checkDPASCard.
        finalSelectNo = 0;
        emvReadDataCode = -1;
        // On a torn-transaction retry the AID from the torn attempt is kept, because
        // completeTornTrans and the DPAS recovery rebuild the AID from it.
        if (!isTornTrans) {
            tag9F06Value = "";
        }
        barrier = new CyclicBarrier(2);
        //拦截线程中断的异常，清除线程中断状态
        Thread.interrupted();
        interrupted = false;
        runner = Thread.currentThread();
        transactHelper = null;
        candLists = null;

    }

    /**
     * 常规 EMV 交易流程
     *
     * @throws RemoteException
     */
    private void defaultTransProcess() throws RemoteException {
        // The two manual-selection bits are written before the read, because emvAppBuildList acts
        // on the same preferences.
        initManualSelectAppConfig();
        initManualSelectAppConfigEx();
        int code = transProcessInternalReadData();
        LogUtil.e(TAG, "transProcessInternalReadData code = " + code);
        // Offline approval and denial are checked before the error code, so they are reported even
        // when the read returned non-zero. They use fixed codes 1 and 2. flowType 2 stops after
        // card reading and reports 0 with a null message.
        if (checkOfflineApproval()) {
            endEmvProcess();
            listener.onTransResult(1, "offline approval");
        } else if (checkOfflineDenial()) {
            endEmvProcess();
            listener.onTransResult(2, "offline denial");
        } else if (code != 0) {
            endEmvProcess();
            listener.onTransResult(code, AidlErrorCode.valueOf(code).getMsg());
        } else if (transData.flowType == 2) {
            endEmvProcess();
            listener.onTransResult(0, null);
        } else {
            transProcessInternalReadDataPostProcess(code);
        }

    }

    private int contactlessSpeedupTransProcess() {
        // flowType 4 runs STEP_CLSS, any other flow STEP_CLSS_FULL. Each step is passed to the
        // kernel as its one-byte code.
        Enum_Emv_Trans_Step[] steps;
        if (transData.flowType == 4) {
            steps = new Enum_Emv_Trans_Step[]{Enum_Emv_Trans_Step.STEP_CLSS};
        } else {
            steps = new Enum_Emv_Trans_Step[]{Enum_Emv_Trans_Step.STEP_CLSS_FULL};
        }
        byte[] stepList = new byte[steps.length];
        for (int i = 0; i < steps.length; i++) {
            stepList[i] = (byte) steps[i].getCode();
        }
        byte[] inParam = new byte[6];
        // Only flowType 5 fills the six input bytes: 0x04, 0x00, then cardPollTimeout as four
        // little-endian bytes. Example: a timeout of 30 gives 04 00 1E 00 00 00. Flow 4 sends six
        // zero bytes.
        if (transData.flowType == 5) {
            inParam[0] = (byte) 0x04;
            inParam[1] = (byte) 0x00;
            System.arraycopy(ByteUtil.int2BytesLE(transData.cardPollTimeout), 0, inParam, 2, 4);
        }
        //emvProcStep->CLSS
        LogUtil.e(TAG, "contactlessSpeedupTransProcess--->> begin emvProcStep, System.currentTimeMillis() = " + System.currentTimeMillis());
        Result<byte[]> result = EmvManagerWrapper.emvProcStep((byte) 1, stepList, inParam);
        int code = result.getCode();

        LogUtil.e(TAG, "contactlessSpeedupTransProcess--->> end emvProcStep, System.currentTimeMillis() = " + System.currentTimeMillis());
        LogUtil.e(TAG, "contactlessSpeedupTransProcess--->> emvProcStep, code = " + code);
        if (code != 0) {
            // The DRL branch runs the wave application selection. If that fails, final selection
            // of index 0 is retried while the kernel asks for the next application. A negative or
            // try-again code returns at once. Otherwise STEP_CLSS_WAVE runs, and its code becomes
            // the method's result.
            if (SPErrorCode.WAVE_GOTO_DRL_FUNCTION.getCode() == code) {
                code = EMVPayWaveHelperV2.getInstance().payWaveSelect(this);
                LogUtil.e(TAG, "DRL code: " + code);
                if (code != 0) {
                    while (SPErrorCode.EMV_SELECT_NEXT_APP.getCode() == code) {
                        code = emvAppFinalSel(0);
                        LogUtil.e(TAG, "emvAppFinalSel step 1,code: " + code);
                    }
                    if (code < 0 || SPErrorCode.EMV_TRY_AGAIN.getCode() == code) {
                        return code;
                    }
                }
                Enum_Emv_Trans_Step[] waveSteps = new Enum_Emv_Trans_Step[]{Enum_Emv_Trans_Step.STEP_CLSS_WAVE};
                byte[] waveStepList = new byte[waveSteps.length];
                for (int i = 0; i < waveSteps.length; i++) {
                    waveStepList[i] = (byte) waveSteps[i].getCode();
                }
                byte[] waveInParam = new byte[6];
                result = EmvManagerWrapper.emvProcStep((byte) 1, waveStepList, waveInParam);
                if (result.getCode() != 0) {
                    LogUtil.e(TAG, "emvProcStep STEP_CLSS_WAVE 1, errCode:" + result.getCode());
                }
            } else if (SPErrorCode.EMV_SELECT_NEXT_APP.getCode() == code ||
                    SPErrorCode.EMV_SELECT_NEXT_APP_MAX_LIMIT_EXCEED.getCode() == code) {
                // STEP_CLSS_MC_SELECT_NEXT repeats until the kernel gives neither next-app code.
                // The last step result is returned.
                while (SPErrorCode.EMV_SELECT_NEXT_APP.getCode() == code ||
                        SPErrorCode.EMV_SELECT_NEXT_APP_MAX_LIMIT_EXCEED.getCode() == code) {
                    Enum_Emv_Trans_Step[] selectNextSteps = new Enum_Emv_Trans_Step[]{Enum_Emv_Trans_Step.STEP_CLSS_MC_SELECT_NEXT};
                    byte[] selectNextStepList = new byte[selectNextSteps.length];
                    for (int i = 0; i < selectNextSteps.length; i++) {
                        selectNextStepList[i] = (byte) selectNextSteps[i].getCode();
                    }
                    byte[] selectNextInParam = new byte[6];
                    result = EmvManagerWrapper.emvProcStep((byte) 1, selectNextStepList, selectNextInParam);
                    LogUtil.e(TAG, "emvProcStep STEP_CLSS_WAVE 2, errCode:" + result.getCode());
                    code = result.getCode();
                }
            }
        }
        // These tags are read even when the steps failed, so the see-phone remapping and the
        // scheme checks use this card's values.
        String[] tags = new String[]{"DF817D", "DF817F", "9F06"};
        Map<String, String> tlvMap = readTlvValue(256, 0, tags);
        tagDF817DValue = tlvMap.get(tags[0]);
        tagDF817FValue = tlvMap.get(tags[1]);
        tag9F06Value = tlvMap.get(tags[2]);
        LogUtil.e(TAG, "contactlessSpeedupTransProcess--->> tagDF817DValue = "
                + tagDF817DValue + " tagDF817FValue = " + tagDF817FValue);
        return result.getCode();
    }

    private int transProcessInternalReadData() {
        // Magnetic cards return 0 so the default flow goes on to the helper. Any other card type
        // gives EMV_TRANSDATA_INVALID.
        if (transData.cardType == AidlConstants.CardType.IC.getValue()) {
            return icTransProcessInternalReadData();
        } else if (transData.cardType == AidlConstants.CardType.NFC.getValue()) {
            return nfcTransProcessInternalReadData();
        } else if (transData.cardType == AidlConstants.CardType.MAGNETIC.getValue()) {
            return 0; // no chip data to read: MAGHelperV2 asks for the online PIN
        } else {
            return AidlErrorCode.EMV_TRANSDATA_INVALID.getCode();
        }
    }

    private int ICDataStorageProc() {
        // Waits for the host's data-storage answer first, then repeats application initialisation.
        // The init result is what the caller checks.
        onDataStorageProc();
        return emvInitApp();
    }

    private int icTransProcessInternalReadData() {
        // DFC10B becomes "01" for contact and "02" in the contactless read. emvInitApp passes it
        // when writing the AID parameters.
        tagDFC10BValue = Utility.formatMsgWithEnglishLocale("%02X", 1);
        int code;
        // With emvAuthLevel 0 the steps run separately: kernel data, build list, final select,
        // date/time TLVs, then init. Any other level uses the combined retry loop in
        // emvAppFinalSelAndInitApp. In both paths NO_SCAPP is reported as APP_BLOCK when DF817F
        // matches.
        if (transData.emvAuthLevel == 0) {
            code = initKernelData(transData);
            if (code != 0) {
                return code;
            }
        }
        code = emvAppBuildList();
        if (code < 0) {
            return code;
        }
        if (transData.emvAuthLevel == 0) {
            code = emvAppFinalSel(finalSelectNo);
            if (code == SPErrorCode.ENDAPPLICATION_NO_SCAPP.getCode() && changeNOSCAPP2APPBLOCK()) {
                code = SPErrorCode.ENDAPPLICATION_APP_BLOCK.getCode();
            }
            if (code < 0) {
                return code;
            }
            code = setKernelTLVData();
            if (code != 0) {
                return code;
            }
            code = emvInitApp();
        } else {
            code = emvAppFinalSelAndInitApp();
            if (code == SPErrorCode.ENDAPPLICATION_NO_SCAPP.getCode() && changeNOSCAPP2APPBLOCK()) {
                code = SPErrorCode.ENDAPPLICATION_APP_BLOCK.getCode();
            }
        }
        LogUtil.i(TAG, "emvInitApp = " + code);
        // In the data-storage case the helper is created early with DF817D forced to "0E" and its
        // readData started, before the worker waits in ICDataStorageProc.
        if (code == SPErrorCode.ENDAPPLICATION_DATA_STORAGE_READ.getCode()) {
            transData.tag9F06Value = tag9F06Value;
            transData.tagDF817DValue = "0E";
            transactHelper = EMVTransactProcessHelperV2.getTransactProcessHelper(transData, this);
            if (transactHelper != null) {
                transactHelper.readData(listener, this, 0);
            }
            code = ICDataStorageProc();
            LogUtil.i(TAG, "ICDataStorageProc = " + code);
        }
        if (code < 0) {
            return code;
        }
        // A successful read still has to pass the card-number confirmation, and that result is
        // what this method returns.
        code = emvReadAppData();
        if (code < 0) {
            return code;
        }
        return emvBaseTLVOperateQuery();
    }


    private int nfcTransProcessInternalReadData() {
        // In the emvAuthLevel 0 path, a torn PURE retry completes the torn transaction right after
        // kernel data setup and skips the rest. The DRL list is processed even when pre-processing
        // failed, because the failure is checked only afterwards.
        tagDFC10BValue = Utility.formatMsgWithEnglishLocale("%02X", 2);
        int code = 0;
        boolean dpasTornTrans = false;
        if (transData.emvAuthLevel == 0) {
            code = initKernelData(transData);
            if (code != 0) {
                return code;
            }
            if (isTornTrans && checkPureCard()) {
                return completeTornTrans();
            }
            code = emvPreProcess();
            EMVPayWaveHelperV2.getInstance().dealDrlList(this, transData.amount);
            if (code < 0) {
                return code;
            }
            // A torn DPAS retry loads the saved AID into the DPAS data and skips list building and
            // final selection. Code 0 then goes to the helper's readData.
            if (isTornTrans && checkDPASCard()) {
                isTornTrans = false;
                String aidTlv = "9F06" + ByteUtil.bytes2HexString((byte) (tag9F06Value.length() / 2))
                        + tag9F06Value;
                EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_DPAS, ByteUtil.hexString2Bytes(aidTlv));
                LogUtil.e(TAG, "AID:" + aidTlv);
                dpasTornTrans = true;
                code = 0;
            }
        } else {
            LogUtil.e(TAG, "transData.amount:" + transData.amount);
            EMVPayWaveHelperV2.getInstance().dealDrlList(this, transData.amount);
        }
        if (!dpasTornTrans) {
            code = emvAppBuildList();
            LogUtil.e(TAG, "emvAppBuildList code = " + code);
            if (code < 0 || SPErrorCode.EMV_TRY_AGAIN.getCode() == code) {
                return code;
            }
            code = emvAppFinalSel(finalSelectNo);
            LogUtil.e(TAG, "emvAppFinalSel code = " + code);
            // With the extended manual-selection preference, the candidate that asked for the next
            // application is dropped. Example: three candidates and finalSelectNo 1 move entry 2
            // to slot 1 and shrink the array to two. A single candidate leaves an empty array.
            if (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
                if (PreferencesUtil.getContactlessManualSelectAppGeneralEx()) {
                    if (getCandLists() != null && getCandLists().length >= 1) {
                        if (getFinalSelectNo() < getCandLists().length - 1) {
                            System.arraycopy(getCandLists(), getFinalSelectNo() + 1, getCandLists(), getFinalSelectNo(), getCandLists().length - 1 - getFinalSelectNo());
                        }
                        setCandLists(Arrays.copyOf(getCandLists(), getCandLists().length - 1));
                    }
                }
            }
        }
        transData.tag9F06Value = tag9F06Value;
        transData.tagDF817DValue = tagDF817DValue;
        transactHelper = EMVTransactProcessHelperV2.getTransactProcessHelper(transData, this);
        // The helper receives the final-select code, and its readData result becomes this method's
        // result. With no matching helper, 0 is returned.
        return transactHelper != null ? transactHelper.readData(listener, this, code) : 0;
    }

    private int nfcSpeedupTransProcessInternalReadData() {
        // preProcessCompleted skips both kernel data setup and pre-processing, so a caller that
        // has already done them does not repeat them.
        if (transData.preProcessCompleted) {
            return 0;
        }
        int code = initKernelData(transData);
        if (code != 0) {
            return code;
        }
        code = emvPreProcess();
        EMVPayWaveHelperV2.getInstance().dealDrlList(this, transData.amount);
        return code;
    }

    private void endEmvProcess() {
        Emvl2Splitter.getInstance().endEmvProcess();
    }

    private int initKernelData(EMVTransDataV2Ex transData) {
        // Builds one TLV hex string: 9C, 9F41, 9F02, 81, and for type "09" also 9F03 and 9F04.
        // Example: amount "100" gives 9F0206000000000100 and 8104 00000064. An amount needing more
        // than eight hex digits, such as 5000000000, saturates 81 to FFFFFFFF.
        try {
            if (transData == null) {
                LogUtil.e(TAG, "transData为null");
                return AidlErrorCode.EMV_TRANSDATA_INVALID.getCode();
            }
            // A null or non-numeric amount or type throws NumberFormatException, which is caught
            // below and reported as EMV_TRANSDATA_INVALID.
            int transType = Integer.parseInt(transData.transType, 16);
            String hex9C = "9C01" + Utility.formatMsgWithEnglishLocale("%02x", transType);
            long transAmount = Long.parseLong(transData.amount);
            String hex9F02 = "9F0206" + Utility.formatMsgWithEnglishLocale("%012d", transAmount);
            String hex81 = "8104" + Utility.formatMsgWithEnglishLocale("%08x", transAmount);
            if (hex81.length() > 12) {
                hex81 = "8104FFFFFFFF";
            }
            String hex9F03 = null;
            String hex9F04 = null;
            if ("09".equals(transData.transType)) {
                long cashbackAmount = 0;
                if (!TextUtils.isEmpty(transData.cashbackAmount)) {
                    cashbackAmount = Long.parseLong(transData.cashbackAmount);
                }
                hex9F03 = "9F0306" + Utility.formatMsgWithEnglishLocale("%012d", cashbackAmount);
                hex9F04 = "9F0404" + Utility.formatMsgWithEnglishLocale("%08x", cashbackAmount);
                if (hex9F04.length() > 14) {
                    hex9F04 = "9F0404FFFFFFFF";
                }
            }
            // The counter goes above 99999999 back to 0, so it always fits the eight decimal
            // digits of 9F41. It is saved only after both kernel writes succeed, so a failed write
            // does not use up a number.
            int count = PreferencesUtil.getTransactionCount();
            count++;
            if (count > 99999999) {
                count = 0;
            }
            String hex9F41 = "9F4104" + Utility.formatMsgWithEnglishLocale("%08d", count);
            StringBuilder sb = new StringBuilder();
            sb.append(hex9C);
            sb.append(hex9F41);
            sb.append(hex9F02);
            sb.append(hex81);
            if ("09".equals(transData.transType)) {
                sb.append(hex9F03);
                sb.append(hex9F04);
            }
            byte[] dstBuffer = ByteUtil.hexString2Bytes(sb.toString());
            String hexStr = ByteUtil.bytes2HexString(dstBuffer);
            LogUtil.e(TAG, "save init kernel value:" + hexStr);
            // The same buffer is written twice. The first negative result returns its code.
            Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(dstBuffer);
            if (result.getCode() < 0) {
                LogUtil.e(TAG, "initKernelData 初始化参数到SP内核数据出错");
                return result.getCode();
            }
            result = EmvManagerWrapper.emvBaseTLVOperate_Update(dstBuffer);
            if (result.getCode() < 0) {
                LogUtil.e(TAG, "initKernelData 初始化参数到AP内核数据出错");
                return result.getCode();
            }
            PreferencesUtil.setTransactionCount(count);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return AidlErrorCode.EMV_TRANSDATA_INVALID.getCode();
        }
        return 0;
    }

    private void initKernelIdConfig() {
        // A true preference sets byte 0 bit 6 through resetTagDF816EValue; false clears it through
        // SetTagDF816EBit. The following init* methods use the same pattern on their own byte and
        // bit.
        if (PreferencesUtil.getSupportEP()) {
            resetTagDF816EValue(0, 6);
        } else {
            SetTagDF816EBit(0, 6, true);
        }
    }

    private void initPOIConfig() {
        if (PreferencesUtil.getSupportPOI()) {
            resetTagDF816EValue(0, 4);
        } else {
            SetTagDF816EBit(0, 4, true);
        }
    }

    private void initDRLConfig() {
        if (PreferencesUtil.getSupportDrl()) {
            resetTagDF816EValue(1, 7);
        } else {
            SetTagDF816EBit(1, 7, true);
        }
    }

    private void initDpasConfig() {
        // Sets or clears bits 7 down to 3 of byte 4, one per preference.
        if (PreferencesUtil.getDpasTwoSupport()) {
            resetTagDF816EValue(4, 7);
        } else {
            SetTagDF816EBit(4, 7, true);
        }
        if (PreferencesUtil.getDpasDeferredAuthSupport()) {
            resetTagDF816EValue(4, 6);
        } else {
            SetTagDF816EBit(4, 6, true);
        }
        if (PreferencesUtil.getDpasDataStorageSupport()) {
            resetTagDF816EValue(4, 5);
        } else {
            SetTagDF816EBit(4, 5, true);
        }
        if (PreferencesUtil.getDpasExtendedLoggingSupport()) {
            resetTagDF816EValue(4, 4);
        } else {
            SetTagDF816EBit(4, 4, true);
        }
        if (PreferencesUtil.getDpasTearingRecoverySupport()) {
            resetTagDF816EValue(4, 3);
        } else {
            SetTagDF816EBit(4, 3, true);
        }
    }

    private void initQUICSConfig() {
        if (PreferencesUtil.getSupportQUICS()) {
            resetTagDF816EValue(3, 7);
        } else {
            SetTagDF816EBit(3, 7, true);
        }
    }

    private void initContactlessSpeedupConfig() {
        // Bits 0, 1 and 2 of byte 6, one for each speedup preference.
        if (PreferencesUtil.getDpasContactlessSpeedupSupport()) {
            resetTagDF816EValue(6, 0);
        } else {
            SetTagDF816EBit(6, 0, true);
        }
        if (PreferencesUtil.getJcbContactlessSpeedupSupport()) {
            resetTagDF816EValue(6, 1);
        } else {
            SetTagDF816EBit(6, 1, true);
        }
        if (PreferencesUtil.getAEContactlessSpeedupSupport()) {
            resetTagDF816EValue(6, 2);
        } else {
            SetTagDF816EBit(6, 2, true);
        }
    }

    private void initManualSelectAppConfig() {
        if (PreferencesUtil.getContactlessManualSelectAppGeneral()) {
            resetTagDF816EValue(0, 7);
        } else {
            SetTagDF816EBit(0, 7, true);
        }
    }

    private void initManualSelectAppConfigEx() {
        if (PreferencesUtil.getContactlessManualSelectAppGeneralEx()) {
            LogUtil.e(TAG, " initManualSelectAppConfigEx = true");
            resetTagDF816EValue(5, 7);
        } else {
            SetTagDF816EBit(5, 7, true);
        }
    }

    private void initCertifiedEP() {
        if (PreferencesUtil.getCertifiedEP()) {
            resetTagDF816EValue(0, 2);
        } else {
            SetTagDF816EBit(0, 2, true);
        }

    }

    private void initKernelsForCertEP() {
        // Copies four bytes from the preference hex string into DF816E starting at byte 7.
        SetTagDF816EBytes(7, 4, PreferencesUtil.getKernelsforCertEP());
    }

    private void initAutoRun() {
        if (PreferencesUtil.getAutoRun()) {
            resetTagDF816EValue(0, 3);
        } else {
            SetTagDF816EBit(0, 3, true);
        }
    }

    private void initAEConfig() {
        if (PreferencesUtil.getSupportAE4_1()) {
            resetTagDF816EValue(11, 7);
        } else {
            SetTagDF816EBit(11, 7, true);
        }
    }

    private void initMCConfig() {
        if (PreferencesUtil.getSupportDEDS()) {
            resetTagDF816EValue(12, 7);
        } else {
            SetTagDF816EBit(12, 7, true);
        }
        if (PreferencesUtil.getSupportReadBalance()) {
            resetTagDF816EValue(12, 6);
        } else {
            SetTagDF816EBit(12, 6, true);
        }
    }

    private void initCTDPASConfig() {
        if (PreferencesUtil.getSupportCTDPAS()) {
            resetTagDF816EValue(13, 7);
        } else {
            SetTagDF816EBit(13, 7, true);
        }
        if (PreferencesUtil.getSupportCTDataStorage()) {
            resetTagDF816EValue(13, 6);
        } else {
            SetTagDF816EBit(13, 6, true);
        }
        if (PreferencesUtil.getSupportCTExtendedLogging()) {
            resetTagDF816EValue(13, 5);
        } else {
            SetTagDF816EBit(13, 5, true);
        }
    }

    private void onDataStorageProc() {
        // DF8108 is read with op code 12 and split into records: 8 hex characters of container ID,
        // 2 hex characters of length, then that many bytes. Example: "0102030403AABBCC" gives ID
        // "01020304" and content "AABBCC", and the next record starts at character 16.
        LogUtil.i(TAG, "IC onDataStorageProc");
        try {
            List<String> containerIDList = new ArrayList<>();
            List<String> containerContentList = new ArrayList<>();
            String[] tags = new String[]{"DF8108"};
            Map<String, String> tlvMap = readTlvValue(1024, 12, tags);
            String df8108Str = tlvMap.get(tags[0]);
            LogUtil.i(TAG, "DF8108Str:" + df8108Str);
            if (!TextUtils.isEmpty(df8108Str) && df8108Str.length() % 2 == 0) {
                int contentLen = 0;
                //8字符containerID + 2字符长度 = 10字符
                for (int i = 0; i < df8108Str.length(); i += (10 + contentLen * 2)) {
                    containerIDList.add(df8108Str.substring(i, i + 8));
                    contentLen = Integer.parseInt(df8108Str.substring(i + 8, i + 10), 16);
                    containerContentList.add(df8108Str.substring(i + 10, i + 10 + contentLen * 2));
                }
            }
            String[] strContainerID = containerIDList.toArray(new String[containerIDList.size()]);
            String[] strContainerContent = containerContentList.toArray(new String[containerContentList.size()]);
            listener.onDataStorageProc(strContainerID, strContainerContent);
            // Any timeout, interrupt or parse error is only printed. ICDataStorageProc then runs
            // emvInitApp anyway.
            barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 强制设置DF816E指定字节的指定bit,即Set to 1
     */
    public static void resetTagDF816EValue(int StartIndex, int bitIndex) {
        // DF816E is read with op code 0. A failed read returns without writing anything. An empty
        // read gives StartIndex+1 zero bytes. A bitIndex outside 0..7 writes the tag back
        // unchanged.
        String[] tags = new String[]{"DF816E"};
        byte[] outBuffer = new byte[256];
        int len = readKernelData(0, tags, outBuffer);
        if (len < 0) {
            return;
        }
        final int TAG_LEN = 4;
        // Keeps at least StartIndex+1 value bytes so the target byte exists even when the kernel
        // returned a shorter DF816E; the 4-byte offset skips the tag and length header. Example:
        // len 6, StartIndex 4 gives copyEnd = 4 + max(2, 5) = 9, a 5-byte value with the padding
        // bytes zero.
        int copyEnd = TAG_LEN + Math.max(len - TAG_LEN, StartIndex + 1);
        byte[] outData = Arrays.copyOfRange(outBuffer, TAG_LEN, copyEnd);
        switch (bitIndex) {
            case 0:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x01);
                break;
            case 1:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x02);
                break;
            case 2:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x04);
                break;
            case 3:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x08);
                break;
            case 4:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x10);
                break;
            case 5:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x20);
                break;
            case 6:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x40);
                break;
            case 7:
                outData[StartIndex] = (byte) (outData[StartIndex] | 0x80);
                break;
            default:
                break;
        }
        LogUtil.e(TAG, " outData hexStr = " + ByteUtil.bytes2HexString(outData));
        setKernelData(0, tags, new String[]{ByteUtil.bytes2HexString(outData)});
    }

    /**
     * 强制设置DF816E，按bit设置，clear为true时，设置bit为0，否则设置bit为1。
     *
     * @param StartIndex
     * @param bitIndex
     * @param clear
     */
    public void SetTagDF816EBit(int StartIndex, int bitIndex, Boolean clear) {
        // Uses the same buffer layout as resetTagDF816EValue. clear ANDs with a mask that has only
        // the chosen bit cleared, for example 0xBF for bit 6. With clear false it does exactly
        // what resetTagDF816EValue does.
        String[] tags = new String[]{"DF816E"};
        byte[] outBuffer = new byte[256];
        int len = readKernelData(0, tags, outBuffer);
        if (len < 0) {
            return;
        }
        final int TAG_LEN = 4;
        int copyEnd = TAG_LEN +
                Math.max(len - TAG_LEN, StartIndex + 1);
        byte[] outData = Arrays.copyOfRange(outBuffer, TAG_LEN, copyEnd);
        LogUtil.e(TAG, "byteIndex " + StartIndex + "  l" + Math.max(len - TAG_LEN, StartIndex + 1));
        if (clear) {
            switch (bitIndex) {
                case 0:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xFE);
                    break;
                case 1:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xFD);
                    break;
                case 2:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xFB);
                    break;
                case 3:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xF7);
                    break;
                case 4:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xEF);
                    break;
                case 5:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xDF);
                    break;
                case 6:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0xBF);
                    break;
                case 7:
                    outData[StartIndex] = (byte) (outData[StartIndex] & 0x7F);
                    break;
                default:
                    break;
            }
        } else {
            switch (bitIndex) {
                case 0:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x01);
                    break;
                case 1:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x02);
                    break;
                case 2:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x04);
                    break;
                case 3:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x08);
                    break;
                case 4:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x10);
                    break;
                case 5:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x20);
                    break;
                case 6:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x40);
                    break;
                case 7:
                    outData[StartIndex] = (byte) (outData[StartIndex] | 0x80);
                    break;
                default:
                    break;
            }
        }
        setKernelData(0, tags, new String[]{ByteUtil.bytes2HexString(outData)});
    }

    /**
     * 强制设置DF816E某几个Byte的值,StartIndex: 起始的byte位置, length: 需要设置的byte长度
     *
     * @param StartIndex
     * @param length
     * @param value
     */
    public void SetTagDF816EBytes(int StartIndex, int length, String value) {
        // The value must hold at least length bytes, or System.arraycopy throws. Bytes beyond
        // StartIndex+length keep their kernel values. Example: StartIndex 7, length 4 with a
        // 6-byte tag widens the tag to 11 bytes.
        String[] tags = new String[]{"DF816E"};
        byte[] outBuffer = new byte[256];
        int len = readKernelData(0, tags, outBuffer);
        if (len < 0) {
            return;
        }
        final int TAG_LEN = 4;
        int maxlen = Math.max(len - TAG_LEN, StartIndex + length);
        LogUtil.e(TAG, "StartIndex " + StartIndex + "  l" + maxlen);
        byte[] outData = Arrays.copyOfRange(outBuffer, TAG_LEN, maxlen + TAG_LEN);
        LogUtil.e(TAG, " DF816E hexStr = " + ByteUtil.bytes2HexString(outData));
        byte[] bytesvalue = ByteUtil.hexString2Bytes(value);
        System.arraycopy(bytesvalue, 0, outData, StartIndex, length);
        LogUtil.e(TAG, " DF816E new hexStr = " + ByteUtil.bytes2HexString(outData));
        setKernelData(0, tags, new String[]{ByteUtil.bytes2HexString(outData)});
    }

    private int emvPreProcess() {
        return EmvManagerWrapper.emvPreProc().getCode();
    }

    int emvAppBuildList() {
        // Selection mode 1 for contactless, 2 otherwise. An empty list returns the kernel code
        // with index 0 and no host prompt.
        int selMode = transData.cardType == AidlConstants.CardType.NFC.getValue() ? 1 : 2;
        Result<Emv_CandList[]> result = EmvManagerWrapper.emvAppBuildList(selMode);
        if (result.getCode() < 0) {
            LogUtil.e(TAG, "emvOptImpl.emvAppBuildList---> code:" + result.getCode());
            return result.getCode();
        }
        candLists = result.getT();
        if (candLists == null || candLists.length <= 0) {
            finalSelectNo = 0; // 首先将finalSelectNo赋值为0,默认选择候选列表第一个AID
            return result.getCode();
        }
        LogUtil.e(TAG, "CandList num = " + candLists.length);
        // Contactless cards prompt the host only under the manual-selection preference combined
        // with DF8403 reading "01", or under the general manual-selection preference. Otherwise
        // index 0 is used. Contact cards always prompt, and the prompt's result replaces the
        // kernel code.
        if (transData.cardType == AidlConstants.CardType.NFC.getValue()) {
            if ((PreferencesUtil.getContactlessManualSelectApp()
                    && candidateListContainsEftpos())
                    || PreferencesUtil.getContactlessManualSelectAppGeneral()) {
                return emvAppBuildListInternal();
            } else {
                finalSelectNo = 0; // 首先将finalSelectNo赋值为0,默认选择候选列表第一个AID
            }
        } else {
            return emvAppBuildListInternal();
        }
        return result.getCode();
    }

    private boolean candidateListContainsEftpos() {
        // Reads DF8403 with op code 11. The result is true only for an exact "01".
        String[] tags = new String[]{"DF8403"};
        Map<String, String> tlvMap = readTlvValue(1024, 11, tags);
        tagDF8403Value = tlvMap.get(tags[0]);
        LogUtil.e(TAG, "DF8403= " + tagDF8403Value);
        return tagDF8403Value.equals("01");
    }

    /**
     * emvAppBuildList的内部调用
     *
     * @return
     */
    public int emvAppBuildListInternal() {
        // An empty list returns 0 without asking the host. After the host answers, only an index
        // from 0 to length-1 is accepted. Example: three candidates and a pick of 3 or -1 give
        // EMV_APP_SELECT_INDEX_ERROR. Timeouts and interrupts give READ_CARD_BUILD_APP_TIMEOUT.
        try {
            LogUtil.e(TAG, "emvAppBuildListInternal");
            if (CollectionUtil.isEmpty(candLists)) {
                return 0;
            }
            List<EMVCandidateV2> list = createEMVCandidateV2List(candLists);
            listener.onWaitAppSelect(list, true);
            barrierAwait(EMVSysParamUtil.getMaxAppSelectTime(), TimeUnit.SECONDS);
            if (finalSelectNo >= 0 && finalSelectNo < candLists.length) {
                return 0;
            }
            return AidlErrorCode.EMV_APP_SELECT_INDEX_ERROR.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            return AidlErrorCode.READ_CARD_BUILD_APP_TIMEOUT.getCode();
        }
    }

    private int emvAppFinalSelAndInitApp() {
        // Loops until an AID initializes. The tried candidate is removed from candLists each pass,
        // and the host picks again from what remains. The loop returns on EMV_INVALID_PARAM,
        // NO_SCAPP, a failed or cancelled pick, or any emvInitApp result other than 6985.
        do {
            int code = emvAppFinalSel(finalSelectNo);
            // 删除当前已选AID
            if (candLists != null && candLists.length > 1) {
                if (finalSelectNo < candLists.length - 1) {
                    System.arraycopy(candLists, finalSelectNo + 1, candLists, finalSelectNo, candLists.length - 1 - finalSelectNo);
                }
                candLists = Arrays.copyOf(candLists, candLists.length - 1);
            }

            // 当前AID选择无效, 候选列表无重新选择指令,重走APP BuildList, 继续其他AID选择
            if (code < 0) {
                if (code == SPErrorCode.EMV_INVALID_PARAM.getCode()
                        || code == SPErrorCode.ENDAPPLICATION_NO_SCAPP.getCode()) {
                    return code;
                }
                code = emvAppBuildListInternal();
                if (code != 0) {
                    return code;
                }
            } else {// 当前AID已选
                code = emvInitApp();
                // A 6985 result from application init sends the shortened list back to the host
                // instead of ending the transaction.
                if (code == SPErrorCode.ENDAPPLICATION_CMD_SWAB_6985.getCode()) {
                    LogUtil.e(TAG, "GPOUtil SW is 6985, re-select app");
                    code = emvAppBuildListInternal();
                    if (code != 0) {
                        return code;
                    }
                } else {
                    return code;
                }

            }
        } while (true);

    }

    /**
     * 进行终选已选AID
     *
     * @param finalNo 选择的AID在候选列表中的索引
     * @return 内核返回码或错误码
     */
    int emvAppFinalSel(int finalNo) {
        // Negative, next-app and try-again codes return at once without contacting the host. On
        // success the AID and related tags are read, an empty DF8204 becomes "00", and the host
        // confirms the AID. A wait that fails for any reason gives EMV_FINAL_SELECT_TIMEOUT.
        Result result = EmvManagerWrapper.emvAppFinalSel(finalNo);
        int code = result.getCode();
        LogUtil.e(TAG, "emvOptImpl.emvAppFinalSel(" + finalNo + "),code:" + code);
        if (code >= 0 && code != SPErrorCode.EMV_SELECT_NEXT_APP.getCode()
                && code != SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            try {
                String[] tags = new String[]{"9F06", "9F1A", "9F33", "DF8201", "DF8202",
                        "DF8204", "DF817D"};
                Map<String, String> tlvMap = readTlvValue(1024, 0, tags);
                tag9F06Value = tlvMap.get(tags[0]);
                tag9F1AValue = tlvMap.get(tags[1]);
                tag9F33Value = tlvMap.get(tags[2]);
                tagDF8201Value = tlvMap.get(tags[3]);
                tagDF8202Value = tlvMap.get(tags[4]);
                tagDF8204Value = tlvMap.get(tags[5]).isEmpty()
                        ? "00" : tlvMap.get(tags[5]);
                tagDF817DValue = tlvMap.get(tags[6]);
                listener.onAppFinalSelect(tag9F06Value);
                barrierAwait(EMVSysParamUtil.getMaxAppFinalSelectTime(), TimeUnit.SECONDS);
                if (finalSelectStatus != 0) {
                    return AidlErrorCode.EMV_FINAL_SELECT_ERROR.getCode();
                } else {
                    // DF817D is read again after the host answers, and that value replaces the one
                    // read before the wait.
                    tags = new String[]{"DF817D"};
                    tlvMap = readTlvValue(1024, 0, tags);
                    tagDF817DValue = tlvMap.get(tags[0]);
                    LogUtil.e(TAG, "tagDF817DValue：" + tagDF817DValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return AidlErrorCode.EMV_FINAL_SELECT_TIMEOUT.getCode();
            }
        }
        return code;
    }

    int setKernelTLVData() {
        // Date and time come from one Date instance, so 9A and 9F21 belong to the same moment.
        // Example: 14:05:09 gives 9F21 value 140509. The English locale keeps the digits ASCII.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        String dateStr = sdf.format(date);
        sdf.applyPattern("HHmmss");
        String timeStr = sdf.format(date);
        List<TLV> tlvList = new ArrayList<>();
        tlvList.add(new TLV("9A", dateStr));
        tlvList.add(new TLV("9F21", timeStr));
        EmvTermParam termParam = TermParam.toEmvTermParam(DBBusiness.instance().queryTermParam());
        if (termParam == null) {
            termParam = new EmvTermParam();
        }
        // 9F1A and 9F33 are taken from the values emvAppFinalSel read. Only missing ones are
        // filled from the stored terminal parameters, or from a default EmvTermParam when the
        // database returns none.
        if (TextUtils.isEmpty(tag9F1AValue) && TextUtils.isEmpty(tag9F33Value)) {
            LogUtil.e(TAG, "setKernelTLVData 读内核9F1A,9F33数据出错");
            tlvList.add(new TLV("9F1A", termParam.tag9F1A));
            tlvList.add(new TLV("9F33", termParam.tag9F33));
        } else {
            if (TextUtils.isEmpty(tag9F1AValue)) {
                LogUtil.e(TAG, "setKernelTLVData 内核tag9F1A数据为空");
                tlvList.add(new TLV("9F1A", termParam.tag9F1A));
            }
            if (TextUtils.isEmpty(tag9F33Value)) {
                LogUtil.e(TAG, "setKernelTLVData 内核tag9F33数据为空");
                tlvList.add(new TLV("9F33", termParam.tag9F33));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (TLV tlv : tlvList) {
            sb.append(tlv.recoverToHexStr());
        }
        byte[] tlvBytes = ByteUtil.hexString2Bytes(sb.toString());
        Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(tlvBytes);
        LogUtil.e(TAG, "设置内核TLV参数code:" + result.getCode());
        return result.getCode();
    }


    private int nativeSetKernelTLVData() {
        // Unlike setKernelTLVData, this reads 9F1A and 9F33 from the kernel now. It also adds
        // DF8201, DF8202 and DF817D when they are non-empty, and sends the TLVs through the PURE
        // or EFTPOS update when that card check holds, or the plain update otherwise.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        String dateStr = sdf.format(date);
        sdf.applyPattern("HHmmss");
        String timeStr = sdf.format(date);
        List<TLV> tlvList = new ArrayList<>();
        tlvList.add(new TLV("9A", dateStr));
        tlvList.add(new TLV("9F21", timeStr));
        EmvTermParam termParam = TermParam.toEmvTermParam(DBBusiness.instance().queryTermParam());
        if (termParam == null) {
            termParam = new EmvTermParam();
        }
        Map<String, String> map = readTlvValue(512, 0, "9F1A", "9F33");
        String tag9F1AValue = map.get("9F1A");
        String tag9F33Value = map.get("9F33");
        if (TextUtils.isEmpty(tag9F1AValue) && TextUtils.isEmpty(tag9F33Value)) {
            LogUtil.e(TAG, "setKernelTLVData 读内核9F1A,9F33数据出错");
            tlvList.add(new TLV("9F1A", termParam.tag9F1A));
            tlvList.add(new TLV("9F33", termParam.tag9F33));
        } else {
            if (TextUtils.isEmpty(tag9F1AValue)) {
                LogUtil.e(TAG, "setKernelTLVData 内核tag9F1A数据为空");
                tlvList.add(new TLV("9F1A", termParam.tag9F1A));
            }
            if (TextUtils.isEmpty(tag9F33Value)) {
                LogUtil.e(TAG, "setKernelTLVData 内核tag9F33数据为空");
                tlvList.add(new TLV("9F33", termParam.tag9F33));
            }
        }
        if (!TextUtils.isEmpty(tagDF8201Value)) {
            tlvList.add(new TLV("DF8201", tagDF8201Value));
        } else {
            LogUtil.e(TAG, "setKernelTLVData 读内核DF8201数据出错");
        }
        if (!TextUtils.isEmpty(tagDF8202Value)) {
            tlvList.add(new TLV("DF8202", tagDF8202Value));
        } else {
            LogUtil.e(TAG, "setKernelTLVData 读内核DF8202数据出错");
        }
        if (!TextUtils.isEmpty(tagDF817DValue)) {
            tlvList.add(new TLV("DF817D", tagDF817DValue));
        } else {
            LogUtil.e(TAG, "setKernelTLVData 读内核DF817D数据出错");
        }
        StringBuilder sb = new StringBuilder();
        for (TLV tlv : tlvList) {
            sb.append(tlv.recoverToHexStr());
        }
        byte[] tlvBytes = ByteUtil.hexString2Bytes(sb.toString());
        if (checkPureCard()) {
            Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_PURE, tlvBytes);
            LogUtil.e(TAG, "native 设置内核TLV参数code:" + result.getCode());
            return result.getCode();
        } else if (checkEFTPOSCard()) {
            Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE_EFTPOS, tlvBytes);
            LogUtil.e(TAG, "native 设置内核TLV参数code:" + result.getCode());
            return result.getCode();
        } else {
            Result result = EmvManagerWrapper.emvBaseTLVOperate_Update(tlvBytes);
            LogUtil.e(TAG, "native 设置内核TLV参数code:" + result.getCode());
            return result.getCode();
        }

    }

    int emvInitApp() {
        // The AID parameters go to the kernel first, and a negative result returns before init.
        // The init result is stored in emvReadDataCode, which later picks the offline, online or
        // CAPK handling.
        LogUtil.e(TAG, "emvInitApp tag9F06Value:" + tag9F06Value + " tagDFC10BValue:" + tagDFC10BValue
                + " tagDF8204Value:" + tagDF8204Value);
        int code = EMVKernelUtil.writeOptimalAidParamToKernel(tag9F06Value, tagDFC10BValue, tagDF8204Value);
        if (code < 0) {
            LogUtil.e(TAG, "将正确的AID Param写入内核出错");
            return code;
        }
        Result result = EmvManagerWrapper.emvInitApp();
        emvReadDataCode = result.getCode();
        LogUtil.e(TAG, "初始化应用联机状态： " + emvReadDataCode);
        return emvReadDataCode;
    }

    int emvReadAppData() {
        // An EMV_ONLINE_REQUEST left by emvInitApp is kept in emvReadDataCode, but the caller
        // still receives the raw read code.
        Result result = EmvManagerWrapper.emvReadAppData();
        if (emvReadDataCode != SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            emvReadDataCode = result.getCode();
        }
        int code = result.getCode();
        if (code < 0) {
            LogUtil.e(TAG, "emvOptImpl.emvReadAppData---> code:" + code);
        }
        LogUtil.e(TAG, "读应用数据联机状态： " + emvReadDataCode);
        return code;
    }

    int emvBaseTLVOperateQuerySpeedUp() {
        // Track 2 (57) wins over 5A. From 5A every 'F' is removed. With neither tag, cardNo
        // becomes "". The method returns 0 in every case.
        String[] tagList = new String[]{"5A", "57"};
        String tag57Value, tag5AValue;
        Map<String, String> map = readTlvValue(1024, 0, tagList);
        tag57Value = map.get("57");
        tag5AValue = map.get("5A");
        if (!TextUtils.isEmpty(tag57Value)) {
            CardInfoEx cardInfo = TrackParseUtil.parseTrack2(tag57Value);
            cardNo = cardInfo.cardNo;
            LogUtil.e(TAG, "tag57获取的卡号为：" + maskCardNoForLog(cardNo));
        } else {
            if (!TextUtils.isEmpty(tag5AValue)) {
                cardNo = tag5AValue.replaceAll("F", "");
                LogUtil.e(TAG, "tag5A获取的卡号为：" + maskCardNoForLog(cardNo));
            } else {
                cardNo = "";
                LogUtil.e(TAG, "卡号为空");
            }
        }
        return 0;
    }

    /**
     * Static, so the number is shared by all instances and holds whatever the last query method
     * read.
     */
    private static String cardNo;

    int emvBaseTLVOperateQuery() {
        // 8F is kept for the later CAPK write. For contact cards and checkPagoCard cards, 5A
        // replaces the track-2 number, and an empty 5A blanks it even when 57 had one.
        String[] tagList = new String[]{"5A",
                "5F24", "57", "5F34", "8F"};
        String tag5AValue, tag57Value;
        Map<String, String> map = readTlvValue(1024, 0, tagList);
        tag8FValue = map.get("8F");
        tag5AValue = map.get("5A");
        tag57Value = map.get("57");
        if (!TextUtils.isEmpty(tag57Value)) {
            CardInfoEx cardInfo = TrackParseUtil.parseTrack2(tag57Value);
            cardNo = cardInfo.cardNo;
            LogUtil.e(TAG, "tag57获取的卡号为：" + maskCardNoForLog(cardNo));
        } else {
            cardNo = "";
            LogUtil.e(TAG, "tag57为空，没有二磁");
        }
        if (transData.cardType == AidlConstants.CardType.IC.getValue()
                || checkPagoCard()) {
            if (!TextUtils.isEmpty(tag5AValue)) {
                cardNo = tag5AValue.replaceAll("F", "");
                LogUtil.e(TAG, "tag5A获取的卡号为：" + maskCardNoForLog(cardNo));
            } else {
                cardNo = "";
                LogUtil.e(TAG, "IC卡tag5A为空，没有二磁");
            }
        }
        try {
            cardNo = TextUtils.isEmpty(cardNo) ? "" : cardNo;
            // With SRED on, the host sees the number masked with the SRED parameters. Only a
            // cardStatus of 0 after the wait continues; any exception gives the confirm error.
            if (SredUtil.getSred()) {
                listener.onConfirmCardNo(TrackParseUtil.maskPan(cardNo, SredUtil.getAccountDataSecParamBundle()));
            } else {
                listener.onConfirmCardNo(cardNo);
            }
            barrierAwait(EMVSysParamUtil.getMaxConfirmCardNoTime(), TimeUnit.SECONDS);
            if (cardStatus == 0) {
                return 0;
            } else {
                return AidlErrorCode.EMV_CONFIRM_CARD_INFO_ERROR.getCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return AidlErrorCode.EMV_CONFIRM_CARD_INFO_ERROR.getCode();
        }
    }

    // 日志中只显示卡号后4位
    private static String maskCardNoForLog(String no) {
        // Example: a 10-character number becomes six '*' followed by its last four characters.
        // Null or four characters or fewer are returned as they are.
        if (no == null || no.length() <= 4) {
            return no;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < no.length() - 4; i++) {
            sb.append('*');
        }
        sb.append(no.substring(no.length() - 4));
        return sb.toString();
    }

    /**
     * 判断是否脱机通过
     *
     * @return
     */
    private boolean checkOfflineApproval() {
        // Only contactless cards passing checkUnionPay or checkMirCard whose emvReadDataCode is
        // EMV_APPROVE count as approved offline.
        if (transData.cardType != AidlConstants.CardType.NFC.getValue()) {
            return false;
        }
        return (checkUnionPay() || checkMirCard()) && emvReadDataCode == SPErrorCode.EMV_APPROVE.getCode();
    }

    /**
     * 判断是否脱机拒绝
     *
     * @return
     */
    private boolean checkOfflineDenial() {
        // Same card-type rule as approval, with the checkVisa and checkPureCard schemes also
        // accepted, and EMV_DECLINED as the code.
        if (transData.cardType != AidlConstants.CardType.NFC.getValue()) {
            return false;
        }
        return (checkUnionPay() || checkVisa() || checkMirCard() || checkPureCard())
                && emvReadDataCode == SPErrorCode.EMV_DECLINED.getCode();
    }

    private boolean checkUnionPay() {
        // Like each check* method below, compares DF817D with the two-digit upper-case hex of a
        // number. Here 1 gives "01". A null or empty value is false.
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X",
                1));
    }

    private boolean checkVisa() {
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X",
                3));
    }

    private boolean checkMirCard() {
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X",
                8));
    }

    //JCB
    private boolean checkJCBCard() {
        // True only for DF817D "06".
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X",
                6));
    }

    private boolean checkPagoCard() {
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X",
                11));
    }

    //PURE
    boolean checkPureCard() {
        // Also requires a contactless transaction, so a contact card with DF817D "09" gives false.
        if (transData != null && transData.cardType == AidlConstants.CardType.NFC.getValue()) {
            return !TextUtils.isEmpty(tagDF817DValue)
                    && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 9));
        } else {
            return false;
        }
    }

    //DPAS
    private boolean checkDPASCard() {
        // True only for DF817D "05", for any card type.
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(String.format(Locale.getDefault(), "%02X", 5));
    }

    //EFTPOS
    boolean checkEFTPOSCard() {
        // Contactless only, with DF817D "0C" (12 in hex).
        if (transData != null && transData.cardType == AidlConstants.CardType.NFC.getValue()) {
            return !TextUtils.isEmpty(tagDF817DValue)
                    && tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 12));
        } else {
            return false;
        }
    }

    //MasterCard
    private boolean checkMasterCard() {
        // True only for DF817D "02".
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(String.format(Locale.getDefault(), "%02X", 2));
    }

    //CPACE
    boolean checkCPACECard() {
        // True only for DF817D "0F" (15 in hex).
        return !TextUtils.isEmpty(tagDF817DValue)
                && tagDF817DValue.equals(String.format(Locale.getDefault(), "%02X", 15));
    }

    /**
     * 读取TLV数据
     *
     * @param buffLen 数据长度
     * @param opCode  操作类型
     * @param tags    Tag
     * @return tag值（不包含TL),tag不存在，则值为空(空字符串)
     */
    public static Map<String, String> readTlvValue(int buffLen, int opCode, String... tags) {
        // Every requested tag gets an entry, "" when absent or empty. A failed kernel read returns
        // an empty map, so get then gives null rather than "" for every tag. A read of 0 bytes
        // gives "" for all tags.
        Map<String, String> result = new HashMap<>();
        byte[] out = new byte[buffLen];
        int len = readKernelData(opCode, tags, out);
        if (len < 0) {
            LogUtil.e(TAG, "读内核TLV数据出错,code:" + len);
            return result;
        }
        byte[] validOut = Arrays.copyOf(out, len);
        Map<String, TLV> map = TLVUtils.buildTLVMap(validOut);
        TLV tlv;
        for (String tag : tags) {
            tlv = map.get(tag);
            if (tlv == null || TextUtils.isEmpty(tlv.getValue())) {
                LogUtil.e(TAG, Utility.formatMsgWithEnglishLocale("读内核tag%s数据出错,tag%s数据为空", tag, tag));
                result.put(tag, "");
            } else {
                result.put(tag, tlv.getValue());
            }
        }
        return result;
    }

    /**
     * 读取内核数据
     *
     * @param opCode   操作类型
     * @param tags     需要读取的Tag
     * @param outData  读取的数据结果
     * @return 输出数据字节长度
     */
    static int readKernelData(int opCode, String[] tags, byte[] outData) {
        // Returns the kernel's negative code, 0 for no data, INVOKING_ERROR_PARAMS when the data
        // exceeds outData, or the copied length. Example: 300 bytes into a 256-byte buffer is an
        // error.
        Result<byte[]> result = EMVKernelUtil.readKernelData(opCode, tags);
        if (result.getCode() < 0) {
            LogUtil.e(TAG, "读取内核" + opCode + "数据出错,errorCode：" + result.getCode());
            return result.getCode();
        }
        byte[] dataT = result.getT();
        if (CollectionUtil.isEmpty(dataT)) {
            return 0;
        }
        if (dataT.length > outData.length) {
            return AidlErrorCode.INVOKING_ERROR_PARAMS.getCode();
        }
        System.arraycopy(dataT, 0, outData, 0, dataT.length);
        return dataT.length;
    }

    /**
     * 设置内核数据
     *
     * @param opCode  操作类型
     * @param tags         需要设置的Tag
     * @param hexValues 需要设置的值的HexString列表
     */
    static void setKernelData(int opCode, String[] tags, String[] hexValues) {
        // Failures are only logged, so callers such as the DF816E setters cannot tell whether the
        // write took effect.
        Result result = EMVKernelUtil.setKernelData(opCode, tags, hexValues);
        if (result.getCode() < 0) {
            LogUtil.e(TAG, "设置内核" + opCode + "数据出错,errorCode：" + result.getCode());
        }
    }

    private List<EMVCandidateV2> createEMVCandidateV2List(Emv_CandList[] src) {
        // Null entries are skipped, so the returned list can be shorter than candLists.
        List<EMVCandidateV2> list = new ArrayList<>();
        if (CollectionUtil.isEmpty(src)) {
            return list;
        }
        for (Emv_CandList cand : src) {
            EMVCandidateV2 candi = createEMVCandidateV2(cand);
            if (candi != null) {
                list.add(candi);
            }
        }
        return list;
    }

    private EMVCandidateV2 createEMVCandidateV2(Emv_CandList src) {
        // Byte 16 of the preferred-name buffer gives the ISO-8859 part: 1 gives "ISO-8859-1" and 0
        // falls back to UTF-8. The buffer must hold at least 17 bytes. Only the first 16 form the
        // name, and the AID is cut to getAidLen bytes.
        if (src == null) {
            return null;
        }
        EMVCandidateV2 candi = new EMVCandidateV2();
        candi.index = src.getIndex();
        candi.aid = ByteUtil.bytes2HexString(Arrays.copyOf(src.getAid(), src.getAidLen()));
        String charsetName = Utility.formatMsgWithEnglishLocale("ISO-8859-%1d", src.getAppPreName()[16]);
        if ("ISO-8859-0".equals(charsetName)) {
            charsetName = "utf-8";
        }
        byte[] appPreName = new byte[16];
        System.arraycopy(src.getAppPreName(), 0, appPreName, 0, 16);
        candi.appPreName = ByteUtil.spBytes2String(appPreName, charsetName);
        candi.appLabel = ByteUtil.spBytes2String(src.getAppLabel(), charsetName);
        candi.issDiscrData = ByteUtil.spBytes2HexString(src.getIssDiscrData());
        candi.priority = src.getBytePriority();
        candi.appName = ByteUtil.spBytes2String(src.getAppName(), charsetName);
        candi.kernelType = src.getKernelType();
        return candi;
    }

    void setTornTransFlg(boolean tornTransFlg) {
        // The flag is only set for cards passing checkPureCard or checkDPASCard. Any other card
        // clears it, so the next run does not start torn-transaction recovery.
        if (checkPureCard() || checkDPASCard()) {
            isTornTrans = tornTransFlg;
        } else {
            isTornTrans = false;
        }
    }

    private boolean changeNOSCAPP2APPBLOCK() {
        // True only when DF817F is exactly "016283". A failed read gives null, which does not
        // match.
        String df817FValue;
        Map<String, String> tlvMap = readTlvValue(64, 0,
                "DF817F");
        df817FValue = tlvMap.get("DF817F");
        return TextUtils.equals(df817FValue, "016283");
    }

    public boolean isSupportSpeedup() {
        return supportSpeedup;
    }

    public void setSupportSpeedup(boolean supportSpeedup) {
        this.supportSpeedup = supportSpeedup;
    }

    public boolean isQuickChip() {
        return quickChip;
    }

    public void setQuickChip(boolean quickChip) {
        this.quickChip = quickChip;
    }

    public int getNoSignatureOrPINThreshold() {
        return noSignatureOrPINThreshold;
    }

    public void setNoSignatureOrPINThreshold(int noSignatureOrPINThreshold) {
        this.noSignatureOrPINThreshold = noSignatureOrPINThreshold;
    }

    public static String getCardNo() {
        return cardNo;
    }

    public int getFinalSelectNo() {
        return finalSelectNo;
    }

    public Emv_CandList[] getCandLists() {
        return candLists;
    }

    /**
     * nfcTransProcessInternalReadData uses this to store the shortened candidate array.
     */
    public void setCandLists(Emv_CandList[] candLists) {
        this.candLists = candLists;
    }

    /**
     * Static and shared by every instance. Each addEMVDataListener call replaces the previous
     * listener, which is only stored and returned here.
     */
    private static EMVDataListenerV2 emvDataListener;

    public void addEMVDataListener(EMVDataListenerV2 listener) {
        emvDataListener = listener;
    }

    public static EMVDataListenerV2 getEmvDataListener() {
        return emvDataListener;
    }
}
