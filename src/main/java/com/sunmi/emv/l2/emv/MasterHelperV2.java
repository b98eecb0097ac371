/*
 * Drives contactless card verification for the PayPass kernel flow. execute first runs
 * cvmPreProcess synchronously: offline data authentication unless online was already requested,
 * then terminal action analysis, with card rereads when a contactless limit is exceeded, then the
 * data-exchange-complete notice. Only when that returns true does it hand this object to the
 * executor. cvmProcess, reached through realEMVCVMProcess, then reads DF8129 and DF8116 from the
 * kernel and picks signature, PIN input, confirmation code or finish. The taaCode field, set
 * during preprocessing, steers that choice.
 */
package com.sunmi.emv.l2.emv;

import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.Map;

public class MasterHelperV2 extends NFCHelperV2 {

    private static final String TAG = "MasterHelperV2";

    MasterHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    protected void execute(int code) {
        // 预处理通过后再异步执行CVM
        if (cvmPreProcess(code)) {
            // A false result means cvmPreProcess has already reported an error, offline approval
            // or offline denial, so nothing more is scheduled.
            executor.execute(this);
        }
    }

    /**
     * 流程处理完成后回调此方法 继续CVM处理
     *
     * @param procCVModel 持卡人验证方式
     * @param procResult  是否处理成功
     */
    @Override
    protected void realEMVCVMProcess(int procCVModel, int procResult) {
        // Both arguments are ignored; the decision comes only from kernel tags and taaCode.
        cvmProcess();
    }

    /**
     * CVM 处理 NFC Paypass
     */
    private void cvmProcess() {
        // 读取CVM类型(DF8129)及DF8116
        Result<byte[]> kernelResult = EMVKernelUtil.readKernelData(1, new String[]{"DF8129", "DF8116"});
        // A negative read code is an error, while a successful but empty read ends CVM normally
        // with nothing to verify.
        if (kernelResult.getCode() < 0) {
            LogUtil.e(TAG, "NFC PayPassCMV 读DF8129数据出错:" + kernelResult.getCode());
            onCVMError(kernelResult.getCode());
            return;
        }
        if (CollectionUtil.isEmpty(kernelResult.getT())) {
            LogUtil.e(TAG, "NFC PayPassCMV DF8129数据为空,CVM 结束");
            onCVMFinish();
            return;
        }
        // Values are hex strings, so the length checks count characters: 16 characters is 8 bytes
        // for DF8129, and 2 characters is 1 byte for DF8116.
        Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(kernelResult.getT());
        // 返回了结果，看一下对不对
        TLV tlvDF8129 = tlvMap.get("DF8129");
        // 长度至少8个字节才往下走
        if (tlvDF8129 == null || TextUtils.isEmpty(tlvDF8129.getValue()) ||
                tlvDF8129.getValue().length() < 16) {
            LogUtil.e(TAG, "NFC PayPassCMV DF8129数据非法,长度小于8字节,CVM 结束");
            onCVMFinish();
            return;
        }
        // 再读DF8116 UI Request on Outcome
        TLV tlvDF8116 = tlvMap.get("DF8116");
        if (tlvDF8116 == null || TextUtils.isEmpty(tlvDF8116.getValue()) ||
                tlvDF8116.getValue().length() < 2) {
            LogUtil.e(TAG, "NFC PayPassCMV DF8116数据非法,长度小于22字节,CVM 结束");
            onCVMFinish();
            return;
        }

        // The checks above guarantee at least 8 bytes in val8129 and 1 in val8116, so indexes 3
        // and 0 are in range.
        byte[] val8129 = ByteUtil.hexString2Bytes(tlvDF8129.getValue());
        byte[] val8116 = ByteUtil.hexString2Bytes(tlvDF8116.getValue());
        // 第4字节高4位，CVM类型
        int cvmByte = val8129[3] & 0xf0;
        // A try-again TAA result takes priority: DF8116 byte 1 equal to 0x20 leads to
        // confirmation-code handling, and anything else finishes with taaCode. Otherwise the high
        // nibble of DF8129 byte 4 decides; for example, 0x2A masks to 0x20 and goes to PIN input.
        // The values 0x00, 0x30 and 0xF0, and any unknown value, finish without further
        // verification.
        if (taaCode == SPErrorCode.EMV_TRY_AGAIN.getCode()) {
            if (val8116[0] == 0x20) {
                onConfirmationCodeVerified();
            } else {
                onCVMFinish(taaCode);
            }
        } else if (cvmByte == 0x10) {
            handleCVMSignature();
        } else if (cvmByte == 0x20) {
            handleCVMPinInput();
        } else if (cvmByte == 0x00 || cvmByte == 0x30 || cvmByte == 0xf0) {
            onCVMFinish();
        } else { // 强制结束
            LogUtil.e(TAG, "NFC PayPassCMV unknown cvmType,byte4:" + cvmByte);
            onCVMFinish();
        }
    }

