/*
 * Runs the contactless EFTPOS flow from terminal risk management through cardholder verification
 * to terminal action analysis, ending in an outcome callback such as offline approval, online
 * request, denial or error. execute runs cvmPreProcess on the calling thread and hands this helper
 * to the inherited executor only when it returns true. The CVM step then arrives through
 * realEMVCVMProcess, which asks the kernel for the card's method. A local PIN is collected on the
 * pin pad and fed back through emvCVMProcess with step 5, while any other method goes on to
 * offline data authentication and TAA. The inherited fields pinPadResult and taaCode carry state
 * between these steps.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.concurrent.TimeUnit;

/**
 * <p>EFTPOS业务处理(非接业务辅助工具)</p>
 */
public class EftposHelperV2 extends NFCHelperV2 {
    private static final String TAG = "EftposHelperV2";

    EftposHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 helperV2) {
        super(transData, helperV2);
    }

    @Override
    protected void execute(int readDataCode) {
        // A false return means an outcome callback has already fired (error or offline approval),
        // so nothing is queued.
        if (cvmPreProcess(readDataCode)) {
            executor.execute(this);
        }
    }

    @Override
    protected void realEMVCVMProcess(int step, int procResult) {
        cvmProcess(step, procResult);
    }

    //EFTPOS持卡人验证
    private void cvmProcess(int step, int procResult) {
        // step and procResult are passed straight to the kernel, so this same method serves both
        // the first CVM call and the re-entry after PIN entry with step 5.
        Result<Byte> rslt = EmvManagerWrapper.emvCVMProc(step, procResult);
        int code = rslt.getCode();
        LogUtil.e(TAG, "NFC EFTPOS emvCVMProc resultCode:" + code);
        if (code < 0) {
            onCVMError(code);
            return;
        }
        // The card's CVM type comes back as a Byte and is widened here; 0x02 compares the same
        // either way.
        int cvmType = rslt.getT();
        //判断卡片需要的持卡人验证方式
        LogUtil.e(TAG, "NFC EFTPOS  cvmType:" + cvmType);
        if (cvmType == 0x02) {//本地PIN  0x02
            handleCVMPinInput();
        } else {
            LogUtil.e(TAG, "NFC EFTPOS unknown cvmType:" + cvmType);
            cvmPostProcess();
        }
    }

    @Override
    protected void handleCVMPinInput() {
        try {
            emvListener.onRequestShowPinPad(0, -1);
            // The wait allows the configured maximum PIN entry time plus a 10-second margin, e.g.
            // 60 s becomes 70 s, so the pin pad's own timeout normally ends first.
            barrierAwait(EMVSysParamUtil.getMaxInputPinTime() + 10, TimeUnit.SECONDS);
            LogUtil.e(TAG, "NFC 输PIN结果:" + pinPadResult);
            emvCVMProcess(5, pinPadResult);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "NFC 输入pin被中断");
            // On a timeout or interruption the kernel is still called with step 5 and whatever
            // pinPadResult holds, so the flow does not stall.
            emvCVMProcess(5, pinPadResult);
        }
    }

    //执行持卡人验证结束后的操作
    private void cvmPostProcess() {
        Result<Byte> result = EmvManagerWrapper.emvDataAuth();
        int code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "EFTPOS emvDataAuth,errorCode：" + code);
            return;
        }
        // TAA runs only after data authentication returned a non-negative code; its result is kept
        // in the inherited taaCode field.
        result = EmvManagerWrapper.emvTaa();//终端行为分析
        taaCode = result.getCode();
        LogUtil.e(TAG, "NFC EFTPOS Taa,code:" + taaCode);
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {//TC
            LogUtil.e(TAG, "NFC EFTPOS offline approval");
            onOfflineApproval();
        } else if (taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {//ARQC
            LogUtil.e(TAG, "NFC EFTPOS online request");
            onCVMFinish();//继续
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {//AAC
            LogUtil.e(TAG, "NFC EFTPOS offline denial");
            onOfflineDenial();
        } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            LogUtil.e(TAG, "NFC EFTPOS Taa error,code：" + taaCode);
            onCVMError(taaCode);
        }
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        Result result = emvTermRiskManagement();
        int code = result.getCode();
        LogUtil.e(TAG, "emvTermRisk,resultCode：" + code);
        // Sent before the result is checked, so the data-exchange-complete signal goes out on
        // success and failure alike.
        notifyDataExchangeComplete();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "emvTermRisk,errorCode：" + code);
            return false;
        }
        // A terminal approval from risk management ends the flow here: onOfflineApproval fires and
        // false keeps the CVM step from being queued.
        if (code == SPErrorCode.EMV_APPROVE.getCode()) { //终端决策结果 ：交易批准
            onOfflineApproval();
            return false;
        }
        // Processing restrictions run only when risk management neither failed nor approved.
        result = EmvManagerWrapper.emvProcRestric();
        code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "emvProcRestric,errorCode：" + code);
            return false;
        }
        return true;
    }
}
