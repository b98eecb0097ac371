/*
 * Wraps a BasicOptV2 in a dynamic proxy that answers kernel version and release-date queries
 * itself and records one system parameter before passing the call on. getInstance stores the real
 * object in one shared handler and returns a proxy over that handler. Every proxy returned
 * therefore forwards to the most recent non-null object given. invoke intercepts getSysParam for
 * keys in versionNames, fetches the text with EmvManagerWrapper.emvGetVersion and trims it.
 * setSysParam with key "Reserved" is saved through PreferencesUtil and then forwarded like every
 * other call.
 */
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

public class Basicl2Splitter implements InvocationHandler {

    private static final String TAG = "Basicl2Splitter";

    /**
     * Target of forwarded calls. Only a non-null argument to getInstance replaces it, so a null
     * argument keeps the previous target.
     */
    private BasicOptV2 original;
    /**
     * Maps each query key to the version name passed to emvGetVersion. It is filled once in the
     * constructor and only read afterwards.
     */
    private final Map<String, String> versionNames = new HashMap<>();

    /**
     * Synchronized so concurrent callers cannot interleave updates to the shared handler's target.
     * The proxy is built from the handler alone, and the target is read from the handler when each
     * call arrives.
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
        // Only getSysParam keys present in versionNames are answered locally. Unknown keys, null
        // args and all other methods fall through to the wrapped object.
        if (TextUtils.equals(name, "getSysParam")
                && args != null && args.length > 0) {
            String key = (String) args[0];
            if (versionNames.containsKey(key)) {
                Result<String> result = EmvManagerWrapper.emvGetVersion(
                        versionNames.get(key), 128);
                // Release-date keys map to the same version name as the matching version key, so
                // both fetch identical text and differ only in trimming.
                if (key.toLowerCase().contains("releasedate")) {
                    return trimEmvReleaseVersion(result.getT());
                }
                return trimEmvVersion(result.getT());
            }
        } else if (TextUtils.equals(name, "setSysParam") && args != null && args.length > 1) {
            String key = (String) args[0];
            String value = (String) args[1];
            // The value is saved locally, and the call still falls through to the wrapped object
            // below.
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
        // The proxy implements only BasicOptV2, so every interface call on it runs through invoke.
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class[]{interfaceClass}, handler);
    }

    private void initEmvParamMap() {
        versionNames.put("EMVVersion", "EMVVersion");
        versionNames.put("PaypassVersion", "PaypassVersion");
        versionNames.put("PaywaveVersion", "PaywaveVersion");
        versionNames.put("QPBOCVersion", "QPBOCVersion");
        versionNames.put("EntryVersion", "EntryVersion");
        versionNames.put("MirVersion", "MirVersion");
        versionNames.put("JCBVersion", "JCBVersion");
        versionNames.put("PAGOVersion", "PAGOVersion");
        versionNames.put("AEVersion", "AEVersion");
        versionNames.put("FLASHVersion", "FLASHVersion");
        versionNames.put("DPASVersion", "DPASVersion");
        versionNames.put("PUREVersion", "PUREVersion");
        versionNames.put("EFTPOSVersion", "EFTPOSVersion");
        versionNames.put("APEMVVersion", "APEMVVersion");
        versionNames.put("EMVBaseVersion", "EMVBaseVersion");
        versionNames.put("KDVersion", "KDVersion");
        versionNames.put("RUPAYVersion", "RUPAYVersion");
        versionNames.put("SAMSUNGPAYVersion", "SAMSUNGPAYVersion");
        versionNames.put("CPACEVersion", "CPACEVersion");

        // Release-date keys reuse the version names above; the list has no release-date key for
        // APEMVVersion.
        versionNames.put("EMVReleaseDate", "EMVVersion");
        versionNames.put("PaypassReleaseDate", "PaypassVersion");
        versionNames.put("PaywaveReleaseDate", "PaywaveVersion");
        versionNames.put("QPBOCReleaseDate", "QPBOCVersion");
        versionNames.put("EntryReleaseDate", "EntryVersion");
        versionNames.put("MirReleaseDate", "MirVersion");
        versionNames.put("JCBReleaseDate", "JCBVersion");
        versionNames.put("PAGOReleaseDate", "PAGOVersion");
        versionNames.put("AEReleaseDate", "AEVersion");
        versionNames.put("FLASHReleaseDate", "FLASHVersion");
        versionNames.put("DPASReleaseDate", "DPASVersion");
        versionNames.put("PUREReleaseDate", "PUREVersion");
        versionNames.put("EFTPOSReleaseDate", "EFTPOSVersion");
        versionNames.put("EMVBaseReleaseDate", "EMVBaseVersion");
        versionNames.put("KDReleaseDate", "KDVersion");
        versionNames.put("RUPAYReleaseDate", "RUPAYVersion");
        versionNames.put("SAMSUNGPAYReleaseDate", "SAMSUNGPAYVersion");
        versionNames.put("CPACEReleaseDate", "CPACEVersion");
    }

    /**
     * Drops the trailing 14 characters, the part trimEmvReleaseVersion labels as the release date.
     * For example, a 20-character trimmed string yields its first 6 characters. Null, empty or
     * 14-character-or-shorter input is returned without cutting.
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
     * Keeps the text before the first "kernel", or failing that "version", found
     * case-insensitively, then appends "Release Date:" and the last 14 characters. For example, a
     * 30-character string with "kernel" at index 8 gives characters 0-7, the label, then
     * characters 16-29. With no marker, the trimmed input is returned.
     */
    private String trimEmvReleaseVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return version;
        }
        version = version.trim();
        String lower = version.toLowerCase();
        int index = lower.indexOf("kernel");
        if (index == -1) {
            index = lower.indexOf("version");
        }
        // Text starting with "rupay qsparc" and having no marker keeps its first 13 characters:
        // the 12-character prefix plus the next one.
        if (index == -1 && lower.startsWith("rupay qsparc")) { // rupay 内核特殊情况处理
            index = 13;
        }
        if (index == -1) {
            return version;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(version.substring(0, index));
        sb.append("Release Date:");

        int len = version.length();
        // Text of 14 characters or fewer gets only the prefix and the label.
        if (len > 14) {
            sb.append(version.substring(len - 14, len));
        }
        return sb.toString();
    }
}
