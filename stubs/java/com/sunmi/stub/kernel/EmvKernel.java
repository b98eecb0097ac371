// Stand-in for the terminal's EMV kernel library libsunmiemvl2: stubs/native/sunmiemvl2.c hands each
// native of com.sunmi.emv.l2.c.L2BaseManager and L2EmvManager that the Java side calls, with its
// arguments, to the static method of the same name here. Enums, beans and the DEK callback come as
// Object and are read by reflection (the enum constant's name, bean fields by name).
package com.sunmi.stub.kernel;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;
import com.sunmi.stub.device.SimTlv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The kernel's own data: the kernel libraries given at init, the TLV stores, the loaded parameters
 * (terminal AIDs, entry-point and AID parameters, CAPKs, revocation list, terminal parameters) and
 * the DEK callback. The transaction steps are in Flow.
 * <p>
 * TLV stores: one per op family (OP_QUERY/OP_UPDATE and the other generic ops use the common one,
 * OP_QUERY_X/OP_UPDATE_X the store of X); a query on X looks in X's store first and then in the
 * common one. What the kernel takes from the card or works out during a transaction is card data,
 * dropped by ClearCard and at the next transaction; what the host writes stays until overwritten.
 * <p>
 * Versions: "&lt;scheme&gt; kernel &lt;yyyyMMddHHmmss of the kernel library file&gt;" for the kernel
 * libraries given at init; the entry point, base, AP-EMV and KD parts are the kernel library itself.
 */
public final class EmvKernel {
    static final String COMMON = "";
    static final String PAYPASS = "PAYPASS";
    static final String PAYWAVE = "PAYWAVE";
    static final String EFTPOS = "EFTPOS";
    static final int OK = SPErrorCode.EMV_OK_CONTINUE.getCode();
    static final int INVALID = SPErrorCode.EMV_INVALID_PARAM.getCode();

    /** Kernel type code (as L2BaseManager numbers them) to the library file given at init. */
    static final Map<Integer, File> KERNELS = new TreeMap<>();
    static final Map<String, Map<String, Object>> TERM_AIDS = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> PRE_PARAMS = new LinkedHashMap<>();
    static final Map<String, Map<String, Object>> AID_PARAMS_ALL = new HashMap<>();
    static final Map<String, Map<String, Object>> CAPKS = new HashMap<>();
    static final Map<String, Map<String, Object>> REVOKED = new HashMap<>();
    static Map<String, Object> aidParam;
    static Map<String, Object> termParam;
    static boolean debuggable;

    private static final Map<String, Map<String, byte[]>> STORES = new HashMap<>();
    private static final Set<String> CARD_DATA = new HashSet<>();
    private static File soDir;
    private static Object dekCallback;
    /** Version names of the scheme kernels: name prefix to kernel type. */
    private static final Map<String, Integer> VERSION_KERNELS = Map.ofEntries(Map.entry("EMV", 0),
            Map.entry("QPBOC", 1), Map.entry("Paypass", 2), Map.entry("Paywave", 3), Map.entry("AE", 4),
            Map.entry("DPAS", 5), Map.entry("JCB", 6), Map.entry("FLASH", 7), Map.entry("Mir", 8),
            Map.entry("PURE", 9), Map.entry("RUPAY", 10), Map.entry("PAGO", 11), Map.entry("EFTPOS", 12),
            Map.entry("SAMSUNGPAY", 13), Map.entry("CPACE", 15));
    private static final Set<String> BASE_PARTS = Set.of("Entry", "EMVBase", "APEMV", "KD");

    private EmvKernel() {
        throw new AssertionError("create instance of EmvKernel is prohibited");
    }

    /*------------------------------------ L2BaseManager ------------------------------------*/

    public static synchronized int nativeSetDebuggableFlag(boolean flag) {
        debuggable = flag;
        return OK;
    }

