/*
 * Robolectric tests of PICCManager's Mifare Classic and Mifare Plus commands against simulated
 * cards in CardSlot. The Classic test authenticates a sector, writes and reads a data block, then
 * runs increment, decrement, restore and transfer on a value block, checking each stored value.
 * The Plus test writes and reads a block with its key, changes that key, and checks that only the
 * new key works afterwards.
 */
package com.sunmi.api;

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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MifareTest {
    private final PICCManager picc = PICCManager.getInstance();

    @After
    public void tearDown() {
        CardSlot.remove();
    }

    /**
     * Reads a block and keeps its first four bytes, which in the value-block layout hold the value
     * in little-endian order.
     */
    private String value(int block) throws Exception {
        return ByteUtil.bytes2HexString(Arrays.copyOf(picc.mifareReadBlock(block), 4));
    }

    @Test
    public void classic() throws Exception {
        byte[] key = ByteUtil.hexString2Bytes("A0A1A2A3A4A5");
        CardSlot.insert(SimCard.mifareClassic(ByteUtil.hexString2Bytes("11223344"), key));
        PICCManager.PiccCardInfo info = picc.active("");
        assertEquals(0x08, info.getSAK());
        // Reading before any authentication fails.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_AUTHEN, () -> picc.mifareReadBlock(4));
        // A key that does not match the card's key fails authentication.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_AUTHE_FAIL, () -> picc.mifareAuth(info.getUid(), 0, 4, new byte[6]));
        // Block 64 is rejected as an invalid parameter.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_INVAILD_PARAM, () -> picc.mifareAuth(info.getUid(), 0, 64, key));
        // Key type 1 with the card's key authenticates the sector of block 4; the commands on
        // blocks 4 to 6 below rely on this.
        picc.mifareAuth(info.getUid(), 1, 4, key);

        byte[] data = ByteUtil.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
        picc.mifareWriteBlock(4, data);
        assertArrayEquals(data, picc.mifareReadBlock(4));
        // Block 4 holds plain data, not a value block, so increment is refused.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_NACK, () -> picc.mifareIncValue(4, new byte[]{1, 0, 0, 0}));

        // Writes a value block holding 100 (0x64): the value, its bitwise inverse, the value
        // again, then the address bytes.
        picc.mifareWriteBlock(5, ByteUtil.hexString2Bytes("640000009BFFFFFF6400000005FA05FA"));
        // 100 + 10 = 110 = 0x6E; the result stays in the transfer buffer until transfer writes it
        // to block 5.
        picc.mifareIncValue(5, new byte[]{10, 0, 0, 0});
        picc.mifareTransfer(5);
        assertEquals("6E000000", value(5));
        // Block 5 now holds 110; 110 - 6 = 104 = 0x68, which is written to block 6.
        picc.mifareDecValue(5, new byte[]{6, 0, 0, 0});
        picc.mifareTransfer(6);
        assertEquals("68000000", value(6));
        // Restore loads the 110 from block 5 back into the buffer, and transfer copies it to block
        // 4.
        picc.mifareRestore(5);
        picc.mifareTransfer(4);
        assertEquals("6E000000", value(4));
        // A second transfer with no new increment, decrement or restore is refused.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_NACK, () -> picc.mifareTransfer(4));
    }

    @Test
    public void plus() throws Exception {
        byte[] key = ByteUtil.hexString2Bytes("000102030405060708090A0B0C0D0E0F");
        byte[] newKey = ByteUtil.hexString2Bytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
        // The Plus card has a seven-byte UID and a 16-byte key.
        CardSlot.insert(SimCard.mifarePlus(ByteUtil.hexString2Bytes("04112233445566"), key));
        picc.active("");
        byte[] data = ByteUtil.hexString2Bytes("0102030405060708090A0B0C0D0E0F10");
        picc.mifarePlusWriteBlock(8, key, data);
        assertArrayEquals(data, picc.mifarePlusReadBlock(8, key));
        // Changing the key returns an empty response.
        assertEquals(0, picc.mifarePlusChangeBlockKey(8, key, newKey).length);
        // After the change the old key fails and the new key reads the same data.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_AUTHE_FAIL, () -> picc.mifarePlusReadBlock(8, key));
        assertArrayEquals(data, picc.mifarePlusReadBlock(8, newKey));
        // A Classic read of the Plus block is refused.
        Expect.code(CardException.PHILIPS_MIFARE_ERR_NACK, () -> picc.mifareReadBlock(8));
    }
}
