/*
 * Runs the full contactless flow. cvmPreProcess chains data authentication, restrictions and
 * terminal risk management on the calling thread and stops at the first negative code; execute
 * queues the helper only when all three pass. realEMVCVMProcess then asks the kernel for one CVM
 * step at a time. When the kernel wants input, kernelCVM raises a listener request and blocks on
 * the barrier until importPinInputStatus or importCertStatus stores the answer in pinPadResult or
 * authResult and releases it. The answer goes back to the kernel as (5, result) until the kernel
 * reports 0 and cvmPostProcess runs TAA.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Contactless full flow (flow type 3, any brand): the kernel CVM loop of the contact flow
 * (ICHelperV2) on a contactless card. NFCHelperV2 ignores PIN and certificate answers for flow
 * type 3, so this helper takes them itself.
 */
public class QPassHelperV2 extends NFCHelperV2 {

    private static final String TAG = "QPassHelperV2";

    QPassHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    protected void execute(int readDataCode) {
        if (cvmPreProcess(readDataCode)) {
            executor.execute(this);
        }
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        // A positive outcome code still counts as success and lets the next step run.
        int code = EmvManagerWrapper.emvDataAuth().getCode();
        if (code >= 0) {
            code = EmvManagerWrapper.emvProcRestric().getCode();
        }
        if (code >= 0) {
            code = emvTermRiskManagement().getCode();
        }
        if (code < 0) {
            LogUtil.e(TAG, "NFC QPass pre-process errorCode:" + code);
            onCVMError(code);
            return false;
        }
        return true;
    }

    /**
     * One kernel CVM step: (0,0) first, then (5, host result) after each PIN or certificate
     * answer, until the kernel reports the CVM done (0).
     */
    @Override
    protected void realEMVCVMProcess(int reason, int result) {
        Result<Byte> cvmResult = EmvManagerWrapper.emvCVMProc(reason, result);
        int code = cvmResult.getCode();
        LogUtil.e(TAG, "NFC QPass emvCVMProc code:" + code);
        // The order of the tests matters: code 5 whose type byte is 0 is not a request and falls
        // through to onCVMError(5).
        if (code == 0) {
            cvmPostProcess();
        } else if (code == SPErrorCode.EMV_SEE_PHONE.getCode()) {
            onConfirmationCodeVerified();
        } else if (code == 5 && cvmResult.getT() != 0) {
            // Each answer re-enters realEMVCVMProcess, so a card asking for several methods runs
            // several nested rounds on the same thread.
            kernelCVM(cvmResult.getT());
        } else {
            onCVMError(code);
        }
    }

    private void kernelCVM(int cvmType) {
        LogUtil.e(TAG, "NFC QPass cvmType:" + cvmType);
        try {
            // Status 1 cancels the transaction. Status 4 is sent to the kernel as 3, and any other
            // status is sent unchanged, e.g. status 0 gives realEMVCVMProcess(5, 0).
            if (cvmType >= 1 && cvmType <= 5) {
                // Every PIN method is entered as online PIN, as in the other contactless helpers.
                emvListener.onRequestShowPinPad(0, -1);
                // importPinInputStatus stores pinPadResult before it releases this wait, so the
                // value read on the next line is the host's answer.
                barrierAwait(EMVSysParamUtil.getMaxInputPinTime(), TimeUnit.SECONDS);
                if (pinPadResult == 1) {
                    onCVMError(AidlErrorCode.EMV_PIN_CANCELED.getCode());
                } else {
                    realEMVCVMProcess(5, pinPadResult == 4 ? 3 : pinPadResult);
                }
            } else if (cvmType == 32) {
                Map<String, String> map = EMVOptHelperV2.readTlvValue(1024, 0, "9F61", "9F62");
                // Same certificate types as ICHelperV2.getCertType: 9F62 "00".."04", else the next.
                int index = Arrays.asList("00", "01", "02", "03", "04").indexOf(map.get("9F62"));
                emvListener.onCertVerify(536911872 + (index < 0 ? 5 : index),
                        new String(ByteUtil.hexString2Bytes(map.get("9F61"))));
                barrierAwait(EMVSysParamUtil.getMaxCertVerifyTime(), TimeUnit.SECONDS);
                // authResult is 0 or 4 here, as set by importCertStatus.
                realEMVCVMProcess(5, authResult);
            } else {
                // Other CVM types need no input and are answered with 0 at once so the kernel
                // moves on.
                realEMVCVMProcess(5, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from the wait, becomes a certificate error for type 32
            // and a PIN error for the other types.
            onCVMError((cvmType == 32 ? AidlErrorCode.EMV_CERT_VERIFY_ERROR
                    : AidlErrorCode.EMV_PIN_ERROR).getCode());
        }
    }

    private void cvmPostProcess() {
        taaCode = EmvManagerWrapper.emvTaa().getCode();
        LogUtil.e(TAG, "NFC QPass Taa,code:" + taaCode);
        notifyDataExchangeComplete();
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            // PIN was already taken inside the kernel loop, so signature is the only CVM left to
            // handle after TAA.
            if (getCVMType() == 30) {
                handleCVMSignature();
            } else if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                onOfflineApproval();
            } else {
                onCVMFinish();
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            onOfflineDenial();
        } else {
            onCVMError(taaCode);
        }
    }

    @Override
    void importPinInputStatus(int pinType, int status) {
        LogUtil.e(TAG, "NFC QPass importPinInputStatus,pinType:" + pinType + ",status:" + status);
        pinPadResult = status;
        stopCVMBlocking();
    }

    @Override
    void importCertStatus(int status) {
        LogUtil.e(TAG, "NFC QPass importCertStatus,status:" + status);
        // Non-zero collapses to 4, as in EMVTransactProcessHelperV2.importCertStatus.
        authResult = status == 0 ? 0 : 4;
        stopCVMBlocking();
    }
}
