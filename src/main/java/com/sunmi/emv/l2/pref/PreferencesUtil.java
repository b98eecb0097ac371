/*
 * Reads and writes one private SharedPreferences file, reopened through ContextUtil's stored
 * context on every call, so ContextUtil.init must run before any method here. Writes use apply,
 * which updates the in-memory values at once and writes to disk in the background, so a read right
 * after a write sees the new value. The Reserved JSON is kept as one string and parsed again on
 * each getSystemReservedConfig call. The switch getters share one boolean lookup that defaults to
 * false, and the transaction counter defaults to 0.
 */
package com.sunmi.emv.l2.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.emv.l2.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent EMV settings in SharedPreferences: the host's Reserved JSON, the kernel
 * configuration switches (each stored under its own name, false when never set) and the
 * transaction sequence counter.
 */
public final class PreferencesUtil {

    private static final String TAG = "PreferencesUtil";
    /**
     * Name of the preferences file that holds every key below.
     */
    private static final String PREF_NAME = "emv_l2_config";
    private static final String KEY_RESERVED = "Reserved";
    private static final String KEY_TRANSACTION_COUNT = "transactionCount";
    private static final String KEY_KERNELS_FOR_CERT_EP = "kernelsforCertEP";

    private PreferencesUtil() {
        throw new AssertionError("create instance of PreferencesUtil is prohibited");
    }

    /**
     * Android caches SharedPreferences per file name, so reopening the file on each call returns
     * the same instance.
     */
    private static SharedPreferences getPreferences() {
        return ContextUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every switch getter goes through here, so a switch that was never written reads as false.
     */
    private static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    /**
     * Keeps the whole Reserved JSON as given; it replaces the previous one.
     */
    public static void setReservedJson(String json) {
        // The whole string is replaced, so keys missing from the new JSON fall back to their
        // defaults in later reads.
        getPreferences().edit().putString(KEY_RESERVED, json).apply();
    }

    /**
     * Reads one key of the stored Reserved JSON as an Integer (a number or numeric text), a
     * Boolean (a boolean or "true"/"false") or any other type the value already has. No stored
     * JSON, invalid JSON, a missing or null key and a value of another type all give defValue.
     */
    public static <T> T getSystemReservedConfig(String key, Class<T> type, T defValue) {
        // Nothing stored yet, so the JSON is not parsed.
        String json = getPreferences().getString(KEY_RESERVED, null);
        if (json == null) {
            return defValue;
        }
        try {
            // opt gives null for a missing key instead of throwing, while the constructor throws
            // JSONException for text that is not a JSON object, such as "not json".
            Object value = new JSONObject(json).opt(key);
            // A JSON null arrives as the JSONObject.NULL sentinel, not as Java null, so both cases
            // are checked.
            if (value == null || value == JSONObject.NULL) {
                return defValue;
            }
            if (type == Integer.class) {
                if (value instanceof Number) {
                    // A number is truncated to int, so 90.7 gives 90.
                    return type.cast(((Number) value).intValue());
                }
                // Numeric text such as " 1 " is trimmed and parses to 1. Text such as "abc" throws
                // NumberFormatException, which is caught below. A JSON boolean also goes through
                // toString, so true becomes "true", fails to parse and gives defValue.
                return type.cast(Integer.parseInt(value.toString().trim()));
            }
            // Only string values need this branch; a real JSON boolean falls through to the
            // isInstance test below.
            if (type == Boolean.class && value instanceof String) {
                String text = ((String) value).trim();
                if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                    return type.cast(Boolean.parseBoolean(text));
                }
                // Text such as "yes" or "1" is not taken as a boolean.
                return defValue;
            }
            // Any other requested type, such as String, is returned only if the parsed value
            // already has that type, so a JSON number requested as String gives defValue.
            return type.isInstance(value) ? type.cast(value) : defValue;
        } catch (JSONException | NumberFormatException e) {
            // Logs the key and the parse error, then falls back to defValue.
            LogUtil.e(TAG, "getSystemReservedConfig " + key + ": " + e.getMessage());
            return defValue;
        }
    }

