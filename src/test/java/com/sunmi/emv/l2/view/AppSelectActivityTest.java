/*
 * Drives the application-selection flow end to end against the simulated reader. setUp rewrites
 * the AID table, inserts a contactless card and runs pre-processing. Each test starts
 * emvAppBuildList on a worker thread, which blocks until a choice is made. The test then opens the
 * activity from the intent the worker started, acts on its views, and reads the worker's Tuple.
 * The b element is the chosen candidate index, or -1 on Cancel. buildList must run before
 * openScreen, or no intent is ever found.
 */
package com.sunmi.emv.l2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sunmi.api.SingletonManager;
import com.sunmi.emv.l2.basic.Basicl2Splitter;
import com.sunmi.emv.l2.card.CardInfoEx;
import com.sunmi.emv.l2.card.SmartCardOperate;
import com.sunmi.emv.l2.emv.EMVOptHelper;
import com.sunmi.emv.l2.emv.Emvl2Splitter;
import com.sunmi.emv.l2.tuple.Tuple;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.pay.hardware.aidl.AidlConstants.CardType;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The application-selection screen, started while the kernel builds the candidate list. */
@RunWith(RobolectricTestRunner.class)
public class AppSelectActivityTest {
    private static final String VISA = "A0000000031010";
    private static final String MC = "A0000000041010";
    /** Mastercard (priority 1) and Visa (priority 2): the candidates are MAST, VISA; track 2. */
    private static final String CARD = "61124F07" + VISA + "500456495341870102"
            + "61124F07" + MC + "50044D415354870101" + "570C4761739001010010D3012201";
    private Application app;

    @Before
    public void setUp() {
        // The application object is shared across the test, and openScreen reads the activities it
        // started.
        app = RuntimeEnvironment.getApplication();
        // Points the app's native library folder at the test JVM's library path, so a library
        // looked up through that folder is found there.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ContextUtil.init(app);
        // Drops any cached Emvl2Splitter, so the instance created below is built only after the
        // AID table has been rewritten.
        SingletonManager.removeObjectInstance(Emvl2Splitter.class);
        EMVOptHelper db = new EMVOptHelper();
        // Clearing both tables keeps entries from earlier tests out of the candidate list.
        db.clearAid();
        db.clearCapk();
        // Each AID record is TLV, with 9F06 carrying the AID; the two records differ only in AID
        // and in the 9F09 value.
        db.insertOrUpdateAid("9F0607" + VISA + "DF0101009F09020140DFC10B0100");
        db.insertOrUpdateAid("9F0607" + MC + "DF0101009F09020002DFC10B0100");
        Emvl2Splitter.getInstance();
        // Each test starts with a fresh card in the slot, whose responses carry CARD's records.
        CardSlot.insert(SimCard.contactless(new byte[]{1, 2, 3, 4}, 0x20, new byte[]{0, 4}, new byte[0], 'A', CARD));
        // Pre-processing must succeed before the list can be built.
        assertEquals(0, SmartCardOperate.emvPreProcess());
    }

    @Test
    public void rowTappedAndConfirmedIsTheSelectedApplication() throws Exception {
        FutureTask<Tuple<Integer, Integer>> build = buildList();
        AppSelectActivity screen = openScreen();
        ListView list = find(screen, ListView.class, null);
        // Lays out the adapter's rows, so getChildAt returns real row views.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(find(list.getChildAt(i), TextView.class, null).getText().toString());
        }
        // MAST comes first by its priority 1, although the Visa record comes first in CARD.
        assertEquals(List.of("MAST", "VISA"), names);
        int row = names.indexOf("VISA");
        // Both position and id are passed as the row, 1 here.
        list.performItemClick(list.getChildAt(row), row, row);
        find(screen, Button.class, "Confirm").performClick();

        // Waits at most 5 seconds; if the screen never answers, get throws TimeoutException and
        // the test fails.
        Tuple<Integer, Integer> chosen = build.get(5, TimeUnit.SECONDS);
        assertEquals(0, (int) chosen.a);
        // The VISA row is index 1 (names.indexOf("VISA") == 1), and that index comes back in b.
        assertEquals(1, (int) chosen.b);
        assertTrue(screen.isFinishing());
        // The chosen index feeds final selection, which must make Visa's AID the current 9F06.
        assertEquals(0, SmartCardOperate.emvAppFinalSel(chosen.b));
        assertEquals(VISA, SmartCardOperate.readTlvValue("9F06").get("9F06"));

