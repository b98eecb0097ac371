// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidl.AidlConstants.
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {

    /**
     * Card interfaces: getValue() is the transaction's card type, getMessage() the device id.
     */
    public enum CardType {
        MAGNETIC(1),
        IC(2),
        NFC(4),
        MIFARE(8);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return this == MIFARE ? "Mifare" : name();
        }
    }
}
