package com.sunmi.emv.l2.emv.contact;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sunmi.aidl.ISunmiSpManager;
import com.sunmi.api.SingletonManager;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.emv.EMVKernelUtil;
import com.sunmi.emv.l2.emv.EMVOptHelper;
import com.sunmi.emv.l2.emv.Emvl2Splitter;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.stub.device.SimCard;
import com.sunmi.stub.device.SimTlv;
import com.sunmi.stub.device.SpManagerService;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Starts the EMV layer on a fresh database (Visa, Mastercard and AE AIDs with a floor limit of
 * 50.00) and plays the payment app: each callback is logged in calls as "name arg..." and answered
 * through the splitter, by default the way an app accepts (overridden per callback in answers).
 */
public abstract class ContactTestBase {
    static final String VISA = "A0000000031010";
    static final String MC = "A0000000041010";
    static final String AE = "A00000002501";
    /**
     * The PAN is also the start of track 2 (57) in RECORDS.
     */
    static final String PAN = "4761739001010010";
    /**
     * PAN, track 2 equivalent, expiry; AIP: cardholder verification and terminal risk management,
     * no offline data authentication; IACs: online only over the floor limit; the card's PIN 1234.
     */
    static final String RECORDS = tlv("5A", PAN) + tlv("57", PAN + "D30122011234567890") + tlv("5F24", "301231")
            + tlv("82", "1800") + tlv("9F0E", "0000000000") + tlv("9F0F", "0000008000") + tlv("DF70", "1234");

    Emvl2Splitter splitter;
    final List<String> calls = new ArrayList<>();
    final AtomicInteger exchangeComplete = new AtomicInteger();
    final Map<String, Consumer<Object[]>> answers = new HashMap<>();
    /** The 55 data that the second completion gives back. */
    final byte[] out55 = new byte[256];
    final SpManagerService spManager = new SpManagerService();
    /** The transaction's emvAuthLevel (0: the layer sets up the kernel itself). */
    int authLevel;
    private CountDownLatch done;

