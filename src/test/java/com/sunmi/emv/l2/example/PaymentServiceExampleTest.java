/*
 * The test class is itself the EMVListenerV2 passed to transactProcess. Each callback prints its
 * arguments and hands the matching import call to answer(), which runs it on a new thread.
 * onTransResult stores the code and releases the latch that contactPurchase waits on, so a
 * callback left unanswered shows up as a 30 s timeout. The selection-screen test calls
 * SmartCardOperate directly. Its list-building step blocks until AppSelectActivity returns a
 * choice, so it runs on a worker thread while the test finds and taps the screen.
 */
package com.sunmi.emv.l2.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sunmi.aidl.ISunmiSpManager;
import com.sunmi.api.SingletonManager;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.card.SmartCardOperate;
import com.sunmi.emv.l2.emv.EMVKernelUtil;
import com.sunmi.emv.l2.emv.Emvl2Splitter;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.emv.l2.view.AppSelectActivity;
import com.sunmi.pay.hardware.aidl.AidlConstants.CardType;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;
import com.sunmi.stub.device.SpManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the terminal's payment service for a contact purchase of 12.34: it starts the EMV layer,
 * loads a Visa AID, puts a Visa chip card (online PIN) in the slot, and answers each callback of
 * the transaction the way a payment app does (the application and card number confirmed, the PIN
 * entered, the issuer's approval with its data), printing each callback and the result. Then, for a
 * contactless card with two applications, it drives the application-selection screen.
 * Run alone: mvn test -Dtest=PaymentServiceExampleTest
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceExampleTest implements EMVListenerV2 {
    /**
     * Template 61 has length 0x12 = 18 bytes: 4F07 plus 7 AID bytes is 9, 5004 plus 4 label bytes
     * is 6, and 870101 is 3. The CVM list 8E has 10 bytes: two 4-byte amounts of zero, then the
     * rule 4203.
     */
    private static final String CARD = "6112" + "4F07A0000000031010" + "500456495341" + "870101" // the application
            + "5A084761739001010010" + "57114761739001010010D30122011234567890" + "5F2403301231" // PAN, track 2
            + "82021800" + "8E0A00000000000000004203"; // AIP; CVM list: online PIN
    /**
     * Counted down once, by onTransResult.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Filled by importOnlineProcStatus with the data for the host. Unused trailing bytes stay zero
     * and are trimmed when printed.
     */
    private final byte[] field55 = new byte[256];
    private Emvl2Splitter emv;
    private int result;
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Code that looks up the "SunmiSpManager" binder gets the SpManagerService from the stub
        // package instead of a device service.
        ShadowServiceManager.addBinderService("SunmiSpManager", ISunmiSpManager.class, new SpManagerService());
        // Makes the app look for native libraries in the JVM's java.library.path, where the test
        // run provides the kernel library.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ContextUtil.init(app);
        SingletonManager.removeObjectInstance(Emvl2Splitter.class); // other tests in this JVM started one
        emv = Emvl2Splitter.getInstance(); // starts the kernel with the stored AIDs, CAPKs, terminal parameters
        // Default terminal parameters are written after the start, replacing whatever stored
        // parameters the start loaded.
        EMVKernelUtil.writeTermParamToKernel(new EmvTermParam());
        // With the stored AIDs removed, only the AIDs each test adds can match the card.
        emv.clearAid();
    }

    @Test
    public void contactPurchase() throws Exception {
        AidV2 visa = new AidV2();
        visa.aid = ByteUtil.hexString2Bytes("A0000000031010");
        visa.paramType = 1; // contact
        // Each TAC is 5 bytes, one bit for each bit of the 5-byte TVR.
        visa.TACDenial = ByteUtil.hexString2Bytes("0010000000");
        visa.TACOnline = ByteUtil.hexString2Bytes("D84004F800");
        visa.TACDefault = ByteUtil.hexString2Bytes("D84000A800");
        visa.floorLimit = ByteUtil.hexString2Bytes("00000000");
        emv.addAid(visa);
        // The contact card gets the 3B 00 ATR and answers with the CARD records.
        CardSlot.insert(SimCard.contact(new byte[]{0x3B, 0x00}, CARD));

        Bundle trans = new Bundle();
        // The amount is in minor units: "1234" is 12.34.
        trans.putString("amount", "1234");
        trans.putString("transType", "00");
        trans.putInt("flowType", 1);
        trans.putInt("cardType", 2);
        System.out.println("transactProcess amount 1234, purchase, contact card");
        // The call returns before the transaction ends; the callbacks arrive on other threads.
        emv.transactProcess(trans, this);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // result is read after await, and onTransResult sets it before countDown, so the value
        // written there is the one seen here.
        assertEquals(0, result);
    }

    /** A contactless card with VISA and MAST: the cardholder picks VISA on the selection screen. */
    @Test
    public void contactlessAppSelectScreen() throws Exception {
        // These AidV2 objects set only the AID, so the other fields keep their defaults.
        for (String aid : new String[]{"A0000000031010", "A0000000041010"}) {
            AidV2 clss = new AidV2(); // paramType 0: contact and contactless
            clss.aid = ByteUtil.hexString2Bytes(aid);
            emv.addAid(clss);
        }
        // The two 61 templates give VISA priority 02 and MAST priority 01, so the cardholder has
        // to choose.
        CardSlot.insert(SimCard.contactless(new byte[]{1, 2, 3, 4}, 0x20, new byte[]{0, 4}, null, 'A',
                "61124F07A0000000031010500456495341870102" + "61124F07A000000004101050044D415354870101"));
        // Pre-processing runs before the list is built, on the test thread.
        SmartCardOperate.emvPreProcess();
        // emvAppBuildList does not return until the selection screen hands back a choice, so the
        // test thread must stay free to drive that screen; its result field b is the chosen index.
        System.out.println("emvAppBuildList(NFC) on a worker thread");
        CompletableFuture<Integer> index =
                CompletableFuture.supplyAsync(() -> SmartCardOperate.emvAppBuildList(CardType.NFC).b);
        Intent intent = null;
        // Up to 500 polls of 10 ms, about 5 s, wait for the worker to start the screen. A null
        // intent after that makes the build step fail.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // setup() runs the activity through create, start and resume, so its views exist before
        // they are searched.
        AppSelectActivity screen = Robolectric.buildActivity(AppSelectActivity.class, intent).setup().get();
        // The ListView is found through the layout: it is the second child of the parent of the
        // "Cardholder select app" text.
        ListView list = (ListView) ((ViewGroup) shown(screen, "Cardholder select app").getParent()).getChildAt(1);
        // Robolectric does not lay out a ListView by itself; populateItems creates the row views
        // so getChildAt returns them.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // In each row, the second child is the TextView with the application label.
            rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        int row = rows.indexOf("VISA");
        System.out.println("AppSelectActivity rows " + rows + "\n  -> row " + row + " tapped, Confirm");
        // The click only selects the row; the worker thread is still blocked until Confirm is
        // pressed.
        list.performItemClick(list.getChildAt(row), row, row);
        shown(screen, "Confirm").performClick();
        // The worker returns the index chosen on the screen, waiting at most 5 s.
        int chosen = index.get(5, TimeUnit.SECONDS);
        int code = SmartCardOperate.emvAppFinalSel(chosen);
        // 9F06 read from the kernel after final selection shows which application was actually
        // selected.
        String aid = SmartCardOperate.readTlvValue("9F06").get("9F06");
        System.out.println("emvAppBuildList returns index " + chosen + "\nemvAppFinalSel(" + chosen + ") " + code
                + ", 9F06 " + aid);
        assertEquals("A0000000031010", aid);
    }

    /** The first view on the screen that shows this text. */
    private static View shown(AppSelectActivity screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches the displayed text. get(0) throws
        // IndexOutOfBoundsException when nothing matches.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    /** The app answers from its own thread once the cardholder or the host has acted. */
    private static void answer(String what, Runnable call) {
        System.out.println("  -> " + what);
        // Each answer gets its own thread, so the callback returns to the kernel at once.
        new Thread(() -> {
            try {
                // The 50 ms pause stands in for the time a person or host takes. An interrupt
                // drops the answer, and the transaction then waits for it.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            call.run();
        }).start();
    }

    @Override
    public void onWaitAppSelect(List<EMVCandidateV2> apps, boolean isFirstSelect) {
        System.out.println("onWaitAppSelect " + apps.get(0).appLabel + " " + apps.get(0).aid);
        answer("importAppSelect(0)", () -> emv.importAppSelect(0));
    }

    @Override
    public void onAppFinalSelect(String tag9F06Value) {
        System.out.println("onAppFinalSelect " + tag9F06Value);
        answer("importAppFinalSelectStatus(0)", () -> emv.importAppFinalSelectStatus(0));
    }

    @Override
    public void onConfirmCardNo(String cardNo) {
        System.out.println("onConfirmCardNo " + cardNo);
        answer("importCardNoStatus(0): confirmed", () -> emv.importCardNoStatus(0));
    }

    @Override
    public void onRequestShowPinPad(int pinType, int remainTime) {
        // pinType 0 is the online PIN and any other value is offline. The same pinType goes back
        // with status 0.
        System.out.println("onRequestShowPinPad pinType " + pinType + (pinType == 0 ? " (online)" : " (offline)"));
        answer("importPinInputStatus(" + pinType + ", 0): PIN entered", () -> emv.importPinInputStatus(pinType, 0));
    }

    @Override
    public void onRequestSignature() {
        System.out.println("onRequestSignature");
        answer("importSignatureStatus(0)", () -> emv.importSignatureStatus(0));
    }

    @Override
    public void onOnlineProc() {
        System.out.println("onOnlineProc");
        // The issuer's response code 8A "00" and its authentication data 91 go to the card.
        answer("importOnlineProcStatus(0, [8A, 91], [3030, 11223344556677880000]): issuer approved",
                () -> emv.importOnlineProcStatus(0, new String[]{"8A", "91"},
                        new String[]{"3030", "11223344556677880000"}, field55));
    }

    @Override
    public void onCardDataExchangeComplete() {
        System.out.println("onCardDataExchangeComplete");
    }

    @Override
    public void onTransResult(int code, String desc) {
        System.out.println("onTransResult " + code + " " + desc);
        System.out.println("  55 data for the host: " + ByteUtil.bytes2HexString(field55).replaceAll("(00)+$", ""));
        result = code;
        done.countDown();
    }

    @Override
    public void onCertVerify(int certType, String certInfo) {
        System.out.println("onCertVerify " + certType + " " + certInfo);
        answer("importCertStatus(0)", () -> emv.importCertStatus(0));
    }

    @Override
    public void onConfirmationCodeVerified() {
        System.out.println("onConfirmationCodeVerified");
    }

    @Override
    public void onRequestDataExchange(String cardNo) {
        System.out.println("onRequestDataExchange " + cardNo);
        answer("importDataExchangeStatus(0)", () -> emv.importDataExchangeStatus(0));
    }

    @Override
    public void onTermRiskManagement() {
        System.out.println("onTermRiskManagement");
        answer("importTermRiskManagementStatus(0)", () -> emv.importTermRiskManagementStatus(0));
    }

    @Override
    public void onPreFirstGenAC() {
        System.out.println("onPreFirstGenAC");
        answer("importPreFirstGenACStatus(0)", () -> emv.importPreFirstGenACStatus(0));
    }

    @Override
    public void onDataStorageProc(String[] containerID, String[] containerContent) {
        System.out.println("onDataStorageProc " + Arrays.toString(containerID));
        answer("importDataStorageData()", () -> emv.importDataStorageData());
    }
}
