// Stand-in for the terminal firmware library libsunmiapijni (system settings and clock, the contact
// and contactless card reader): stubs/native/sunmiapijni.c hands each native of CardManager and
// BaseSystemManager, with its arguments, to the static method of the same name here.
package com.sunmi.stub.device;

import static com.sunmi.api.exception.BaseException.BASE_EINVAL;
import static com.sunmi.api.exception.BaseException.BASE_ENOENT;
import static com.sunmi.api.exception.CardException.CARD_TYPE_ERROR;
import static com.sunmi.api.exception.CardException.CLS_ERR_NOCARD;
import static com.sunmi.api.exception.CardException.CLS_HAL_ERR_CARRIEROFF;
import static com.sunmi.api.exception.CardException.CLS_HAL_ERR_NOTSURPORT;
import static com.sunmi.api.exception.CardException.PHILIPS_MIFARE_ERR_NACK;
import static com.sunmi.api.exception.CardException.SMC_HAL_ERR_STEP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ApiJni {
    private static final String MIFARE = "Mifare";
    private static final String MPLUS = "MPLUS";
    /** The card the reader powered up last; removal, or another card in the slot, ends it. */
    private static SimCard active;

    private static volatile Duration clockOffset = Duration.ZERO;
    /** Device parameters; the device's own ones start with plain values. */
    private static final Map<String, String> PARAMS = new HashMap<>(Map.of("SN", "SIM0000000000001",
            "CSN", "SIM0000000000001", "TUSN", "SIM-TUSN-0001", "SDKVersion", "1.0.0", "SecMode", "0",
            "PCD_PARAM_A", "00", "PCD_PARAM_B", "00", "PCD_PARAM_C", "00"));
    private static final ArrayDeque<Byte> KEYS = new ArrayDeque<>();
    private static final Set<String> SHARE_LIBS = new HashSet<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ApiJni() {
        throw new AssertionError("create instance of ApiJni is prohibited");
    }

    /*------------------------------------ card reader ------------------------------------*/

    public static int nativeActive(byte[] deviceid, byte[] rsp, int ctrCode) {
        return nativeActiveExtension(deviceid, ctrCode, rsp, rsp.length);
    }

    /** Contact: ATR length, ATR. Contactless: uidLen UID SAK atsLen ATS category atqaLen ATQA. */
    public static synchronized int nativeActiveExtension(byte[] deviceid, int ctrCode, byte[] rsp, int rspLen) {
        SimCard card = CardSlot.current();
        int err = check(deviceid, card);
        if (err != 0) {
            return err;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (card.isContact()) {
            out.write(card.atr().length);
            out.writeBytes(card.atr());
        } else {
            out.write(card.uid().length);
            out.writeBytes(card.uid());
            out.write(card.sak());
            out.write(card.ats().length);
            out.writeBytes(card.ats());
            out.write(card.category());
            out.write(card.atqa().length);
            out.writeBytes(card.atqa());
        }
        byte[] a = out.toByteArray();
        Arrays.fill(rsp, 0, rspLen, (byte) 0);
        System.arraycopy(a, 0, rsp, 0, Math.min(a.length, rspLen));
        if (card.mifare() != null) {
            card.mifare().reset();
        }
        active = card;
        return 0;
    }

    public static int nativePoll(byte[] deviceid) {
        return check(deviceid, CardSlot.current());
    }

    /** Powers the card down; it stays in the slot. */
    public static synchronized int nativeRemoval(byte[] deviceid) {
        if (!known(cString(deviceid))) {
            return CARD_TYPE_ERROR;
        }
        active = null;
        return 0;
    }

    public static int nativeExchange(byte[] deviceid, byte[] cmdbuf, short cmdLen, byte[] data, short datalen,
                                     short[] outlen, byte[] out, byte[] swa, byte[] swb) {
        return nativeExchangeExtension(deviceid, 0, (byte) 1, cmdbuf, new short[]{datalen}, new short[1], data,
                new short[]{(short) out.length}, outlen, out, swa, swb);
    }

    /** Control code 0 echoes the input back; the reader has no other control. */
    public static int nativeIoCtrl(byte[] deviceid, int ctrCode, int inlen, byte[] in, int[] outlen, byte[] out) {
        if (!known(cString(deviceid))) {
            return CARD_TYPE_ERROR;
        }
        if (ctrCode != 0) {
            return CLS_HAL_ERR_NOTSURPORT;
        }
        int n = Math.min(inlen, out.length);
        System.arraycopy(in, 0, out, 0, n);
        outlen[0] = n;
        return 0;
    }

    /**
     * Per command: 4 header bytes in cmd, lc[i] body bytes in data, le[i]. Header "NISO"/"PASS" sends
     * the body to the card as it is; the ids "Mifare"/"MPLUS" run it as a raw Mifare frame; any
     * other header is an ISO APDU whose SW goes to swa/swb. Answers are packed in out in order.
     */
    public static synchronized int nativeExchangeExtension(byte[] deviceid, int ctrCode, byte cnt, byte[] cmd,
                                                           short[] lc, short[] le, byte[] data, short[] outsize,
                                                           short[] outlen, byte[] out, byte[] swa, byte[] swb) {
        String id = cString(deviceid);
        SimCard card = CardSlot.current();
        int err = check(deviceid, card);
        if (err != 0) {
            return err;
        }
        if (card != active) {
            return card.isContact() ? SMC_HAL_ERR_STEP : CLS_HAL_ERR_CARRIEROFF;
        }
        int in = 0;
        int pos = 0;
        for (int i = 0; i < (cnt & 0xFF); i++) {
            byte[] hdr = Arrays.copyOfRange(cmd, 4 * i, 4 * i + 4);
            byte[] body = Arrays.copyOfRange(data, in, in + (lc[i] & 0xFFFF));
            in += lc[i] & 0xFFFF;
            ByteArrayOutputStream rsp = new ByteArrayOutputStream();
            String h = new String(hdr, StandardCharsets.US_ASCII);
            if (MIFARE.equals(id) || MPLUS.equals(id)) {
                err = card.mifare() == null ? PHILIPS_MIFARE_ERR_NACK : card.mifare().command(MPLUS.equals(id), body, rsp);
                if (err != 0) {
                    return err;
                }
            } else if ("NISO".equals(h) || "PASS".equals(h)) {
                rsp.writeBytes(card.apdu(body));
            } else {
                byte[] r = card.apdu(iso(hdr, body, le[i] & 0xFFFF));
                rsp.write(r, 0, r.length - 2);
                swa[i] = r[r.length - 2];
                swb[i] = r[r.length - 1];
            }
            int n = Math.min(rsp.size(), outsize[i] & 0xFFFF);
            System.arraycopy(rsp.toByteArray(), 0, out, pos, n);
            outlen[i] = (short) n;
            pos += n;
        }
        return 0;
    }

    /** The APDU from its parts: short form, or extended when Lc or Le needs it (Le 65535 = 0000). */
    private static byte[] iso(byte[] hdr, byte[] body, int le) {
        le = le == 0xFFFF ? 0x10000 : le;
        boolean ext = body.length > 255 || le > 256;
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.writeBytes(hdr);
        if (body.length > 0) {
            a.writeBytes(ext ? new byte[]{0, (byte) (body.length >> 8), (byte) body.length} : new byte[]{(byte) body.length});
            a.writeBytes(body);
        }
        if (le > 0) {
            a.writeBytes(!ext ? new byte[]{(byte) le} : body.length > 0 ? new byte[]{(byte) (le >> 8), (byte) le}
                    : new byte[]{0, (byte) (le >> 8), (byte) le});
        }
        return a.toByteArray();
    }

    private static int check(byte[] deviceid, SimCard card) {
        return !known(cString(deviceid)) ? CARD_TYPE_ERROR : card == null ? CLS_ERR_NOCARD : 0;
    }

    /** The reader's id "" (both interfaces) and the Mifare ids. */
    private static boolean known(String id) {
        return id.isEmpty() || MIFARE.equals(id) || MPLUS.equals(id);
    }

    private static String cString(byte[] s) {
        int n = 0;
        while (n < s.length && s[n] != 0) {
            n++;
        }
        return new String(s, 0, n, StandardCharsets.US_ASCII);
    }

    /*------------------------------------ system ------------------------------------*/

    public static int nativeGetTime(short[] year, short[] mon, short[] day, short[] hour, short[] min, short[] sec) {
        LocalDateTime t = LocalDateTime.now().plus(clockOffset);
        year[0] = (short) t.getYear();
        mon[0] = (short) t.getMonthValue();
        day[0] = (short) t.getDayOfMonth();
        hour[0] = (short) t.getHour();
        min[0] = (short) t.getMinute();
        sec[0] = (short) t.getSecond();
        return 0;
    }

    /** Hour 24 is midnight of the next day; a date the calendar does not have is refused. */
    public static int nativeSetTime(short year, short mon, short day, short hour, short min, short sec) {
        try {
            LocalDateTime t = LocalDateTime.of(year, mon, day, 0, min, sec).plusHours(hour);
            clockOffset = Duration.between(LocalDateTime.now(), t);
            return 0;
        } catch (DateTimeException e) {
            return BASE_EINVAL;
        }
    }

    public static int nativeBeep(int musicFreq, int durationMs) {
        return musicFreq > 0 && durationMs >= 0 ? 0 : BASE_EINVAL;
    }

    public static synchronized int nativeSetParam(byte[] name, byte[] value) {
        PARAMS.put(cString(name), cString(value));
        return 0;
    }

    /** Returns the value's length; an unknown name is refused. */
    public static synchronized int nativeGetParam(byte[] name, byte[] value, int vlen) {
        String v = PARAMS.get(cString(name));
        if (v == null) {
            return BASE_EINVAL;
        }
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, Math.min(vlen, value.length));
        System.arraycopy(b, 0, value, 0, n);
        return n;
    }

    public static int nativeGetRandom(byte[] rands, int rlen) {
        if (rlen < 1 || rlen > rands.length) {
            return BASE_EINVAL;
        }
        byte[] r = new byte[rlen];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, rands, 0, rlen);
        return 0;
    }

    public static synchronized int nativeSysPutKey(byte cKey) {
        KEYS.add(cKey);
        return 0;
    }

    /** The library file must exist; it is then known by its file name. */
    public static synchronized int nativeSysInstallShareLib(byte[] pszLibUpdFileName) {
        File f = new File(cString(pszLibUpdFileName));
        if (!f.isFile()) {
            return BASE_ENOENT;
        }
        SHARE_LIBS.add(f.getName());
        return 0;
    }

    public static synchronized int nativeSysDeleteShareLib(byte[] psName) {
        return SHARE_LIBS.remove(cString(psName)) ? 0 : BASE_ENOENT;
    }

    public static int nativeSysUpdateAPCfg(byte[] pszCfgFileName) {
        return new File(cString(pszCfgFileName)).isFile() ? 0 : BASE_ENOENT;
    }

    /** A healthy 3 V cell, read from the ADC. */
    public static int nativeSysGetRtcBatVol(int[] volBat, byte[] isAdcVol, byte[] res) {
        volBat[0] = 3000;
        isAdcVol[0] = 1;
        return 0;
    }
}
