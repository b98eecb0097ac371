/*
 * Robolectric tests of PICCManager on a simulated type A contactless card that carries the same
 * applications as in ICCManagerTest. After detect and activate, the card info must report the UID,
 * SAK, ATS, ATQA and category that were passed to SimCard.contactless. The test then exchanges
 * APDUs and checks the raw framing, and expects errors after removal or for an unsupported card
 * type.
 */
package com.sunmi.api;

import static com.sunmi.api.ICCManagerTest.APPS;
import static com.sunmi.api.ICCManagerTest.FCI;
import static com.sunmi.api.ICCManagerTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sunmi.api.exception.CardException;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PICCManagerTest {
    private final PICCManager picc = PICCManager.getInstance();

    @After
    public void tearDown() {
        CardSlot.remove();
    }

    @Test
    public void contactlessCard() throws Exception {
        byte[] ats = ByteUtil.hexString2Bytes("0578807002");
        // The arguments are, in order: UID, SAK, ATQA, ATS, category and application data.
        CardSlot.insert(SimCard.contactless(ByteUtil.hexString2Bytes("04A1B2C3"), 0x20, new byte[]{0x00, 0x04}, ats, 'A', APPS));
        assertEquals(0, picc.detect(""));
        PICCManager.PiccCardInfo info = picc.active("");
        assertEquals("04A1B2C3", info.getUid());
        assertEquals(0x20, info.getSAK());
        assertEquals("0578807002", info.getATS());
        assertArrayEquals(new byte[]{0x00, 0x04}, info.getATQA());
        assertEquals('A', info.getCardCategory());

        // The structured exchange returns the same FCI as the contact card.
        assertEquals(FCI, ByteUtil.bytes2HexString(picc.apduExchange("", select("A0000000031010")).getOutdata()));
        // Raw (NISO) framing: the card's answer with its SW, then two zero bytes.
        byte[] t = picc.transmitApdu("", ByteUtil.hexString2Bytes("00A4040007A000000003101000"));
        assertEquals(FCI + "90000000", ByteUtil.bytes2HexString(t));
        // Unlike the contact card, the hex-string form keeps the status word: the read-record
        // command answers 6D00 (instruction not supported), and the select answers FCI followed by
        // 9000.
        assertEquals(Arrays.asList("6D00", FCI + "9000"),
                picc.transmitMultiApdus("", new ArrayList<>(Arrays.asList("00B2010C00", "00A4040007A0000000031010"))));
        // ioCtrl command 0 echoes its input.
        assertArrayEquals(new byte[]{9}, picc.ioCtrl("", 0, new byte[]{9}));

        picc.remove("");
        // After remove the carrier is off, so exchanges fail.
        Expect.code(CardException.CLS_HAL_ERR_CARRIEROFF, () -> picc.apduExchange("", select("A0000000031010")));
        // The ID "Mifare" is refused as a card type error for detect.
        Expect.code(CardException.CARD_TYPE_ERROR, () -> picc.detect("Mifare"));
    }

    @Test
    public void noCard() throws Exception {
        // With the slot empty, detect returns the no-card code instead of throwing, while active
        // throws that code.
        assertEquals(CardException.CLS_ERR_NOCARD, picc.detect(""));
        Expect.code(CardException.CLS_ERR_NOCARD, () -> picc.active(""));
    }
}
