// Part of the stand-in for the EMV kernel library libsunmiemvl2 (see EmvKernel): the transaction
// steps, run on the card in the slot (CardSlot) with the parameters the host loaded.
package com.sunmi.stub.kernel;

import static com.sunmi.stub.kernel.EmvKernel.INVALID;
import static com.sunmi.stub.kernel.EmvKernel.OK;
import static com.sunmi.stub.kernel.EmvKernel.bytesField;
import static com.sunmi.stub.kernel.EmvKernel.cardPut;
import static com.sunmi.stub.kernel.EmvKernel.get;
import static com.sunmi.stub.kernel.EmvKernel.hex;
import static com.sunmi.stub.kernel.EmvKernel.intField;

import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.stub.device.CardSlot;
import com.sunmi.stub.device.SimCard;
import com.sunmi.stub.device.SimTlv;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Card data read: each application's 4F, 50, 87, 9F12, 9F11, BF0C, 9F2A (through SELECT, whose FCI
 * is kept as FFFF06); the records 82 (AIP), 94, 8E (CVM list), 8F (CAPK index), 5F24, 5F25, 9F07,
 * 9F08, 9F0D-9F0F (IACs), 9F36 (ATC to start from), 9F17 (PIN tries), 9F42 and the PIN
 * (PinEntry.CARD_PIN_TAG); every record but the PIN is copied to the common store. Card behaviour
 * (see initApp): an application's DF71 is the status word it answers GPO with, a DF72 record makes
 * a MIR card ask for data exchange, DF8108 holds data-storage containers; a card taken out of the
 * slot mid-transaction is torn (see checkCard).
 * <p>
 * Results: DF817D is the kernel type of the matched AID (contact too), DF817F the SELECT's
 * 01 SW1 SW2; 95 (TVR) and 9B (TSI) are built by the steps, 9F34 by CVM, 9F27/9F26 by TAA and
 * completion; contactless also gets DF818F and, in the PayPass store, DF8129 and DF8116.
 * Contactless cards are decided when read; UnionPay, Visa, MIR and PURE return the outcome there.
 */
final class Flow {
    private static final int APPROVE = SPErrorCode.EMV_APPROVE.getCode();
    private static final int ONLINE = SPErrorCode.EMV_ONLINE_REQUEST.getCode();
    private static final int DECLINED = SPErrorCode.EMV_DECLINED.getCode();
    private static final int SELECT_NEXT = SPErrorCode.EMV_SELECT_NEXT_APP.getCode();
    private static final int TRY_AGAIN = SPErrorCode.EMV_TRY_AGAIN.getCode();
    private static final int NO_CARD = SPErrorCode.CARD_ERR_NOCARD.getCode();
    private static final int NO_APP = SPErrorCode.ENDAPPLICATION_NO_SCAPP.getCode();
    /** CVMProc's "perform the CVM type in pinBuf[0]"; VerifyOfflinePIN's tries left are counted from 6. */
    private static final int CVM_ACTION = 5;
    private static final int PIN_WRONG = 6;
    /** Kernels whose read already gives the outcome: UnionPay, Visa, MIR, PURE. */
    private static final Set<Integer> OUTCOME_AT_READ = Set.of(1, 3, 8, 9);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<SimCard, Integer> PIN_TRIES = new WeakHashMap<>();
    private static final Map<SimCard, Integer> ATC = new WeakHashMap<>();
    private static final List<Cand> CANDS = new ArrayList<>();
    private static final StringBuilder LOG = new StringBuilder();
    private static SimCard card;
    private static boolean contactless;
    private static Cand sel;
    private static Map<String, Object> params;
    private static boolean drlAsked;
    /** The host was asked once for this selection (MIR data exchange, data storage). */
    private static boolean hostAsked;
    /** The card torn away mid-transaction and its AID, until recovered. */
    private static SimCard tornCard;
    private static byte[] tornAid;
    private static List<byte[]> rules;
    private static int ruleIndex;
    private static byte[] rule;
    private static int clssCvm;
    private static int outcome;

    /** A candidate application: the card's entry and the terminal AID it matched. */
    private static final class Cand {
        final byte[] aid;
        final List<SimTlv> app;
        final Map<String, Object> termAid;
        final Map<String, Object> pre;
        final int type;

        Cand(byte[] aid, List<SimTlv> app, Map<String, Object> termAid, Map<String, Object> pre, int type) {
            this.aid = aid;
            this.app = app;
            this.termAid = termAid;
            this.pre = pre;
            this.type = type;
        }

        byte priority() {
            byte[] p = SimTlv.find(app, "87");
            return p == null ? 0 : p[0];
        }

        byte[] kernelId() {
            byte[] id = pre != null ? EmvKernel.sizedField(pre, "kernelId", "kernelIdLen") : null;
            return id != null && id.length > 0 ? id : orEmpty(SimTlv.find(app, "9F2A"));
        }
    }

    private Flow() {
        throw new AssertionError("create instance of Flow is prohibited");
    }

    static void newTransaction() {
        EmvKernel.clearCardData();
        CANDS.clear();
        sel = null;
        params = null;
        LOG.setLength(0);
        resetDecision();
    }

    static void useAidParam(Map<String, Object> aidParam) {
        params = aidParam;
    }