    @Before
    public void startLayer() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ContextUtil.init(app);
        // Lookups of "SunmiSpManager" get the stub instead of a device service.
        ShadowServiceManager.addBinderService("SunmiSpManager", ISunmiSpManager.class, spManager);
        // Clears any options set by an earlier test.
        app.getSharedPreferences("emv_l2_config", Context.MODE_PRIVATE).edit().clear().commit();
        // Each test gets a fresh splitter.
        SingletonManager.removeObjectInstance(Emvl2Splitter.class);
        EMVOptHelper db = new EMVOptHelper();
        db.clearAid();
        for (String aid : new String[]{VISA, MC, AE}) {
            // 9F1B 04 00001388: 0x1388 is 5000, the 50.00 floor limit.
            db.insertOrUpdateAid(tlv("9F06", aid) + "DF0101009F1B0400001388DFC10B0101");
        }
        splitter = Emvl2Splitter.getInstance();
        EMVKernelUtil.writeTermParamToKernel(new EmvTermParam());
    }

    /** The Reserved configuration the host sets (BasicOptV2.setSysParam("Reserved", json)). */
    static void reserved(String json) {
        PreferencesUtil.setReservedJson(json);
    }

    static String tlv(String tag, String hex) {
        return ByteUtil.bytes2HexString(SimTlv.encode(tag, ByteUtil.hexString2Bytes(hex)));
    }

    /** An application entry: AID, label, priority and other entries (TLV hex). */
    static String app(String aid, String label, int priority, String more) {
        // The label bytes use the platform default charset.
        return tlv("61", tlv("4F", aid) + tlv("50", ByteUtil.bytes2HexString(label.getBytes()))
                + tlv("87", String.format("%02X", priority)) + more);
    }

    /** A contact card with the applications and the CVM list rules (amounts X = Y = 0). */
    static SimCard card(String apps, String cvmRules, String more) {
        return SimCard.contact(new byte[]{0x3B, 0x00},
                apps + RECORDS + more + tlv("8E", "0000000000000000" + cvmRules));
    }

    static SimCard card(String aid, String cvmRules) {
        // Label "CARD", priority 1 and no extra entries.
        return card(app(aid, "CARD", 1, ""), cvmRules, "");
    }

    /**
     * Runs one transaction on the card in the slot and returns the result code; calls has each
     * callback up to "onTransResult code desc" (onCardDataExchangeComplete, sent on its own while
     * the flow goes on, is counted in exchangeComplete instead).
     */
    int transact(int cardType, String amount, String transType) throws InterruptedException {
        Bundle trans = new Bundle();
        trans.putString("amount", amount);
        trans.putString("transType", transType);
        // Contact transactions here always use flow type 1.
        trans.putInt("flowType", 1);
        trans.putInt("cardType", cardType);
        trans.putInt("emvAuthLevel", authLevel);
        calls.clear();
        exchangeComplete.set(0);
        done = new CountDownLatch(1);
        splitter.transactProcess(trans, listener());
        // Contact flows get up to 90 seconds.
        assertTrue("no result, calls: " + calls, done.await(90, TimeUnit.SECONDS));
        // The code is the second word of the last call, e.g. "onTransResult 0 null" gives 0.
        return Integer.parseInt(calls.get(calls.size() - 1).split(" ")[1]);
    }

    private EMVListenerV2 listener() {
        return (EMVListenerV2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EMVListenerV2.class},
                (proxy, m, args) -> {
                    Object[] a = args == null ? new Object[0] : args;
                    StringBuilder call = new StringBuilder(m.getName());
                    for (Object arg : a) {
                        // Candidate lists are shown as their AIDs, e.g. "onWaitAppSelect
                        // [A0000000031010] true".
                        call.append(' ').append(arg instanceof List ? ((List<?>) arg).stream()
                                .map(c -> ((EMVCandidateV2) c).aid).collect(Collectors.toList()) : arg);
                    }
                    // This callback is not logged, not answered and never ends the wait.
                    if (m.getName().equals("onCardDataExchangeComplete")) {
                        exchangeComplete.incrementAndGet();
                        return null;
                    }
                    synchronized (calls) {
                        calls.add(call.toString());
                    }
                    // The result gets no answer; nothing is sent back to the splitter.
                    if (m.getName().equals("onTransResult")) {
                        done.countDown();
                        return null;
                    }
                    Consumer<Object[]> answer = answers.getOrDefault(m.getName(), x -> accept(m.getName(), x));
                    // The app answers a moment later, from its own thread, as a cardholder would.
                    new Thread(() -> {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interrupted answer thread drops its answer.
                            return;
                        }
                        answer.accept(a);
                    }).start();
                    return null;
                });
    }

    /** The default answers: confirm, PIN entered, signed, certificate verified, online approved. */
    private void accept(String callback, Object[] a) {
        switch (callback) {
            case "onWaitAppSelect": splitter.importAppSelect(0); break;
            case "onAppFinalSelect": splitter.importAppFinalSelectStatus(0); break;
            case "onConfirmCardNo": splitter.importCardNoStatus(0); break;
            // Echoes the PIN type from the callback's first argument.
            case "onRequestShowPinPad": splitter.importPinInputStatus((Integer) a[0], 0); break;
            case "onRequestSignature": splitter.importSignatureStatus(0); break;
            case "onCertVerify": splitter.importCertStatus(0); break;
            case "onTermRiskManagement": splitter.importTermRiskManagementStatus(0); break;
            case "onPreFirstGenAC": splitter.importPreFirstGenACStatus(0); break;
            case "onOnlineProc": online("3030"); break;
            // Other callbacks are left unanswered.
            default:
        }
    }

    /** The issuer's answer: response code 8A (ASCII hex) and authentication data 91. */
    void online(String arc) {
        // 91 carries ten bytes of issuer authentication data along with the response code.
        splitter.importOnlineProcStatus(0, new String[]{"8A", "91"}, new String[]{arc, "11223344556677880000"}, out55);
    }
}
