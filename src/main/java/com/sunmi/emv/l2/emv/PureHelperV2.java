/*
 * Runs the PURE contactless steps after the card is read. Data authentication, a first kernel CVM
 * call with (0,0), processing restrictions and TAA all run in cvmPreProcess on the calling thread,
 * and only then does execute hand the helper to the executor. The TAA code is stored in taaCode,
 * and realEMVCVMProcess reads it with getCVMType to choose PIN, signature, offline approval,
 * online or decline.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

/**
 * Contactless PURE flow, shaped like DpasHelperV2: the kernel steps up to TAA run in
 * cvmPreProcess, the 9F34 CVM runs on the executor, and a torn card at GPO is flagged so the next
 * run recovers it (EMVOptHelperV2.completeTornTrans).
 */
public class PureHelperV2 extends NFCHelperV2 {

    private static final String TAG = "PureHelperV2";

    PureHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 helperV2) {
        super(transData, helperV2);
    }

    @Override
    protected void execute(int readDataCode) {
        if (cvmPreProcess(readDataCode)) {
            executor.execute(this);
        }
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        // Each step runs only while the code so far is non-negative, so positive outcome codes
        // carry on. A negative code from emvDataAuth skips both later calls and goes to the error
        // branch.
        int code = EmvManagerWrapper.emvDataAuth().getCode();
        if (code >= 0) {
            code = EmvManagerWrapper.emvCVMProc(0, 0).getCode();
        }
        if (code >= 0) {
            code = EmvManagerWrapper.emvProcRestric().getCode();
        }
        if (code < 0) {
            LogUtil.e(TAG, "NFC PURE pre-process errorCode:" + code);
            onCVMError(code);
            return false;
        }
        // The TAA code is not checked here; whatever it is, it is kept for realEMVCVMProcess.
        taaCode = EmvManagerWrapper.emvTaa().getCode();
        LogUtil.e(TAG, "NFC PURE Taa,code:" + taaCode);
        code = notifyDataExchangeComplete();
        if (code != 0) {
            onCVMError(code);
            return false;
        }
        return true;
    }

    @Override
    protected void realEMVCVMProcess(int step, int procResult) {
        int cvmType = getCVMType();
        LogUtil.e(TAG, "NFC PURE cvmType:" + cvmType);
        // Even with approval, PIN (2) or signature (30) comes first: an approved TAA with cvmType
        // 2 goes to PIN input, not offline approval.
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            if (cvmType == 2) {
                handleCVMPinInput();
            } else if (cvmType == 30) {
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
    protected int initAppPostPro(int code) {
        // Only this code sets the flag, and the code is returned unchanged so the caller still
        // ends on it.
        if (code == SPErrorCode.ENDAPPLICATION_REPRESENT_CARD_TORN.getCode()) {
            emvOptHelper.setTornTransFlg(true);
        }
        return code;
    }
}
