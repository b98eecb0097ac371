/*
 * Drives the contact-chip part of an EMV transaction after the parent's shared setup. It runs
 * offline data authentication, processing restrictions and terminal risk management through
 * EmvManagerWrapper, then hands itself to the executor. Cardholder verification loops between the
 * kernel's CVM step and host prompts, and feeds PIN, certificate or signature outcomes back
 * through emvCVMProcess(5, result). Each host prompt blocks in barrierAwait until the matching
 * import callback calls stopCVMBlocking, after which inherited fields such as pinPadResult are
 * read. When verification finishes, terminal action analysis picks offline approval, offline
 * denial or the online path.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.api.PinPadManager;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.IOUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.Utility;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class ICHelperV2 extends EMVTransactProcessHelperV2 {

    private static final String TAG = "ICHelperV2";

    ICHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    void transactProcess(EMVListenerV2Wrapper emvListener, int transResult) {
        // The parent setup runs first. Each later kernel step runs only if the step before it
        // returned a non-negative code; any negative code goes to onCVMError and ends the method.
        super.transactProcess(emvListener, transResult);
        Result result = EmvManagerWrapper.emvDataAuth();
        int resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "IC EMV脱机数据认证出错,code:" + resultCode);
            return;
        }
        result = EmvManagerWrapper.emvProcRestric();
        resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "IC EMV处理限制出错,code:" + resultCode);
            return;
        }

        result = emvTermRiskManagement();
        resultCode = result.getCode();
        if (resultCode < 0) {
            onCVMError(resultCode);
            LogUtil.e(TAG, "IC EMV终端风险管理出错,code:" + resultCode);
            return;
        }
        // Reached only when all three steps pass; the executor runs this helper as a task.
        executor.execute(this);
    }

    @Override
    void emvCVMProcess(int reason, int result) {
        // Sends reason and result to the kernel's CVM step. Code 0 finishes verification, the
        // see-phone code reports a confirmation code, and code 5 with a non-zero byte asks for
        // another method of that type. Anything else, including 5 with a zero type, is an error.
        // The prompt handlers call back here with reason 5, so several methods can be chained one
        // after another.
        Result<Byte> cvmResult = EmvManagerWrapper.emvCVMProc(reason, result);
        int code = cvmResult.getCode();
        LogUtil.e(TAG, "IC emvCVMProcess code:" + code);
        // 成功获取 认证的方式
        if (code == 0) {
            onCVMFinish();
        } else if (code == SPErrorCode.EMV_SEE_PHONE.getCode()) {
            LogUtil.i(TAG, "see phone");
            onConfirmationCodeVerified();
        } else if (code == 5 && cvmResult.getT() != 0) {
            int cvmType = cvmResult.getT();
            realEMVCVMProcess(cvmType);
        } else {
            onCVMError(code);
        }
    }

    /**
     * 认证过程
     *
     * @param cvmType
     */
    protected void realEMVCVMProcess(int cvmType) {
        // Types 31 and 33 finish with no prompt. Types 1 to 5 prompt for a PIN, 32 asks the host
        // to verify a certificate, and unknown types also finish verification.
        LogUtil.e(TAG, "IC emvCVMProcess cvmType:" + cvmType);
        switch (cvmType) {
            case 31:
            case 33:
                onCVMFinish();
                break;
            default:
                if (needEnterPIN(cvmType)) {
                    try {
                        // Only type 2 counts as online. The pad is requested as type 0 for online
                        // and 1 for offline, with -1 where handleOfflinePinInput passes the tries
                        // left.
                        boolean online = (cvmType == 2);
                        emvListener.onRequestShowPinPad(online ? 0 : 1, -1);
                        // Blocks until importPinInputStatus calls stopCVMBlocking or the
                        // configured PIN time ends; an exception here lands in the catch below as
                        // a PIN error.
                        barrierAwait(EMVSysParamUtil.getMaxInputPinTime(), TimeUnit.SECONDS);
                        LogUtil.e(TAG, "IC 输PIN结果:" + pinPadResult);
                        // Result 1 is a cancel. Results 2 and 3 go to the kernel unchanged, and 4
                        // is sent as 3. For online PIN every other value is passed through, while
                        // for offline PIN only 0 goes on to card verification and the rest are PIN
                        // errors.
                        if (pinPadResult == 1) {
                            // 取消输入Pin
                            onCVMError(AidlErrorCode.EMV_PIN_CANCELED.getCode());
                        } else if (pinPadResult == 2
                                || pinPadResult == 3) {
                            emvCVMProcess(5, pinPadResult);
                        } else if (pinPadResult == 4) {
                            emvCVMProcess(5, 3);
                        } else if (online) {
                            emvCVMProcess(5, pinPadResult);
                        } else if (pinPadResult == 0) {   // 脱机需要继续处理
                            handleOfflinePinInput();
                        } else {
                            // 密码错误
                            onCVMError(AidlErrorCode.EMV_PIN_ERROR.getCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "IC 第一次输入pin被中断");
                        // 密码错误
                        onCVMError(AidlErrorCode.EMV_PIN_ERROR.getCode());
                    }
                } else if (cvmType == 32) {
                    try {
                        // Both tags are read in one call into a 1024-byte buffer, which is trimmed
                        // to the returned length and parsed as TLV. A length of 0 or below is
                        // reported as the error code itself. If either tag is absent, the map
                        // lookup yields null and the catch reports a certificate verify error.
                        String[] tags = new String[]{"9F61", "9F62"};
                        byte[] outData = new byte[1024];
                        int length = EMVOptHelperV2.readKernelData(0, tags, outData);
                        if (length > 0) {
                            outData = Arrays.copyOf(outData, length);
                            LogUtil.e(TAG, "IC 9F61、9F62内核中读到的数据:" + ByteUtil.bytes2HexString(outData));
                            Map<String, TLV> tlvMap = TLVUtils.buildTLVMap(outData);
                            String file9F61 = tlvMap.get("9F61").getValue();
                            String file9F62 = tlvMap.get("9F62").getValue();
                            emvListener.onCertVerify(getCertType(file9F62), getCertInfo(file9F61));
                            // Waits for importCertStatus, then sends the inherited authResult back
                            // to the kernel.
                            barrierAwait(EMVSysParamUtil.getMaxCertVerifyTime(), TimeUnit.SECONDS);
                            emvCVMProcess(5, authResult);
                        } else {
                            onCVMError(length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onCVMError(AidlErrorCode.EMV_CERT_VERIFY_ERROR.getCode());
                    }
                } else if (needConvertOnlinePINToSignature(cvmType)) {
                    // 联机pin 转签名
                    emvCVMProcess(5, 0);
                } else {
                    // Unrecognised types are logged and treated as a finished verification, not an
                    // error.
                    LogUtil.e(TAG, "IC emvCVMProcess unknown cvmType:" + cvmType);
                    onCVMFinish();
                }
        }
    }

    /**
     * 终端风险管理
     *
     * @return
     */
    private Result emvTermRiskManagement() {
        // The kernel step always runs. The host joins only when the config flag is on (default
        // off) and the kernel step did not fail.
        Result result = EmvManagerWrapper.emvTermRisk();
        if (!EMVSysParamUtil.getConfigTermRiskManagement(false)) {
            return result;
        }
        int code = result.getCode();
        if (code < 0) {
            LogUtil.e(TAG, "EMV终端风险管理出错,errorCode:" + code);
            return result;
        }
        try {
            // 如果需要Android上层配合去完成风险管理的过程，会调用此回调
            emvListener.onTermRiskManagement();
            barrierAwait(EMVSysParamUtil.getMaxTermRiskManagementTime(), TimeUnit.SECONDS);
            // A non-zero host status is reported through onCVMError; the kernel's result is
            // returned either way.
            if (termRiskResult != 0) {
                onCVMError(AidlErrorCode.EMV_TERMINAL_RISK_MANAGEMENT_ERROR.getCode());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the callback or the wait replaces the code with the timeout
            // error, so the caller receives that instead of the kernel's code.
            result.setCode(AidlErrorCode.EMV_TERMINAL_RISK_MANAGEMENT_TIMEOUT.getCode());
            return result;
        }
    }

    private int emvPreFirstGenAC() {
        // Returns 0 at once when the config flag is off (default off). Otherwise it prompts the
        // host and waits. A non-zero host status is reported through onCVMError while 0 is still
        // returned; only an exception produces the timeout code.
        if (!EMVSysParamUtil.getConfigPreFirstGenAC(false)) {
            return 0;
        }
        try {
            // 如果需要Android上层配合做一些处理, 会调用此回调
            emvListener.onPreFirstGenAC();
            barrierAwait(EMVSysParamUtil.getMaxPreFirstGenACTime(), TimeUnit.SECONDS);
            if (preFirstGenACResult != 0) {
                onCVMError(AidlErrorCode.EMV_PRE_FIRST_GAC_ERROR.getCode());
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return AidlErrorCode.EMV_PRE_FIRST_GAC_TIMEOUT.getCode();
        }
    }

    // 根据类型判断是否需要输PIN
    protected boolean needEnterPIN(int cvmType) {
        // Types 1 to 5 need a PIN; every other type gives false.
        boolean needEnterPin = false;
        switch (cvmType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                needEnterPin = true;
                break;
        }
        return needEnterPin;
    }

    // 联机pin 转签名
    protected boolean needConvertOnlinePINToSignature(int cvmType) {
        // Returns false here, so realEMVCVMProcess takes its PIN-to-signature branch only in a
        // subclass that overrides this.
        return false;
    }

    /**
     * 一直处理到相应结果
     */
    protected void handleOfflinePinInput() {
        // Each pass asks the kernel to verify the offline PIN just entered. A negative code is an
        // error, and 0 reports success to the kernel. For any other code, the code minus 6 is the
        // tries left: code 8 means 2 tries, and code 6 means none, which sends result 3 to the
        // kernel. With tries left, the pad is shown again with that count, and the loop repeats
        // unless the new pad result is 1, 2 or 3.
        try {
            int retryTime = 0;
            while (true) {
                retryTime++;

                Result result = EmvManagerWrapper.emvVerifyOfflinePIN();
                LogUtil.e(TAG, Utility.formatMsgWithEnglishLocale("IC 脱机Pin第%d次验证结果：%d", retryTime, result.getCode()));
                // 出错
                if (result.getCode() < 0) {
                    LogUtil.e(TAG, Utility.formatMsgWithEnglishLocale("IC 脱机Pin第%d次验证出错,code：%d", retryTime, result.getCode()));
                    onCVMError(result.getCode());
                    break;
                }
                // 验证成功
                if (result.getCode() == 0) {
                    LogUtil.e(TAG, Utility.formatMsgWithEnglishLocale("IC 脱机Pin第%d验证成功,code：%d", retryTime, result.getCode()));
                    emvCVMProcess(5, 0);
                    break;
                }

                int nRemainTimes = result.getCode() - 6;
                LogUtil.e(TAG, "IC 脱机Pin剩余重试次数:" + nRemainTimes);
                if (nRemainTimes == 0) {
                    emvCVMProcess(5, 3);
                    break;
                }
                // Stores the remaining count with PinPadManager and also passes it to the
                // listener's pad request.
                PinPadManager.setRemainTime(nRemainTimes);
                emvListener.onRequestShowPinPad(1, nRemainTimes);
                barrierAwait(EMVSysParamUtil.getMaxInputPinTime(), TimeUnit.SECONDS);
                LogUtil.e(TAG, Utility.formatMsgWithEnglishLocale("IC 脱机Pin第%d次输Pin结果：%d", retryTime + 1, pinPadResult));
                if (pinPadResult == 1) {
                    onCVMError(AidlErrorCode.EMV_PIN_CANCELED.getCode());
                    break;
                } else if (pinPadResult == 2
                        || pinPadResult == 3) {
                    emvCVMProcess(5, pinPadResult);
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception inside the loop, including one from the wait, ends it with a thread
            // error code.
            onCVMError(AidlErrorCode.INVOKING_THREAD_EXCEPTION.getCode());
        }
    }

    /**
     * 获取认证类型
     *
     * @param file9F62
     * @return
     */
    protected int getCertType(String file9F62) {
        // Maps the 9F62 values 00 to 04 to five fixed codes. Any other value, including null, maps
        // to a sixth.
        if ("00".equals(file9F62)) {
            return 536911872;
        } else if ("01".equals(file9F62)) {
            return 536911873;
        } else if ("02".equals(file9F62)) {
            return 536911874;
        } else if ("03".equals(file9F62)) {
            return 536911875;
        } else if ("04".equals(file9F62)) {
            return 536911876;
        }
        return 536911877;
    }

    /**
     * 获取证书内容
     *
     * @param file9F61
     * @return
     */
    protected String getCertInfo(String file9F61) {
        // Decodes the hex value of 9F61 to bytes and builds text with the platform default
        // charset.
        byte[] bytes = ByteUtil.hexString2Bytes(file9F61);
        return new String(bytes);
    }


    ///////////////////////////////////////////// 下面是EMVHelper回调接口中，需要返回结果的部分
    @Override
    void importPinInputStatus(int pinType, int retryNumOrResult) {
        // Each import method below forwards to the parent first and then calls stopCVMBlocking.
        // This way the parent has handled the value before the thread waiting in barrierAwait
        // resumes and reads it.
        LogUtil.e(TAG, "IC importPinInputStatus,pinType:" + pinType
                + ",pinPadResult:" + retryNumOrResult);
        super.importPinInputStatus(pinType, retryNumOrResult);
        stopCVMBlocking();
    }

    @Override
    void importCertStatus(int status) {
        LogUtil.e(TAG, "IC importCertStatus,status:" + status);
        super.importCertStatus(status);
        stopCVMBlocking();
    }

    @Override
    void importTermRiskManagementStatus(int status) {
        LogUtil.e(TAG, "IC importTermRiskManagementStatus,status:" + status);
        super.importTermRiskManagementStatus(status);
        stopCVMBlocking();
    }

    @Override
    void importPreFirstGenACStatus(int status) {
        LogUtil.e(TAG, "IC importPreFirstGenACStatus,status:" + status);
        super.importPreFirstGenACStatus(status);
        stopCVMBlocking();
    }

    @Override
    void importDataStorageData() {
        super.importDataStorageData();
        stopCVMBlocking();
    }

    @Override
    void importOnlineResult(int status) {
        LogUtil.e(TAG, "IC importOnlineResult,status:" + status);
        super.importOnlineResult(status);
        stopCVMBlocking();
    }

    @Override
    void importSignatureStatus(int status) {
        LogUtil.e(TAG, "IC importSignatureStatus,status:" + status);
        super.importSignatureStatus(status);
        stopCVMBlocking();
    }

    @Override
    void onOfflineApproval() {
        LogUtil.e(TAG, "IC onOfflineApproval");
        super.onOfflineApproval();
    }

    @Override
    void onOfflineDenial() {
        LogUtil.e(TAG, "IC onOfflineDenial");
        super.onOfflineDenial();
    }

    @Override
    void onConfirmationCodeVerified() {
        // A listener failure is only logged; the finally block makes the parent's handler run
        // either way.
        try {
            LogUtil.i(TAG, "onConfirmationCodeVerified()->");
            emvListener.onConfirmationCodeVerified();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            super.onConfirmationCodeVerified();
        }
    }

    @Override
    protected void onCVMFinish() {
        // Runs the optional pre-first-GAC host step, then terminal action analysis. A negative
        // analysis code is an error, and approve needs any required signature before offline
        // approval. Declined gives offline denial. Online request runs the EC balance PIN,
        // signature and online steps in order, stopping at the first non-zero code.
        int errCode = emvPreFirstGenAC();
        if (errCode < 0) {
            onCVMError(errCode);
        }
        // 后续处理
        Result result = EmvManagerWrapper.emvTaa();
        int taaCode = result.getCode();
        LogUtil.e(TAG, "IC emvTaa,code：" + taaCode);
        if (taaCode < 0) {
            onCVMError(taaCode);
        } else if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) { //支持脱机时
            errCode = handleCVMSignature();
            if (errCode != 0) {
                onCVMError(errCode);
            } else {
                onOfflineApproval();
            }
        } else if (taaCode == SPErrorCode.EMV_DECLINED.getCode()) {

            onOfflineDenial();
        } else if (taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()) {
            errCode = handleECBalancePin(); //支持联机时 电子现金余额查询pin
            if (errCode != 0) {
                onCVMError(errCode);
                return;
            }
            errCode = handleCVMSignature(); //签名认证
            if (errCode != 0) {
                onCVMError(errCode);
                return;
            }
            errCode = handleCVMOnlineProc(); //获取联机结果
            // With the online-result option off, any non-zero code from handleCVMOnlineProc is an
            // error. With it on, a positive code such as 5 or 6 goes to super.onCVMFinish(int), a
            // negative one is an error, and 0 finishes plainly.
            if (!PreferencesUtil.getOptOnlineRes()) {
                //不启用联机结果逻辑
                if (errCode != 0) {
                    onCVMError(errCode);
                } else {
                    super.onCVMFinish();
                }
            } else {
                //启用联机结果逻辑
                if (errCode > 0) {
                    super.onCVMFinish(errCode);
                } else if (errCode < 0) {
                    onCVMError(errCode);
                } else {
                    super.onCVMFinish();
                }
            }
        }
    }

    /**
     * 电子现金余额查询PIN
     *
     * @return
     */
    private int handleECBalancePin() {
        try {
            // Skips the prompt and returns 0, letting the online path continue, when the read
            // fails or the data is empty, shorter than 5 bytes, or has bit 0x04 of byte 4 clear.
            // Otherwise the online PIN pad (type 0) is shown and the method waits; only an
            // exception becomes a PIN error.
            Result<byte[]> result = EMVKernelUtil.readKernelData(0, new String[]{"DF816D"});
            if (result.getCode() < 0) {
                LogUtil.e(TAG, "IC handleECBalancePin从内核数据中读取DF816D出错");
                return 0;
            }
            byte[] outData = result.getT();
            if (CollectionUtil.isEmpty(outData) || outData.length < 5 || ((outData[4] & 0x04) != 0x04)) {
                LogUtil.e(TAG, "IC handleECBalancePin被跳过,DF816D数据:" + ByteUtil.bytes2HexString(outData));
                return 0;
            }
            emvListener.onRequestShowPinPad(0, -1);
            barrierAwait(EMVSysParamUtil.getMaxInputPinTime(), TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return AidlErrorCode.EMV_PIN_ERROR.getCode();
        }
        return 0;
    }

    /**
     * 处理签名
     *
     * @return
     */
    private int handleCVMSignature() {
        try {
            // A read failure returns 0, so the signature step is skipped rather than failing the
            // transaction.
            Result<byte[]> result = EMVKernelUtil.readKernelData(0, new String[]{"9F34"});
            if (result.getCode() < 0) {
                LogUtil.e(TAG, "IC handleCVMSignature从内核数据中读取9F34出错");
                return 0;
            }
            byte[] outData = result.getT();
            // 对持卡人认证方式结果进行判断，获取是否支持签名认证
            // 0x1E, 0x5E, 0x03, 0x43, 0x05, 0x45都是支持签名认证的类型
            if (!CollectionUtil.isEmpty(outData)
                    && outData.length >= 6
                    && (outData[3] == 0x1E || outData[3] == 0x5E || outData[3] == 0x03 || outData[3] == 0x43
                    || outData[3] == 0x05 || outData[3] == 0x45)
                    && (outData[5] == 0x00)) {
                emvListener.onRequestSignature();
                barrierAwait(EMVSysParamUtil.getMaxSignatureTime(), TimeUnit.SECONDS);
                // Only signatureResult 0 counts as signed; any other value returns the signature
                // error code.
                if (signatureResult == 0) {
                    //签字成功
                } else {
                    // 签字失败
                    return AidlErrorCode.EMV_SIGNATURE_ERROR.getCode();
                }
            } else {
                LogUtil.e(TAG, "IC handleCVMSignature被跳过,9F34数据:" + ByteUtil.bytes2HexString(outData));
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return AidlErrorCode.EMV_SIGNATURE_ERROR.getCode();
        }
        return 0;
    }

    /**
     * 联机处理
     */
    private int handleCVMOnlineProc() {
        try {
            // Sets hasOnlineProc before prompting the host, then waits for importOnlineResult.
            // With the online-result option on, a non-negative result other than declined becomes
            // 5. Declined becomes 5 for quick chip and 6 otherwise, and other negative values are
            // returned unchanged. With the option off, a non-negative result is returned as is.
            // Every remaining case, and any exception, yields the online process error code.
            hasOnlineProc = true;
            emvListener.onOnlineProc();
            barrierAwait(EMVSysParamUtil.getMaxOnlineProcTime(), TimeUnit.SECONDS);
            LogUtil.e(TAG, "IC 联机处理结果,onlineResult：" + onlineResult);
            if (PreferencesUtil.getOptOnlineRes()) {
                if (onlineResult >= 0 && onlineResult != SPErrorCode.EMV_DECLINED.getCode()) {
                    return 5;
                } else if (onlineResult == SPErrorCode.EMV_DECLINED.getCode()) {
                    return emvOptHelper.isQuickChip() ? 5 : 6;
                } else {
                    return onlineResult;
                }
            } else if (onlineResult >= 0) {
                return onlineResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, IOUtil.exception2String(e));
        }
        return AidlErrorCode.EMV_ONLINE_PROCESS_ERROR.getCode();
    }
}
