/*
 * Runs the contactless Flash flow: offline data authentication, processing restrictions and
 * terminal risk management first, then one kernel CVM call followed by terminal action analysis.
 * execute performs the three checks on the calling thread and hands this helper to the inherited
 * executor only when all return non-negative codes. realEMVCVMProcess ignores its arguments and
 * always calls the kernel with 0, 0. A try-again code is routed to confirmation-code handling.
 * Otherwise the card's CVM type and the TAA result choose between online PIN entry and an outcome
 * callback, with the TAA code kept in the inherited taaCode field.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

/**
 * <p>FLASH业务处理(非接业务辅助工具)</p>
 */
public class FlashHelperV2 extends NFCHelperV2 {
    private static final String TAG = "FlashHelperV2";

    FlashHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 helperV2) {
        super(transData, helperV2);
    }

    @Override
    protected void execute(int readDataCode) {
        if (cvmPreProcess(readDataCode)) {
            executor.execute(this);
        }
    }

    @Override
    protected void realEMVCVMProcess(int step, int procResult) {
        cvmProcess();
    }

    //持卡人验证方式
    private void cvmProcess() {
        // Step and result are fixed at 0, so unlike EFTPOS this call is not re-entered with a PIN
        // result.
        Result<Byte> result = EmvManagerWrapper.emvCVMProc(0, 0);
        int code = result.getCode();
        LogUtil.e(TAG, "NFC FLASH CVMProcess resultCode:" + code);
        if (code < 0) {
            onCVMError(code);
            return;
        }
        // Checked before the CVM type is read; this path skips TAA and the data-exchange
        // notification entirely.
        if (code == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            onConfirmationCodeVerified();
            return;
        }
        int cvmType = result.getT();
        LogUtil.e(TAG, "NFC FLASH CVMProcess cvmType:" + cvmType);
        cvmPostProcess(cvmType);
    }

    //执行持卡人验证结束后的操作
    private void cvmPostProcess(int cvmType) {
        taaCode = EmvManagerWrapper.emvTaa().getCode();
        LogUtil.e(TAG, "NFC FLASH Taa,code:" + taaCode);
        // Sent right after TAA and before the outcome is dispatched, whatever the TAA code is.
        notifyDataExchangeComplete();
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {//TC or ARQC
            if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {//TC
                LogUtil.e(TAG, "NFC FLASH offline approval");
            } else {//ARQC
                LogUtil.e(TAG, "NFC FLASH online request");
            }
            // Online PIN takes precedence even over TC: a TC with CVM type 0x11 goes to PIN entry
            // instead of offline approval.
            if (cvmType == 0x11) { //联机PIN 0X11
                handleCVMPinInput();
            } else {
                // Without online PIN, TC ends in offline approval and ARQC in onCVMFinish.
                if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                    onOfflineApproval();//交易离线批准 -- TC
                } else {
                    onCVMFinish();//持卡人验证已完成
                }
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {//AAC
            LogUtil.e(TAG, "NFC FLASH offline denial");
            onOfflineDenial();
        } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            LogUtil.e(TAG, "NFC FLASH Taa error,code：" + taaCode);
            onCVMError(taaCode);
        }
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        // Data authentication runs before CVM here, and a terminal approval from risk management
        // does not end the flow; only negative codes stop it.
        Result result = EmvManagerWrapper.emvDataAuth();
        int code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "EMV脱机数据认证出错,errorCode：" + code);
            return false;
        }
        result = EmvManagerWrapper.emvProcRestric();//处理限制
        code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "NFC AE process restrictions errorCode:" + code);
            return false;
        }
        result = emvTermRiskManagement();
        code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "NFC AE process TermRisk errorCode:" + code);
            return false;
        }
        return true;
    }
}
