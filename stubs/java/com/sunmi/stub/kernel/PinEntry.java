// Part of the stand-in for the EMV kernel library libsunmiemvl2 (see EmvKernel): the PIN pad as the
// kernel sees it for offline PIN. The host (a test, the example) types the cardholder's PIN here
// before it answers onRequestShowPinPad; the kernel checks it against the PIN held by the card.
package com.sunmi.stub.kernel;

/**
 * Public members: CARD_PIN_TAG, the card record holding the card's own PIN (BCD digits padded with
 * F, e.g. DF7002 1234); enter(pin), the digits the cardholder typed, used by the next offline PIN
 * verification and then forgotten.
 */
public final class PinEntry {
    public static final String CARD_PIN_TAG = "DF70";
    private static String entered;

    private PinEntry() {
        throw new AssertionError("create instance of PinEntry is prohibited");
    }

    public static synchronized void enter(String pin) {
        entered = pin;
    }

    static synchronized String take() {
        String pin = entered;
        entered = null;
        return pin;
    }
}
