/*
 * Starts a contact transaction with a Visa card and registers an empty answer for the
 * application-selection callback. It then checks the -5007 result, the two recorded calls, and how
 * much time passed.
 */
package com.sunmi.emv.l2.emv.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.stub.device.CardSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A host that never answers: the flow waits its shortest time, 60 s, then gives up. */
@RunWith(RobolectricTestRunner.class)
public class ContactTimeoutTest extends ContactTestBase {

    @Test
    public void applicationSelectionNeverAnswered() throws Exception {
        CardSlot.insert(card(VISA, "4203"));
        // The empty lambda never imports a selection, so the flow can only finish when its own
        // wait runs out.
        answers.put("onWaitAppSelect", a -> { });
        long start = System.nanoTime();
        assertEquals(-5007, transact(2, "10000", "00"));
        assertEquals(List.of("onWaitAppSelect [" + VISA + "] true",
                "onTransResult -5007 Application selection timed out"), calls);
        // Integer division truncates, so 60.9 s counts as 60 and 59.9 s as 59: the check passes
        // only after a full 60 s.
        assertTrue((System.nanoTime() - start) / 1_000_000_000L >= 60);
    }
}
