/*
 * Runs the RuPay contactless flow in two stages. cvmPreProcess chains data authentication,
 * restrictions and terminal risk management on the calling thread, and any negative code ends the
 * flow with onCVMError. execute queues the helper only when that stage succeeds. realEMVCVMProcess
 * then makes one kernel CVM call, runs TAA and chooses the outcome from the CVM type and the
 * stored taaCode.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

/**
 * Contactless RuPay flow: offline data authentication, restrictions and risk management first,
 * then the kernel CVM and TAA (the same order as CpaceHelperV2).
 */
public class RupayHelperV2 extends NFCHelperV2 {

    private static final String TAG = "RupayHelperV2";

    RupayHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 optHelper) {
        super(transData, optHelper);
    }

    @Override
    protected void execute(int prevResult) {
        if (cvmPreProcess(prevResult)) {
            executor.execute(this);
        }
    }

    @Override
    protected boolean cvmPreProcess(int prevResult) {
        // Each step runs only while the code so far is non-negative; the first negative code skips
        // the rest.
        int code = EmvManagerWrapper.emvDataAuth().getCode();
        if (code >= 0) {
            code = EmvManagerWrapper.emvProcRestric().getCode();
        }
        if (code >= 0) {
            code = emvTermRiskManagement().getCode();
        }
        if (code < 0) {
            LogUtil.e(TAG, "NFC RuPay pre-process errorCode:" + code);
            onCVMError(code);
            return false;
        }
        return true;
    }

    @Override
    protected void realEMVCVMProcess(int premode, int condCode) {
        // There is a single call with fixed (0,0) and no PIN or certificate loop; both method
        // parameters are ignored.
        Result<Byte> result = EmvManagerWrapper.emvCVMProc(0x00, 0x00);
        int resultCode = result.getCode();
        LogUtil.e(TAG, "NFC RuPay CVMProcess resultCode:" + resultCode);
        // A negative CVM code ends here, before TAA runs.
        if (resultCode < 0) {
            onCVMError(resultCode);
            return;
        }
        // The type byte is kept from the CVM call and is used only if TAA approves or goes online.
        int cvmType = result.getT();
        LogUtil.e(TAG, "NFC RuPay cvmType:" + cvmType);

        taaCode = EmvManagerWrapper.emvTaa().getCode();
        LogUtil.e(TAG, "NFC RuPay Taa,code:" + taaCode);
        notifyDataExchangeComplete();
        // An approved TAA with cvmType 0x03 goes to PIN input; only a type outside 0x01-0x05 and
        // 0x1E reaches offline approval.
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            // 0x01-0x05 are PIN methods, 0x1E is signature.
            if (cvmType >= 0x01 && cvmType <= 0x05) {
                handleCVMPinInput();
            } else if (cvmType == 0x1E) {
                handleCVMSignature();
            } else if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                onOfflineApproval();
            } else {
                onCVMFinish();
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            onOfflineDenial();
        } else if (taaCode == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            // Only the try-again TAA code takes the confirmation-code path; every other unlisted
            // code is an error.
            onConfirmationCodeVerified();
        } else {
            onCVMError(taaCode);
        }
    }
}
