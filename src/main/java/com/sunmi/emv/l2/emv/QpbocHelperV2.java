package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.utils.LogUtil;

/**
 * Contactless UnionPay flow. Offline approval, offline decline and See Phone end in
 * EMVOptHelperV2 before this helper, so what reaches it goes online after the 9F34 CVM.
 */
public class QpbocHelperV2 extends NFCHelperV2 {

    private static final String TAG = "QpbocHelperV2";

    QpbocHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    protected void realEMVCVMProcess(int cvmFlag, int retryCount) {
        int cvmType = getCVMType();
        LogUtil.e(TAG, "NFC QPBOC cvmType:" + cvmType);
        // No offline approval branch exists here: apart from PIN (2) and signature (30), every
        // case goes online through onCVMFinish.
        if (cvmType == 2) {
            handleCVMPinInput();
        } else if (cvmType == 30) {
            handleCVMSignature();
        } else {
            onCVMFinish();
        }
    }
}