    /**
     * Starts with the kernel libraries of soNames that exist in soPath (paired by index), with no
     * AIDs, CAPKs or TLVs; the terminal parameters are the kernel's configuration and stay.
     */
    public static synchronized int nativeEmvInit(String dirctPath, String soPath, byte[] types, String[] soNames) {
        KERNELS.clear();
        STORES.clear();
        CARD_DATA.clear();
        Arrays.asList(TERM_AIDS, PRE_PARAMS, AID_PARAMS_ALL, CAPKS, REVOKED).forEach(Map::clear);
        aidParam = null;
        applyTermParam();
        Flow.newTransaction();
        soDir = soPath == null ? null : new File(soPath);
        if (soDir == null || !soDir.isDirectory() || types == null || soNames == null
                || types.length != soNames.length) {
            return INVALID;
        }
        for (int i = 0; i < types.length; i++) {
            File lib = new File(soDir, soNames[i]);
            if (lib.isFile()) {
                KERNELS.put(types[i] & 0xFF, lib);
            }
        }
        return OK;
    }

    public static synchronized int nativeRegisterEmvDekCallback(Object callback) {
        dekCallback = callback;
        return callback == null ? INVALID : OK;
    }

    /*------------------------------------ L2EmvManager: steps ------------------------------------*/

    public static synchronized int nativeEmvPreProc() {
        return Flow.preProc();
    }

    public static synchronized int nativeEmvAppBuildList(int selMode, Object[] cands) {
        return Flow.buildList(selMode, cands);
    }

    public static synchronized int nativeEmvAppFinalSel(int index) {
        return Flow.finalSel(index);
    }

    public static synchronized int nativeEmvInitApp() {
        return Flow.initApp();
    }

    public static synchronized int nativeEmvReadAppData() {
        return Flow.readAppData();
    }

    public static synchronized int nativeEmvDataAuth() {
        return Flow.dataAuth();
    }

    public static synchronized int nativeEmvProcRestric() {
        return Flow.procRestric();
    }

    public static synchronized int nativeEmvTermRisk() {
        return Flow.termRisk();
    }

    public static synchronized int nativeEmvCVMProc(int cvmFlag, int enterCnt, byte[] pinBuf) {
        return Flow.cvm(cvmFlag, enterCnt, pinBuf);
    }

    public static synchronized int nativeEmvVerifyOfflinePIN() {
        return Flow.verifyOfflinePin();
    }

    public static synchronized int nativeEmvTaa() {
        return Flow.taa();
    }

    public static synchronized int nativeEmvCompletion(int onlineRet, byte[] issuerData, byte[] rec55) {
        return Flow.completion(onlineRet, issuerData, rec55);
    }

    public static synchronized int nativeEmvProcStep(byte kernelType, byte[] steps, byte[] in, byte[] extArgs) {
        return Flow.procStep(steps, in, extArgs);
    }

    /** DET data from the host (the answer to a DEK): its TLVs go to the PayPass store. */
    public static synchronized int nativeDETData(byte[] tlv, int tlvLen) {
        try {
            for (SimTlv t : parse(Arrays.copyOf(tlv, tlvLen))) {
                put(PAYPASS, t.tag, t.value);
            }
            return OK;
        } catch (RuntimeException e) {
            return INVALID;
        }
    }

