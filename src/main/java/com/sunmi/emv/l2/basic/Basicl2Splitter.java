package com.sunmi.emv.l2.basic;

import android.text.TextUtils;

import com.sunmi.api.SingletonManager;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a BasicOptV2 in a dynamic proxy so that version and release-date lookups are answered from
 * the EMV kernel, while every other call goes to the wrapped object.
 */
public class Basicl2Splitter implements InvocationHandler {

    private static final String TAG = "Basicl2Splitter";

    private BasicOptV2 original;
    private final Map<String, String> map = new HashMap<>();

    /**
     * The proxy is built around the shared handler, so the most recent non-null original wins for
     * every proxy handed out. A null argument keeps the previous target.
     */
    public static synchronized BasicOptV2 getInstance(BasicOptV2 original) {
        final Basicl2Splitter handler = SingletonManager.getObjectInstance(Basicl2Splitter.class);
        if (original != null) {
            handler.original = original;
        }
        return createProxy(original, BasicOptV2.class, handler);
    }

    private Basicl2Splitter() {
        initEmvParamMap();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // Only getSysParam keys present in the map are answered locally. Unknown keys, null args
        // and all other methods fall through to the wrapped object.
        if (TextUtils.equals(name, "getSysParam")
                && args != null && args.length > 0) {
            String key = (String) args[0];
            if (map.containsKey(key)) {
                Result<String> result = EmvManagerWrapper.emvGetVersion(
                        map.get(key), 128);
                // Each release-date key maps to the same kernel query as its version key, so the
                // key name alone decides which trim is applied.
                if (key.toLowerCase().contains("releasedate")) {
                    return trimEmvReleaseVersion(result.getT());
                }
                return trimEmvVersion(result.getT());
            }
        } else if (TextUtils.equals(name, "setSysParam") && args != null && args.length > 1) {
            String key = (String) args[0];
            String value = (String) args[1];
            // The Reserved value is stored in preferences and then still forwarded to the wrapped
            // object.
            if ("Reserved".equals(key)) {
                LogUtil.e(TAG, "detect update RESERVED param, value:" + value);
                PreferencesUtil.setReservedJson(value);
            }
        }
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException e) {
            // The wrapped object's own exception reaches the caller, as a direct call would give it.
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T createProxy(T original, Class<T> interfaceClass, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class[]{interfaceClass}, handler);
    }

    /**
     * Keys are the names callers pass to getSysParam. Values are the version names the native
     * kernel understands.
     */
    private void initEmvParamMap() {
        map.put("EMVVersion", "EMVVersion");
        map.put("PaypassVersion", "PaypassVersion");
        map.put("PaywaveVersion", "PaywaveVersion");
        map.put("QPBOCVersion", "QPBOCVersion");
        map.put("EntryVersion", "EntryVersion");
        map.put("MirVersion", "MirVersion");
        map.put("JCBVersion", "JCBVersion");
        map.put("PAGOVersion", "PAGOVersion");
        map.put("AEVersion", "AEVersion");
        map.put("FLASHVersion", "FLASHVersion");
        map.put("DPASVersion", "DPASVersion");
        map.put("PUREVersion", "PUREVersion");
        map.put("EFTPOSVersion", "EFTPOSVersion");
        map.put("APEMVVersion", "APEMVVersion");
        map.put("EMVBaseVersion", "EMVBaseVersion");
        map.put("KDVersion", "KDVersion");
        map.put("RUPAYVersion", "RUPAYVersion");
        map.put("SAMSUNGPAYVersion", "SAMSUNGPAYVersion");
        map.put("CPACEVersion", "CPACEVersion");

        map.put("EMVReleaseDate", "EMVVersion");
        map.put("PaypassReleaseDate", "PaypassVersion");
        map.put("PaywaveReleaseDate", "PaywaveVersion");
        map.put("QPBOCReleaseDate", "QPBOCVersion");
        map.put("EntryReleaseDate", "EntryVersion");
        map.put("MirReleaseDate", "MirVersion");
        map.put("JCBReleaseDate", "JCBVersion");
        map.put("PAGOReleaseDate", "PAGOVersion");
        map.put("AEReleaseDate", "AEVersion");
        map.put("FLASHReleaseDate", "FLASHVersion");
        map.put("DPASReleaseDate", "DPASVersion");
        map.put("PUREReleaseDate", "PUREVersion");
        map.put("EFTPOSReleaseDate", "EFTPOSVersion");
        map.put("EMVBaseReleaseDate", "EMVBaseVersion");
        map.put("KDReleaseDate", "KDVersion");
        map.put("RUPAYReleaseDate", "RUPAYVersion");
        map.put("SAMSUNGPAYReleaseDate", "SAMSUNGPAYVersion");
        map.put("CPACEReleaseDate", "CPACEVersion");
    }

    /**
     * Drops the trailing 14 characters of the kernel string. A 20-character string keeps its first
     * 6. Strings of 14 characters or fewer are returned whole.
     */
    private String trimEmvVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return version;
        }
        version = version.trim();
        if (version.length() > 14) {
            return version.substring(0, version.length() - 14);
        } else {
            return version;
        }
    }

    /**
     * Keeps the text before "kernel" (or "version"), then appends "Release Date:" and the last 14
     * characters. If no marker is found, the trimmed input is returned unchanged.
     */
    private String trimEmvReleaseVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return version;
        }
        version = version.trim();
        String tmp = version.toLowerCase();
        int index = tmp.indexOf("kernel");
        if (index == -1) {
            index = tmp.indexOf("version");
        }
        // The "rupay qsparc" prefix has neither marker, so the cut is made after its 12 characters
        // plus one separator.
        if (index == -1 && tmp.startsWith("rupay qsparc")) { // rupay 内核特殊情况处理
            index = 13;
        }
        if (index == -1) {
            return version;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(version.substring(0, index));
        sb.append("Release Date:");

        int len = version.length();
        // With 14 characters or fewer, the result ends at the label with nothing after it.
        if (len > 14) {
            sb.append(version.substring(len - 14, len));
        }
        return sb.toString();
    }
}
