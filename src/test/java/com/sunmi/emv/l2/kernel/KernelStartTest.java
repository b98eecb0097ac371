/*
 * setUp rewrites the AID and CAPK tables through EMVOptHelper and drops the Emvl2Splitter
 * singleton. That way each test's first getInstance() loads a known database into the native
 * kernel. The tests then drive L2EmvManager directly: final select, init, read, restrictions or
 * data authentication, always in that order. They inspect the kernel through candidate lists from
 * EmvManagerWrapper and TLV reads from EMVOptHelperV2 and EMVKernelUtil. Splitter methods are
 * checked to reach both the database and the kernel. Preferences in emv_l2_config are written with
 * commit() before the call they must affect.
 */
package com.sunmi.emv.l2.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sunmi.api.SingletonManager;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.basic.Basicl2Splitter;
import com.sunmi.emv.l2.c.L2EmvManager;
import com.sunmi.emv.l2.c.bean.Emv_CandList;
import com.sunmi.emv.l2.emv.EMVKernelUtil;
import com.sunmi.emv.l2.emv.EMVOptHelper;
import com.sunmi.emv.l2.emv.EMVOptHelperV2;
import com.sunmi.emv.l2.emv.Emvl2Splitter;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The EMV layer's start and what it loads into the kernel library. */
@RunWith(RobolectricTestRunner.class)
public class KernelStartTest {
    private static final String VISA = "A0000000031010";
    private static final String MC = "A0000000041010";
    /**
     * RID A000000003 with index 01, modulus C69603 and exponent 03. DF03 holds 0x14 = 20 bytes.
     * The CapkV2 built later for A000000004 copies this modulus and exponent.
     */
    private static final String CAPK = "9F0605A0000000039F220101DF0503251231DF060101DF070101"
            + "DF0203C69603DF040103DF031400112233445566778899AABBCCDDEEFF00112233";
    /** Visa (priority 2) and Mastercard (priority 1) apps, SDA with CAPK index 01, a PAN. */
    private static final String CARD = "61124F07" + VISA + "500456495341870102"
            + "61124F07" + MC + "50044D415354870101" + "82024000" + "8F0101" + "5A085413330089010434";
    /**
     * Used both to seed the tables and to check what splitter calls wrote to them.
     */
    private EMVOptHelper db;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Points the app's native library directory at the JVM's java.library.path so the kernel
        // library can be loaded.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ContextUtil.init(app);
        // Each test starts the EMV layer afresh on a known database.
        SingletonManager.removeObjectInstance(Emvl2Splitter.class);
        db = new EMVOptHelper();
        db.clearAid();
        db.clearCapk();
        // 9F09, the terminal's application version, is 0140 for Visa and 0002 for Mastercard.
        db.insertOrUpdateAid("9F0607" + VISA + "DF0101009F09020140DFC10B0100");
        db.insertOrUpdateAid("9F0607" + MC + "DF0101009F09020002DFC10B0100");
        db.insertOrUpdateCapk(CAPK);
        // The card goes in before any test starts the layer, so candidate lists can be built at
        // once.
        CardSlot.insert(SimCard.contact(new byte[]{0x3B, 0x00}, CARD));
    }

    @Test
    public void startLoadsTheDatabaseIntoTheKernelOnce() {
        Emvl2Splitter splitter = Emvl2Splitter.getInstance();
        EMVKernelUtil.writeTermParamToKernel(new EmvTermParam());
        // The kernel orders candidates by priority tag 87: MC has 01 and VISA 02, so MC comes
        // first.
        assertEquals(List.of(MC, VISA), candidates(2));
        assertEquals("0200000000", tvrAfterDataAuth(VISA));

        // The database changes, but a second getInstance() does not start the layer again.
        db.clearAid();
        // Same object, and the list is unchanged after clearAid on the database: the load ran only
        // once.
        assertSame(splitter, Emvl2Splitter.getInstance());
        assertEquals(List.of(MC, VISA), candidates(2));
    }

    @Test
    public void seededAidsCarryTheTerminalsApplicationVersion() {
        // An empty AID table is what triggers the seeding below.
        db.clearAid();
        RuntimeEnvironment.getApplication().getSharedPreferences("emv_l2_config", Context.MODE_PRIVATE).edit()
                .putBoolean("downloadAidParamAll", true).commit();
        Emvl2Splitter.getInstance(); // seeds the empty table, JCB A0000000651010 with version 0200
        String jcb = "A0000000651010";
        // The card's application version 9F08 is 0096, against the seeded terminal version 0200.
        CardSlot.insert(SimCard.contact(new byte[]{0x3B, 0x00}, "61104F07" + jcb + "50024A43870101" + "9F08020096"));
        L2EmvManager kernel = L2EmvManager.getInstance();
        kernel.emvAppFinalSel(candidates(2).indexOf(jcb));
        kernel.emvInitApp();
        kernel.emvReadAppData();
        // Processing restrictions is the step that compares the two versions, so it must follow
        // reading the application data.
        kernel.emvProcRestric();
        // Byte 2 bit 0x80 of the TVR is "different application versions", set because 0096 ≠ 0200.
        assertEquals("0080000000", EMVOptHelperV2.readTlvValue(64, 0, "95").get("95"));
    }

    @Test
    public void aidAndCapkChangesReachDatabaseAndKernel() {
        Emvl2Splitter splitter = Emvl2Splitter.getInstance();
        EMVKernelUtil.writeTermParamToKernel(new EmvTermParam());
        // A return of 0 from deleteAid, checked against both the database and the kernel's list.
        assertEquals(0, splitter.deleteAid(MC));
        assertNull(db.queryAid(MC));
        assertEquals(List.of(VISA), candidates(2));
        AidV2 aid = new AidV2();
        // Only the AID is set; the rest keeps AidV2 defaults.
        aid.aid = ByteUtil.hexString2Bytes(MC);
        // The AID parameters are downloaded too, and the AID still reaches the kernel's list.
        RuntimeEnvironment.getApplication().getSharedPreferences("emv_l2_config", Context.MODE_PRIVATE).edit()
                .putBoolean("downloadAidParam", true).commit();
        // Even with downloadAidParam on, the AID reaches the database and the kernel list.
        assertEquals(0, splitter.addAid(aid));
        assertNotNull(db.queryAid(MC));
        assertEquals(List.of(MC, VISA), candidates(2));
        // clearAid empties both the database and the kernel list.
        assertEquals(0, splitter.clearAid());
        assertTrue(db.queryAllAid().isEmpty());
        assertEquals(List.of(), candidates(2));

        // SDA of the Mastercard app needs the CAPK A000000004 / 01.
        splitter.addAid(aid);
        // Only the Visa RID A000000003 has a CAPK, so SDA of the Mastercard app fails and 0x40
        // joins the 02 in TVR byte 1.
        assertEquals("4200000000", tvrAfterDataAuth(MC));
        CapkV2 capk = new CapkV2();
        capk.rid = ByteUtil.hexString2Bytes("A000000004");
        capk.index = 1;
        capk.modul = ByteUtil.hexString2Bytes("C69603");
        capk.exponent = new byte[]{3};
        capk.expDate = ByteUtil.hexString2Bytes("301231");
        // addCapk writes to the database and the kernel at once, so the next data authentication
        // succeeds.
        assertEquals(0, splitter.addCapk(capk));
        assertNotNull(db.queryCapk("A000000004", "01"));
        assertEquals("0200000000", tvrAfterDataAuth(MC));
        // Deleting the key brings back the SDA failure.
        assertEquals(0, splitter.deleteCapk("A000000004", "01"));
        assertNull(db.queryCapk("A000000004", "01"));
        assertEquals("4200000000", tvrAfterDataAuth(MC));
        // The key is added back so clearCapk has something to remove.
        splitter.addCapk(capk);
        assertEquals(0, splitter.clearCapk());
        assertTrue(db.queryAllCapk().isEmpty());
        assertEquals("4200000000", tvrAfterDataAuth(MC));
    }

    @Test
    public void terminalParametersAndConfigurationBitsReachTheKernel() throws Exception {
        Emvl2Splitter splitter = Emvl2Splitter.getInstance();
        EmvTermParam param = new EmvTermParam();
        param.tag9F1A = "0840";
        param.tag9F33 = "E0B8C8";
        param.tag9F35 = "14";
        assertEquals(0, EMVKernelUtil.writeTermParamToKernel(param));
        // The 256 is the buffer size and 0 the store read.
        Map<String, String> tags = EMVOptHelperV2.readTlvValue(256, 0, "9F1A", "9F33", "9F35", "9F40");
        // The TreeMap sorts the keys so the string compares stably. 9F40, not set in param, reads
        // back F000F0A001.
        assertEquals("{9F1A=0840, 9F33=E0B8C8, 9F35=14, 9F40=F000F0A001}", new TreeMap<>(tags).toString());

        // A transaction's start writes DF816E from the preferences (here it ends at once: no card).
        RuntimeEnvironment.getApplication().getSharedPreferences("emv_l2_config", Context.MODE_PRIVATE).edit()
                .putBoolean("supportEP", true).putBoolean("supportDrl", true)
                .putString("kernelsforCertEP", "0102A0FF").commit();
        // All 14 bytes start as FF, so every bit the transaction start clears shows up in the
        // expected value.
        EMVKernelUtil.setKernelData(0, new String[]{"DF816E"}, new String[]{"FFFFFFFFFFFFFFFFFFFFFFFFFFFF"});
        // With no card in the slot, the transaction ends right after its start has written DF816E.
        CardSlot.remove();
        CountDownLatch done = new CountDownLatch(1);
        Bundle trans = new Bundle();
        trans.putString("amount", "100");
        trans.putString("transType", "00");
        trans.putInt("flowType", 1);
        trans.putInt("cardType", 2);
        // The proxy listener returns null for every callback and only counts down on
        // onTransResult.
        splitter.transactProcess(trans, (EMVListenerV2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EMVListenerV2.class}, (p, m, a) -> {
                    if (m.getName().equals("onTransResult")) {
                        done.countDown();
                    }
                    return null;
                }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Byte 0: manual select, POI, auto-run, certified EP off, EP on; byte 1: DRL on; byte 3:
        // QUICS, 4: DPAS options, 5: manual select ex, 6: speed-ups off; 7-10: kernels for
        // certified EP; 11-13: AE 4.1, DEDS, read balance, CT-DPAS options off.
        assertEquals("63FFFF7F077FF80102A0FF7F3F1F", EMVOptHelperV2.readTlvValue(256, 0, "DF816E").get("DF816E"));
    }

    @Test
    public void kernelTlvDataIsReadBackPerOpCode() {
        Emvl2Splitter.getInstance();
        // 200 bytes and 300 bytes, long enough to need the two long-length forms below.
        String longValue = "AB".repeat(200);
        String longer = "CD".repeat(300);
        assertEquals(0, EMVKernelUtil.setKernelData(0, new String[]{"9F1C", "DF8108", "DF8109"},
                new String[]{"3132333435363738", longValue, longer}).getCode());
        // Store 2 gets its own 9F1C without touching store 0.
        assertEquals(0, EMVKernelUtil.setKernelData(2, new String[]{"9F1C"}, new String[]{"3939"}).getCode());
        // The lengths are encoded as 08, then 81C8 (200 = 0xC8), then 82012C (300 = 0x012C). The
        // absent 5F57 adds nothing to the output.
        assertEquals("9F1C083132333435363738DF810881C8" + longValue + "DF810982012C" + longer,
                ByteUtil.bytes2HexString(EMVKernelUtil.readKernelData(0,
                        new String[]{"9F1C", "5F57", "DF8108", "DF8109"}).getT()));
        // Store 2 returns its own value 3939, not store 0's.
        assertEquals("9F1C023939", ByteUtil.bytes2HexString(EMVKernelUtil.readKernelData(2, new String[]{"9F1C"}).getT()));
        // Another scheme's store falls back on the common one; an absent tag reads as empty.
        assertEquals("3132333435363738", EMVOptHelperV2.readTlvValue(64, 1, "9F1C", "5F57").get("9F1C"));
        assertEquals("", EMVOptHelperV2.readTlvValue(64, 1, "9F1C", "5F57").get("5F57"));

        // Op code 106 with null values clears 9F1C in store 0 and in store 2.
        assertEquals(0, EMVKernelUtil.setKernelData(106, new String[]{"9F1C"}, null).getCode());
        assertEquals("", EMVOptHelperV2.readTlvValue(64, 0, "9F1C").get("9F1C"));
        assertEquals("", EMVOptHelperV2.readTlvValue(64, 2, "9F1C").get("9F1C"));
    }

    @Test
    public void versionsComeFromTheKernelAndOtherKeysFromTheHost() throws Exception {
        Emvl2Splitter.getInstance();
        // The proxy answers every host call with "host:" plus the first argument, so host answers
        // can be told apart from kernel answers.
        BasicOptV2 opt = Basicl2Splitter.getInstance((BasicOptV2) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BasicOptV2.class}, (p, m, a) -> "host:" + a[0]));
        for (String name : new String[]{"EMV", "Paypass", "Paywave", "QPBOC", "Entry", "Mir", "JCB", "PAGO",
                "AE", "FLASH", "DPAS", "PURE", "EFTPOS", "EMVBase", "KD", "RUPAY", "CPACE"}) {
            // Each kernel version has the form name + " kernel ", with the trailing space.
            assertEquals(name + " kernel ", opt.getSysParam(name + "Version"));
            // Release dates are the name, " Release Date:" and exactly 14 digits.
            assertTrue(opt.getSysParam(name + "ReleaseDate").matches(name + " Release Date:\\d{14}"));
        }
        // The APEMV version comes from the kernel, but its release date falls through to the host.
        assertEquals("APEMV kernel ", opt.getSysParam("APEMVVersion"));
        // No SamsungPay kernel library was installed, so the kernel has no version for it.
        assertEquals("", opt.getSysParam("SAMSUNGPAYVersion"));
        assertEquals("", opt.getSysParam("SAMSUNGPAYReleaseDate"));
        assertEquals("host:APEMVReleaseDate", opt.getSysParam("APEMVReleaseDate"));
        // Keys that are not kernel versions, such as SN, go to the host.
        assertEquals("host:SN", opt.getSysParam("SN"));
    }

    @Test
    public void dekDataReachesTheHostAndItsAnswerTheKernel() {
        Emvl2Splitter splitter = Emvl2Splitter.getInstance();
        List<byte[]> dek = new ArrayList<>();
        // Each DEK packet the kernel sends lands in this list.
        splitter.addEMVDataListener(dek::add);
        // Tag 5A is written to DF8112 in store 1; it is the only tag that reaches the listener.
        EMVKernelUtil.setKernelData(1, new String[]{"DF8112"}, new String[]{"5A"});
        CardSlot.insert(SimCard.contactless(new byte[]{1, 2, 3, 4}, 0x20, new byte[]{0, 4}, new byte[0], 'A', CARD));
        L2EmvManager kernel = L2EmvManager.getInstance();
        kernel.emvPreProc();
        // Builds the contactless list (mode 1), which emvAppFinalSel(0) needs.
        candidates(1);
        kernel.emvAppFinalSel(0);
        kernel.emvInitApp();
        kernel.emvReadAppData();
        // Exactly one packet, sent during application data reading.
        assertEquals(1, dek.size());
        // FF8104 has length 0x0A = 10 bytes: 5A, its length 08, and the 8 PAN bytes.
        assertEquals("FF81040A5A085413330089010434", ByteUtil.bytes2HexString(dek.get(0)));

        // The host's answer 9F7C becomes readable in store 1.
        assertEquals(0, splitter.importDETData(ByteUtil.hexString2Bytes("9F7C0401020304")));
        assertEquals("01020304", EMVOptHelperV2.readTlvValue(64, 1, "9F7C").get("9F7C"));
    }

    /** The kernel's candidate list for the card in the slot (1 contactless, 2 contact). */
    private static List<String> candidates(int selMode) {
        List<String> aids = new ArrayList<>();
        for (Emv_CandList cand : EmvManagerWrapper.emvAppBuildList(selMode).getT()) {
            // Only the first getAidLen bytes of the AID buffer are the AID.
            aids.add(ByteUtil.bytes2HexString(cand.getAid(), 0, cand.getAidLen()));
        }
        return aids;
    }

    /** TVR after data authentication of the card's app aid: 02 SDA done, 42 SDA failed (no CAPK). */
    private static String tvrAfterDataAuth(String aid) {
        L2EmvManager kernel = L2EmvManager.getInstance();
        // The list is rebuilt on every call, so repeated checks each start a fresh selection.
        List<String> cands = candidates(2);
        kernel.emvAppFinalSel(cands.indexOf(aid));
        kernel.emvInitApp();
        kernel.emvReadAppData();
        // The TVR is read after the kernel's data authentication step, the last of the four steps.
        kernel.emvDataAuth();
        return EMVOptHelperV2.readTlvValue(64, 0, "95").get("95");
    }
}
