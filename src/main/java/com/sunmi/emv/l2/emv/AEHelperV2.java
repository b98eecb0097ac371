/*
 * Contactless flow helper for one card scheme. It drives the kernel through offline data
 * authentication, processing restrictions and terminal risk management, then CVM and terminal
 * action analysis, and routes the outcome to the inherited callbacks. execute runs the three
 * checks on the calling thread. Only if all of them pass does it hand this object to the shared
 * executor for the CVM stage. The TAA result is kept in the inherited taaCode field, and
 * onlinePinProc waits on the inherited barrier for PIN pad and online results.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.concurrent.TimeUnit;

/**
 * AE NFC流程
 */
public class AEHelperV2 extends NFCHelperV2 {

    private static final String TAG = "AEHelperV2";


    AEHelperV2(EMVTransDataV2Ex transData,
                      EMVOptHelperV2 optHelper) {
        super(transData, optHelper);
    }

    @Override
    protected void execute(int prevResult) {
        // A false return means cvmPreProcess has already reported the error through onCVMError, so
        // nothing more is done here.
        if (cvmPreProcess(prevResult)) {
            executor.execute(this);
        }
    }

    @Override
    protected void realEMVCVMProcess(int premode, int condCode) {
        cvmProcess();
    }

    /**
     * cvm处理，调用内核cvm并进行cvm结果处理
     */
    private void cvmProcess() {

        //执行cvm
        Result<Byte> result = EmvManagerWrapper.emvCVMProc(0x00, 0x00);

        int  resultCode = result.getCode();
        LogUtil.e(TAG, "NFC AE CVMProcess resultCode:" + resultCode);
        //如果有错误发生
        if (resultCode < 0) {
            // A negative CVM code ends the flow here, and EMV_TRY_AGAIN asks for the card again;
            // in both cases TAA is never reached.
            onCVMError(resultCode);
            return;
        } else if (resultCode == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            //需要再次刷卡，抛出持卡人验证通知
            onConfirmationCodeVerified();
            return;
        }
        //cvm流程
        int cvmType = result.getT();
        LogUtil.e(TAG, "NFC AE CVMProcess cvmType:" + cvmType);
        cvmPostProcess(cvmType);
    }

    /**
     * cvm结果处理
     * @param cvmType
     */
    private void cvmPostProcess(int cvmType) {
        //Taa处理
        taaCode = EmvManagerWrapper.emvTaa().getCode();
        LogUtil.e(TAG, "NFC AE Taa,code:" + taaCode);

        // Sent before branching, so listeners get data-exchange completion for every TAA outcome,
        // including decline and error.
        notifyDataExchangeComplete();

        // Only approval and online request reach the CVM handling below. A TAA code at or above
        // EMV_OK_CONTINUE that matches none of these branches ends the method with no callback.
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            //脱机批准，或联机请求

            if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                LogUtil.e(TAG, "NFC AE offline approval");
            } else {
                LogUtil.e(TAG, "NFC AE online request");
            }
            //CVM处理-持卡人验证方式
            //持卡人验证方式，0x02为密码，0x1E为签名
            if (cvmType == 0x02) {
                //处理交易密码
                handleCVMPinInput();
            } else if (cvmType == 0x1E) {
                //0x1E-签名
                handleCVMSignature();
            } else {
                if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                    //提示交易脱机批准，持卡人无需签名
                    onOfflineApproval();
                } else {
                    //进入在线通讯阶段。
                    onCVMFinish();
                }
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            //抛出脱机拒绝通知，交易中止
            LogUtil.e(TAG, "NFC AE offline denial");
            onOfflineDenial();
        } else if (taaCode == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            //再次刷卡还是插入
            LogUtil.e(TAG, "NFC AE try again");
            onConfirmationCodeVerified();
        } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            //交易失败
            LogUtil.e(TAG, "NFC AE Taa error,code：" + taaCode);
            onCVMError(taaCode);
        }
    }


    @Override
    protected boolean cvmPreProcess(int prevResult) {

        //进行脱机数据认证
        Result result = EmvManagerWrapper.emvDataAuth();
        // The three steps run in a fixed order: data authentication, processing restrictions, then
        // terminal risk management. The first negative code is reported through onCVMError and
        // stops the chain with false.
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
            LogUtil.e(TAG, "NFC AE process restrictions errorCode:" + resultCode);
            return false;
        }

        // 终端风险管理
        result = emvTermRiskManagement();
        resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "NFC AE process TermRisk errorCode:" + resultCode);
            return false;
        }
        return true;
    }


    @Override
    protected void onlinePinProc() {

        try {
            // The loop runs again each time onlineResult is still 16 after a round; any other
            // value ends it.
            while (onlineResult == 16) {

                //通知输入PIN
                emvListener.onRequestShowPinPad(0x00, -1);
                //等待输PIN结果
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
                LogUtil.e(TAG, "NFC 输PIN结果:" + pinPadResult);

                // Any nonzero PIN pad result is handled as cancel or timeout. The kernel
                // completion is run with 0x09 and no response data, and its code is passed to
                // importOnlineResult.
                if (pinPadResult != 0x00) {
                    //取消或超时，发送联机结果到内核
                    Result result = EmvManagerWrapper.emvCompletion(0x09, null, null);
                    int code = result.getCode();
                    emvOptHelper.importOnlineResult(code);
                } else {
                    //输入结束
                    //执行上送
                    emvListener.onOnlineProc();
                    //等待联机
                    barrierAwait(EMVSysParamUtil.getMaxOnlineProcTime(), TimeUnit.SECONDS);
                }
                LogUtil.e(TAG, "NFC再联机处理结果,onlineResult：" + onlineResult);
            }
        } catch (Exception ex) {
            // Any exception leaves the loop, and the method returns without reporting an outcome.
            ex.printStackTrace();
        }
    }

}
