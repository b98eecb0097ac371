/*
 * Classifies a card-type string by looking it up in four fixed lists, and maps a device id back to
 * a CardConstants.CardType. The static initializer fills the lists and the map once when the class
 * loads, and later calls only read them.
 */
package com.sunmi.api.utils;

import com.sunmi.api.constants.CardConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CardUtils {
    private static final ArrayList<String> mICCCard = new ArrayList<>();
    private static final ArrayList<String> mPICCCard = new ArrayList<>();
    private static final ArrayList<String> mAT24Cxx = new ArrayList<>();
    private static final ArrayList<String> mSLE44xx = new ArrayList<>();
    /**
     * The map is keyed by each type's getMessage() value. If two types share a message, the one
     * later in values() order replaces the earlier.
     */
    private static final Map<String, CardConstants.CardType> DEVICE_ID_MAP = new HashMap<>();

    static {
        //cpucard

        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");
        mICCCard.add("");

        //SLE44xx
        mSLE44xx.add("");
        mSLE44xx.add("");

        //AT24Cxx
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");
        mAT24Cxx.add("");

        //Tag
        mPICCCard.add("");
        mPICCCard.add("");
        mPICCCard.add("");
        mPICCCard.add("");
        mPICCCard.add("");
        mPICCCard.add("");
        mPICCCard.add("");
        mPICCCard.add("");

        // The map is filled from every enum constant, so getCardType stays in step with
        // CardConstants.CardType without a manual list.
        for (CardConstants.CardType type : CardConstants.CardType.values()) {
            DEVICE_ID_MAP.put(type.getMessage(), type);
        }
    }

    /**
     * contains compares with equals by scanning the whole list. A null argument gives false,
     * because no null entry is ever added.
     */
    public static boolean isICCCard(String cardType) {
        return mICCCard.contains(cardType);
    }

    public static boolean isAT24CxxCard(String cardType) {
        return mAT24Cxx.contains(cardType);
    }

    public static boolean isSLE44xxCard(String cardType) {
        return mSLE44xx.contains(cardType);
    }

    public static boolean isPICCCard(String cardType) {
        return mPICCCard.contains(cardType);
    }

    /**
     * HashMap.get returns null for a device id that matches no type's message.
     */
    public static CardConstants.CardType getCardType(String deviceId) {
        return DEVICE_ID_MAP.get(deviceId);
    }

}