        // The card data read from the kernel comes back to the caller.
        SmartCardOperate card = new SmartCardOperate();
        card.setParamType("02");
        assertEquals(0, card.emvInitApp());
        card.emvReadAppData(); // Visa: the kernel decides here (online)
        // The b element of the returned Tuple holds the parsed card data.
        CardInfoEx read = SmartCardOperate.emvBaseTLVOperateQuery(new String[]{"57", "5F34"}, CardType.NFC.getValue()).b;
        // From track 2 4761739001010010D3012201: the digits before D form the card number, the
        // next four 3012 the expiry, and the next three 201 the service code.
        assertEquals(List.of("4761739001010010", "3012", "201"), List.of(read.cardNo, read.expireDate, read.serviceCode));
    }

    @Test
    public void tapOnARowsRadioButtonSelectsTheRow() throws Exception {
        FutureTask<Tuple<Integer, Integer>> build = buildList();
        AppSelectActivity screen = openScreen();
        ListView list = find(screen, ListView.class, null);
        shadowOf(list).populateItems();
        // Row 1 is VISA, as the first test shows.
        View row = list.getChildAt(1);
        RadioButton radio = find(row, RadioButton.class, null);
        // The tap point is list-relative: the row's offset in the list plus the radio's offset in
        // the row, plus half its width and height.
        float x = row.getLeft() + radio.getLeft() + radio.getWidth() / 2f;
        float y = row.getTop() + radio.getTop() + radio.getHeight() / 2f;
        // A DOWN followed by an UP at the same point 10 ms later makes a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work the list posted to the main looper run, so the row's selection lands
        // before Confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(screen, Button.class, "Confirm").performClick();
        // Tapping the radio has the same result as clicking the row: index 1.
        assertEquals(1, (int) build.get(5, TimeUnit.SECONDS).b);
    }

    @Test
    public void cancelAnswersMinusOne() throws Exception {
        FutureTask<Tuple<Integer, Integer>> build = buildList();
        AppSelectActivity screen = openScreen();
        find(screen, Button.class, "Cancel").performClick();
        // Cancel answers -1 and closes the screen.
        assertEquals(-1, (int) build.get(5, TimeUnit.SECONDS).b);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void defaultCandidateSelectsWithoutTheScreenUnlessOutOfRange() throws Exception {
        // Installs a proxy BasicOptV2 whose calls answer 0, so the parameter set below needs no
        // host service.
        BasicOptV2 opt = Basicl2Splitter.getInstance((BasicOptV2) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BasicOptV2.class}, (p, m, a) -> 0));
        // Default candidate 1 names the second of the two candidates.
        opt.setSysParam("Reserved", "{\"defCandidateNum\":1}");
        FutureTask<Tuple<Integer, Integer>> build = buildList();
        assertEquals(1, (int) build.get(5, TimeUnit.SECONDS).b);
        // No activity was started: the default was applied without the screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With only indexes 0 and 1, a default of 2 is out of range, so the screen opens and must
        // be answered.
        opt.setSysParam("Reserved", "{\"defCandidateNum\":2}");
        build = buildList();
        find(openScreen(), Button.class, "Cancel").performClick();
        assertEquals(-1, (int) build.get(5, TimeUnit.SECONDS).b);
    }

    @Test
    public void noGpoProcessFindsNoDeviceForTheCardType() {
        // The hidden device-id lists are blank, so "NFC" is neither a contact nor a contactless id.
        assertEquals(AidlErrorCode.READ_CARD_UNKNOWN_TYPE.getCode(),
                Emvl2Splitter.getInstance().noGPOEMVProcess(CardType.NFC));
    }

    /** emvAppBuildList for the contactless card on a worker thread, as the kernel's caller runs it. */
    private static FutureTask<Tuple<Integer, Integer>> buildList() {
        FutureTask<Tuple<Integer, Integer>> task =
                new FutureTask<>(() -> SmartCardOperate.emvAppBuildList(CardType.NFC));
        Thread worker = new Thread(task);
        // A daemon worker still blocked on the screen does not keep the JVM alive after a test.
        worker.setDaemon(true);
        worker.start();
        return task;
    }

    /** The screen from the intent the worker started. */
    private AppSelectActivity openScreen() throws InterruptedException {
        Intent intent = null;
        // Polls up to 500 times at 10 ms, about 5 seconds, because the worker starts the activity
        // asynchronously.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(AppSelectActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(AppSelectActivity.class, intent).setup().get();
    }

    /** The first view of exactly that class (with the text, if given), as a user would spot it. */
    private static <T extends View> T find(Object root, Class<T> type, String text) {
        // An activity is searched from its window's decor view; any other root must itself be a
        // View.
        View view = root instanceof AppSelectActivity
                ? ((AppSelectActivity) root).getWindow().getDecorView() : (View) root;
        // The class must match exactly, so searching for Button never returns a RadioButton. The
        // text check casts to TextView, so text is meant only for TextView types.
        if (view.getClass() == type && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Depth-first in child order, so the first match in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // No match in this subtree gives null, and the caller goes on to the next sibling.
        return null;
    }
}
