package com.sunmi.emv.l2.emv.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.emv.EMVOptHelperV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.stub.device.CardSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Which application and which contact helper a transaction runs with. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectionTest extends ContactTestBase {

    @Test
    public void theAppChoosesAmongSeveralApplications() throws Exception {
        // Visa: a preferred name in ISO 8859-1 (code table 01) and issuer discretionary data.
        String name = ByteUtil.bytes2HexString("Visa Cr\u00e9dit".getBytes(StandardCharsets.ISO_8859_1));
        String preferred = tlv("9F12", name) + tlv("9F11", "01") + tlv("BF0C", "9F4D020B0A");
        // Mastercard has priority 1 and Visa 2, so Mastercard is offered first.
        CardSlot.insert(card(app(VISA, "VISA", 2, preferred) + app(MC, "MASTERCARD", 1, ""), "1F00", ""));
        List<EMVCandidateV2> offered = new ArrayList<>();
        answers.put("onWaitAppSelect", a -> {
            // Unchecked cast: the first argument is the candidate list.
            offered.addAll((List<EMVCandidateV2>) a[0]);
            // Index 1 is Visa, the second in the offered order.
            splitter.importAppSelect(1);
        });
        // 1.00 is under the 50.00 floor limit.
        assertEquals(1, transact(2, "100", "00"));
        assertEquals("onWaitAppSelect [" + MC + ", " + VISA + "] true", calls.get(0));
        assertEquals("onAppFinalSelect " + VISA, calls.get(1));
        EMVCandidateV2 mc = offered.get(0);
        EMVCandidateV2 visa = offered.get(1);
        // Without 9F12, the name falls back to the label and the preferred name stays empty;
        // kernel types are 2 for Mastercard and 3 for Visa.
        assertEquals(List.of(0, "MASTERCARD", "MASTERCARD", "", "", 1, 2), List.of(mc.index, mc.appLabel,
                mc.appName, mc.appPreName, mc.issDiscrData, (int) mc.priority, (int) mc.kernelType));
        assertEquals(List.of(1, "VISA", "Visa Cr\u00e9dit", "Visa Cr\u00e9dit", "9F4D020B0A", 2, 3),
                List.of(visa.index, visa.appLabel, visa.appName, visa.appPreName, visa.issDiscrData,
                        (int) visa.priority, (int) visa.kernelType));

        answers.put("onWaitAppSelect", a -> splitter.importAppSelect(2));
        // With two candidates, index 2 is out of range (-5010), and no application is selected.
        assertEquals(-5010, transact(2, "100", "00"));
        assertEquals(List.of("onWaitAppSelect [" + MC + ", " + VISA + "] true",
                "onTransResult -5010 Invalid application index"), calls);
    }

    @Test
    public void mastercardAndAeCardsRunTheirOwnQuickChipRules() throws Exception {
        splitter.setQuickChip(true);
        // Amounts are in minor units: 100.00 is under 20000 and the twelve-digit amount below is
        // above it.
        splitter.setNoSignatureOrPINThreshold(20000);
        // Quick chip: Mastercard (DF817D 02) hands online PIN back to the kernel without the PIN pad.
        CardSlot.insert(card(MC, "4203"));
        // No onRequestShowPinPad appears, although the card's CVM rule is online PIN.
        assertEquals(0, transact(2, "10000", "00"));
        assertEquals(List.of("onWaitAppSelect [" + MC + "] true", "onAppFinalSelect " + MC,
                "onConfirmCardNo " + PAN, "onOnlineProc", "onTransResult 0 null"), calls);
        assertEquals("02", EMVOptHelperV2.readTlvValue(64, 0, "DF817D").get("DF817D"));

        // AE (DF817D 04) skips online PIN up to the threshold and says so in the TVR ...
        CardSlot.insert(card(AE + "0801", "4203"));
        assertEquals(0, transact(2, "10000", "00"));
        assertFalse(calls.toString(), calls.toString().contains("onRequestShowPinPad"));
        assertEquals("04", EMVOptHelperV2.readTlvValue(64, 0, "DF817D").get("DF817D"));
        // Checks bit 0x04 of the third TVR byte.
        assertEquals(0x04, ByteUtil.hexString2Bytes(EMVOptHelperV2.readTlvValue(64, 0, "95").get("95"))[2] & 0x04);
        // ... and asks for it above, up to the twelve digits that 9F02 holds.
        assertEquals(0, transact(2, "300000000000", "00"));
        assertTrue(calls.toString(), calls.contains("onRequestShowPinPad 0 -1") && calls.contains("onOnlineProc"));

        // Other cards (DF817D 03) keep the standard rules: online PIN is asked for.
        CardSlot.insert(card(VISA, "4203"));
        assertEquals(0, transact(2, "10000", "00"));
        assertTrue(calls.toString(), calls.contains("onRequestShowPinPad 0 -1"));
    }
}
