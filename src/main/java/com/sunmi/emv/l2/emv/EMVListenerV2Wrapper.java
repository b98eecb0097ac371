/*
 * Wraps an EMVListenerV2 so that each callback from the transaction flow is submitted as a task to
 * ThreadPoolUtil.executeInCachePool. Any exception the listener throws is caught and printed
 * inside that task. In debug builds, after the transaction-result or confirmation-code callback,
 * it also reads kernel data through EmvManagerWrapper and EMVOptHelperV2 and logs it: a process
 * log as hex plus selected TLV tag values.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.ThreadPoolUtil;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;

import java.util.List;
import java.util.Map;

public class EMVListenerV2Wrapper {

    private static final String TAG = "EMVListenerV2Wrapper";
    /**
     * Set once in the constructor and used by every callback task; if it is null, each task fails
     * with an exception that is printed rather than thrown to the caller.
     */
    private EMVListenerV2 emvListenerV2;

    public EMVListenerV2Wrapper(EMVListenerV2 emvListenerV2) {
        this.emvListenerV2 = emvListenerV2;
    }

    void onWaitAppSelect(List<EMVCandidateV2> candList, boolean isFirstSelect) {
        // The lambda captures candList and isFirstSelect; every callback below repeats this
        // submit-and-catch pattern.
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onWaitAppSelect(candList, isFirstSelect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onAppFinalSelect(String tag9F06Value) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onAppFinalSelect(tag9F06Value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onConfirmCardNo(String cardNo) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onConfirmCardNo(cardNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onRequestShowPinPad(int pinType, int remainTimes) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onRequestShowPinPad(pinType, remainTimes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onRequestSignature() {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onRequestSignature();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onCertVerify(int certType, String certInfo) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onCertVerify(certType, certInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onOnlineProc() {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onOnlineProc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onCardDataExchangeComplete() {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onCardDataExchangeComplete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onTransResult(int code, String desc) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                // The debug dumps run in the same task, only after the listener returns normally;
                // if onTransResult throws, the catch skips them, and an exception inside a dump is
                // likewise only printed.
                emvListenerV2.onTransResult(code, desc);
                if (ContextUtil.isDebug()) {
                    printPasLog();
                    printTagDF816FValue();
                    printTagDF8115Value();
                    printTagDF8401Value();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void printTagDF8401Value() {
        String[] tags = {"DF8401"};
        // Reads one tag with readTlvValue(512, 11, ...); Map.get yields null when the tag is
        // absent from the map, and that null is logged as is.
        Map<String, String> tlvMap = EMVOptHelperV2.readTlvValue(512, 11, tags);
        String tagDF8401Value = tlvMap.get("DF8401");
        LogUtil.e(TAG, "tagDF8401Value = " + tagDF8401Value);
    }

    private void printTagDF8115Value() {
        String[] tags = {"DF8115"};
        // Same single-tag lookup as above, but with 1 as the second argument.
        Map<String, String> tlvMap = EMVOptHelperV2.readTlvValue(512, 1, tags);
        String tagDF8115Value = tlvMap.get("DF8115");
        LogUtil.e(TAG, "tagDF8115Value = " + tagDF8115Value);
    }

    private void printTagDF816FValue() {
        String[] tags = {"DF816F", "DF817D"};
        // Both tags are fetched in one call with 0 as the second argument and logged separately.
        Map<String, String> tlvMap = EMVOptHelperV2.readTlvValue(512, 0, tags);
        String tagDF817DValue = tlvMap.get("DF817D");
        LogUtil.e(TAG, "tagDF817DValue = " + tagDF817DValue);
        String tagDF816FValue = tlvMap.get("DF816F");
        LogUtil.e(TAG, "tagDF816FValue = " + tagDF816FValue);
    }

    private void printPasLog() {
        // Sends step list {0xFF} with an empty input as step 1 of emvProcStep; the returned bytes
        // are the log that gets hex-dumped.
        byte[] stepList = new byte[] {(byte) 0xFF};
        byte[] inParam = new byte[] {};
        Result<byte[]> result = EmvManagerWrapper.emvProcStep((byte) 1, stepList, inParam);
        // A negative code ends the dump with an error line; a null or empty log is reported, but
        // the method still goes on to the hex conversion.
        if (result.getCode() < 0) {
            LogUtil.e(TAG, "get SP log error, errCode:" + result.getCode());
            return;
        }
        byte[] logBytes = result.getT();
        if (null == logBytes || logBytes.length == 0) {
            LogUtil.e(TAG, "get SP log length:0");
        }
        String hex = ByteUtil.bytes2HexString(logBytes);
        LogUtil.e(TAG, "emv transact process log : " + hex);
    }

    void onConfirmationCodeVerified() {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onConfirmationCodeVerified();
                // Only the process log and the DF816F and DF817D values are dumped here, not
                // DF8115 or DF8401.
                if (ContextUtil.isDebug()) {
                    printPasLog();
                    printTagDF816FValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onRequestDataExchange(String cardNo) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onRequestDataExchange(cardNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onTermRiskManagement() {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onTermRiskManagement();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onPreFirstGenAC() {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                emvListenerV2.onPreFirstGenAC();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void onDataStorageProc(String[] containerID, String[] containerContent) {
        ThreadPoolUtil.executeInCachePool(()->{
            try {
                // DpasHelperV2.dpasDataStorageProc fills both arrays in the same order, so ID i
                // pairs with content i; it then waits on its barrier.
                emvListenerV2.onDataStorageProc(containerID, containerContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
