/*
 * Runs one contactless transaction per scheme kernel and checks how each ends, plus the flow-3
 * path and three input errors. Each case stores its AID or AIDs through start, puts a simulated
 * card in the slot, and runs transact, which waits for the end callback. The answers are the base
 * class's defaults unless a case overrides one in answers. A case can also check the logged calls
 * or read a tag back from the kernel afterwards. The amounts are picked against the AID limits:
 * 10.00 is under all of them, 60.00 is over the 50.00 CVM limit, and 200.00 is over the 100.00
 * floor limit.
 */
package com.sunmi.emv.l2.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;

import org.junit.Test;

/** One contactless transaction per scheme helper, chosen by the kernel type of the card's AID. */
public class NfcHelperTest extends NfcTestBase {
    /** An IAC-denial that declines whenever offline data authentication was not performed. */
    private static final String DENY = tlv("9F0E", "8000000000");

    /** Runs one regular contactless transaction on a card of the AID with the kernel type. */
    private String run(String aid, int type, String amount, String records) throws InterruptedException {
        // The card's records go after the base RECORDS. A case therefore adds only its CVM list,
        // IAC or extra tags.
        start(aid(aid, type));
        CardSlot.insert(card(aid, "", records));
        return transact(1, amount);
    }

    @Test
    public void mastercardOnlinePinGoesOnline() throws Exception {
        // Kernel type 0x02 with 60.00, which is over the 50.00 CVM limit, so the online-PIN CVM
        // list applies. The case expects the PIN pad and then online processing.
        assertEquals("onTransResult 0", run("A0000000041010", 0x02, CVM, PIN));
        assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1") && called("onOnlineProc"));
    }

    @Test
    public void pagoDeclinesOffline() throws Exception {
        // DENY's IAC-denial bit is met because this card gives no offline data authentication. The
        // result is 2 even at 10.00, which is under every limit.
        assertEquals("onTransResult 2", run("A0000006200620", 0x0B, SMALL, DENY));
    }

    @Test
    public void mirExchangesDataThenSignsAndGoesOnline() throws Exception {
        // The extra DF72 entry goes into the card records. The logged data-exchange request must
        // carry the PAN before the signature is asked for.
        assertEquals("onTransResult 0", run("A0000006581010", 0x08, BIG, SIGN + tlv("DF72", "01")));
        assertTrue(calls.toString(), called("onRequestDataExchange " + PAN) && called("onRequestSignature"));
    }

    @Test
    public void jcbApprovesOffline() throws Exception {
        // No extra records and 10.00 under every limit, so the expected end is 1.
        assertEquals("onTransResult 1", run("A0000000651010", 0x06, SMALL, ""));
    }

    @Test
    public void americanExpressSignsAndCompletesWithTheIssuersAnswer() throws Exception {
        // Options go into the preferences before start, so the layer sees aeOnlineProcessSupport
        // for this transaction.
        options("aeOnlineProcessSupport");
        assertEquals("onTransResult 0", run("A00000002501", 0x04, BIG, SIGN));
        assertTrue(calls.toString(), called("onRequestSignature") && called("onOnlineProc"));
        // Reads 9F27 back after the default issuer answer 3030. The expected value is 40.
        assertEquals("40", EMVOptHelperV2.readTlvValue(64, 0, "9F27").get("9F27"));
    }

    @Test
    public void flashAsksForTheOnlinePin() throws Exception {
        assertEquals("onTransResult 0", run("A0000002771010", 0x07, CVM, PIN));
        assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1"));
    }

    @Test
    public void rupayTakesTheIssuersDecline() throws Exception {
        // The override stays in answers for both transactions below, so the second one gets the
        // same 3035 issuer answer.
        answers.put("onOnlineProc", a -> online("3035"));
        assertEquals("onTransResult " + AidlErrorCode.EMV_ONLINE_PROCESS_ERROR.getCode(),
                run("A0000005241010", 0x0A, BIG, ""));
        assertEquals("00", EMVOptHelperV2.readTlvValue(64, 0, "9F27").get("9F27"));
        // With the online result option the decline is reported as such.
        options("optOnlineRes");
        assertEquals("onTransResult 6", transact(1, BIG));
    }

