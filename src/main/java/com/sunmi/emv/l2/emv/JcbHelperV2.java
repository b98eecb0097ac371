/*
 * Handles the contactless JCB path on top of NFCHelperV2. cvmPreProcess runs processing
 * restrictions, terminal risk management and terminal action analysis in a loop. Whenever either
 * of the last two asks for the next application, it re-reads the card with nfcReadData, and it
 * stores the analysis code in taaCode. On success, execute hands this helper to the executor.
 * realEMVCVMProcess then reads the CVM type and lets cvmPostProcess pick the outcome from taaCode
 * and that type.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

public class JcbHelperV2 extends NFCHelperV2 {

    private static final String TAG = "JcbHelperV2";

    JcbHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    protected void execute(int readDataCode) {
        if (cvmPreProcess(readDataCode)) {
            executor.execute(this);
        }
    }

    @Override
    protected void realEMVCVMProcess(int reason, int result) {
        // reason and result are not used; the CVM type comes from getCVMType instead.
        cvmProcess();
    }

    /**
     * 启动认证程序
     */
    private void cvmProcess() {
        int cvmType = getCVMType();
        LogUtil.e(TAG, "NFC JCB cvmType:" + cvmType);
        cvmPostProcess(cvmType);
    }

    private void cvmPostProcess(int cvmType) {
        // Data exchange is marked complete before any outcome is reported. Codes other than
        // approve and online request stop here: declined gives an offline denial, and codes below
        // EMV_OK_CONTINUE or equal to EMV_TRY_AGAIN are errors. Any other code returns with no
        // callback.
        notifyDataExchangeComplete();
        if (taaCode != SPErrorCode.EMV_APPROVE.getCode()
                && taaCode != SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
                LogUtil.e(TAG, "NFC JCB offline denial");
                onOfflineDenial();
            } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()
                    || taaCode == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
                LogUtil.e(TAG, "NFC JCB Taa error,code：" + taaCode);
                onCVMError(taaCode);
            }

            return;
        }
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
            LogUtil.e(TAG, "NFC JCB offline approval");
        } else {
            LogUtil.e(TAG, "NFC JCB online request");
        }
        // Type 2 asks for a PIN, 30 for a signature, and 1 reports a confirmation code. For any
        // other type, taaCode decides between offline approval and finishing for the online path.
        switch (cvmType) {
            case 2:
                handleCVMPinInput();
                break;
            case 30:
                handleCVMSignature();
                break;
            case 1:
                onConfirmationCodeVerified();
                break;
            default:
                if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                    onOfflineApproval();
                } else {
                    onCVMFinish();
                }
        }
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        int errCode;
        // 需要选择下一个应用时，重新读卡后从头再处理
        while (true) {
            Result result = EmvManagerWrapper.emvProcRestric();
            errCode = result.getCode();
            if (errCode < 0) {
                onCVMError(errCode);
                LogUtil.e(TAG, "EMV处理限制出错,errorCode：" + errCode);
                return false;
            }

            result = emvTermRiskManagement();
            errCode = result.getCode();
            if (errCode == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
                // A re-read that returns 0 loops back to processing restrictions for the new
                // application; any other code is an error and ends with false.
                errCode = nfcReadData(errCode);
                if (errCode != 0) {
                    onCVMError(errCode);
                    return false;
                }
            } else if (errCode < 0) {
                onCVMError(errCode);
                LogUtil.e(TAG, "EMV终端风险管理出错,errorCode：" + errCode);
                return false;
            } else {
                result = EmvManagerWrapper.emvTaa();
                taaCode = result.getCode();
                LogUtil.e(TAG, "NFC JCB Taa,code:" + taaCode);
                if (taaCode == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
                    errCode = nfcReadData(taaCode);
                    if (errCode != 0) {
                        onCVMError(errCode);
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }
    }
}