    public static int getTransactionCount() {
        // Reads 0 until a count is first saved.
        return getPreferences().getInt(KEY_TRANSACTION_COUNT, 0);
    }

    public static void setTransactionCount(int count) {
        // Callers read, change and save the count themselves; nothing here increments it.
        getPreferences().edit().putInt(KEY_TRANSACTION_COUNT, count).apply();
    }

    /**
     * Four bytes as 8 hex digits, copied into DF816E bytes 7 to 10.
     */
    public static String getKernelsforCertEP() {
        // When nothing is stored, the default is eight zero digits, meaning all four bytes are
        // zero.
        return getPreferences().getString(KEY_KERNELS_FOR_CERT_EP, "00000000");
    }

    public static boolean getSupportEP() {
        return getBoolean("supportEP");
    }

    public static boolean getCertifiedEP() {
        return getBoolean("certifiedEP");
    }

    public static boolean getDownloadAidParam() {
        return getBoolean("downloadAidParam");
    }

    public static boolean getDownloadAidParamAll() {
        return getBoolean("downloadAidParamAll");
    }

    public static boolean getOptOnlineRes() {
        return getBoolean("optOnlineRes");
    }

    public static boolean getSupportDrl() {
        return getBoolean("supportDrl");
    }

    public static boolean getSupportPOI() {
        return getBoolean("supportPOI");
    }

    public static boolean getDpasTwoSupport() {
        return getBoolean("dpasTwoSupport");
    }

    public static boolean getDpasDeferredAuthSupport() {
        return getBoolean("dpasDeferredAuthSupport");
    }

    public static boolean getDpasDataStorageSupport() {
        return getBoolean("dpasDataStorageSupport");
    }

    public static boolean getDpasExtendedLoggingSupport() {
        return getBoolean("dpasExtendedLoggingSupport");
    }

    public static boolean getDpasTearingRecoverySupport() {
        return getBoolean("dpasTearingRecoverySupport");
    }

    public static boolean getSupportQUICS() {
        return getBoolean("supportQUICS");
    }

    public static boolean getDpasContactlessSpeedupSupport() {
        return getBoolean("dpasContactlessSpeedupSupport");
    }

    public static boolean getJcbContactlessSpeedupSupport() {
        return getBoolean("jcbContactlessSpeedupSupport");
    }

    public static boolean getAEContactlessSpeedupSupport() {
        return getBoolean("aeContactlessSpeedupSupport");
    }

    public static boolean getContactlessManualSelectApp() {
        return getBoolean("contactlessManualSelectApp");
    }

    public static boolean getContactlessManualSelectAppGeneral() {
        return getBoolean("contactlessManualSelectAppGeneral");
    }

    public static boolean getContactlessManualSelectAppGeneralEx() {
        return getBoolean("contactlessManualSelectAppGeneralEx");
    }

    public static boolean getAutoRun() {
        return getBoolean("autoRun");
    }

    public static boolean getSupportAE4_1() {
        return getBoolean("supportAE4_1");
    }

    public static boolean getSupportDEDS() {
        return getBoolean("supportDEDS");
    }

    public static boolean getSupportReadBalance() {
        return getBoolean("supportReadBalance");
    }

    public static boolean getSupportCTDPAS() {
        return getBoolean("supportCTDPAS");
    }

    public static boolean getSupportCTDataStorage() {
        return getBoolean("supportCTDataStorage");
    }

    public static boolean getSupportCTExtendedLogging() {
        return getBoolean("supportCTExtendedLogging");
    }

    public static boolean getAEOnlineProcessSupport() {
        return getBoolean("aeOnlineProcessSupport");
    }

    public static boolean getImportScriptData() {
        return getBoolean("importScriptData");
    }
}