    @Override
    protected boolean cvmPreProcess(int readDataCode) {
        int code;
        // Each continue reruns the loop body, with readDataCode unchanged, against the newly read
        // card data; break leaves with the final taaCode.
        while (true) {
            if (readDataCode != SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
                // 非联机请求时先做脱机数据认证
                code = emvDataAuth();
                if (code != 0) {
                    onCVMError(code);
                    return false;
                }
            }
            // 终端行为分析
            taaCode = EmvManagerWrapper.emvTaa().getCode();
            LogUtil.e(TAG, "NFC PayPass Taa,code:" + taaCode);
            // Only codes below EMV_OK_CONTINUE count as failures here; every other result goes on
            // to the checks below.
            if (taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()) {
                LogUtil.e(TAG, "NFC PayPass Taa error,code：" + taaCode);
                onCVMError(taaCode);
                return false;
            }

            // 交易金额超出非接限额，重新读卡
            if (taaCode == SPErrorCode.EMV_SELECT_NEXT_APP_MAX_LIMIT_EXCEED.getCode()) {
                LogUtil.e(TAG, "NFC PayPass transact amount exceed contactless limit...");
                code = nfcReadData(SPErrorCode.EMV_SELECT_NEXT_APP.getCode());
                if (code != 0) {
                    onCVMError(code);
                    LogUtil.e(TAG, "nfcReadData,errorCode：" + code);
                    return false;
                }
                continue;
            }

            // 选择下一个应用时，读DF8115判断是否超出非接限额
            if (taaCode == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
                // A failed or empty DF8115 read, a missing tag, or a value other than 12 hex
                // characters (6 bytes) falls through to break, keeping the plain select-next
                // taaCode.
                Result<byte[]> kernelResult = EMVKernelUtil.readKernelData(1, new String[]{"DF8115"});
                if (kernelResult.getCode() == 0 && !CollectionUtil.isEmpty(kernelResult.getT())) {
                    Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(kernelResult.getT());
                    // 返回了结果，看一下对不对
                    TLV tlvDF8115 = tlvMap.get("DF8115");
                    // 长度必须为6个字节才往下走
                    if (tlvDF8115 != null && !TextUtils.isEmpty(tlvDF8115.getValue()) && tlvDF8115.getValue().length()
                            == 12) {
                        byte[] val8115 = ByteUtil.hexString2Bytes(tlvDF8115.getValue());
                        // Byte2 为 0x05 时表示超出非接限额
                        if (val8115[1] == 0x05) {
                            LogUtil.e(TAG, "NFC PayPass transact amount exceed contactless limit2...");
                            code = nfcReadData(taaCode);
                            if (code != 0) {
                                onCVMError(code);
                                LogUtil.e(TAG, "nfcReadData,errorCode：" + code);
                                return false;
                            }
                            continue;
                        }
                    }
                }
            }
            break;
        }

        // Runs once the loop settles, and a failure stops the flow before any offline outcome is
        // applied.
        code = notifyDataExchangeComplete();
        if (code != SPErrorCode.EMV_OK_CONTINUE.getCode()) {
            LogUtil.e(TAG, "NFC PayPass notifyDataExchangeComplete error,code:" + code);
            onCVMError(code);
            return false;
        }
        if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
            // 进入离线批准流程
            LogUtil.e(TAG, "NFC PayPass offline approval");
            onOfflineApproval();
            return false;
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {
            // 进入离线拒绝流程
            LogUtil.e(TAG, "NFC PayPass offline denial");
            onOfflineDenial();
            return false;
        }

        // Any TAA result other than approve or decline returns true, so execute schedules
        // cvmProcess.
        return true;
    }

    @Override
    protected void clearCardData() {
        LogUtil.e(TAG, "NFC clearCardData-->");
        // Clears the cached 9F06 value together with the kernel's card data, so a later read does
        // not see the previous card's value.
        tag9F06Value = "";
        EmvManagerWrapper.emvBaseTLVOperate_ClearCard();
    }
}
