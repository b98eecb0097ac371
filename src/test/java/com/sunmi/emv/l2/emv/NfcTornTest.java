/*
 * Takes a PURE card and then a DPAS card out of the field right after final selection, with
 * tearing recovery turned on. It expects the torn result first, then an offline approval on the
 * next tap without the app being asked to confirm selection again.
 */
package com.sunmi.emv.l2.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;

import org.junit.Test;

/** PURE and DPAS cards taken away mid-transaction, recovered on the next tap. */
public class NfcTornTest extends NfcTestBase {

    @Test
    public void tornPureAndDpasTransactionsRecoverOnTheNextTap() throws Exception {
        options("dpasTearingRecoverySupport");
        String pure = "D9999999991010";
        String dpas = "A0000001523010";
        start(aid(pure, 0x09), aid(dpas, 0x05));
        for (String aid : new String[]{pure, dpas}) {
            SimCard card = card(aid, "", "");
            CardSlot.insert(card);
            // The card leaves the field once the application is selected.
            answers.put("onAppFinalSelect", a -> {
                // The card leaves before selection is confirmed, so the next card command finds no
                // card.
                CardSlot.remove();
                splitter.importAppFinalSelectStatus(0);
            });
            assertEquals(aid, "onTransResult " + SPErrorCode.ENDAPPLICATION_REPRESENT_CARD_TORN.getCode(),
                    transact(1, SMALL));
            // Clearing answers gives the second tap the default answers.
            answers.clear();
            CardSlot.insert(card);
            assertEquals(aid, "onTransResult 1", transact(1, SMALL));
            // The recovered tap does not ask the app to confirm selection again.
            assertFalse(calls.toString(), called("onAppFinalSelect " + aid));
        }
    }
}