    public static synchronized int nativeEMVGetVersion(String name, int maxLen, byte[] out) {
        if (name == null || !name.endsWith("Version") || soDir == null) {
            return INVALID;
        }
        String part = name.substring(0, name.length() - "Version".length());
        Integer type = VERSION_KERNELS.get(part);
        File lib = type != null ? KERNELS.get(type)
                : BASE_PARTS.contains(part) ? new File(soDir, "libsunmiemvl2.so") : null;
        if (lib == null || !lib.isFile()) {
            return INVALID;
        }
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(lib.lastModified()));
        byte[] text = (part + " kernel " + stamp).getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(text.length, Math.min(maxLen, out.length));
        System.arraycopy(text, 0, out, 0, n);
        return n;
    }

    /*------------------------------------ L2EmvManager: TLV stores ------------------------------------*/

    /** tags: tag bytes only; rsp gets tag, BER length and value of each present tag, in request order. */
    public static synchronized int nativeEmvBaseTLVOperate_Query(Object op, byte[] tags, byte[] rsp) {
        try {
            String family = family(name(op));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String tag : tags(tags)) {
                byte[] v = get(family, tag);
                if (v != null) {
                    out.writeBytes(SimTlv.encode(tag, v));
                }
            }
            if (out.size() > rsp.length) {
                return INVALID;
            }
            System.arraycopy(out.toByteArray(), 0, rsp, 0, out.size());
            return out.size();
        } catch (RuntimeException e) {
            return INVALID;
        }
    }

    /** OP_SET_NOT_PRESENT takes tags only and drops them; OP_DEL_SELF_DEFINE_TAG drops the tags given. */
    public static synchronized int nativeEmvBaseTLVOperate_Update(Object op, byte[] tlvs) {
        try {
            String name = name(op);
            if ("OP_SET_NOT_PRESENT".equals(name)) {
                for (String tag : tags(tlvs)) {
                    STORES.values().forEach(s -> s.remove(tag));
                }
                return OK;
            }
            for (SimTlv t : parse(tlvs)) {
                if ("OP_DEL_SELF_DEFINE_TAG".equals(name)) {
                    store(COMMON).remove(t.tag);
                } else {
                    put(family(name), t.tag, t.value);
                }
            }
            return OK;
        } catch (RuntimeException e) {
            return INVALID;
        }
    }

    public static synchronized int nativeEmvBaseTLVOperate_ClearCard() {
        clearCardData();
        return OK;
    }

    /*------------------------------------ L2EmvManager: parameters ------------------------------------*/

    public static synchronized int nativeEmvParamData_Capk(Object op, Object in, Object out) {
        return table(op, in, CAPKS, m -> hex(bytesField(m, "rid")) + hex(new byte[]{(byte) intField(m, "index")}));
    }

    public static synchronized int nativeEmvParamData_RevocList(Object op, Object in, Object out) {
        return table(op, in, REVOKED, m -> hex(bytesField(m, "rid")) + intField(m, "index") + hex(bytesField(m, "certSn")));
    }

    public static synchronized int nativeEmvParamData_TermAidList(Object op, Object in, Object out) {
        return table(op, in, TERM_AIDS, m -> hex(sizedField(m, "aid", "aidLen")));
    }

    public static synchronized int nativeEmvParamData_PreParamEP(Object op, Object in, Object out) {
        return table(op, in, PRE_PARAMS, m -> hex(sizedField(m, "aid", "aidLen")) + "/" + hex(sizedField(m, "kernelId", "kernelIdLen")));
    }

    public static synchronized int nativeEmvParamData_AidParamAll(Object op, Object in, Object out) {
        return table(op, in, AID_PARAMS_ALL, m -> hex(sizedField(m, "aid", "aidLen")));
    }

    /** The AID parameters of the application being processed; their terminal data become tags. */
    public static synchronized int nativeEmvParamData_AidParam(Object op, Object in, Object out) {
        String name = name(op);
        if ("OP_CLEAR".equals(name) || "OP_DEL".equals(name) && in != null) {
            aidParam = null;
            return OK;
        }
        if (!"OP_UPDATE".equals(name) || in == null) {
            return INVALID;
        }
        aidParam = fields(in);
        Flow.useAidParam(aidParam);
        if (intField(aidParam, "floorLimitCheck") == 1) {
            put(COMMON, "9F1B", bytesField(aidParam, "floorLimit"));
        }
        // Text fields are zero padded; numbers are kept whole unless all zero (not configured).
        String[][] tags = {{"9F16", "merchId"}, {"9F1C", "termId"}, {"9F4E", "merchName"}, {"9F09", "version"},
                {"9F01", "AcquierId"}, {"9F15", "merchCateCode"}, {"5F2A", "transCurrCode"}, {"9F3C", "referCurrCode"}};
        for (int i = 0; i < tags.length; i++) {
            byte[] v = trimZeros(bytesField(aidParam, tags[i][1]), i < 3);
            if (v.length > 0) {
                put(COMMON, tags[i][0], v);
            }
        }
        put(COMMON, "5F36", new byte[]{(byte) intField(aidParam, "transCurrExp")});
        return OK;
    }

    /** The terminal parameters; their terminal data become tags. */
    public static synchronized int nativeEmvParamData_TermParam(Object op, Object in, Object out) {
        String name = name(op);
        if ("OP_CLEAR".equals(name) || "OP_DEL".equals(name)) {
            termParam = null;
            return OK;
        }
        if (!"OP_UPDATE".equals(name) || in == null) {
            return INVALID;
        }
        termParam = fields(in);
        applyTermParam();
        return OK;
    }

    private static void applyTermParam() {
        if (termParam == null) {
            return;
        }
        String[][] tags = {{"9F1E", "ifDsn"}, {"9F1A", "countryCode"}, {"9F33", "capability"},
                {"9F40", "addCapability"}, {"9F66", "TTQ"}, {"5F2A", "currencyCode"}};
        for (String[] t : tags) {
            put(COMMON, t[0], bytesField(termParam, t[1]));
        }
        put(COMMON, "9F35", new byte[]{(byte) intField(termParam, "terminalType")});
        put(COMMON, "5F36", new byte[]{(byte) intField(termParam, "currencyExp")});
    }

    private static int table(Object op, Object in, Map<String, Map<String, Object>> table,
                             Function<Map<String, Object>, String> key) {
        String name = name(op);
        if ("OP_CLEAR".equals(name)) {
            table.clear();
            return OK;
        }
        if (in == null || !"OP_UPDATE".equals(name) && !"OP_DEL".equals(name)) {
            return INVALID;
        }
        Map<String, Object> m = fields(in);
        if ("OP_UPDATE".equals(name)) {
            table.put(key.apply(m), m);
        } else {
            table.remove(key.apply(m));
        }
        return OK;
    }

    /*------------------------------------ for Flow ------------------------------------*/

    /** The value seen through family's store: its own entry, else the common one; null when absent. */
    static byte[] get(String family, String tag) {
        byte[] v = store(family).get(tag);
        return v != null ? v : store(COMMON).get(tag);
    }

    static byte[] get(String tag) {
        return get(COMMON, tag);
    }

    /** A value written by the host. */
    static void put(String family, String tag, byte[] value) {
        store(family).put(tag, value.clone());
    }

    /** A value the kernel takes from the card or works out for the current card. */
    static void cardPut(String family, String tag, byte[] value) {
        put(family, tag, value);
        CARD_DATA.add(family + "|" + tag);
    }

    static void cardPut(String tag, byte[] value) {
        cardPut(COMMON, tag, value);
    }

    static void clearCardData() {
        for (String key : CARD_DATA) {
            int bar = key.indexOf('|');
            store(key.substring(0, bar)).remove(key.substring(bar + 1));
        }
        CARD_DATA.clear();
    }

    /** Hands data to the registered DEK callback (its onDek(byte[])). */
    static void sendDek(byte[] data) {
        Object callback = dekCallback;
        if (callback == null) {
            return;
        }
        try {
            Method onDek = callback.getClass().getMethod("onDek", byte[].class);
            onDek.setAccessible(true);
            onDek.invoke(callback, (Object) data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name of an Enum_Emv_Trans_Step code, looked up by the enum's getCode(). */
    static String stepName(byte code) {
        try {
            Class<?> steps = Class.forName("com.sunmi.emv.l2.c.bean.Enum_Emv_Trans_Step", true,
                    EmvKernel.class.getClassLoader());
            for (Object step : steps.getEnumConstants()) {
                if ((Integer) steps.getMethod("getCode").invoke(step) == (code & 0xFF)) {
                    return ((Enum<?>) step).name();
                }
            }
        } catch (ReflectiveOperationException e) {
            return "";
        }
        return "";
    }

    /** A bean's instance fields by name; arrays are copied. */
    static Map<String, Object> fields(Object bean) {
        Map<String, Object> m = new HashMap<>();
        for (Field f : bean.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object v = f.get(bean);
                m.put(f.getName(), v instanceof byte[] ? ((byte[]) v).clone() : v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return m;
    }

    static void setField(Object bean, String name, Object value) {
        try {
            Field f = bean.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bytesField(Map<String, Object> m, String name) {
        Object v = m == null ? null : m.get(name);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    /** A numeric field, bytes read unsigned; 0 when absent. */
    static int intField(Map<String, Object> m, String name) {
        Object v = m == null ? null : m.get(name);
        return v instanceof Byte ? (Byte) v & 0xFF : v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** The first len bytes of an array field whose length is in field len. */
    static byte[] sizedField(Map<String, Object> m, String name, String len) {
        byte[] v = bytesField(m, name);
        return v == null ? new byte[0] : Arrays.copyOf(v, Math.min(v.length, intField(m, len)));
    }

    static String hex(byte[] v) {
        return ByteUtil.bytes2HexString(v);
    }

    /** TLVs with BER lengths; 00 bytes between entries are padding. */
    static List<SimTlv> parse(byte[] d) {
        List<SimTlv> list = new ArrayList<>();
        int p = 0;
        while (p < d.length) {
            if (d[p] == 0) {
                p++;
                continue;
            }
            int start = p;
            p = tagEnd(d, p);
            String tag = ByteUtil.bytes2HexString(d, start, p - start);
            int len = d[p++] & 0xFF;
            // As in SimTlv, a length byte of 80 is taken as 128 bytes here, where BER uses it for
            // the indefinite form.
            if (len > 0x80) {
                int k = len & 0x7F;
                len = 0;
                while (k-- > 0) {
                    len = len << 8 | d[p++] & 0xFF;
                }
            }
            if (p + len > d.length) {
                throw new IllegalArgumentException("TLV longer than its data");
            }
            list.add(new SimTlv(tag, Arrays.copyOfRange(d, p, p + len)));
            p += len;
        }
        return list;
    }

    /** Tags given without lengths. */
    static List<String> tags(byte[] d) {
        List<String> list = new ArrayList<>();
        for (int p = 0; p < d.length; ) {
            int start = p;
            p = tagEnd(d, p);
            list.add(ByteUtil.bytes2HexString(d, start, p - start));
        }
        return list;
    }

    /** Tags have at most three bytes here (e.g. DF818F, FFFF06), as the Java side reads them. */
    private static int tagEnd(byte[] d, int p) {
        if ((d[p++] & 0x1F) == 0x1F && (d[p++] & 0x80) != 0) {
            p++;
        }
        return p;
    }

    private static Map<String, byte[]> store(String family) {
        return STORES.computeIfAbsent(family, f -> new HashMap<>());
    }

    private static String name(Object op) {
        return op instanceof Enum ? ((Enum<?>) op).name() : String.valueOf(op);
    }

    private static String family(String op) {
        for (String prefix : new String[]{"OP_QUERY_", "OP_UPDATE_"}) {
            if (op.startsWith(prefix)) {
                return op.substring(prefix.length());
            }
        }
        return COMMON;
    }

    /** Drops trailing zero bytes (all of them when whole), or gives nothing for an all-zero array. */
    private static byte[] trimZeros(byte[] v, boolean trailing) {
        if (v == null) {
            return new byte[0];
        }
        int n = v.length;
        while (n > 0 && v[n - 1] == 0) {
            n--;
        }
        return n == 0 ? new byte[0] : trailing ? Arrays.copyOf(v, n) : v;
    }
}
