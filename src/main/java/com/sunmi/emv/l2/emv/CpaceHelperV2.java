/*
 * Contactless flow helper for one card scheme. On the calling thread it runs offline data
 * authentication, processing restrictions and terminal risk management. Only if all of them pass
 * does it hand itself to the executor for CVM and terminal action analysis. The TAA code is stored
 * in the inherited taaCode field and decides which callback ends the flow: PIN entry, signature,
 * offline approval, online stage, denial, retry or error.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

/**
 * CPACE NFC流程
 */
public class CpaceHelperV2 extends NFCHelperV2 {

    private static final String TAG = "CpaceHelperV2";


    CpaceHelperV2(EMVTransDataV2Ex transData,
                  EMVOptHelperV2 optHelper) {
        super(transData, optHelper);
    }

    @Override
    protected void execute(int prevResult) {
        // When false is returned, the failure has already been reported inside cvmPreProcess.
        if (cvmPreProcess(prevResult)) {
            executor.execute(this);
        }
    }


    @Override
    protected void realEMVCVMProcess(int premode, int condCode) {
        cvmProcess(premode, condCode);
    }

    /**
     * cvm处理，调用内核cvm并进行cvm结果处理
     */
    private void cvmProcess(int premode, int condCode) {

        //执行cvm
        Result<Byte> result = EmvManagerWrapper.emvCVMProc(0x00, 0x00);


        int resultCode = result.getCode();
        LogUtil.e(TAG, "NFC CVMProcess resultCode:" + resultCode);
        //如果有错误发生
        if (resultCode < 0) {
            // Only negative codes stop here. There is no separate try-again branch, so any
            // non-negative code goes on to read the CVM type and run TAA.
            onCVMError(resultCode);
            return;
        }


        //cvm流程
        int cvmType = result.getT();
        LogUtil.e(TAG, "NFC rupayCVMProcess cvmType:" + cvmType);

        cvmPostProcess(cvmType);
    }

    /**
     * cvm结果处理
     *
     * @param cvmType
     */
    private void cvmPostProcess(int cvmType) {
        //Taa处理
        taaCode = EmvManagerWrapper.emvTaa().getCode();
        LogUtil.e(TAG, "NFC CPACE Taa,code:" + taaCode);

        // Sent before branching, so data-exchange completion is reported for every TAA outcome,
        // including decline and error.
        notifyDataExchangeComplete();

        // A TAA code at or above EMV_OK_CONTINUE that matches none of the branches in this chain
        // leaves the method without any callback.
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            //脱机批准，或联机请求

            if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                LogUtil.e(TAG, "NFC CPACE offline approval");
            } else {
                LogUtil.e(TAG, "NFC CPACE online request");
            }
            //CVM处理-持卡人验证方式
            //持卡人验证方式，0x01-0x05为PIN，0x1E为签名
            if (cvmType == 0x03
                    || cvmType == 0x02
                    || cvmType == 0x01
                    || cvmType == 0x05
                    || cvmType == 0x04){
                handleCVMPinInput();
            } else if (cvmType == 0x1E) {
                //0x1E-签名
                handleCVMSignature();
            } else {
                if (taaCode == SPErrorCode.EMV_APPROVE.getCode()){
                    //提示交易脱机批准，持卡人无需签名
                    onOfflineApproval();
                } else {
                    //进入在线通讯阶段。
                    onCVMFinish();
                }
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            //抛出脱机拒绝通知，交易中止
            LogUtil.e(TAG, "NFC CPACE offline denial");
            onOfflineDenial();
        } else if (taaCode == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            //再次刷卡还是插入
            LogUtil.e(TAG, "NFC CPACE try again");
            onConfirmationCodeVerified();
        } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            //交易失败
            LogUtil.e(TAG, "NFC CPACE Taa error,code：" + taaCode);
            onCVMError(taaCode);
        }
    }


    /**
     * Steps run in a fixed order: data authentication, processing restrictions, then terminal risk
     * management. The first negative code is passed to onCVMError before returning false, and
     * later steps are skipped.
     */
    @Override
    protected boolean cvmPreProcess(int prevResult) {

        //进行脱机数据认证
        Result result = EmvManagerWrapper.emvDataAuth();
        int resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "EMV脱机数据认证出错,errorCode：" + resultCode);
            return false;
        }

        //处理限制
        result = EmvManagerWrapper.emvProcRestric();
        resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "NFC Cpace process restrictions errorCode:" + resultCode);
            return false;
        }

        // 终端风险管理
        result = emvTermRiskManagement();
        // emvTermRiskManagement is the inherited wrapper, not a direct EmvManagerWrapper call like
        // the two steps above.
        resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "NFC Cpace process TermRisk errorCode:" + resultCode);
            return false;
        }
        return true;
    }

}