    @Test
    public void dataStorageContainersGoToTheHostOnContactlessDpasAndContact() throws Exception {
        options("dpasDataStorageSupport", "supportCTDataStorage");
        // The second AID is written raw with DFC10B 01, as the contact AIDs are, while aid()
        // writes 02 for contactless ones.
        start(aid("A0000001523010", 0x05), tlv("9F06", "A0000003241010") + "DFC10B0101");
        // Each container is a 4-byte id, a 1-byte length and the data. Here that gives 00000001
        // with 2 bytes ABCD and 00000002 with 1 byte EE, which matches the lists expected in
        // onDataStorageProc.
        String containers = tlv("DF8108", "0000000102ABCD" + "0000000201EE");
        CardSlot.insert(card("A0000001523010", "", containers));
        assertEquals("onTransResult 1", transact(1, SMALL));
        assertTrue(calls.toString(), called("onDataStorageProc [00000001, 00000002] [ABCD, EE]"));

        CardSlot.insert(SimCard.contact(new byte[]{0x3B, 0x00}, tlv("61", tlv("4F", "A0000003241010"))
                + RECORDS + containers));
        // Card type 2 runs the same containers through the contact path. The card's 61 entry names
        // the contact AID stored above.
        assertEquals("onTransResult 1", transact(1, SMALL, 2, 0));
        assertTrue(calls.toString(), called("onDataStorageProc [00000001, 00000002] [ABCD, EE]"));
    }

    @Test
    public void eftposApprovesAtRiskManagement() throws Exception {
        assertEquals("onTransResult 1", run("A0000003841010", 0x0C, SMALL, ""));
    }

    @Test
    public void unionPaySignsAndGoesOnline() throws Exception {
        assertEquals("onTransResult 0", run("A000000333010101", 0x01, BIG, SIGN));
        assertTrue(calls.toString(), called("onRequestSignature") && called("onOnlineProc"));
    }

    @Test
    public void cpaceSignsAndApprovesOffline() throws Exception {
        // Kernel type 0x0F at 60.00 with the signature CVM list; after the signature the expected
        // end is 1.
        assertEquals("onTransResult 1", run("A0000001761010", 0x0F, CVM, SIGN));
        assertTrue(calls.toString(), called("onRequestSignature"));
    }

    @Test
    public void otherKernelsFollowTheOutcomeParameters() throws Exception {
        // Kernel type 0x00 has no scheme helper of its own here. DENY alone drives the decline to
        // 2.
        assertEquals("onTransResult 2", run("A0000099990101", 0x00, SMALL, DENY));
    }

    @Test
    public void quickPassFlowRunsTheKernelCvmWithThePin() throws Exception {
        start(aid("A000000333010101", 0x01));
        CardSlot.insert(card("A000000333010101", "", PIN));
        // Flow type 3 at 60.00, with the PIN CVM list on the card. The PIN pad and online
        // processing must still both run.
        assertEquals("onTransResult 0", transact(3, CVM));
        assertTrue(calls.toString(), called("onRequestShowPinPad 0 -1") && called("onOnlineProc"));
    }

    @Test
    public void mistakesEndTheTransaction() throws Exception {
        start(aid("A0000000031010", 0x03));
        // Without a card in the slot the result is CARD_ERR_NOCARD.
        CardSlot.remove();
        assertEquals("onTransResult " + SPErrorCode.CARD_ERR_NOCARD.getCode(), transact(1, SMALL));
        // A card whose only AID is not stored gives EMV_TRY_AGAIN.
        CardSlot.insert(card("A0000000041010", "", ""));
        assertEquals("onTransResult " + SPErrorCode.EMV_TRY_AGAIN.getCode(), transact(1, SMALL));
        CardSlot.insert(card("A0000000031010", "", ""));
        // The stored Visa card with an empty amount is rejected as EMV_TRANSDATA_INVALID.
        assertEquals("onTransResult " + AidlErrorCode.EMV_TRANSDATA_INVALID.getCode(), transact(1, ""));
    }
}
