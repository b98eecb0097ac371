/*
 * Checks the errors the contact flow reports: bad transaction data, no card, a cancelled PIN, and
 * host aborts at the PIN pad, at card-number confirmation and at application selection. Each case
 * returns the code from the last logged onTransResult. Some cases also compare the full call log.
 */
package com.sunmi.emv.l2.emv.contact;

import static org.junit.Assert.assertEquals;

import com.sunmi.stub.device.CardSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Mistakes the contact flow checks, and the host's abort. */
@RunWith(RobolectricTestRunner.class)
public class ContactErrorTest extends ContactTestBase {

    @Test
    public void malformedTransactionDataOrNoCard() throws Exception {
        CardSlot.insert(card(VISA, "4203"));
        // The amount "12.00" has a decimal point, so it is rejected with -5009 before any other
        // callback, and the log holds only the result.
        assertEquals(-5009, transact(2, "12.00", "00"));
        assertEquals(List.of("onTransResult -5009 Invalid transaction data"), calls);
        // The transaction type "0Z" is not hex, so it fails the same check.
        assertEquals(-5009, transact(2, "1200", "0Z"));
        CardSlot.remove();
        assertEquals(-12001, transact(2, "1200", "00"));
    }

    @Test
    public void pinCancelledOrTransactionAbortedWhileWaiting() throws Exception {
        CardSlot.insert(card(VISA, "4203"));
        // A second argument of 1 means the PIN entry was cancelled; it ends as -5014.
        answers.put("onRequestShowPinPad", a -> splitter.importPinInputStatus(0, 1));
        assertEquals(-5014, transact(2, "10000", "00"));
        assertEquals("onTransResult -5014 PIN entry cancelled", calls.get(calls.size() - 1));

        // An abort while the PIN pad is up is reported as the PIN failing, -5015. An abort at
        // card-number confirmation gives -5013.
        answers.put("onRequestShowPinPad", a -> splitter.abortTransactProcess());
        assertEquals(-5015, transact(2, "10000", "00"));
        assertEquals("onTransResult -5015 PIN entry failed", calls.get(calls.size() - 1));
        answers.put("onConfirmCardNo", a -> splitter.abortTransactProcess());
        assertEquals(-5013, transact(2, "10000", "00"));

        // Applications that refuse GPO (6985) send the app back to its choice; an abort there ends it.
        authLevel = 1;
        String refuses = tlv("DF71", "6985");
        CardSlot.insert(card(app(VISA, "VISA", 1, refuses) + app(MC, "MC", 2, refuses), "4203", ""));
        // The first offer picks Visa, which refuses GPO. The second offer then lists only
        // Mastercard, and the abort there ends the flow with -5007.
        AtomicInteger picks = new AtomicInteger();
        answers.put("onWaitAppSelect", a -> {
            if (picks.getAndIncrement() == 0) {
                splitter.importAppSelect(0);
            } else {
                splitter.abortTransactProcess();
            }
        });
        assertEquals(-5007, transact(2, "10000", "00"));
        assertEquals(List.of("onWaitAppSelect [" + VISA + ", " + MC + "] true", "onAppFinalSelect " + VISA,
                "onWaitAppSelect [" + MC + "] true", "onTransResult -5007 Application selection timed out"), calls);
    }
}
