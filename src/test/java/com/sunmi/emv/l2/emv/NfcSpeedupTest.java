package com.sunmi.emv.l2.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.pay.hardware.aidlv2.bean.DrlV2;
import com.sunmi.stub.device.CardSlot;

import org.junit.Test;

/** Visa dynamic reader limits, and the speed-up flows (flow types 4 and 5). */
public class NfcSpeedupTest extends NfcTestBase {
    private static final String VISA = "A0000000031010";
    private static final String MC = "A0000000041010";
    private static final String DPAS = "A0000001523010";

    /** A Visa application whose program id (9F5A, in the FCI's BF0C) is the given one. */
    private static String programId(String id) {
        return tlv("BF0C", tlv("9F5A", id));
    }

    @Test
    public void drlOfTheCardsProgramAsksForCvmAndOtherwiseTheDefaultApplies() throws Exception {
        options("supportDrl");
        start(aid(VISA, 0x03));
        DrlV2 drl = new DrlV2();
        // These are the same five bytes the card carries as 9F5A 0102030405 below.
        drl.programID = new byte[]{1, 2, 3, 4, 5};
        drl.cvmLmtActivate = true; // CVM limit 0.00
        EMVOptHelper db = new EMVOptHelper();
        db.insertOrUpdateDRL(drl);
        DrlV2 other = new DrlV2();
        // This entry has no program id; it serves cards whose program matches no DRL.
        other.isDefaultLmt = true;
        db.insertOrUpdateDRL(other);

        // Regular flow: the kernel stops at GPO for DRL (VisaHelperV2); the CVM limit asks for the PIN.
        CardSlot.insert(card(VISA, programId("0102030405"), PIN));
        assertEquals("onTransResult 0", transact(1, SMALL));
        assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1") && called("onOnlineProc"));
        // This differs from 26000080 below only in bit 0x40 of the second byte, which is set here
        // because the DRL's CVM limit applies.
        assertEquals("26400080", EMVOptHelperV2.readTlvValue(64, 2, "9F66").get("9F66"));

        // Speed-up: another program takes the default limits, and the card approves offline.
        CardSlot.insert(card(VISA, programId("0909"), PIN));
        assertEquals("onTransResult 1", transact(4, SMALL));
        assertEquals("26000080", EMVOptHelperV2.readTlvValue(64, 2, "9F66").get("9F66"));

        // With the default alone, a card's program takes it as well.
        db.clearDRL();
        // A change to the object after clearDRL counts only once it is stored again.
        other.cvmLmtActivate = true;
        db.insertOrUpdateDRL(other);
        assertEquals("onTransResult 0", transact(1, SMALL));
        assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1"));
    }

    @Test
    public void dpasRunsOnTheSpeedupKernelOnlyWhenTurnedOn() throws Exception {
        start(aid(DPAS, 0x05));
        // Flow 5 waits for the card; without the DPAS speed-up the regular flow takes over.
        CardSlot.remove();
        // The card is inserted 300 ms after start, inside the 3000 ms poll timeout passed below.
        new Thread(() -> {
            sleep(300);
            CardSlot.insert(card(DPAS, "", PIN));
        }).start();
        assertEquals("onTransResult 0", transact(5, CVM, 4, 3000));
        assertTrue(calls.toString(), called("onConfirmCardNo " + PAN) && called("onRequestShowPinPad 0 -1"));

        // The DPAS card from the first transaction is still in the slot.
        options("dpasContactlessSpeedupSupport");
        assertEquals("onTransResult 0", transact(4, CVM));
        assertFalse(calls.toString(), called("onConfirmCardNo " + PAN));
        assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1") && called("onOnlineProc"));
        assertEquals("40", EMVOptHelperV2.readTlvValue(64, 0, "9F27").get("9F27"));
    }

    @Test
    public void mastercardOverItsLimitSelectsTheNextApplication() throws Exception {
        String maestro = "A0000000043060"; // contactless limit 9000.00
        // The replace relies on the exact DF20 literal that aid() writes; if it finds nothing,
        // Maestro keeps the 1000.00 limit.
        start(aid(MC, 0x02), aid(maestro, 0x02).replace("DF2006000000100000", "DF2006000000900000"));
        CardSlot.insert(nfc(app(MC, 1, "") + app(maestro, 2, "") + RECORDS + PIN));
        for (int flowType : new int[]{1, 4}) { // MasterHelperV2 (DF8115), then the speed-up kernel
            // 1500.00 is over Mastercard's 1000.00 transaction limit and under Maestro's 9000.00.
            assertEquals("onTransResult 0", transact(flowType, "150000"));
            assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1") && called("onOnlineProc"));
            // 9F06 shows that Maestro, not the higher-priority Mastercard application, ran the
            // transaction.
            assertEquals(maestro, EMVOptHelperV2.readTlvValue(64, 0, "9F06").get("9F06"));
        }
    }

    @Test
    public void seePhoneEndsVisaAndAsksMastercardForConfirmation() throws Exception {
        start(aid(VISA, 0x03), aid(MC, 0x02));
        // As in ContactErrorTest, DF71 sets the status word the card gives to GPO, here 6986.
        CardSlot.insert(card(VISA, tlv("DF71", "6986"), ""));
        assertEquals("onTransResult " + SPErrorCode.EMV_SEE_PHONE.getCode(), transact(4, SMALL));
        CardSlot.insert(card(MC, tlv("DF71", "6986"), ""));
        assertEquals("onConfirmationCodeVerified", transact(4, SMALL));
    }
}
