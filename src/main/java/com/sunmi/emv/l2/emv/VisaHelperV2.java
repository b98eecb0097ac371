package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

/**
 * Contactless Visa flow: the card decides the outcome at GPO and read record (the read code), so
 * no action analysis runs here; offline data authentication runs unless the card asks to go
 * online, and the CVM comes from 9F34.
 */
public class VisaHelperV2 extends NFCHelperV2 {

    private static final String TAG = "VisaHelperV2";

    VisaHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        // Only an online request skips offline data authentication. Every other read code runs it,
        // a decline included, and a negative result ends the run.
        if (readDataCode != SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            int code = emvDataAuth();
            if (code < 0) {
                onCVMError(code);
                return false;
            }
        }
        // The read-stage outcome takes the place of the TAA result for the CVM handlers.
        taaCode = readDataCode;
        LogUtil.e(TAG, "NFC Visa outcome,code:" + taaCode);
        return true;
    }

    @Override
    protected void realEMVCVMProcess(int cvmFlag, int retryCount) {
        int cvmType = getCVMType();
        LogUtil.e(TAG, "NFC Visa cvmType:" + cvmType);
        if (cvmType == 2) {
            handleCVMPinInput();
        } else if (cvmType == 30) {
            handleCVMSignature();
        } else if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
            onOfflineApproval();
        } else {
            onCVMFinish();
        }
    }

    /**
     * When the kernel stops at GPO for Dynamic Reader Limits, the matched DRL TTQ is applied and
     * the application is initialised again, as the speed-up flow does with STEP_CLSS_WAVE.
     */
    @Override
    protected int initAppPostPro(int retCode) {
        // Only the DRL code re-selects. If payWaveSelect fails, its code is returned and the
        // application is not initialised again.
        if (retCode == SPErrorCode.WAVE_GOTO_DRL_FUNCTION.getCode()) {
            retCode = EMVPayWaveHelperV2.getInstance().payWaveSelect(emvOptHelper);
            LogUtil.e(TAG, "NFC Visa DRL code:" + retCode);
            if (retCode == 0) {
                // The code from the second initialisation replaces the DRL code, so the caller
                // sees that result.
                retCode = emvOptHelper.emvInitApp();
            }
        }
        return retCode;
    }
}
