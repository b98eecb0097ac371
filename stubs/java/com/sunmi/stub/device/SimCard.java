// Stand-in for a payment card put in the terminal's reader (contact or contactless, or a Mifare
// Classic / Mifare Plus memory card); the reader stand-in (ApiJni) and the EMV kernel stand-in read it.
package com.sunmi.stub.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A card. Public members:
 * contact(atr, tlvHex), contactless(uid, sak, atqa, ats, category, tlvHex): cards with data given as
 * TLV hex, where each 61 template is an application (4F AID, 50 label, 87 priority, other per-app
 * tags) and every other top-level tag is a record (5A, 57, 5F24, 8F, ...);
 * mifareClassic(uid, key): a 1K Mifare Classic card, every sector's key A and key B = key (6 bytes);
 * mifarePlus(uid, key): a Mifare Plus card, every sector's key = key (16 bytes);
 * isContact(), atr(), uid(), sak(), atqa(), ats(), category(), tlv();
 * apps(): each application's entries; records(): the record entries; record(tag): a record's value;
 * apdu(command): the card's answer (data || SW1 SW2): SELECT by AID (00 A4 04 00 Lc AID) gives the
 * FCI 6F { 84 AID, A5 { the application's other entries } } 9000 (the first AID that starts with
 * the name given), an unknown AID 6A82, any other command 6D00.
 */
public final class SimCard {
    private final boolean contact;
    private final byte[] atr;
    private final byte[] uid;
    private final int sak;
    private final byte[] atqa;
    private final byte[] ats;
    private final int category;
    private final String tlv;
    private final List<List<SimTlv>> apps = new ArrayList<>();
    private final List<SimTlv> records = new ArrayList<>();
    private final SimMifare mifare;

    private SimCard(boolean contact, byte[] atr, byte[] uid, int sak, byte[] atqa, byte[] ats,
                    int category, String tlv, SimMifare mifare) {
        this.contact = contact;
        this.atr = atr;
        this.uid = uid;
        this.sak = sak;
        this.atqa = atqa;
        this.ats = ats;
        this.category = category;
        this.tlv = tlv == null ? "" : tlv;
        this.mifare = mifare;
        for (SimTlv t : SimTlv.parse(this.tlv)) {
            if ("61".equals(t.tag)) {
                apps.add(SimTlv.parse(t.value));
            } else {
                records.add(t);
            }
        }
    }

    public static SimCard contact(byte[] atr, String tlvHex) {
        return new SimCard(true, atr, null, 0, null, null, 0, tlvHex, null);
    }

    public static SimCard contactless(byte[] uid, int sak, byte[] atqa, byte[] ats, int category, String tlvHex) {
        return new SimCard(false, null, uid, sak, atqa, ats == null ? new byte[0] : ats, category, tlvHex, null);
    }

    public static SimCard mifareClassic(byte[] uid, byte[] key) {
        byte[] atqa = {0x00, (byte) (uid.length == 4 ? 0x04 : 0x44)};
        return new SimCard(false, null, uid, 0x08, atqa, new byte[0], 'A', "",
                new SimMifare(uid, 0x08, atqa, key, false));
    }

    public static SimCard mifarePlus(byte[] uid, byte[] key) {
        byte[] atqa = {0x00, (byte) (uid.length == 4 ? 0x04 : 0x44)};
        return new SimCard(false, null, uid, 0x20, atqa, new byte[]{0x05, 0x75, 0x77, (byte) 0x80, 0x02}, 'A', "",
                new SimMifare(uid, 0x20, atqa, key, true));
    }

    public boolean isContact() {
        return contact;
    }

    public byte[] atr() {
        return atr;
    }

    public byte[] uid() {
        return uid;
    }

    public int sak() {
        return sak;
    }

    public byte[] atqa() {
        return atqa;
    }

    public byte[] ats() {
        return ats;
    }

    public int category() {
        return category;
    }

    public String tlv() {
        return tlv;
    }

    public List<List<SimTlv>> apps() {
        return apps;
    }

    public List<SimTlv> records() {
        return records;
    }

    public byte[] record(String tag) {
        return SimTlv.find(records, tag);
    }

    SimMifare mifare() {
        return mifare;
    }

    public byte[] apdu(byte[] command) {
        if (command.length < 5 || command[1] != (byte) 0xA4 || command[2] != 0x04) {
            return new byte[]{0x6D, 0x00};
        }
        // P2 is never read, so a SELECT for the next occurrence (P2 02) gets the first matching
        // application again in this stub, where an EMV card returns the next one.
        byte[] name = Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xFF)));
        for (List<SimTlv> app : apps) {
            byte[] aid = SimTlv.find(app, "4F");
            if (aid != null && aid.length >= name.length && Arrays.equals(name, Arrays.copyOf(aid, name.length))) {
                ByteArrayOutputStream a5 = new ByteArrayOutputStream();
                for (SimTlv t : app) {
                    if (!"4F".equals(t.tag)) {
                        a5.writeBytes(SimTlv.encode(t.tag, t.value));
                    }
                }
                ByteArrayOutputStream fci = new ByteArrayOutputStream();
                fci.writeBytes(SimTlv.encode("84", aid));
                fci.writeBytes(SimTlv.encode("A5", a5.toByteArray()));
                ByteArrayOutputStream rsp = new ByteArrayOutputStream();
                rsp.writeBytes(SimTlv.encode("6F", fci.toByteArray()));
                rsp.write(0x90);
                rsp.write(0x00);
                return rsp.toByteArray();
            }
        }
        return new byte[]{0x6A, (byte) 0x82};
    }
}
