/*
 * Wraps the contactless reader singleton as static calls that return Result codes. A call gives 0
 * on success and the CardException's code on failure. active caches the reader's card info in a
 * single static field. Each getter copies that field once into a local, so a concurrent active()
 * cannot clear it between the null check and the read. The getters give null or 0 when nothing is
 * cached.
 */
package com.sunmi.emv.l2.manager;

import com.sunmi.api.PICCManager;
import com.sunmi.api.exception.CardException;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;

/**
 * Static access to the contactless reader. A reader exception becomes its error code; success is
 * 0. The getters read the card info of the last successful active(), or give null/0.
 */
public final class PICCManagerWrapper {

    /**
     * Each active() call replaces this field whole; volatile so getters on other threads see the
     * newest value.
     */
    private static volatile PICCManager.PiccCardInfo sCardInfo;

    private PICCManagerWrapper() {
        throw new AssertionError("create instance of PICCManagerWrapper is prohibited");
    }

    /**
     * An activation response that could not be parsed gives UNKNOWN.
     */
    public static Result active(String deviceId) {
        // The field is cleared before activation, so a thrown or failed activation leaves no info
        // from an earlier card behind.
        sCardInfo = null;
        try {
            sCardInfo = PICCManager.getInstance().active(deviceId);
            // Null info counts as a failure, and the getters then return null or 0.
            return new Result<>(sCardInfo != null ? 0 : AidlErrorCode.UNKNOWN.getCode());
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    /**
     * The code is the reader's detection result (negative on error).
     */
    public static Result detect(String deviceId) {
        try {
            // The reader's return value is passed through as the code.
            return new Result<>(PICCManager.getInstance().detect(deviceId));
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    public static Result remove(String deviceId) {
        try {
            // remove returns nothing, so reaching the next line means success.
            PICCManager.getInstance().remove(deviceId);
            return new Result<>(0);
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    public static Result<byte[]> ioCtrl(String deviceId, int ctrCode, byte[] dataIn) {
        try {
            // The response bytes go in T with code 0.
            return new Result<>(0, PICCManager.getInstance().ioCtrl(deviceId, ctrCode, dataIn));
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    public static String getUid() {
        PICCManager.PiccCardInfo info = sCardInfo;
        return info == null ? null : info.getUid();
    }

    public static String getATS() {
        PICCManager.PiccCardInfo info = sCardInfo;
        return info == null ? null : info.getATS();
    }

    public static int getSAK() {
        PICCManager.PiccCardInfo info = sCardInfo;
        // With no info this gives 0, which cannot be told apart from a card whose SAK is 0.
        return info == null ? 0 : info.getSAK();
    }

    public static int getCardCategory() {
        PICCManager.PiccCardInfo info = sCardInfo;
        // This also gives 0 when no card info is cached.
        return info == null ? 0 : info.getCardCategory();
    }

    public static byte[] getATQA() {
        PICCManager.PiccCardInfo info = sCardInfo;
        return info == null ? null : info.getATQA();
    }

    public static String getIDm() {
        PICCManager.PiccCardInfo info = sCardInfo;
        return info == null ? null : info.getIDm();
    }

    public static String getPMm() {
        PICCManager.PiccCardInfo info = sCardInfo;
        return info == null ? null : info.getPMm();
    }

    public static byte[] getActiveData() {
        PICCManager.PiccCardInfo info = sCardInfo;
        // This is the raw activation response held in the cached info.
        return info == null ? null : info.getmActiveRsp();
    }
}
