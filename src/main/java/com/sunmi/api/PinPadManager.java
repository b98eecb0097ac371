/*
 * Reaches the PIN pad through the service manager obtained from MiscSettings. Its one operation
 * forwards a remaining-time value to that service.
 */
package com.sunmi.api;

import android.os.RemoteException;

import com.sunmi.aidl.ISunmiSpManager;
import com.sunmi.api.exception.CardException;

public class PinPadManager extends BaseManager {
    private static final String TAG = PinPadManager.class.getSimpleName();
    public final int PIN_PAD_TYPE_DEFAULT = 0;
    public final int PIN_PAD_TYPE_CUSTOM = 1;
    public final int PIN_PAD_TYPE_RNIB = 2;

    public static PinPadManager getInstance() {
        return getInstance(PinPadManager.class);
    }

    /**
     * Returns only after a successful remote call. If the service is absent, or the call throws
     * RemoteException (printed), NO_SUPPORT_ERROR is thrown, so both failures look the same to the
     * caller.
     */
    public static void setRemainTime(int remainTime) throws CardException {
        ISunmiSpManager sunmiManager = MiscSettings.getSpManager();
        if (sunmiManager != null) {
            try {
                sunmiManager.setRemainTime(remainTime);
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        throw new CardException(CardException.NO_SUPPORT_ERROR);
    }

}
