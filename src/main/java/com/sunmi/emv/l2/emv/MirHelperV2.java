/*
 * Runs the contactless MIR kernel flow. nfcReadData performs final selection and application
 * initialisation, with an optional data exchange that asks the listener and waits on a barrier.
 * For the kernel's early-completion results it runs completion, then reads application data,
 * re-selecting or re-presenting the card when the kernel asks. execute schedules this object on
 * the executor only when the inherited cvmPreProcess allows it. cvmProcess runs the kernel CVM
 * step, and cvmPostProcess chains restrictions, risk management, data authentication and terminal
 * action analysis before choosing PIN, signature, approval, decline or finish.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.card.SmartCardOperate;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MirHelperV2 extends NFCHelperV2 {

    private static final String TAG = "MirHelperV2";

    MirHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelperV2) {
        super(transData, emvOptHelperV2);
    }

    @Override
    protected void execute(int code) {
        // No MIR-specific checks run here; all verification happens later in cvmProcess.
        if (cvmPreProcess(code)) {
            executor.execute(this);
        }
    }

    /**
     * 流程处理完成后回调此方法 继续CVM处理
     *
     * @param procCMV    持卡人验证方式
     * @param procResult 是否处理成功
     */
    @Override
    protected void realEMVCVMProcess(int procCMV, int procResult) {
        // Arguments are unused; the kernel performs CVM itself in cvmProcess.
        cvmProcess();
    }

    /**
     * CVM 处理 NFC MIR
     */
    private void cvmProcess() {
        // Only negative kernel codes abort; getCVMType then reads the type the kernel chose.
        int code = EmvManagerWrapper.emvCVMProc(0, 0).getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "MIR CVM处理出错,errorCode：" + code);
            return;
        }

        int cvmType = getCVMType();
        LogUtil.e(TAG, "NFC MIR cvmType:" + cvmType);
        cvmPostProcess(cvmType);
    }

    private void cvmPostProcess(int cvmType) {
        // Each step runs only if the previous one returned a non-negative code, in the order
        // restrictions, terminal risk management, offline data authentication, then TAA, whose
        // code is not checked until after the data exchange complete notice.
        Result result = EmvManagerWrapper.emvProcRestric();
        int code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "EMV处理限制出错,errorCode：" + code);
            return;
        }
        result = emvTermRiskManagement();
        code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "EMV终端风险管理出错,errorCode：" + code);
            return;
        }
        result = EmvManagerWrapper.emvDataAuth();
        code = result.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "EMV脱机数据认证出错,errorCode：" + code);
            return;
        }
        result = EmvManagerWrapper.emvTaa();
        taaCode = result.getCode();
        LogUtil.e(TAG, "NFC MIR Taa,code:" + taaCode);

        code = notifyDataExchangeComplete();
        if (code != SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            LogUtil.e(TAG, "NFC MIR notifyDataExchangeComplete error,code:" + code);
            onCVMError(code);
            return;
        }
        // Approval and online request share one CVM branch: cvm type 2 leads to PIN input and 30
        // to signature. Only for other types does the TAA result decide, with approval going
        // offline and online request finishing CVM. For example, an approved result with cvm type
        // 30 still asks for a signature instead of approving offline.
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() ||
                taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                // 进入离线批准流程
                LogUtil.e(TAG, "NFC MIR offline approval");
            } else {
                LogUtil.e(TAG, "NFC MIR online request");
            }
            if (cvmType == 2) {
                handleCVMPinInput();
            } else if (cvmType == 30) {
                handleCVMSignature();
            } else {
                if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                    onOfflineApproval();
                } else {
                    onCVMFinish();
                }
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            // 进入离线拒绝流程
            LogUtil.e(TAG, "NFC MIR offline denial");
            onOfflineDenial();
        } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            // Negative TAA codes are reported only after the data exchange notice has been sent.
            LogUtil.e(TAG, "NFC MIR Taa error,code：" + taaCode);
            onCVMError(taaCode);
        }
    }

    @Override
    protected int nfcReadData(int code) {
        LogUtil.e(TAG, "NFC MIR nfcReadData-->code:" + code);
        // Select-next, 6985 and final-select-data-error results hit no break in the if chain
        // below, so the loop runs again. The first two trigger final selection at the top, while
        // the data error goes straight back to setting kernel data and initialising.
        while (true) {
            if (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode() || code == SPErrorCode.ENDAPPLICATION_CMD_SWAB_6985.getCode()) {
                // Final selection repeats while it keeps asking for the next application, and any
                // negative outcome is mapped to try-another-interface.
                do {
                    code = emvOptHelper.emvAppFinalSel(0);
                } while (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode());
            }

            if (code < 0) {
                return SPErrorCode.EMV_TRY_ANOTHER_INTERFACE.getCode();
            }

            code = emvOptHelper.setKernelTLVData(); // initApp之前调用
            if (code != 0) {
                return code;
            }
            code = emvOptHelper.emvInitApp();
            LogUtil.e(TAG, "emvInitApp step 1,code: " + code);

            // When the kernel asks for data exchange, the app is queried and initialisation runs a
            // second time; only a negative exchange result stops here.
            if (code == SPErrorCode.MIR_DATA_EXCHANGE.getCode()) {
                code = requestDataExchange(); // 请求数据交换
                if (code < 0) {
                    return code;
                }
                code = emvOptHelper.emvInitApp();
                LogUtil.e(TAG, "emvInitApp step 2,code: " + code);
            }
            if (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) { // 自动重选
                LogUtil.e(TAG, "GPOUtil return code = 3, re-select app");
            } else if (code == SPErrorCode.ENDAPPLICATION_CMD_SWAB_6985.getCode()) {
                LogUtil.e(TAG, "GPOUtil SW is 6985, re-select app");
            } else if (code == SPErrorCode.EMV_FINALSELECT_DATA_ERR.getCode()) {
                LogUtil.e(TAG, "Final select data error, re-select app");
            } else if (code == SPErrorCode.MIR_COMPLETE_TRANS_WITH_EMPTY.getCode()
                    || code == SPErrorCode.MIR_COMPLETE_TRANS_WITH_ODOL.getCode()) {
                // Completion runs with empty data. A reselect result goes through card
                // re-presentation, select-next restarts the loop, and any other code leaves the
                // loop, where a negative value is returned.
                Result result = EmvManagerWrapper.emvCompletion(code, new byte[0], new byte[0]);
                code = result.getCode();
                LogUtil.e(TAG, "emvCompletion code:" + code);
                if (code == SPErrorCode.MIR_COMPLETE_TRANS_RESELECT_APP.getCode()) {
                    // 撕卡处理 用于emvCompletion完成中的处理
                    code = tearingCompletion(result.getCode(), AidlConstants.CardType.NFC.getMessage());
                    if (code != 0) {
                        return code;
                    }
                } else if (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
                    continue;
                }
                break;
            } else {
                break;
            }
        }

        // A non-negative code here, including a successful completion or re-presentation,
        // continues to the application data read.
        if (code < 0) {
            return code;
        }
        // 读取应用数据
        code = mirEmvReadAppData();
        if (code < 0) {
            return code;
        }
        // On success, the kernel TLV query result becomes the read result.
        return emvOptHelper.emvBaseTLVOperateQuery();
    }

    private int requestDataExchange() {
        try {
            // Passes tag 5A to the listener, then waits up to the configured maximum exchange time
            // in seconds; a dataExchangeResult of 0 means success. Any exception from the read,
            // the callback or the wait is reported as a data-exchange timeout.
            Map<String, String> map = EMVOptHelperV2.readTlvValue(128, 0, "5A");
            emvListener.onRequestDataExchange(map.get("5A"));
            barrierAwait(EMVSysParamUtil.getMaxDataExchangeTime(), TimeUnit.SECONDS);
            if (dataExchangeResult == 0) {
                return 0;
            }
            return AidlErrorCode.EMV_DATA_EXCHANGE_ERROR.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            return AidlErrorCode.EMV_DATA_EXCHANGE_TIMEOUT.getCode();
        }
    }

    /**
     * @param completionCode complete error code
     * @return code
     */
    private int tearingCompletion(int completionCode, String deviceId) {
        LogUtil.e(TAG, "tearingProcess1 onlineResult:" + completionCode);
        int code;
        // Retries only when detect or activation report no card; other detect, activate,
        // build-list and selection codes are logged and the sequence continues. The loop ends once
        // completion no longer asks for reselection.
        while (true) {
            code = SmartCardOperate.cardDetect(deviceId);
            LogUtil.e(TAG, "tearingProcess1 cardPoll,code:" + code);
            if (code == SPErrorCode.CARD_ERR_NOCARD.getCode()) {
                continue;
            }
            code = SmartCardOperate.cardActive(deviceId, 0);
            LogUtil.e(TAG, "tearingProcess1 cardActive,code:" + code);
            if (code == SPErrorCode.CARD_ERR_NOCARD.getCode()) {
                continue;
            }
            code = emvOptHelper.emvAppBuildList();
            LogUtil.e(TAG, "tearingProcess1 emvAppBuildList,code:" + code);
            code = emvOptHelper.emvAppFinalSel(0);
            LogUtil.e(TAG, "tearingProcess1 emvAppFinalSel,code:" + code);
            // Completion always repeats with the original completionCode, not the last reselect
            // result.
            Result result = EmvManagerWrapper.emvCompletion(completionCode, new byte[0], new byte[0]);
            code = result.getCode();
            LogUtil.e(TAG, "tearingProcess1 emvCompletion,code：" + code);
            if (code != SPErrorCode.MIR_COMPLETE_TRANS_RESELECT_APP.getCode()) {
                break;
            }
        }
        return code;
    }

    /**
     * 读取应用数据调用,用于emvReadAppData()返回: SP200MirTransRes::MIR_READCORD_TRANS_RESELECT_APP的处理
     *
     * @return 最终处理结果
     */
    private int tearingReadAppData(String deviceId) {
        int code = 0;
        // Same recovery as tearingCompletion, but it repeats the application data read instead of
        // completion.
        while (true) {
            code = SmartCardOperate.cardDetect(deviceId);
            LogUtil.e(TAG, "tearingProcess2 cardPoll,code: " + code);
            if (code == SPErrorCode.CARD_ERR_NOCARD.getCode()) {
                continue;
            }
            code = SmartCardOperate.cardActive(deviceId, 0);
            LogUtil.e(TAG, "tearingProcess2 cardActive,code: " + code);
            if (code == SPErrorCode.CARD_ERR_NOCARD.getCode()) {
                continue;
            }
            code = emvOptHelper.emvAppBuildList();
            LogUtil.e(TAG, "tearingProcess2 emvAppBuildList,code: " + code);
            code = emvOptHelper.emvAppFinalSel(0);
            LogUtil.e(TAG, "emvReadAppData 4: " + code);
            code = emvOptHelper.emvReadAppData();
            LogUtil.e(TAG, "emvReadAppData 6: " + code);
            // Exits with the read code once it differs from the reselect result, and
            // mirEmvReadAppData returns it as is.
            if (code != SPErrorCode.MIR_READCORD_TRANS_RESELECT_APP.getCode()) {
                break;
            }
        }
        return code;
    }

    /**
     * 读取应用数据，需要时做撕卡处理
     *
     * @return 最终处理结果
     */
    private int mirEmvReadAppData() {
        // Only the reselect result triggers re-presentation; any other code, negative or not, goes
        // back to nfcReadData unchanged.
        int code = emvOptHelper.emvReadAppData();
        if (code == SPErrorCode.MIR_READCORD_TRANS_RESELECT_APP.getCode()) {
            code = tearingReadAppData(AidlConstants.CardType.NFC.getMessage());
        }
        return code;
    }

}