    /** Contactless start: fails only when entry-point parameters rule out every AID for the amount. */
    static int preProc() {
        newTransaction();
        contactless = true;
        byte[] ttq = bytesField(EmvKernel.termParam, "TTQ");
        if (ttq != null) {
            cardPut(EmvKernel.PAYWAVE, "9F66", ttq);
        }
        boolean any = EmvKernel.PRE_PARAMS.isEmpty()
                || EmvKernel.PRE_PARAMS.values().stream().anyMatch(Flow::allowed);
        return log("preProc", any ? OK : SPErrorCode.EMV_TRY_ANOTHER_INTERFACE.getCode());
    }

    /**
     * Candidates from the card's AIDs that match a terminal AID (selFlag 1: exactly, else as a
     * prefix) on this interface and whose kernel was given at init, by priority; out gets them in
     * order. None: contact NO_SCAPP; contactless TRY_AGAIN, or try another interface when the
     * amount ruled the matching AIDs out.
     */
    static int buildList(int selMode, Object[] out) {
        if (selMode != 1) {
            newTransaction();
        }
        contactless = selMode == 1;
        CANDS.clear();
        sel = null;
        card = CardSlot.current();
        if (card == null || card.isContact() == contactless) {
            return log("buildList", NO_CARD);
        }
        boolean overLimit = false;
        for (List<SimTlv> app : card.apps()) {
            byte[] aid = SimTlv.find(app, "4F");
            Map<String, Object> best = null;
            for (Map<String, Object> t : EmvKernel.TERM_AIDS.values()) {
                byte[] termAid = EmvKernel.sizedField(t, "aid", "aidLen");
                boolean match = aid != null && termAid.length > 0 && (intField(t, "selFlag") == 1
                        ? Arrays.equals(aid, termAid) : startsWith(aid, termAid));
                // reserved holds DFC10B: 1 contact only, 2 contactless only
                if (match && intField(t, "reserved") != (contactless ? 1 : 2)
                        && (best == null || termAid.length > intField(best, "aidLen"))) {
                    best = t;
                }
            }
            if (best == null) {
                continue;
            }
            Map<String, Object> pre = contactless ? preParams(EmvKernel.sizedField(best, "aid", "aidLen")) : null;
            int type = intField(pre, "kernelType") > 0 ? intField(pre, "kernelType") : intField(best, "kernType");
            if (EmvKernel.KERNELS.containsKey(contactless ? type : 0) && (pre == null || allowed(pre))) {
                CANDS.add(new Cand(aid, app, best, pre, type));
            }
            overLimit |= pre != null && !allowed(pre);
        }
        CANDS.sort(Comparator.comparingInt(c -> (c.priority() & 0x0F) == 0 ? 16 : c.priority() & 0x0F));
        int max = out == null ? CANDS.size() : Math.min(CANDS.size(), out.length);
        CANDS.subList(max, CANDS.size()).clear();
        for (int i = 0; i < max && out != null; i++) {
            fill(out[i], i, CANDS.get(i));
        }
        if (contactless) {
            boolean eftpos = CANDS.stream().anyMatch(c -> c.type == 12);
            cardPut(EmvKernel.EFTPOS, "DF8403", new byte[]{(byte) (eftpos ? 1 : 0)});
        }
        return log("buildList", !CANDS.isEmpty() ? OK : !contactless ? NO_APP
                : overLimit ? SPErrorCode.EMV_TRY_ANOTHER_INTERFACE.getCode() : TRY_AGAIN);
    }

