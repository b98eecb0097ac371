/*
 * Each test puts a simulated contact card in the slot, with the CVM code chosen by the second
 * argument of card(). It registers answers only for the callbacks it needs to steer, then runs
 * transact. It checks the result code, the exact ordered list of recorded callbacks, and kernel
 * TLV data read back through EMVOptHelperV2. Preferences in emv_l2_config and terminal parameters
 * written to the kernel change the flow, so the tests set them before the transaction starts.
 */
package com.sunmi.emv.l2.emv.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.emv.EMVKernelUtil;
import com.sunmi.emv.l2.emv.EMVOptHelperV2;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.kernel.PinEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Contact transactions with one application, each CVM, online and offline; magnetic stripe. */
@RunWith(RobolectricTestRunner.class)
public class ContactTransactionTest extends ContactTestBase {

    @Test
    public void onlinePinWithHooksAndSredIsApprovedByTheIssuer() throws Exception {
        // Turning on the terminal-risk-management and pre-first-GenAC hooks adds
        // onTermRiskManagement and onPreFirstGenAC to the call list. With sred on, the confirmed
        // card number arrives masked, unlike the plain PAN in the other tests.
        reserved("{\"sred\":true,\"termRiskManagement\":true,\"preFirstGenAC\":true}");
        CardSlot.insert(card(VISA, "4203")); // online PIN, when the terminal supports it
        // The issuer approves (8A "00"), authenticates (91) and sends a script (72, identifier 01).
        answers.put("onOnlineProc", a -> splitter.importOnlineProcStatus(0, new String[]{"8A", "91", "72"},
                new String[]{"3030", "11223344556677880000", "9F180400000001" + "86058424000000"}, out55));
        // Result 0 here comes with onOnlineProc in the list, so the approval went through the host
        // answer registered above.
        assertEquals(0, transact(2, "10000", "00"));
        assertEquals(List.of("onWaitAppSelect [" + VISA + "] true", "onAppFinalSelect " + VISA,
                "onConfirmCardNo 476173******0010", "onTermRiskManagement", "onRequestShowPinPad 0 -1",
                "onPreFirstGenAC", "onOnlineProc", "onTransResult 0 null"), calls);
        // onCardDataExchangeComplete comes from its own thread, and may follow the result.
        for (int i = 0; i < 100 && exchangeComplete.get() == 0; i++) {
            // Up to 100 polls of 10 ms give the separate thread about one second before the count
            // is checked.
            Thread.sleep(10);
        }
        // Exactly one call is expected: a second call from another thread would make this 2.
        assertEquals(1, exchangeComplete.get());
        // The kernel still holds the full PAN even though onConfirmCardNo showed it masked.
        assertEquals(PAN, EMVOptHelperV2.getCardNo());
        // The second GENERATE AC took the issuer's answer: a TC, and the 55 data for the host.
        assertEquals("40", EMVOptHelperV2.readTlvValue(64, 0, "9F27").get("9F27"));
        // out55 is the buffer passed to importOnlineProcStatus, which the splitter fills with the
        // field 55 TLVs.
        String f55 = ByteUtil.bytes2HexString(out55);
        // 9F26 with length 08 leads the data. 9F27 is 40 (the TC), and 8A carries the issuer's
        // 3030. 9F5B holds the result for script identifier 00000001 from tag 72.
        assertTrue(f55, f55.startsWith("9F2608") && f55.contains("9F270140") && f55.contains("8A023030")
                && f55.contains("9F5B052000000001"));
    }

    @Test
    public void signatureThenTheIssuerDeclines() throws Exception {
        CardSlot.insert(card(VISA, "1E03")); // signature
        // 3035 is the ASCII response code "05", so the issuer does not approve.
        answers.put("onOnlineProc", a -> online("3035"));
        // Without the online-result option, an online decline surfaces as code 4 with the text
        // "Unknown error".
        assertEquals(4, transact(2, "10000", "00"));
        assertEquals(List.of("onWaitAppSelect [" + VISA + "] true", "onAppFinalSelect " + VISA,
                "onConfirmCardNo " + PAN, "onRequestSignature", "onOnlineProc", "onTransResult 4 Unknown error"),
                calls);
        // 9F27 of 00 means the card returned an AAC, so the card side of the decline is already
        // done.
        assertEquals("00", EMVOptHelperV2.readTlvValue(64, 0, "9F27").get("9F27"));

        // With the online result option the decline is reported as such.
        RuntimeEnvironment.getApplication().getSharedPreferences("emv_l2_config", Context.MODE_PRIVATE).edit()
                .putBoolean("optOnlineRes", true).commit();
        // commit() writes the preference synchronously, so this second transaction already reads
        // optOnlineRes and reports 6.
        assertEquals(6, transact(2, "10000", "00"));
        assertEquals("onTransResult 6 Online Denial", calls.get(calls.size() - 1));
    }

    @Test
    public void offlinePinRetriedUnderTheFloorLimitIsApprovedOffline() throws Exception {
        CardSlot.insert(card(VISA, "0100")); // plaintext offline PIN
        // a[1] is the remaining-tries count. The first prompt passes -1, so "1111" is entered and
        // fails. The retry prompt passes 2, so "1234" is entered.
        answers.put("onRequestShowPinPad", a -> {
            PinEntry.enter((Integer) a[1] < 0 ? "1111" : "1234");
            splitter.importPinInputStatus(1, 0);
        });
        // An amount of "100" stays under the floor limit, so the flow approves offline (result 1)
        // without calling onOnlineProc.
        assertEquals(1, transact(2, "100", "00"));
        assertEquals(List.of("onWaitAppSelect [" + VISA + "] true", "onAppFinalSelect " + VISA,
                "onConfirmCardNo " + PAN, "onRequestShowPinPad 1 -1", "onRequestShowPinPad 1 2",
                "onTransResult 1 offline approval"), calls);
        // One wrong PIN has been counted against the card, leaving 2 tries in the SP manager.
        assertEquals(2, spManager.getRemainTime());
        assertEquals("40", EMVOptHelperV2.readTlvValue(64, 0, "9F27").get("9F27"));
    }

    @Test
    public void cardholderCertificateIsVerifiedByTheApp() throws Exception {
        EmvTermParam param = new EmvTermParam();
        // Writing 9F33 before the card is inserted is what lets the kernel take this CVM; the card
        // data alone is not enough.
        param.tag9F33 = "E0F9C8"; // also cardholder certificate verification
        EMVKernelUtil.writeTermParamToKernel(param);
        // 9F61 must hold the ASCII bytes of the ID, which onCertVerify hands back as text.
        String id = ByteUtil.bytes2HexString("110101199001011234".getBytes());
        CardSlot.insert(card(app(VISA, "CARD", 1, ""), "2000", tlv("9F61", id) + tlv("9F62", "01")));
        assertEquals(1, transact(2, "100", "00"));
        // The certificate check is the fourth recorded call, after selection, final selection and
        // card number. Its info is the decoded 9F61 text.
        assertEquals("onCertVerify 536911873 110101199001011234", calls.get(3));
        // The offline approval follows the certificate answer directly, with no PIN or online step
        // between.
        assertEquals("onTransResult 1 offline approval", calls.get(4));
    }

    @Test
    public void magneticStripeAsksForOnlinePinAndEnds() throws Exception {
        // No card is inserted for this flow; only the online PIN prompt is expected before result
        // 0.
        assertEquals(0, transact(1, "10000", "00"));
        assertEquals(List.of("onRequestShowPinPad 0 -1", "onTransResult 0 null"), calls);
    }
}
