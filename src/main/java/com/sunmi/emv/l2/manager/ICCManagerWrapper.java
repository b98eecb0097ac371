package com.sunmi.emv.l2.manager;

import com.sunmi.api.ICCManager;
import com.sunmi.api.bean.ActiveCtrl;
import com.sunmi.api.exception.CardException;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.bean.Result;

/**
 * Static access to the contact reader. A reader exception becomes its error code; success is 0.
 */
public final class ICCManagerWrapper {

    /**
     * The activation response of the last successful active(): [0] the ATR length, then the ATR.
     */
    private static volatile byte[] sActiveData;

    private ICCManagerWrapper() {
        throw new AssertionError("create instance of ICCManagerWrapper is prohibited");
    }

    public static void setActiveCtrlCode(int vcc, int spd, int pps, int icc, int protoSelect) {
        // Each value is cast to byte, so only its low 8 bits reach the reader; for example 256
        // becomes 0.
        ICCManager.getInstance().setActiveCtrlCode(new ActiveCtrl.Builder()
                .vcc((byte) vcc).spd((byte) spd).pps((byte) pps).icc((byte) icc)
                .protocolSelect((byte) protoSelect).build());
    }

    public static Result active(String deviceId) {
        // Cleared first, so a failed activation makes getAtr return null instead of the previous
        // card's ATR.
        sActiveData = null;
        try {
            sActiveData = ICCManager.getInstance().active(deviceId);
            return new Result<>(0);
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    /**
     * The ATR of the last activated card as hex, or null when no card was activated.
     */
    public static String getAtr() {
        // Read once into a local, so a concurrent active() cannot change the array between the
        // checks and the use.
        byte[] data = sActiveData;
        if (data == null || data.length == 0) {
            return null;
        }
        // The length byte is read unsigned and clamped to the bytes present. For example, [0] =
        // 0x13 with only 10 bytes in total gives 9 ATR bytes.
        return ByteUtil.bytes2HexString(data, 1, Math.min(data[0] & 0xFF, data.length - 1));
    }

    /**
     * The code is the reader's detection result (negative on error).
     */
    public static Result detect(String deviceId) {
        try {
            // The reader's return value becomes the code unchanged.
            return new Result<>(ICCManager.getInstance().detect(deviceId));
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    public static Result remove(String deviceId) {
        try {
            ICCManager.getInstance().remove(deviceId);
            return new Result<>(0);
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }

    public static Result<byte[]> ioCtrl(String deviceId, int ctrCode, byte[] dataIn) {
        try {
            // On an exception, only the error code is set.
            return new Result<>(0, ICCManager.getInstance().ioCtrl(deviceId, ctrCode, dataIn));
        } catch (CardException e) {
            return new Result<>(e.getErrorCode());
        }
    }
}
