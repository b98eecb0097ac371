/*
 * Base class for running one EMV transaction per card type. getTransactProcessHelper picks a
 * contact, contactless or magnetic-stripe implementation, and run() executes the subclass's
 * emvCVMProcess on the calling thread. Other threads deliver step results (data exchange, PIN,
 * signature, certificate, risk management, online) through the import methods into volatile
 * fields. The threads meet at a two-party CyclicBarrier. Each outcome method calls clean() at the
 * end, after reporting to the listener where it does, which drops the held references and ends the
 * EMV process.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;

import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 内部交易流程处理类，用于实现交易中与用户、商户的交互.
 */
abstract class EMVTransactProcessHelperV2 implements Runnable {
    private static final String TAG = "EMVTransactProcessHelper";

    /**
     * 默认60秒超时
     */
    static final int WAIT_TIME = 60;
    /**
     * 无效值
     */
    static final int INVALID = -1;
    EMVTransDataV2Ex transDataV2;
    EMVListenerV2Wrapper emvListener;
    EMVOptHelperV2 emvOptHelper;
    ExecutorService executor;
    /**
     * Two parties: the processing thread and one other caller of barrierAwait must both arrive
     * before either continues.
     */
    volatile CyclicBarrier barrier;
    //接收其他回调异步线程返回的结果数据
    volatile int dataExchangeResult = INVALID;
    volatile int pinPadResult = INVALID;
    volatile int authResult = INVALID;
    volatile int onlineResult = INVALID;
    volatile int signatureResult = INVALID;
    volatile int termRiskResult = INVALID;
    /**
     * Like the fields above, stays INVALID (-1) until its import method stores a value, so -1
     * means no result yet.
     */
    volatile int preFirstGenACResult = INVALID;

    /**
     * 内部读取的9F06 AID值
     */
    protected String tag9F06Value;
    protected String tagDF817DValue;

    /**
     * 最终选择处理的retCode
     */
    protected int appFinalSelRetCode;

    volatile boolean hasOnlineProc;

    private volatile Thread runner;
    /**
     * Set by interruptProcess and checked by barrierAwait, so an interrupt requested while nobody
     * is waiting still takes effect at the next barrier wait.
     */
    private volatile boolean interrupted;

    EMVTransactProcessHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        this.transDataV2 = transData;
        executor = Executors.newCachedThreadPool();
        this.emvOptHelper = emvOptHelper;
        barrier = new CyclicBarrier(2);
    }

    /**
     * 获取交易过程的处理对象
     */
    static EMVTransactProcessHelperV2 getTransactProcessHelper(EMVTransDataV2Ex transactData, EMVOptHelperV2 emvOptHelper) {
        // Returns null for any card type other than IC, NFC or MAGNETIC, so callers must check
        // before running the helper.
        if (transactData.cardType == AidlConstants.CardType.IC.getValue()) {
            return ContactHelpV2Factory.getInstance().createHelperV2(transactData, emvOptHelper);
        } else if (transactData.cardType == AidlConstants.CardType.NFC.getValue()) {
            return ContactlessHelpV2Factory.getInstance().createHelperV2(transactData, emvOptHelper);
        } else if (transactData.cardType == AidlConstants.CardType.MAGNETIC.getValue()) {
            return new MAGHelperV2(transactData, emvOptHelper);
        } else {
            LogUtil.e(TAG, "illegal card type:" + transactData.cardType);
            return null;
        }
    }

    /**
     * 读取完数据后的CVM处理流程逻辑，以具体的实现类为主
     */
    abstract void emvCVMProcess(final int giveUpReasonCode, final int errCode);

    /**
     * The base versions only store their arguments, and readData here always returns 0.
     */
    void transactProcess(EMVListenerV2Wrapper emvListener, int readDataCode) {
        this.emvListener = emvListener;
    }

    int readData(EMVListenerV2Wrapper emvListener, EMVOptHelperV2 emvOptHelper, int emvAppSelRet) {
        this.emvListener = emvListener;
        this.emvOptHelper = emvOptHelper;
        this.appFinalSelRetCode = emvAppSelRet;
        return 0;
    }

    @Override
    public void run() {
        LogUtil.e(TAG, "EMVTransactProcessHelperV2.run,transDataV2:" + transDataV2);
        //复用一个实例，每次进来都清除一下中断标记
        runner = Thread.currentThread();
        // Clears any interrupt status left on this thread, so the first barrier wait of this run
        // does not fail at once with InterruptedException.
        Thread.interrupted();
        interrupted = false;
        emvCVMProcess(0, 0);
    }

    void importDataExchangeStatus(int status) {
        dataExchangeResult = status;
    }

    void importPinInputStatus(int pinType, int status) {
        pinPadResult = status;
    }

    void importSignatureStatus(int status) {
        signatureResult = status;
    }

    void importCertStatus(int status) {
        authResult = status;
        if (authResult != 0) {
            //非0结果统一置为4
            authResult = 4;
        }
    }

    void importTermRiskManagementStatus(int status) {
        termRiskResult = status;
    }

    void importPreFirstGenACStatus(int status) {
        preFirstGenACResult = status;
    }

    void importDataStorageData() {
        //TODO 待实现
    }

    void importOnlineResult(int status) {
        onlineResult = status;
    }

    /**
     * When an interrupt was requested, the runner is interrupted before waiting; if the runner is
     * itself the caller, await then throws InterruptedException right away. A timeout throws
     * TimeoutException, and the other waiting party then gets BrokenBarrierException.
     */
    void barrierAwait(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException,
            BrokenBarrierException {
        if (runner != null) {
            if (interrupted) {
                runner.interrupt();
            }
        }
        barrier.await(timeout, unit);
    }

    /**
     * Releases a processing thread blocked at the barrier by arriving as its second party; does
     * nothing when no thread is waiting. Any failure, including the 60-second timeout, ends the
     * transaction through onCVMError.
     */
    void stopCVMBlocking() {
        try {
            if (barrier.getNumberWaiting() > 0) {
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onCVMError(AidlErrorCode.INVOKING_THREAD_EXCEPTION.getCode());
        }
    }

    /**
     * Interrupts the runner at once only while someone is blocked at the barrier; otherwise the
     * flag defers the interrupt to the next barrierAwait. With no runner recorded, the request is
     * ignored.
     */
    void interruptProcess() {
        Thread runner = this.runner;
        if (runner != null) {
            interrupted = true;
            if (barrier.getNumberWaiting() > 0) {
                runner.interrupt();
            }
        }
    }

    void onOfflineApproval() {
        try {
            // Reports result code 1; clean() runs in finally even when the listener throws.
            emvListener.onTransResult(1, "offline approval");
        } catch (Exception re) {
            re.printStackTrace();
        } finally {
            clean();
        }
    }

    void onOfflineDenial() {
        try {
            emvListener.onTransResult(2, "offline denial");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            clean();
        }
    }

    void onConfirmationCodeVerified() {
        clean();
    }

    void onCVMFinish() {
        onCVMFinish(0);
    }

    void onCVMFinish(final int code) {
        try {
            LogUtil.e(TAG, "onCVMFinish，code:" + code);
            // Codes 5 and 6 get the approval and denial messages; every other code, including the
            // 0 sent by onCVMFinish(), is reported with a null message.
            if (5 == code) {
                emvListener.onTransResult(code, "Online Approval");
            } else if (6 == code) {
                emvListener.onTransResult(code, "Online Denial");
            } else {
                emvListener.onTransResult(code, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            clean();
        }
    }

    void onCVMError(int errCode) {
        try {
            LogUtil.e(TAG, "CVM处理出错，errCode:" + errCode);
            // The message text comes from the AidlErrorCode entry for errCode.
            emvListener.onTransResult(errCode, AidlErrorCode.valueOf(errCode).getMsg());
        } catch (Exception re) {
            re.printStackTrace();
        } finally {
            clean();
        }
    }

    boolean hasOnlineProc() {
        return hasOnlineProc;
    }

    /**
     * 获取9F06的tag值
     */
    protected String getTag9F06Value() {
        // Returns an empty string when the kernel read fails or yields no bytes.
        Result<byte[]> result = EMVKernelUtil.readKernelData(0, new String[]{"9F06"});
        if (result.getCode() < 0) {
            LogUtil.e(TAG, "NFC 从内核数据中读取AID 9F06出错");
            return "";
        }
        byte[] _9f06Buff = result.getT();
        if (CollectionUtil.isEmpty(_9f06Buff)) {
            return "";
        }
        Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(_9f06Buff);
        return tlvMap.get("9F06").getValue();
    }

    /**
     * Afterwards the listener, transaction data and helper references are null, so reporting again
     * requires readData or transactProcess to set the listener first.
     */
    private void clean() {
        emvListener = null;
        transDataV2 = null;
        emvOptHelper = null;
        runner = null;
        Emvl2Splitter.getInstance().endEmvProcess();
    }
}