    /** Selects candidate index (and drops it from the list): SELECT by AID, FCI data, DF817D. */
    static int finalSel(int index) {
        if (card == null || CANDS.isEmpty()) {
            return log("finalSel", NO_APP);
        }
        if (index < 0 || index >= CANDS.size()) {
            return log("finalSel", INVALID);
        }
        Cand c = CANDS.remove(index);
        EmvKernel.clearCardData();
        sel = null;
        resetDecision();
        byte[] cmd = new byte[c.aid.length + 6];
        System.arraycopy(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) c.aid.length}, 0, cmd, 0, 5);
        System.arraycopy(c.aid, 0, cmd, 5, c.aid.length);
        byte[] rsp = card.apdu(cmd);
        int n = rsp.length;
        cardPut("DF817F", new byte[]{0x01, rsp[n - 2], rsp[n - 1]});
        if (rsp[n - 2] != (byte) 0x90 || rsp[n - 1] != 0) {
            return log("finalSel", contactless && !CANDS.isEmpty() ? SELECT_NEXT : NO_APP);
        }
        byte[] fci = Arrays.copyOf(rsp, n - 2);
        cardPut("FFFF06", fci);
        for (SimTlv t : EmvKernel.parse(fci)) {
            for (SimTlv f : "6F".equals(t.tag) ? EmvKernel.parse(t.value) : List.<SimTlv>of()) {
                cardPut(f.tag, f.value);
                for (SimTlv a : "A5".equals(f.tag) ? EmvKernel.parse(f.value) : List.<SimTlv>of()) {
                    cardPut(a.tag, a.value);
                }
            }
        }
        cardPut("9F06", c.aid);
        cardPut("4F", c.aid);
        cardPut("DF817D", new byte[]{(byte) c.type});
        if (c.kernelId().length > 0) {
            cardPut("DF8204", c.kernelId());
        }
        byte[] ttq = c.pre != null && new BigInteger(1, orEmpty(bytesField(c.pre, "ttq"))).signum() != 0
                ? bytesField(c.pre, "ttq") : bytesField(EmvKernel.termParam, "TTQ");
        if (contactless && ttq != null) {
            cardPut(EmvKernel.PAYWAVE, "9F66", ttq);
        }
        sel = c;
        params = EmvKernel.AID_PARAMS_ALL.getOrDefault(hex(EmvKernel.sizedField(c.termAid, "aid", "aidLen")),
                EmvKernel.aidParam);
        return log("finalSel", OK);
    }

    /**
     * GET PROCESSING OPTIONS: AIP, AFL, ATC and unpredictable number. Once per selection first: Visa
     * asks for DRL; a card holding DF8108 asks the host to read its data-storage containers (DPAS
     * with DF816E byte 4 0x20, contact with byte 13 0x40); a MIR card holding DF72 asks for data
     * exchange (5A given). A contactless GPO status DF71 other than 9000 gives DF817F 02 SW1 SW2
     * and, for 6986, See Phone (TRY_AGAIN, DF8116 20), else the next candidate; a contact GPO status
     * 6985 asks the terminal to select another application. With no selection,
     * a torn DPAS card is recovered on the AID the host put in 9F06.
     */
    static int initApp() {
        int err = sel == null && recover("DPAS") ? OK : checkCard();
        if (err != OK) {
            return log("initApp", err);
        }
        byte[] cfg = get("DF816E");
        if (contactless && sel.type == 3 && cfg != null && cfg.length > 1 && (cfg[1] & 0x80) != 0 && !drlAsked) {
            drlAsked = true;
            return log("initApp", SPErrorCode.WAVE_GOTO_DRL_FUNCTION.getCode());
        }
        boolean storage = card.record("DF8108") != null
                && (contactless ? sel.type == 5 && (byteAt(cfg, 4) & 0x20) != 0 : (byteAt(cfg, 13) & 0x40) != 0);
        if (!hostAsked && (storage || contactless && sel.type == 8 && card.record("DF72") != null)) {
            hostAsked = true;
            cardPut(storage ? "DF8108" : "5A", orEmpty(card.record(storage ? "DF8108" : "5A")));
            return log("initApp", (storage ? SPErrorCode.ENDAPPLICATION_DATA_STORAGE_READ
                    : SPErrorCode.MIR_DATA_EXCHANGE).getCode());
        }
        byte[] sw = SimTlv.find(sel.app, "DF71");
        if (!contactless && sw != null && "6985".equals(hex(sw))) {
            return log("initApp", SPErrorCode.ENDAPPLICATION_CMD_SWAB_6985.getCode());
        }
        if (contactless && sw != null && !"9000".equals(hex(sw))) {
            cardPut("DF817F", new byte[]{0x02, sw[0], sw[1]});
            if ("6986".equals(hex(sw))) {
                outcome(TRY_AGAIN);
                return log("initApp", TRY_AGAIN);
            }
            return log("initApp", CANDS.isEmpty() ? NO_APP : SELECT_NEXT);
        }
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        cardPut("9F37", un);
        int atc = ATC.merge(card, (int) num(card.record("9F36"), 0) + 1, (old, first) -> old + 1);
        cardPut("9F36", new byte[]{(byte) (atc >> 8), (byte) atc});
        for (String tag : new String[]{"82", "94"}) {
            if (card.record(tag) != null) {
                cardPut(tag, card.record(tag));
            }
        }
        cardPut("95", new byte[5]);
        cardPut("9B", new byte[2]);
        return log("initApp", OK);
    }

    /** READ RECORD: the card's records; MC sends the DEK; contactless is decided here. */
    static int readAppData() {
        int err = checkCard();
        if (err != OK) {
            return log("readAppData", err);
        }
        for (SimTlv r : card.records()) {
            if (!PinEntry.CARD_PIN_TAG.equals(r.tag)) {
                cardPut(r.tag, r.value);
            }
        }
        cardPut("9F17", new byte[]{(byte) pinTries()});
        if (contactless && sel.type == 2) {
            sendDek();
        }
        if (!contactless) {
            return log("readAppData", OK);
        }
        dataAuth();
        procRestric();
        termRisk();
        int result = taa();
        return log("readAppData", OUTCOME_AT_READ.contains(sel.type) ? result : OK);
    }

    /** Offline data authentication: CDA, DDA or SDA as card and terminal allow, with the CAPK loaded. */
    static int dataAuth() {
        if (sel == null) {
            return log("dataAuth", NO_APP);
        }
        byte[] aip = get("82");
        int caps = byteAt(get("9F33"), 2);
        int a = aip == null ? 0 : aip[0];
        int failBit = (a & 0x01) != 0 && (caps & 0x08) != 0 ? 0x04
                : (a & 0x20) != 0 && (caps & 0x40) != 0 ? 0x08
                : (a & 0x40) != 0 && (caps & 0x80) != 0 ? 0x40 : 0;
        if (aip == null) {
            tvr(0, 0x20);
        }
        if (failBit == 0) {
            tvr(0, 0x80);
            return log("dataAuth", OK);
        }
        tsi(0x80);
        if (failBit == 0x40) {
            tvr(0, 0x02);
        }
        // In this stub, offline data authentication fails only when the CAPK index 8F is absent or
        // no CAPK is loaded for the RID plus that index. No certificate or signature from the card
        // is verified, unlike EMV SDA, DDA and CDA, which fail on a bad signature.
        byte[] index = get("8F");
        if (index == null) {
            tvr(0, 0x20 | failBit);
        } else if (!EmvKernel.CAPKS.containsKey(hex(Arrays.copyOf(get("9F06"), 5)) + hex(new byte[]{index[0]}))) {
            tvr(0, failBit);
        }
        return log("dataAuth", OK);
    }

    /** Application version against the terminal's, expiry and effective dates against today. */
    static int procRestric() {
        if (sel == null) {
            return log("procRestric", NO_APP);
        }
        byte[] cardVersion = get("9F08");
        byte[] termVersion = bytesField(params, "version");
        if (cardVersion != null && termVersion != null && num(termVersion, 0) != 0
                && !Arrays.equals(cardVersion, termVersion)) {
            tvr(1, 0x80);
        }
        long today = date(get("9A") != null ? hex(get("9A"))
                : new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
        if (get("5F24") != null && date(hex(get("5F24"))) < today) {
            tvr(1, 0x40);
        }
        if (get("5F25") != null && date(hex(get("5F25"))) > today) {
            tvr(1, 0x20);
        }
        return log("procRestric", OK);
    }

    /** Floor limit and forced online; the EFTPOS kernel approves offline here. */
    static int termRisk() {
        if (sel == null) {
            return log("termRisk", NO_APP);
        }
        Long floor = floorLimit();
        long amount = amount();
        if (floor != null && (contactless ? amount > floor : amount >= floor)) {
            tvr(3, 0x80);
        }
        if (intField(EmvKernel.termParam, "forceOnline") == 1) {
            tvr(3, 0x08);
        }
        tsi(0x08);
        if (contactless && sel.type == 12 && outcome == APPROVE) {
            return log("termRisk", APPROVE);
        }
        return log("termRisk", OK);
    }

    /**
     * Contact: (0, 0) starts on the card's CVM list, (5, result) takes the host's result (0 done,
     * else bypassed or failed); CVM_ACTION asks for the CVM type put in pinBuf[0], OK means done.
     * Contactless: the CVM decided from the CVM limit (online PIN asks for action; FLASH names it 0x11).
     */
    static int cvm(int flag, int result, byte[] pinBuf) {
        if (sel == null) {
            return log("cvm", NO_APP);
        }
        if (contactless) {
            int m = clssCvm();
            if (flag != 0) {
                if (result == 0 && m == 2) {
                    tvr(2, 0x04);
                } else if (result != 0) {
                    tvr(2, 0x08);
                }
                m = 0;
            }
            pinBuf[0] = (byte) (m == 2 && sel.type == 7 ? 0x11 : m);
            return log("cvm", m == 2 ? CVM_ACTION : OK);
        }
        if (flag == 0) {
            byte[] aip = get("82");
            byte[] list = get("8E");
            rule = null;
            rules = new ArrayList<>();
            ruleIndex = 0;
            if (aip == null || (aip[0] & 0x10) == 0) {
                cardPut("9F34", new byte[]{0x3F, 0x00, 0x00});
                return log("cvm", OK);
            }
            if (list == null || list.length < 10) {
                tvr(0, 0x20);
                return cvmEnd(new byte[]{0x3F, 0x00}, 0x01, pinBuf);
            }
            for (int p = 8; p + 1 < list.length; p += 2) {
                rules.add(new byte[]{list[p], list[p + 1]});
            }
            return nextRule(pinBuf);
        }
        if (rule == null) {
            pinBuf[0] = 0;
            return log("cvm", OK);
        }
        byte[] r = rule;
        rule = null;
        int m = r[0] & 0x3F;
        if (result == 0) {
            if (m == 2) {
                tvr(2, 0x04);
            }
            return cvmEnd(r, m == 2 || m == 3 || m == 5 ? 0x00 : 0x02, pinBuf);
        }
        if (m >= 1 && m <= 5) {
            tvr(2, result == 3 && m != 2 ? 0x20 : 0x08);
        }
        return (r[0] & 0x40) != 0 ? nextRule(pinBuf) : cvmEnd(r, 0x01, pinBuf);
    }

    /** Checks the PIN the cardholder entered (PinEntry) against the card's; 6 + tries left when wrong. */
    static int verifyOfflinePin() {
        int err = checkCard();
        if (err != OK) {
            return log("verifyOfflinePin", err);
        }
        int left = pinTries();
        if (left == 0) {
            return log("verifyOfflinePin", PIN_WRONG);
        }
        // This stub compares the entered PIN with the card's PIN record itself, ignoring F
        // padding. Under EMV, offline PIN is checked by the card through a VERIFY command, and the
        // card keeps the tries counter.
        String entered = PinEntry.take();
        byte[] pin = card.record(PinEntry.CARD_PIN_TAG);
        boolean right = pin != null && hex(pin).replace("F", "").equals(entered);
        left = right ? (int) num(card.record("9F17"), 3) : left - 1;
        PIN_TRIES.put(card, left);
        cardPut("9F17", new byte[]{(byte) left});
        return log("verifyOfflinePin", right ? OK : PIN_WRONG + left);
    }

    /** Terminal action analysis: TVR against the TACs and the card's IACs. */
    static int taa() {
        if (sel == null) {
            return log("taa", NO_APP);
        }
        if (contactless) {
            clssCvm();
        }
        if (contactless && sel.type == 2 && intField(sel.pre, "isExistTermClssLmt") == 1
                && amount() >= num(bytesField(sel.pre, "termClssLmt"), 0)) {
            // Mastercard over its contactless limit: select next, L2 error MAX LIMIT EXCEEDED in DF8115
            cardPut(EmvKernel.PAYPASS, "DF8115", new byte[]{0, 0x05, 0, 0, 0, 0});
            outcome = SELECT_NEXT;
            return log("taa", SELECT_NEXT);
        }
        byte[] tvr = tvrNow();
        int type = byteAt(get("9F35"), 0) & 0x0F;
        boolean onlineCapable = type == 0 || type % 3 != 0;
        int result;
        if (hits(tvr, bytesField(params, "TACDenial"), get("9F0E"), false)) {
            result = DECLINED;
        } else if (onlineCapable && (clssOnline(tvr) || hits(tvr, bytesField(params, "TACOnline"), get("9F0F"), true))) {
            result = ONLINE;
        } else if (!onlineCapable && hits(tvr, bytesField(params, "TACDefault"), get("9F0D"), true)) {
            result = DECLINED;
        } else {
            result = APPROVE;
        }
        tsi(0x20);
        outcome(result);
        return log("taa", result);
    }

    /**
     * Second GENERATE AC: with onlineRet 0 and an 8A from the issuer, approved when 8A is "00";
     * otherwise (no answer) the default action decides. Issuer scripts (the 71/72 scripts inside one
     * outer 71/72 template) give 9F5B. The 55 data (9F26, 9F27, 95, 9B, 9F36, 8A, 9F5B) go to rec55
     * when they fit. OK when approved.
     */
    static int completion(int onlineRet, byte[] issuerData, byte[] rec55) {
        if (onlineRet == SPErrorCode.MIR_COMPLETE_TRANS_WITH_EMPTY.getCode()
                || onlineRet == SPErrorCode.MIR_COMPLETE_TRANS_WITH_ODOL.getCode()) {
            return log("completion", OK);
        }
        // PURE torn recovery: the host names the torn AID in 9F06 and completes with no issuer data.
        if (orEmpty(issuerData).length == 0 && recover("PURE")) {
            int code = initApp();
            code = code == OK ? readAppData() : code;
            return log("completion", code < 0 ? code : OK);
        }
        if (sel == null) {
            return log("completion", INVALID);
        }
        byte[] arc = null;
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        try {
            for (SimTlv t : EmvKernel.parse(orEmpty(issuerData))) {
                if ("71".equals(t.tag) || "72".equals(t.tag)) {
                    for (SimTlv script : EmvKernel.parse(t.value)) {
                        scripts.write(0x20);
                        scripts.writeBytes(Arrays.copyOf(orEmpty(SimTlv.find(EmvKernel.parse(script.value), "9F18")), 4));
                    }
                } else if ("8A".equals(t.tag)) {
                    arc = t.value;
                    cardPut(t.tag, t.value);
                } else if ("91".equals(t.tag)) {
                    cardPut(t.tag, t.value);
                    tsi(0x10);
                }
            }
        } catch (RuntimeException e) {
            return log("completion", INVALID);
        }
        if (scripts.size() > 0) {
            cardPut("9F5B", scripts.toByteArray());
            tsi(0x04);
        }
        // In this stub the terminal decides the final outcome: approved only when 8A is "00", or
        // by the default action codes when there is no issuer answer. Under EMV the card gives the
        // final TC or AAC in its second GENERATE AC.
        boolean approved = onlineRet == 0 && arc != null ? "00".equals(text(arc))
                : !hits(tvrNow(), bytesField(params, "TACDefault"), get("9F0D"), true);
        outcome(approved ? APPROVE : DECLINED);
        ByteArrayOutputStream f55 = new ByteArrayOutputStream();
        for (String tag : new String[]{"9F26", "9F27", "95", "9B", "9F36", "8A", "9F5B"}) {
            if (get(tag) != null) {
                f55.writeBytes(SimTlv.encode(tag, get(tag)));
            }
        }
        if (rec55 != null && f55.size() <= rec55.length) {
            System.arraycopy(f55.toByteArray(), 0, rec55, 0, f55.size());
        }
        return log("completion", approved ? OK : DECLINED);
    }

    /**
     * Step 0xFF: the process log (kept while the app is debuggable). STEP_CLSS(_FULL): the whole
     * contactless transaction on the first candidate when the speed-up kernel runs its kernel (see
     * speedup); STEP_CLSS_FULL first waits for the card. STEP_CLSS_WAVE goes on after DRL,
     * STEP_CLSS_MC_SELECT_NEXT with the next candidate. extArgs gets [length LE32][payload].
     */
    static int procStep(byte[] steps, byte[] in, byte[] extArgs) {
        byte[] payload = new byte[0];
        int code = steps.length == 0 ? INVALID : OK;
        if (steps.length == 1 && steps[0] == (byte) 0xFF) {
            payload = LOG.toString().getBytes(StandardCharsets.US_ASCII);
            payload = Arrays.copyOf(payload, Math.max(0, Math.min(payload.length, extArgs.length - 4)));
        } else {
            for (int i = 0; i < steps.length && code == OK; i++) {
                switch (EmvKernel.stepName(steps[i])) {
                    case "STEP_CLSS_FULL":
                        awaitCard(in);
                        // then as STEP_CLSS
                    case "STEP_CLSS":
                        code = buildList(1, null);
                        code = code == OK ? finalSel(0) : code;
                        code = code != OK ? code : speedup(sel.type) ? fromGpo()
                                : SPErrorCode.ENDAPPLICATION_SPEEDUP_KERNEL_NOT_SUPPORT.getCode();
                        break;
                    case "STEP_CLSS_WAVE":
                        code = fromGpo();
                        break;
                    case "STEP_CLSS_MC_SELECT_NEXT":
                        code = finalSel(0);
                        code = code == OK ? fromGpo() : code;
                        break;
                    default:
                        code = INVALID;
                }
            }
        }
        byte[] len = {(byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), 0};
        System.arraycopy(len, 0, extArgs, 0, Math.min(4, extArgs.length));
        System.arraycopy(payload, 0, extArgs, 4, payload.length);
        return code;
    }

    /*------------------------------------ helpers ------------------------------------*/

    private static void resetDecision() {
        rules = null;
        rule = null;
        clssCvm = -1;
        outcome = -1;
        drlAsked = false;
        hostAsked = false;
    }

    /** A card gone mid-transaction is torn for PURE, and for DPAS with tearing recovery (DF816E byte 4 0x08). */
    private static int checkCard() {
        if (sel == null || CardSlot.current() == card) {
            return sel == null ? NO_APP : OK;
        }
        if (contactless && (sel.type == 9 || sel.type == 5 && (byteAt(get("DF816E"), 4) & 0x08) != 0)) {
            tornCard = card;
            tornAid = sel.aid;
            return SPErrorCode.ENDAPPLICATION_REPRESENT_CARD_TORN.getCode();
        }
        return NO_CARD;
    }

    /** Selects the torn application again when the torn card is back and the host named its AID in 9F06. */
    private static boolean recover(String family) {
        if (tornCard == null || CardSlot.current() != tornCard || !Arrays.equals(get(family, "9F06"), tornAid)) {
            return false;
        }
        tornCard = null;
        buildList(1, null);
        for (int i = 0; i < CANDS.size(); i++) {
            if (Arrays.equals(CANDS.get(i).aid, tornAid)) {
                return finalSel(i) == OK;
            }
        }
        return false;
    }

    private static int fromGpo() {
        int code = initApp();
        code = code == OK ? readAppData() : code;
        return code == OK ? outcome : code;
    }

    /** The speed-up kernel runs UnionPay, Mastercard and Visa, and DPAS, JCB, AE when DF816E byte 6 turns them on. */
    private static boolean speedup(int type) {
        int bit = type == 5 ? 0x01 : type == 6 ? 0x02 : type == 4 ? 0x04 : 0;
        return type >= 1 && type <= 3 || (byteAt(get("DF816E"), 6) & bit) != 0;
    }

    /** STEP_CLSS_FULL polls for a card up to in[2..5] (little-endian, milliseconds). */
    private static void awaitCard(byte[] in) {
        long wait = in == null || in.length < 6 ? 0
                : in[2] & 0xFF | (in[3] & 0xFF) << 8 | (in[4] & 0xFF) << 16 | (long) (in[5] & 0xFF) << 24;
        try {
            for (long end = System.currentTimeMillis() + wait; CardSlot.current() == null
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void fill(Object bean, int i, Cand c) {
        byte[] label = SimTlv.find(c.app, "50");
        byte[] preferred = SimTlv.find(c.app, "9F12");
        byte[] codeTable = SimTlv.find(c.app, "9F11");
        byte[] preName = cString(preferred, 17);
        preName[16] = codeTable == null ? 0 : codeTable[0];
        byte[] discretionary = orEmpty(SimTlv.find(c.app, "BF0C"));
        EmvKernel.setField(bean, "index", (short) i);
        EmvKernel.setField(bean, "aid", Arrays.copyOf(c.aid, 16));
        EmvKernel.setField(bean, "aidLen", (byte) c.aid.length);
        EmvKernel.setField(bean, "appPreName", preName);
        EmvKernel.setField(bean, "appLabel", cString(label, 17));
        EmvKernel.setField(bean, "appName", cString(preferred != null && codeTable != null ? preferred : label, 33));
        EmvKernel.setField(bean, "issDiscrDataLen", (byte) discretionary.length);
        EmvKernel.setField(bean, "issDiscrData", discretionary);
        EmvKernel.setField(bean, "bytePriority", c.priority());
        EmvKernel.setField(bean, "kernelType", (byte) c.type);
        EmvKernel.setField(bean, "kernelID", Arrays.copyOf(c.kernelId(), 8));
        EmvKernel.setField(bean, "kernelIDLen", (byte) Math.min(8, c.kernelId().length));
    }

    private static Map<String, Object> preParams(byte[] aid) {
        return EmvKernel.PRE_PARAMS.values().stream()
                .filter(p -> Arrays.equals(EmvKernel.sizedField(p, "aid", "aidLen"), aid)).findFirst().orElse(null);
    }

    /**
     * Entry point: zero amount not allowed, or amount at or over the contactless transaction limit
     * (which the Mastercard kernel checks itself, see taa).
     */
    private static boolean allowed(Map<String, Object> pre) {
        long amount = amount();
        return !(intField(pre, "zeroAmountNotAllowed") == 1 && amount == 0)
                && !(intField(pre, "isExistTermClssLmt") == 1 && intField(pre, "kernelType") != 2
                && amount >= num(bytesField(pre, "termClssLmt"), 0));
    }

    private static Long floorLimit() {
        Map<String, Object> pre = contactless ? sel.pre : null;
        if (intField(pre, "isExistTermClssOfflineFloorLmt") == 1) {
            return num(bytesField(pre, "termClssOfflineFloorLmt"), 0);
        }
        if (intField(pre, "isExistTermOfflineFloorLmt") == 1) {
            return num(bytesField(pre, "termOfflineFloorLmt"), 0);
        }
        return intField(params, "floorLimitCheck") == 1 ? num(bytesField(params, "floorLimit"), 0) : null;
    }

    /** Contactless CVM: none under the CVM limit, else the card's first of online PIN and signature. */
    private static int clssCvm() {
        if (clssCvm >= 0) {
            return clssCvm;
        }
        boolean required = intField(sel.pre, "isExistCVMLmt") == 1 && amount() >= num(bytesField(sel.pre, "cvmLmt"), 0)
                || sel.type == 3 && (byteAt(get(EmvKernel.PAYWAVE, "9F66"), 1) & 0x40) != 0;
        int m = required ? -1 : 0x1F;
        byte[] list = orEmpty(get("8E"));
        for (int p = 8; m < 0 && p + 1 < list.length; p += 2) {
            int x = list[p] & 0x3F;
            m = (x == 2 || x == 0x1E) && supported(x) ? x : -1;
        }
        if (m < 0) {
            m = supported(2) ? 2 : supported(0x1E) ? 0x1E : 0;
        }
        clssCvm = m;
        cardPut("9F34", new byte[]{(byte) (m == 0 ? 0x3F : m), 0x00, (byte) (m == 0 ? 1 : m == 0x1F ? 2 : 0)});
        if (m == 0) {
            tvr(2, 0x80);
        }
        return m;
    }

    /** Reasons a contactless card must go online whatever the TACs say. */
    private static boolean clssOnline(byte[] tvr) {
        long amount = amount();
        return contactless && ((tvr[3] & 0x80) != 0 || clssCvm == 2 || amount == 0
                || intField(sel.pre, "isTermCheckStatus") == 1 && amount == 100
                || sel.type == 3 && (byteAt(get(EmvKernel.PAYWAVE, "9F66"), 1) & 0x80) != 0);
    }

    private static int nextRule(byte[] pinBuf) {
        while (ruleIndex < rules.size()) {
            byte[] r = rules.get(ruleIndex++);
            int m = r[0] & 0x3F;
            if (!condition(r[1] & 0xFF, m)) {
                continue;
            }
            boolean offlinePin = m >= 1 && m <= 5 && m != 2;
            if (!supported(m) || offlinePin && pinTries() == 0) {
                tvr(2, !Set.of(0, 1, 2, 3, 4, 5, 0x1E, 0x1F, 0x20).contains(m) ? 0x40 : offlinePin ? 0x20 : 0);
                if ((r[0] & 0x40) != 0) {
                    continue;
                }
                return cvmEnd(r, 0x01, pinBuf);
            }
            if (m == 0x00 || m == 0x1E || m == 0x1F) {
                return cvmEnd(r, m == 0x00 ? 0x01 : m == 0x1E ? 0x00 : 0x02, pinBuf);
            }
            rule = r;
            pinBuf[0] = (byte) m;
            return log("cvm", CVM_ACTION);
        }
        return cvmEnd(new byte[]{0x3F, 0x00}, 0x01, pinBuf);
    }

    private static int cvmEnd(byte[] r, int result, byte[] pinBuf) {
        if (result == 0x01) {
            tvr(2, 0x80);
        }
        tsi(0x40);
        cardPut("9F34", new byte[]{r[0], r[1], (byte) result});
        pinBuf[0] = (byte) (r[0] & 0x3F);
        return log("cvm", OK);
    }

    /** CV rule conditions; amounts X and Y are the CVM list's first 8 bytes, in the card's currency. */
    private static boolean condition(int cond, int method) {
        long amount = amount();
        byte[] list = get("8E");
        boolean sameCurrency = get("9F42") != null && Arrays.equals(get("9F42"), get("5F2A"));
        int trans = byteAt(get("9C"), 0);
        boolean cash = trans == 0x01 || trans == 0x17;
        boolean cashback = trans == 0x09;
        int termType = byteAt(get("9F35"), 0) & 0x0F;
        boolean unattended = termType >= 4;
        long x = num(Arrays.copyOfRange(list, 0, 4), 0);
        long y = num(Arrays.copyOfRange(list, 4, 8), 0);
        switch (cond) {
            case 0x00: return true;
            case 0x01: return unattended && cash;
            case 0x02: return !cash && !cashback;
            case 0x03: return supported(method);
            case 0x04: return cash && !unattended;
            case 0x05: return cashback;
            case 0x06: return sameCurrency && amount < x;
            case 0x07: return sameCurrency && amount > x;
            case 0x08: return sameCurrency && amount < y;
            case 0x09: return sameCurrency && amount > y;
            default: return false;
        }
    }

    /** CVMs the terminal supports by its capabilities (9F33 byte 2). */
    private static boolean supported(int m) {
        int c = byteAt(get("9F33"), 1);
        switch (m) {
            case 0x00: return true;
            case 0x01: return (c & 0x80) != 0;
            case 0x02: return (c & 0x40) != 0;
            case 0x03: return (c & 0xA0) == 0xA0;
            case 0x04: return (c & 0x10) != 0;
            case 0x05: return (c & 0x30) == 0x30;
            case 0x1E: return (c & 0x20) != 0;
            case 0x1F: return (c & 0x08) != 0;
            case 0x20: return (c & 0x01) != 0;
            default: return false;
        }
    }

    /** TVR bits against the action codes; an absent IAC is all ones where allOnes says so. */
    private static boolean hits(byte[] tvr, byte[] tac, byte[] iac, boolean allOnes) {
        for (int i = 0; i < 5; i++) {
            int code = byteAt(tac, i) | (iac == null ? (allOnes ? 0xFF : 0) : byteAt(iac, i));
            if ((tvr[i] & code) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Writes the decision: 9F27, a cryptogram over the transaction data, and the contactless outcome. */
    private static void outcome(int result) {
        outcome = result;
        cardPut("9F27", new byte[]{(byte) (result == APPROVE ? 0x40 : result == ONLINE ? 0x80 : 0x00)});
        try {
            // In this stub the cryptogram 9F26 is the first 8 bytes of a SHA-256 over the listed
            // tags, computed by the kernel with no card key. Under EMV the card computes the
            // application cryptogram in its GENERATE AC response, using its own secret key.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (String tag : new String[]{"5A", "9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37",
                    "82", "9F36", "9F27", "8A"}) {
                sha.update(orEmpty(get(tag)));
            }
            cardPut("9F26", Arrays.copyOf(sha.digest(), 8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (contactless) {
            int status = result == APPROVE ? 0x10 : result == DECLINED ? 0x20 : result == TRY_AGAIN ? 0x80 : 0x30;
            int cvm = clssCvm == 2 ? 0x20 : clssCvm == 0x1E ? 0x10 : 0x00;
            byte[] set = {(byte) status, (byte) 0xF0, (byte) 0xF0, (byte) cvm, 0x00, (byte) 0xF0, 0x00, (byte) 0xFF};
            cardPut("DF818F", set);
            cardPut(EmvKernel.PAYPASS, "DF8129", set);
            byte[] ui = new byte[22];
            ui[0] = (byte) (result == APPROVE ? (cvm == 0x10 ? 0x1A : 0x03) : result == DECLINED ? 0x07
                    : result == TRY_AGAIN ? 0x20 : 0x1B);
            cardPut(EmvKernel.PAYPASS, "DF8116", ui);
        }
    }

    /** MC data exchange: the tags asked for in DF8112 go to the host in an FF8104 (data to send). */
    private static void sendDek() {
        byte[] wanted = get(EmvKernel.PAYPASS, "DF8112");
        if (wanted == null) {
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String tag : EmvKernel.tags(wanted)) {
            byte[] v = get(EmvKernel.PAYPASS, tag);
            if (v != null) {
                data.writeBytes(SimTlv.encode(tag, v));
            }
        }
        EmvKernel.sendDek(SimTlv.encode("FF8104", data.toByteArray()));
    }

    private static byte[] tvrNow() {
        byte[] tvr = get("95");
        return tvr != null && tvr.length == 5 ? tvr : new byte[5];
    }

    private static void tvr(int index, int bits) {
        byte[] tvr = tvrNow().clone();
        tvr[index] |= bits;
        cardPut("95", tvr);
    }

    private static void tsi(int bits) {
        byte[] tsi = get("9B") != null && get("9B").length == 2 ? get("9B").clone() : new byte[2];
        tsi[0] |= bits;
        cardPut("9B", tsi);
    }

    private static int pinTries() {
        return PIN_TRIES.computeIfAbsent(card, c -> (int) num(c.record("9F17"), 3));
    }

    /** The amount: 9F02 (n12), else 81 (binary), else 0. */
    private static long amount() {
        return get("9F02") != null ? num(get("9F02"), 0) : num(get("81"), 0);
    }

    /** Six bytes of decimal digits read as BCD, anything else as an unsigned binary number. */
    private static long num(byte[] v, long absent) {
        if (v == null || v.length == 0) {
            return absent;
        }
        String h = hex(v);
        return v.length == 6 && h.matches("\\d+") ? Long.parseLong(h) : new BigInteger(1, v).longValue();
    }

    private static long date(String yymmdd) {
        return Long.parseLong((Integer.parseInt(yymmdd.substring(0, 2)) < 50 ? "20" : "19") + yymmdd);
    }

    private static String text(byte[] v) {
        for (byte c : v) {
            if (c < 0x20 || c > 0x7E) {
                return hex(v);
            }
        }
        return new String(v, StandardCharsets.US_ASCII);
    }

    private static int byteAt(byte[] v, int i) {
        return v != null && v.length > i ? v[i] & 0xFF : 0;
    }

    private static boolean startsWith(byte[] v, byte[] prefix) {
        return v.length >= prefix.length && Arrays.equals(Arrays.copyOf(v, prefix.length), prefix);
    }

    private static byte[] cString(byte[] v, int size) {
        byte[] out = new byte[size];
        if (v != null) {
            System.arraycopy(v, 0, out, 0, Math.min(v.length, size - 1));
        }
        return out;
    }

    private static byte[] orEmpty(byte[] v) {
        return v == null ? new byte[0] : v;
    }

    private static int log(String step, int code) {
        if (EmvKernel.debuggable) {
            LOG.append(step).append('=').append(code).append('\n');
        }
        return code;
    }
}
