/*
 * Static helper that brings a card up to final application selection without issuing GET
 * PROCESSING OPTIONS. Detection, activation, contactless pre-processing (NFC only), application
 * list building and final selection run in order. Each step stops at the first negative code and
 * returns it unchanged.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.card.SmartCardOperate;
import com.sunmi.emv.l2.tuple.Tuple;
import com.sunmi.pay.hardware.aidl.AidlConstants;

final class GPOUtil {
    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private GPOUtil() {
        throw new AssertionError("create instance of GPOUtil is prohibited");
    }


    /**
     * 检卡、激活、建立应用列表并终选应用，不执行GPO
     */
    public static int noGPOEMVProcess(AidlConstants.CardType cardType) {
        // The card type's message string is used as the device id for every call below.
        String deviceId = cardType.getMessage();
        int code = SmartCardOperate.cardDetect(deviceId);
        if (code < 0) {
            return code;
        }
        // A failure here returns without smartRemove.
        code = SmartCardOperate.cardActive(deviceId, 0);
        if (code < 0) {
            return code;
        }
        if (cardType == AidlConstants.CardType.NFC) {
            code = SmartCardOperate.emvPreProcess();
            if (code < 0) {
                SmartCardOperate.smartRemove(deviceId);
                return code;
            }
        }
        // tuple.a is the status code; tuple.b is passed to final selection for non-NFC cards.
        Tuple<Integer, Integer> tuple = SmartCardOperate.emvAppBuildList(cardType);
        if (tuple.a < 0) {
            SmartCardOperate.smartRemove(deviceId);
            return tuple.a;
        }
        //终选应用
        if (cardType == AidlConstants.CardType.NFC) {
            // NFC always selects with 0 and ignores tuple.b.
            code = SmartCardOperate.emvAppFinalSel(0);
        } else {
            code = SmartCardOperate.emvAppFinalSel(tuple.b);
        }
        // Power is removed when a step after activation fails.
        if (code < 0) {
            //出错，下电
            SmartCardOperate.smartRemove(deviceId);
        }
        // On success smartRemove is not called, so the card is left active for the caller.
        return code;
    }


}
