package com.sunmi.api.constants;

/**
 * 卡类型常量
 */
public class CardConstants {

    /**
     * Card types keyed by their device id, the string handed to the reader.
     */
    public enum CardType {
        MAGNETIC("MAGNETIC"),
        IC("IC"),
        NFC("NFC"),
        MIFARE("Mifare");

        private final String message;

        CardType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
