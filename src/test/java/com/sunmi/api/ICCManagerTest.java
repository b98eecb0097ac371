/*
 * Robolectric tests of ICCManager against a simulated contact card in CardSlot, which is emptied
 * after each test. The contact test inserts a SimCard with an ATR and application data. It then
 * detects and activates the card, exchanges APDUs in structured, raw and hex-string forms, and
 * removes the card. APPS, FCI and select are also used by PICCManagerTest.
 */
package com.sunmi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sunmi.api.bean.CmdAPDU;
import com.sunmi.api.bean.ResAPDU;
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
public class ICCManagerTest {
    /**
     * Application data that the simulated card uses to answer SELECT commands.
     */
    static final String APPS = "610F4F07A0000000031010500456495341"
            + "61154F07A0000000041010500A4D415354455243415244";
    /**
     * The expected response body for selecting A0000000031010, without the status word.
     */
    static final String FCI = "6F118407A0000000031010A506500456495341";

    private final ICCManager icc = ICCManager.getInstance();

    /**
     * Builds a SELECT by name (CLA 00, INS A4, P1 04, P2 00) with the AID as data; Le 256 asks for
     * a response of up to the maximum length.
     */
    static CmdAPDU select(String aid) {
        CmdAPDU c = new CmdAPDU();
        c.setCommand(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00});
        c.setDataLen((short) (aid.length() / 2));
        c.setData(ByteUtil.hexString2Bytes(aid));
        c.setExpLen((short) 256);
        return c;
    }

    @After
    public void tearDown() {
        // The slot is static state, so a card left in it would carry over into the next test.
        CardSlot.remove();
    }

    @Test
    public void contactCard() throws Exception {
        byte[] atr = ByteUtil.hexString2Bytes("3B6800000073C84013009000");
        CardSlot.insert(SimCard.contact(atr, APPS));
        // detect returns 0 when a card is present.
        assertEquals(0, icc.detect(""));
        byte[] rsp = icc.active("");
        // active returns a fixed 256-byte buffer whose first byte is the ATR length, followed by
        // the ATR itself.
        assertEquals(256, rsp.length);
        assertArrayEquals(atr, Arrays.copyOfRange(rsp, 1, 1 + rsp[0]));

        ResAPDU r = icc.apduExchange("", select("A0000000031010"));
        assertEquals(FCI, ByteUtil.bytes2HexString(r.getOutdata()));
        assertEquals((byte) 0x90, r.getSwa());
        // One known AID and one unknown AID; the second gets status 6A82 and no data.
        ArrayList<CmdAPDU> cmds = new ArrayList<>(Arrays.asList(select("A000000004"), select("A0000000999999")));
        ArrayList<ResAPDU> rs = icc.multiApdusExchange("", cmds);
        // The bytes at offsets 15 to 24 of the first response are compared with the label text.
        assertEquals("MASTERCARD", new String(Arrays.copyOfRange(rs.get(0).getOutdata(), 15, 25)));
        assertEquals("6A82", ByteUtil.bytes2HexString(new byte[]{rs.get(1).getSwa(), rs.get(1).getSwb()}));

        // The raw form returns the response data followed by the status word.
        byte[] t = icc.transmitApdu("", ByteUtil.hexString2Bytes("00A4040007A000000003101000"));
        assertEquals(FCI + "9000", ByteUtil.bytes2HexString(t));
        ArrayList<String> hex = icc.transmitMultiApdus("", new ArrayList<>(Arrays.asList("00B2010C00", "00A4040007A0000000031010")));
        // The hex-string form carries data only, so the read-record command gives an empty string
        // and the select gives FCI.
        assertEquals(Arrays.asList("", FCI), hex);
        // ioCtrl command 0 echoes its input; command 7 is refused as unsupported.
        assertArrayEquals(new byte[]{1, 2, 3}, icc.ioCtrl("", 0, new byte[]{1, 2, 3}));
        Expect.code(CardException.CLS_HAL_ERR_NOTSURPORT, () -> icc.ioCtrl("", 7, new byte[1]));

        icc.remove("");
        // After remove, an exchange fails with a step error.
        Expect.code(CardException.SMC_HAL_ERR_STEP, () -> icc.apduExchange("", select("A0000000031010")));
    }

    @Test
    public void noCardAndUnknownId() throws Exception {
        assertEquals(CardException.CLS_ERR_NOCARD, icc.detect(""));
        Expect.code(CardException.CLS_ERR_NOCARD, () -> icc.active(""));
        Expect.code(CardException.CLS_ERR_NOCARD, () -> icc.apduExchange("", select("A0")));
        // The ID "SIM" is refused as a card type error.
        Expect.code(CardException.CARD_TYPE_ERROR, () -> icc.active("SIM"));
    }
}
