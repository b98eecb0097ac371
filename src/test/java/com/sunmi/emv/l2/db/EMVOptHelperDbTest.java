/*
 * Robolectric tests of EMVOptHelper's database operations on AIDs, CAPKs, terminal parameters and
 * DRL entries. Records are given as TLV hex or as beans. Each test inserts, updates by key,
 * queries, deletes and clears, checking that an update replaces the row instead of adding one and
 * that records or keys that are empty or missing are refused. setUp clears the AID, CAPK and DRL
 * tables because the database persists between tests, and terminal parameters are kept as a single
 * row.
 */
package com.sunmi.emv.l2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sunmi.emv.l2.db.table.AID;
import com.sunmi.emv.l2.db.table.DRL;
import com.sunmi.emv.l2.db.table.TermParam;
import com.sunmi.emv.l2.emv.EMVOptHelper;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.bean.DrlV2;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMVOptHelperDbTest {
    /**
     * An AID record: 9F06 holds the AID and 9F09 the application version; DFC10B is the field that
     * the list test changes.
     */
    private static final String VISA = "9F0607A0000000031010DF0101009F09020140DFC10B0100";
    /**
     * A CAPK record keyed by the RID in 9F06 and the index 01 in 9F22; DF05 is the field that the
     * update test changes.
     */
    private static final String CAPK = "9F0605A0000000039F220101DF0503251231DF060101DF070101"
            + "DF0203C69603DF040103DF0314" + "00112233445566778899AABBCCDDEEFF00112233";
    private EMVOptHelper helper;

    @Before
    public void setUp() {
        ContextUtil.init(RuntimeEnvironment.getApplication());
        helper = new EMVOptHelper();
        // The database helper is a process-wide singleton, so each test starts from empty tables.
        helper.clearAid();
        helper.clearCapk();
        helper.clearDRL();
    }

    @Test
    public void aidIsStoredUpdatedQueriedAndDeleted() {
        // clearAid returns false when there is nothing to delete.
        assertFalse(helper.clearAid());
        assertTrue(helper.insertOrUpdateAid(VISA));
        // The same AID with a different 9F09 updates the existing row, so the count stays at 1.
        assertTrue(helper.insertOrUpdateAid(VISA.replace("9F09020140", "9F0902008C")));
        assertEquals(1, helper.queryAllAid().size());
        assertEquals("008C", helper.queryAid("A0000000031010").aid_9F09);
        assertTrue(helper.insertOrUpdateAid("9F0607A0000000041010DFC10B0100"));
        // Type 0 lists AIDs as TLV hex; the first entry is the first AID inserted and carries its
        // updated 9F09.
        List<String> hex = helper.queryAllAidOrCapk(0);
        assertEquals(2, hex.size());
        assertTrue(hex.get(0).startsWith("9F0607A0000000031010DF0101009F0902008C"));
        assertTrue(helper.deleteAid("A0000000031010"));
        // An empty AID deletes nothing.
        assertFalse(helper.deleteAid(""));
        assertNull(helper.queryAid("A0000000031010"));
        assertTrue(helper.clearAid());
        assertTrue(helper.queryAllAidOrCapk(0).isEmpty());
        // A record with no 9F06 is refused.
        assertFalse(helper.insertOrUpdateAid("DF010100"));
    }

    @Test
    public void listDefaultsKernelIdByDfc10b() {
        // DFC10B 01 (contact only) gets kernel ID 00; 00 (both) gets the one mapped from the AID.
        assertTrue(helper.insertOrUpdateAidList(Arrays.asList(VISA.replace("DFC10B0100", "DFC10B0101"),
                "9F0607A0000000041010")));
        AID contact = helper.queryAid("A0000000031010");
        // The contact-only AID gets kernel ID 00, and its DFC10A reads 03.
        assertEquals("00", contact.aid_DFC10C);
        assertEquals("03", contact.aid_DFC10A);
        AID both = helper.queryAid("A0000000041010");
        // The entry given only its AID defaults DFC10B to 00 and gets kernel ID 02 from its AID.
        assertEquals("00", both.aid_DFC10B);
        assertEquals("02", both.aid_DFC10C);
    }

    @Test
    public void capkIsStoredQueriedAndDeleted() {
        assertTrue(helper.insertOrUpdateCapk(CAPK));
        // The same RID and index update the row in place, and the new DF05 is read back.
        assertTrue(helper.insertOrUpdateCapk(CAPK.replace("DF0503251231", "DF0503261231")));
        assertEquals("261231", helper.queryCapk("A000000003", "01").capk_DF05);
        // Type 1 lists CAPKs.
        assertEquals(1, helper.queryAllAidOrCapk(1).size());
        // A CAPK with no index is refused, and an empty index deletes nothing.
        assertFalse(helper.insertOrUpdateCapk("9F0605A000000003"));
        assertFalse(helper.deleteCapk("A000000003", ""));
        assertTrue(helper.deleteCapk("A000000003", "01"));
        assertNull(helper.queryCapk("A000000003", "01"));
        assertTrue(helper.insertOrUpdateCapk(CAPK));
        assertTrue(helper.clearCapk());
        assertTrue(helper.queryAllCapk().isEmpty());
        // Type 2 also returns an empty list once the table is cleared.
        assertTrue(helper.queryAllAidOrCapk(2).isEmpty());
    }

    @Test
    public void termParamV2IsStoredAsOneRowAndReadBack() {
        EmvTermParamV2 v2 = new EmvTermParamV2();
        v2.countryCode = "0840";
        v2.capability = "E0F0C8";
        v2.forceOnline = true;
        // An empty currency code is saved here, to check what is read back later.
        v2.currencyCode = "";
        // The conversion maps countryCode to tag9F1A and capability to tag9F33.
        EmvTermParam v1 = TermParam.emvTermParamV2ToEmvTermParam(v2);
        assertEquals("0840", v1.tag9F1A);
        assertTrue(v1.forceOnline);
        assertTrue(helper.insertOrUpdateTermParam(v1));
        v1.tag9F33 = "E0F8C8";
        assertTrue(helper.insertOrUpdateTermParam(v1));
        EmvTermParamV2 back = TermParam.toEmvTermParamV2(helper.queryTermParam());
        assertEquals("0840", back.countryCode);
        assertEquals("E0F8C8", back.capability);
        // The empty currency code comes back as 0156.
        assertEquals("0156", back.currencyCode);
        assertTrue(back.forceOnline);
        assertFalse(back.bypassPin);
        // Two saves left exactly one row in TermParam.
        assertEquals(1, DBBusiness.instance().getDatabase()
                .compileStatement("select count(*) from TermParam").simpleQueryForLong());
    }

    @Test
    public void drlIsStoredByProgramIdAndDeleted() {
        DrlV2 drl = new DrlV2();
        drl.programID = new byte[]{0x01, 0x02};
        // Six-byte BCD amounts; the row stores the digits without leading zeros, so 00 00 00 02 00
        // 00 reads as 20000.
        drl.cvmLmt = new byte[]{0, 0, 0, 0x01, 0x50, 0};
        drl.cvmLmtActivate = true;
        assertTrue(helper.insertOrUpdateDRL(drl));
        drl.cvmLmt = new byte[]{0, 0, 0, 0x02, 0, 0};
        // The same programID updates the row instead of adding one.
        assertTrue(helper.insertOrUpdateDRL(drl));
        List<DRL> all = helper.queryAllDRL();
        assertEquals(1, all.size());
        assertEquals("20000", all.get(0).drl_DF21);
        // The activation flag is stored as the text "true".
        assertEquals("true", all.get(0).drl_DF21_activate);
        // A program ID with no row deletes nothing, while "0102", the hex of programID, removes
        // the entry.
        assertFalse(helper.deleteDRL("FFFF"));
        assertTrue(helper.deleteDRL("0102"));
        // The table is already empty, so clearing it returns false.
        assertFalse(helper.clearDRL());
    }
}
