/*
 * Loads the native EMV library and starts its kernels from the .so files in the app's native
 * library directory. emvInit scans that directory through getEmvSoInfo, which gives each
 * recognised kernel library a numeric type. It turns the result into parallel type and file-name
 * arrays, sends the app's debuggable flag to native code, then calls nativeEmvInit. Subclasses
 * obtain their instance through getInstance, and further static natives register the DEK callback.
 * mapCode translates result codes.
 */
package com.sunmi.emv.l2.c;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.sunmi.api.SingletonManager;
import com.sunmi.emv.l2.c.listener.EmvDekCallback;
import com.sunmi.emv.l2.utils.LogUtil;

import java.io.File;
import java.util.Arrays;

public abstract class L2BaseManager {

    private static final String TAG = "L2BaseManager";

    static {
        // Runs when the class is first initialized, also when a subclass triggers it, so the
        // library is loaded before any native method here is reached.
        System.loadLibrary("sunmiemvl2");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends L2BaseManager> T getInstance(Class<T> cls) {
        return SingletonManager.getObjectInstance(cls);
    }

    public static int emvInit(Context context) {
        // The directory is scanned before a separator is appended; File takes either form, but the
        // string concatenation below needs the trailing separator.
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        SparseArray<String> soInfo = getEmvSoInfo(nativeLibDir);
        if (!nativeLibDir.endsWith(File.separator)) {
            nativeLibDir += File.separator;
        }
        String libEMVL2DirctPath = nativeLibDir + "libEMVL2Dirct.so";
        LogUtil.e(TAG, "libEMVL2DirctPath:" + libEMVL2DirctPath);
        // SparseArray iterates in ascending key order, so kernelTypes[i] and soNames[i] stay
        // paired. A missing or empty directory gives two empty arrays.
        int count = soInfo.size();
        byte[] kernelTypes = new byte[count];
        String[] soNames = new String[count];
        for (int i = 0; i < count; ++i) {
            kernelTypes[i] = (byte) soInfo.keyAt(i);
            soNames[i] = soInfo.valueAt(i);
        }
        LogUtil.e(TAG, "emvInit,libEMVL2DirctPath:" + libEMVL2DirctPath + ",emv dllDir:" + nativeLibDir);
        LogUtil.e(TAG, "emvInit,soNames:" + Arrays.toString(soNames));

        int flag = context.getApplicationInfo().flags;
        // Only the debuggable bit is kept, and it is sent before initialization.
        flag &= ApplicationInfo.FLAG_DEBUGGABLE;
        nativeSetDebuggableFlag(flag != 0);

        int code = nativeEmvInit(libEMVL2DirctPath, nativeLibDir, kernelTypes, soNames);
        LogUtil.e(TAG, "emvInit,code:" + code);
        return code;
    }

    /**
     * @param path lib 所在path
     * @return Map key=type, value=fileName
     */
    private static SparseArray<String> getEmvSoInfo(String path) {
        SparseArray<String> result = new SparseArray<>();
        File libDir = new File(path);
        String soName = null;
        if (!libDir.exists() || !libDir.isDirectory()) {
            return result;
        }

        // String.matches must fit the whole name, so only files named lib<something>.so are kept.
        File[] soFiles = libDir.listFiles((dir, name) -> name.matches("lib.+\\.so"));
        if (soFiles == null || soFiles.length == 0) {
            return result;
        }

        // 需要剔除 Dirct库 Base库
        for (File f : soFiles) {
            soName = f.getName();
            LogUtil.e(TAG, "soName:" + soName);
            // Branch order matters: libEMV is tested first and skips libEMVL2Base and
            // libEMVL2Dirct, the latter being passed separately by emvInit. Two files with the
            // same prefix share a type, and the one listed later wins; listFiles gives no fixed
            // order. Names matching no prefix are ignored.
            if (soName.startsWith("libEMV") && !soName.startsWith("libEMVL2Base")
                    && !soName.startsWith("libEMVL2Dirct")) {
                result.put(0, soName);
            } else if (soName.startsWith("libQPBOC")) {
                result.put(1, soName);
            } else if (soName.startsWith("libPaypass")) {
                result.put(2, soName);
            } else if (soName.startsWith("libPaywave")) {
                result.put(3, soName);
            } else if (soName.startsWith("libAE")) {
                result.put(4, soName);
            } else if (soName.startsWith("libDPAS")) {
                result.put(5, soName);
            } else if (soName.startsWith("libJCB")) {
                result.put(6, soName);
            } else if (soName.startsWith("libFLASH")) {
                result.put(7, soName);
            } else if (soName.startsWith("libMIR")) {
                result.put(8, soName);
            } else if (soName.startsWith("libPURE")) {
                result.put(9, soName);
            } else if (soName.startsWith("libRupay")) {
                result.put(10, soName);
            } else if (soName.startsWith("libPAGO")) {
                result.put(11, soName);
            } else if (soName.startsWith("libEFTPOS")) {
                result.put(12, soName);
            } else if (soName.startsWith("libSamsungPay")) {
                result.put(13, soName);
            } else if (soName.startsWith("libCPACE")) {
                result.put(15, soName);
            }
        }

        return result;
    }

    /**
     * Passes the callback straight to native code; unregisterEmvDekCallback is the matching call
     * and takes no argument.
     */
    public static int registerEmvDekCallback(EmvDekCallback callback) {
        return nativeRegisterEmvDekCallback(callback);
    }

    public static int unregisterEmvDekCallback() {
        return nativeUnregisterEmvDekCallback();
    }

    private static native int nativeSetDebuggableFlag(boolean flag);
    private static native int nativeEmvInit(String libEMVL2DIRCTPath,
                                            String emv_L2_so_Path,
                                            byte[] kernel_type_buff,
                                            String[] so_name_buff);
    private static native int nativeRegisterEmvDekCallback(EmvDekCallback callback);
    private static native int nativeUnregisterEmvDekCallback();
    private static native int nativeEmvStop(boolean stop);

    private static final SparseIntArray CODE_MAP = new SparseIntArray();

    /**
     * Non-negative codes are looked up in CODE_MAP, which returns 0 for any key it lacks. Every
     * negative code becomes -1.
     */
    public static int mapCode(int code) {
        if (code >= 0) {
            return CODE_MAP.get(code);
        }
        return -1;
    }
}
