package com.sunmi.emv.l2.emv;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sunmi.api.SingletonManager;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.stub.device.SimCard;
import com.sunmi.stub.device.SimTlv;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Starts the EMV layer on a fresh database with the AIDs a test gives and plays the payment app:
 * each callback is logged in calls as "name arg..." and answered through the splitter, by default
 * as an app that accepts (overridden per callback in answers).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NfcTestBase {
    /**
     * The PAN is also the start of track 2 (57) in RECORDS.
     */
    static final String PAN = "6011000990139424";
    /** PAN, track 2, expiry, and an IAC-online that leaves the online decision to the terminal. */
    static final String RECORDS = tlv("5A", PAN) + tlv("57", PAN + "D30122011234567890")
            + tlv("5F24", "301231") + tlv("9F0F", "0000000000");
    /** CVM lists (amounts X = Y = 0): online PIN, or signature. */
    static final String PIN = tlv("8E", "0000000000000000" + "4203");
    static final String SIGN = tlv("8E", "0000000000000000" + "1E03");
    /** Amounts against the AIDs' limits: under the CVM limit (50.00), over it, over the floor limit (100.00). */
    static final String SMALL = "1000";
    static final String CVM = "6000";
    static final String BIG = "20000";

    Emvl2Splitter splitter;
    final List<String> calls = new ArrayList<>();
    final Map<String, Consumer<Object[]>> answers = new HashMap<>();
    /**
     * The same buffer is reused by every online answer and is never cleared between transactions.
     */
    final byte[] out55 = new byte[256];
    private CountDownLatch done;
    /**
     * A callback thread writes this before counting done down; transact reads it after await
     * returns.
     */
    private volatile String end;

    @Before
    public void resetHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Points the app's native library directory at the JVM's library path, where the test run
        // finds the native libraries.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ContextUtil.init(app);
        // Clears any options set by an earlier test.
        prefs().edit().clear().commit();
        // Drops the splitter singleton, so start builds a new one for this test.
        SingletonManager.removeObjectInstance(Emvl2Splitter.class);
        new EMVOptHelper().clearAid();
    }

    /** Stores the AIDs (see aid) and starts the EMV layer. */
    void start(String... aids) {
        EMVOptHelper db = new EMVOptHelper();
        for (String aid : aids) {
            db.insertOrUpdateAid(aid);
        }
        splitter = Emvl2Splitter.getInstance();
        EMVKernelUtil.writeTermParamToKernel(new EmvTermParam());
    }

    /** A contactless AID of the kernel type: floor limit 100.00, transaction limit 1000.00, CVM limit 50.00. */
    static String aid(String aid, int kernelType) {
        // Worked values: DF19 06 000000010000 is 100.00, DF20 06 000000100000 is 1000.00 and DF21
        // 06 000000005000 is 50.00; kernel type 0x0B is written as "0B".
        return tlv("9F06", aid) + tlv("DFC10A", String.format("%02X", kernelType)) + "DFC10B0102"
                + "DF1906000000010000DF2006000000100000DF2106000000005000";
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("emv_l2_config", Context.MODE_PRIVATE);
    }

    /** Turns on the boolean options (PreferencesUtil keys). */
    static void options(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            // This only sets keys to true; keys cleared in resetHost read as unset.
            editor.putBoolean(key, true);
        }
        editor.commit();
    }

    static String tlv(String tag, String hex) {
        // Tag and value are hex, and the result is hex of the whole encoded entry.
        return ByteUtil.bytes2HexString(SimTlv.encode(tag, ByteUtil.hexString2Bytes(hex)));
    }

    /** A contactless card with one application (aid and its extra entries) and the records. */
    static SimCard card(String aid, String appExtra, String records) {
        // RECORDS come first, then the test's own records.
        return nfc(app(aid, 1, appExtra) + RECORDS + records);
    }

    /** An application entry: AID, priority and extra entries. */
    static String app(String aid, int priority, String extra) {
        return tlv("61", tlv("4F", aid) + tlv("87", String.format("%02X", priority)) + extra);
    }

    static SimCard nfc(String data) {
        return SimCard.contactless(new byte[]{1, 2, 3, 4}, 0x20, new byte[]{0, 4}, new byte[0], 'A', data);
    }

    /** Runs one transaction; returns its end: "onTransResult code" or "onConfirmationCodeVerified". */
    String transact(int flowType, String amount) throws InterruptedException {
        // Uses card type 4 and poll timeout 0; contact cards and waiting flows pass their own
        // values.
        return transact(flowType, amount, 4, 0);
    }

    String transact(int flowType, String amount, int cardType, int pollTimeout) throws InterruptedException {
        Bundle trans = new Bundle();
        trans.putString("amount", amount);
        trans.putString("transType", "00");
        trans.putInt("flowType", flowType);
        trans.putInt("cardType", cardType);
        trans.putInt("cardPollTimeout", pollTimeout);
        // Locked because callbacks add to calls from other threads.
        synchronized (calls) {
            calls.clear();
        }
        // A new latch for each transaction, so a count from the previous one cannot end this wait.
        done = new CountDownLatch(1);
        splitter.transactProcess(trans, listener());
        // A flow left waiting on a callback the app never answers ends here after 20 seconds.
        assertTrue("no end, calls: " + calls, done.await(20, TimeUnit.SECONDS));
        return end;
    }

    /** Whether the app was called with call ("name arg..."). */
    boolean called(String call) {
        synchronized (calls) {
            return calls.contains(call);
        }
    }

    private EMVListenerV2 listener() {
        return (EMVListenerV2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EMVListenerV2.class},
                (proxy, m, args) -> {
                    Object[] a = args == null ? new Object[0] : args;
                    StringBuilder call = new StringBuilder(m.getName());
                    for (Object arg : a) {
                        // Arrays show their elements, e.g. "onDataStorageProc [00000001, 00000002]
                        // [ABCD, EE]"; other arguments use toString.
                        call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
                    }
                    synchronized (calls) {
                        calls.add(call.toString());
                    }
                    if (m.getName().equals("onTransResult") || m.getName().equals("onConfirmationCodeVerified")) {
                        // Only the first argument is kept, e.g. "onTransResult 0".
                        end = a.length > 0 ? m.getName() + " " + a[0] : m.getName();
                        done.countDown();
                    }
                    // Looked up when the callback arrives, so an answer put into answers before
                    // transact applies to that transaction.
                    Consumer<Object[]> answer = answers.getOrDefault(m.getName(), x -> accept(m.getName()));
                    // The app answers a moment later, from its own thread.
                    new Thread(() -> {
                        sleep(30);
                        answer.accept(a);
                    }).start();
                    // Null suits void callbacks; a primitive return type would make the proxy
                    // throw.
                    return null;
                });
    }

    /** The default answers: confirm, PIN entered, signed, data exchanged and stored, online approved. */
    private void accept(String callback) {
        switch (callback) {
            case "onWaitAppSelect": splitter.importAppSelect(0); break;
            case "onAppFinalSelect": splitter.importAppFinalSelectStatus(0); break;
            case "onConfirmCardNo": splitter.importCardNoStatus(0); break;
            case "onRequestShowPinPad": splitter.importPinInputStatus(0, 0); break;
            case "onRequestSignature": splitter.importSignatureStatus(0); break;
            case "onRequestDataExchange": splitter.importDataExchangeStatus(0); break;
            case "onDataStorageProc": splitter.importDataStorageData(); break;
            case "onOnlineProc": online("3030"); break;
            // Other callbacks get no answer, so a flow waiting on one runs into the 20-second
            // wait.
            default:
        }
    }

    /** The issuer's answer: authorisation response code 8A (ASCII hex). */
    void online(String arc) {
        // For example, "3030" is the two characters "00", which the default answer sends.
        splitter.importOnlineProcStatus(0, new String[]{"8A"}, new String[]{arc}, out55);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
