/*
 * Drives the DPAS contactless steps that follow card reading. Preprocessing runs offline data
 * authentication, cardholder verification, restriction processing and terminal action analysis
 * through EmvManagerWrapper, and keeps the analysis code in taaCode. Only when every step succeeds
 * is the helper handed to executor, and realEMVCVMProcess later maps taaCode and the CVM type to a
 * PIN, signature, approval, denial or error callback. Separately, initAppPostPro reacts to special
 * init-application codes: it reselects applications, flags torn transactions, or passes data
 * storage containers to the listener and waits before initialising again.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DpasHelperV2 extends NFCHelperV2 {

    private static final String TAG = "DpasHelperV2v";

    DpasHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 helperV2) {
        super(transData, helperV2);
    }


    @Override
    protected void execute(int readDataCode) {
        // Preprocessing reports its own failures through onCVMError, so a false result just stops
        // here without queueing the helper.
        if (cvmPreProcess(readDataCode)) {
            executor.execute(this);
        }
    }

    @Override
    protected void realEMVCVMProcess(int step, int procResult) {
        // step and procResult are ignored; the decision rests on taaCode saved by cvmPreProcess
        // and on the CVM type read now.
        cvmProcess();
    }

    private void cvmProcess() {
        //处理持卡人认证
        int cvmType = getCVMType();
        LogUtil.e(TAG, "NFC DPAS cvmType:" + cvmType);
        cvmPostProcess(cvmType);
    }

    //处理持卡人认证
    private void cvmPostProcess(int cvmType) {
        // Approve and online request share the CVM branch: cvmType 2 asks for a PIN, 30 asks for a
        // signature, and anything else ends verification. For example, cvmType 0 with approve
        // gives onOfflineApproval, while with online request it gives onCVMFinish.
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode() || taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                LogUtil.e(TAG, "NFC DPAS offline approval");
            } else {
                LogUtil.e(TAG, "NFC DPAS online request");
            }
            if (cvmType == 2) {
                handleCVMPinInput();
            } else if (cvmType == 30) {
                handleCVMSignature();
            } else {
                if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
                    onOfflineApproval();    //应用默认交易结果为Approve时，并且没有CVM序列，则交易为脱机交易成功
                } else {
                    onCVMFinish();      //没有持卡人认证阶段
                }
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            LogUtil.e(TAG, "NFC DPAS offline denial");
            onOfflineDenial();
        } else if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            LogUtil.e(TAG, "NFC DPAS Taa error,code：" + taaCode);
            onCVMError(taaCode);
        }
    }

    //预处理
    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        // With this preference set, offline data authentication runs before CVM processing;
        // without it, it runs after restrictions below, so exactly one of the two blocks executes.
        if (PreferencesUtil.getDpasTwoSupport()) {
            //脱机数据认证
            Result dataAuthResult = EmvManagerWrapper.emvDataAuth();
            if (dataAuthResult.getCode() < 0) {
                onCVMError(dataAuthResult.getCode());
                LogUtil.e(TAG, "EMV脱机数据认证出错,errorCode：" + dataAuthResult.getCode());
                return false;
            }
        }

        //持卡人认证处理
        Result<Byte> result = EmvManagerWrapper.emvCVMProc(0, 0);
        int code = result.getCode();
        if (code < 0) {
            LogUtil.e(TAG, "EMV出错,errorCode：" + code);
            onCVMError(code);
            return false;
        }
        //处理限制
        Result restrictResult = EmvManagerWrapper.emvProcRestric();
        code = restrictResult.getCode();
        if (code < 0) {
            onCVMError(code);
            LogUtil.e(TAG, "EMV处理限制出错,errorCode：" + code);
            return false;
        }
        Result dataAuthResult;
        if (!PreferencesUtil.getDpasTwoSupport()) {
            //脱机数据认证
            dataAuthResult = EmvManagerWrapper.emvDataAuth();
            code = dataAuthResult.getCode();
            if (code < 0) {
                onCVMError(code);
                LogUtil.e(TAG, "EMV脱机数据认证出错,errorCode：" + code);
                return false;
            }
        }
        // The analysis code is stored without a check here; cvmPostProcess interprets it later.
        taaCode = EmvManagerWrapper.emvTaa().getCode();


        LogUtil.e(TAG, "NFC dpas Taa,code:" + taaCode);
        //数据交换完成
        code = notifyDataExchangeComplete();
        // Any non-zero result, not only a negative one, aborts.
        if (code != 0) {
            LogUtil.e(TAG, "NFC dpas notifyDataExchangeComplete error,code:" + code);
            onCVMError(code);
            return false;
        }
        return true;
    }

    @Override
    protected int initAppPostPro(int code) {
        LogUtil.e(TAG, "NFC initAppPostPro-->");
        int resultCode;
        // A torn-card code only sets the torn flag and is passed on unchanged.
        if (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {     //DPAS一代EMV内核初始应用
            resultCode = dpasReadData();
        } else if (code == SPErrorCode.ENDAPPLICATION_REPRESENT_CARD_TORN.getCode()) {
            emvOptHelper.setTornTransFlg(true);
            resultCode = code;
        } else if (code == SPErrorCode.ENDAPPLICATION_DATA_STORAGE_READ.getCode()) {
            //调用DF8108的信息
            resultCode = dpasDataStorageProc();
            // The data storage path goes through the same torn check, because initialising again
            // may also report a torn card.
            if (resultCode == SPErrorCode.ENDAPPLICATION_REPRESENT_CARD_TORN.getCode()) {
                emvOptHelper.setTornTransFlg(true);
            }
        } else {
            resultCode = code;
        }
        return resultCode;
    }

    //DPAS1.0 读卡
    private int dpasReadData() {
        // Repeats clear-card, final selection and init application while the result is
        // EMV_SELECT_NEXT_APP. When final selection returns that code, continue skips init and
        // goes to the while test, which repeats; a negative or EMV_TRY_AGAIN result leaves with
        // that code.
        LogUtil.e(TAG, "NFC dpasReadData-->");
        int code;
        do {
            //1.清除卡片实体类数据
            Result clearResult = EmvManagerWrapper.emvBaseTLVOperate_ClearCard();
            LogUtil.e(TAG, "clear Card TLV result:" + clearResult.getCode());
            //2.应用最终选择
            code = emvOptHelper.emvAppFinalSel(0);
            if (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
                continue;
            }
            if (code < 0 || code == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
                break;
            }
            //3. 初始化应用
            code = emvOptHelper.emvInitApp();
            LogUtil.e(TAG, "DPAS emvInitApp: " + code);
        } while (code == SPErrorCode.EMV_SELECT_NEXT_APP.getCode());
        return code;
    }

    //DPAS读取DATA
    private int dpasDataStorageProc() {
        // Any exception here, such as a missing DF8108 entry or a length running past the end, is
        // printed, and the method returns EMV_FINAL_SELECT_TIMEOUT instead of an init result.
        try {
            List<String> containerIDList = new ArrayList<>();
            List<String> containerContentList = new ArrayList<>();
            final Map<String, String> itemMap = EMVOptHelperV2.readTlvValue(1024, 9, "DF8108");
            String df8108 = itemMap.get("DF8108");
            // For an empty or odd-length value, the listener still gets empty arrays and the wait
            // still happens.
            if (!df8108.isEmpty() && df8108.length() % 2 == 0) {
                //按照该缓冲区中的tag顺序解析出Container ID和Container Content
                int contentLen;
                // Each record is 8 hex chars of ID, 2 hex chars of length n, then 2n hex chars of
                // content; position advances inside the substring calls, because the start
                // argument is evaluated first. Example: "0000000102ABCD" gives ID 00000001, length
                // 2 and content ABCD, and position reaches 14, which ends the loop.
                for (int position = 0; position < df8108.length(); position += (contentLen * 2)) {
                    //Container ID
                    containerIDList.add(df8108.substring(position, position = position + 8));
                    //Container Content的长度
                    contentLen = Integer.parseInt(df8108.substring(position, position = position + 2), 16);
                    //Container Content:Container ID对应的内容
                    containerContentList.add(df8108.substring(position, position + contentLen * 2));
                }
            }

            emvListener.onDataStorageProc(containerIDList.toArray(new String[containerIDList.size()]),
                    containerContentList.toArray(new String[containerContentList.size()]));
            // Waits on the barrier for up to WAIT_TIME seconds before the application is
            // initialised again.
            barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
            return emvOptHelper.emvInitApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AidlErrorCode.EMV_FINAL_SELECT_TIMEOUT.getCode();
    }

    //dpas往复请求联机密码
    @Override
    protected void onlinePinProc() {
        try {
            // Each round shows the PIN pad and waits, then requests online processing and waits up
            // to the configured maximum online time. The loop ends once onlineResult is not 16
            // after a round, or when an exception leaves it.
            while (onlineResult == 16) {
                emvListener.onRequestShowPinPad(0, -1);
                barrierAwait(WAIT_TIME, TimeUnit.SECONDS);
                //输入完密码后进行联机请求处理
                emvListener.onOnlineProc();
                barrierAwait(EMVSysParamUtil.getMaxOnlineProcTime(), TimeUnit.SECONDS);   //联机交易请求
                LogUtil.e(TAG, "NFC再联机处理结果,onlineResult：" + onlineResult);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
