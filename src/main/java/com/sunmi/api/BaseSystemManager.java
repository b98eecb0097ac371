/*
 * Wraps native device calls for the beeper, the clock, named device parameters, random bytes, key
 * injection, share-lib install and delete, AP config update and the RTC battery voltage. Most
 * public methods convert their inputs (strings through ByteUtil.string2SPBytes), make one native
 * call inside a try, turn UnsatisfiedLinkError into NO_SUPPORT_ERROR, and turn a failing native
 * return into a BaseSysException carrying that code. Native outputs come back through one-element
 * arrays that are read after the call. The named getters and setters, such as getSN and
 * setSecMode, only pass fixed names to getParam and setParam. Get an instance through getInstance.
 */
package com.sunmi.api;

import android.text.TextUtils;

import com.sunmi.api.bean.SystemTime;
import com.sunmi.api.bean.VolInfo;
import com.sunmi.api.exception.BaseSysException;
import com.sunmi.api.utils.ByteUtil;

import java.util.Arrays;

public class BaseSystemManager extends BaseManager {
    private static final String TAG = "BaseSystemManager";

    // device params name
    private static final String SN = "SN";
    /**
     * These are fixed parameter names that the shortcut getters and setters below hand to getParam
     * and setParam as text.
     */
    private static final String CSN = "CSN";
    private static final String TUSN = "TUSN";
    private static final String SDKVersion = "SDKVersion";
    private static final String SecMode = "SecMode";
    private static final String PCD_PARAM_A = "PCD_PARAM_A";
    private static final String PCD_PARAM_B = "PCD_PARAM_B";
    private static final String PCD_PARAM_C = "PCD_PARAM_C";

    /**
     * Each array has one element, and the native side writes its value into index 0, because Java
     * has no out-parameters; the int return is the status.
     */
    private native static int nativeGetTime(short[] year, short[] mon, short[] day, short[] hour, short[] min, short[] sec);

    private native static int nativeSetTime(short year, short mon, short day, short hour, short min, short sec);

    private native static int nativeBeep(int musicFreq, int durationMs);

    private native static int nativeSetParam(byte[] name, byte[] value);

    /**
     * As getParam reads it, a positive return is the count of bytes written into value, which
     * holds at most vlen bytes, and zero or a negative return is an error code.
     */
    private native static int nativeGetParam(byte[] name, byte[] value, int vlen);

    private native static int nativeGetRandom(byte[] rands, int rlen);

    private native static int nativeSysPutKey(byte cKey);

    private native static int nativeSysInstallShareLib(byte[] pszLibUpdFileName);

    private native static int nativeSysDeleteShareLib(byte[] psName);

    private native static int nativeSysUpdateAPCfg(byte[] pszCfgFileName);

    /**
     * All three arrays are outputs that getRtcBatVol allocates at sizes 1, 1 and 3 and reads after
     * a 0 return.
     */
    private native static int nativeSysGetRtcBatVol(int[] VolBat, byte[] _isADCVol, byte[] Res);

    /**
     * Initializing this class first initializes BaseManager, so its static block has loaded the
     * native libraries before any native method here runs.
     */
    public static BaseSystemManager getInstance() {
        return getInstance(BaseSystemManager.class);
    }


    /**
     * flash beep
     *
     * @param freq     Hz
     * @param duration ms
     */
    public void beep(int freq, int duration) throws BaseSysException {
        int ret_code;
        try {
            // freq and duration are passed unchecked, so any range limits are whatever the native
            // side enforces.
            ret_code = nativeBeep(freq, duration);
        } catch (UnsatisfiedLinkError error) {
            // UnsatisfiedLinkError means no loaded library provides this native method, so it is
            // reported as NO_SUPPORT_ERROR instead of escaping as an Error; every method below
            // does the same.
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        // Only 0 counts as success, and any other return, positive or negative, becomes the
        // exception code.
        if (ret_code != 0) {
            throw new BaseSysException(ret_code);
        }
    }

    /**
     * set system time
     *
     * @param time
     */
    public void setTime(SystemTime time) throws BaseSysException {
        if (time == null) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        // Every field is range-checked before the native call, and any failure gives -20003; hour
        // stops at 23, minute and second at 59.
        if (time.getYear() < 1990 || time.getYear() > 2099) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        if (time.getMon() < 1 || time.getMon() > 12) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        // Day is checked only against 1..31, regardless of month, so day 30 with month 2 passes
        // here.
        if (time.getDay() < 1 || time.getDay() > 31) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        if (time.getHour() < 0 || time.getHour() > 23) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        if (time.getMin() < 0 || time.getMin() > 59) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        if (time.getSec() < 0 || time.getSec() > 59) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        int res = 0;
        try {
            res = nativeSetTime(time.getYear() , time.getMon(), time.getDay(), time.getHour(), time.getMin(), time.getSec());
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }

        // The native result is rethrown as its own code and is not mapped to INVALID_PARAMS.
        if (res != 0) {
            throw new BaseSysException(res);
        }
    }

    /**
     * gets the current system time
     *
     * @return system time
     */
    public SystemTime getTime() throws BaseSysException {
        // The native method returns an int, which widens into this long; -1 is only the value
        // before the call.
        long res = -1;
        short[] year = new short[1];
        short[] mon = new short[1];
        short[] day = new short[1];
        short[] hour = new short[1];
        short[] min = new short[1];
        short[] sec = new short[1];
        try {
            res = nativeGetTime(year, mon, day, hour, min, sec);
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        // Only a negative result fails, and it is reported as INVALID_PARAMS rather than the
        // native code; zero or a positive result is treated as success.
        if (res < 0) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }

        // Each field is taken from element 0 of its array, as written by the native call.
        SystemTime systemTime = new SystemTime();
        systemTime.setYear(year[0]);
        systemTime.setMon(mon[0]);
        systemTime.setDay(day[0]);
        systemTime.setHour(hour[0]);
        systemTime.setMin(min[0]);
        systemTime.setSec(sec[0]);

        return systemTime;
    }

    /**
     * set device parameters
     *
     * @param paramName  param name
     * @param paramValue param value
     */
    public void setParam(String paramName, String paramValue) throws BaseSysException {
        // TextUtils.isEmpty is true for null and for "", so both are rejected before any
        // conversion or native call.
        if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramValue)) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        int res = 0;
        try {
            res = nativeSetParam(ByteUtil.string2SPBytes(paramName), ByteUtil.string2SPBytes(paramValue));
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        if (res != 0) {
            throw new BaseSysException(res);
        }
    }

    /**
     * get device paramters
     *
     * @param paramName param name
     * @return String
     */
    public String getParam(String paramName) throws BaseSysException {
        if (TextUtils.isEmpty(paramName)) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        // The native side receives a fixed 2048-byte buffer together with its size as the limit.
        final int MAXLEN = 2048;
        int len = 0;
        byte[] paramValue = new byte[MAXLEN];
        try {
            len = nativeGetParam(ByteUtil.string2SPBytes(paramName), paramValue, MAXLEN);
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        // A positive return is the number of bytes to keep; for example, 12 copies the first 12
        // bytes and decodes them with the platform default charset. Zero or a negative return is
        // thrown as the code itself, so a parameter with an empty value can never be returned.
        if (len > 0) {
            return new String(Arrays.copyOf(paramValue, len));
        } else {
            throw new BaseSysException(len);
        }
    }

    /**
     * Get device random number
     *
     * @param len random length
     */
    public byte[] getRandom(int len) throws BaseSysException {
        // The length must be in 1..256 inclusive, so 0 and 257 are rejected before any native
        // call.
        if (len < 1 || len > 256) {
            throw new BaseSysException(BaseSysException.INVALID_PARAMS);
        }
        // The buffer is sized exactly to len and filled in place by the native call, and the
        // caller receives this same array.
        byte[] res = new byte[len];
        int errcode = 0;
        try {
            errcode = nativeGetRandom(res, res.length);
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        if (errcode != 0) {
            throw new BaseSysException(errcode);
        }
        return res;
    }

    /**
     * Put a key back into a queue
     */
    public void sysPutKey(byte key) throws BaseSysException {
        int res;
        try {
            // The byte is passed unchanged, and only a 0 return counts as success.
            res = nativeSysPutKey(key);
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        if (res != 0) {
            throw new BaseSysException(res);
        }
    }

    /**
     * install sharelib
     *
     * @param pszLibUpdFileName sharelib file
     */
    public void installShareLib(String pszLibUpdFileName) throws BaseSysException {
        // Unlike setParam, there is no null or empty check here, so the name goes to ByteUtil as
        // given; deleteShareLib and updateAPCfg behave the same way.
        int res = 0;
        try {
            res = nativeSysInstallShareLib(ByteUtil.string2SPBytes(pszLibUpdFileName));
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        if (res != 0) {
            throw new BaseSysException(res);
        }
    }

    /**
     * delete share lib
     *
     * @param psName  sharellib name
     */
    public void deleteShareLib(String psName) throws BaseSysException {
        int res = 0;
        try {
            res = nativeSysDeleteShareLib(ByteUtil.string2SPBytes(psName));
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        if (res != 0) {
            throw new BaseSysException(res);
        }
    }

    /**
     * update AP config file
     *
     * param pszCfgFileName,AP config file
     *
     **/
    public void updateAPCfg(String pszCfgFileName) throws BaseSysException {
        int res = 0;
        try {
            res = nativeSysUpdateAPCfg(ByteUtil.string2SPBytes(pszCfgFileName));
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        if (res != 0) {
            throw new BaseSysException(res);
        }
    }

    /**
     * get device SN
     *
     * @return String
     */
    public String getSN() throws BaseSysException {
        // Any getParam failure, including a zero-length result, propagates unchanged; the other
        // shortcut getters below work the same way.
        return getParam(SN);
    }

    /**
     * get device CSN
     *
     * @return String
     */
    public String getCSN() throws BaseSysException {
        return getParam(CSN);
    }

    /**
     * get device TUSN
     *
     * @return String
     */
    public String getTUSN() throws BaseSysException {
        return getParam(TUSN);
    }

    public VolInfo getRtcBatVol() throws BaseSysException {
        // The voltage, the ADC flag and a three-byte buffer are native outputs, and all of them
        // are read only after a 0 return.
        int[] vol_Bat = new int[1];
        byte[] isADCVol = new byte[1];
        byte[] res = new byte[3];
        int ret = 0;
        try {
            ret = nativeSysGetRtcBatVol(vol_Bat, isADCVol, res);
        } catch (UnsatisfiedLinkError error) {
            throw new BaseSysException(BaseSysException.NO_SUPPORT_ERROR);
        }
        // Only 0 is success here; any other value, positive or negative, becomes the exception
        // code.
        if (ret == 0) {
            VolInfo volInfo = new VolInfo();
            volInfo.setVol(vol_Bat[0]);
            volInfo.setReadFromAdc(isADCVol[0]);
            volInfo.setRes(res);
            // The stored length is always 3 because it comes from the fixed array size, not from
            // anything the native call reports.
            volInfo.setmReslen((short) res.length);
            return volInfo;
        } else {
            throw new BaseSysException(ret);
        }
    }

    /**
     * get SDK version
     *
     * @return String
     */
    public String getSDKVersion() throws BaseSysException {
        return getParam(SDKVersion);
    }

    /**
     * get secure mode
     *
     * @return String
     */
    public String getSecMode() throws BaseSysException {
        return getParam(SecMode);
    }

    /**
     * get PCD parameter A
     *
     * @return String
     */
    public String getPCDParamA() throws BaseSysException {
        return getParam(PCD_PARAM_A);
    }

    /**
     * get PCD parameter B
     *
     * @return String
     */
    public String getPCDParamB() throws BaseSysException {
        return getParam(PCD_PARAM_B);
    }

    /**
     * get PCD parameter C
     *
     * @return String
     */
    public String getPCDParamC() throws BaseSysException {
        return getParam(PCD_PARAM_C);
    }

    /**
     * set secure mode
     *
     * @param value
     */
    public void setSecMode(String value) throws BaseSysException {
        // The value goes through setParam, so null or "" is rejected with INVALID_PARAMS; the
        // other setters below behave the same way.
        setParam(SecMode, value);
    }

    /**
     * set PCD parameter A
     *
     * @param value
     */
    public void setPCDParamA(String value) throws BaseSysException {
        setParam(PCD_PARAM_A, value);
    }

    /**
     * set PCD parameter B
     *
     * @param value
     */
    public void setPCDParamB(String value) throws BaseSysException {
        setParam(PCD_PARAM_B, value);
    }

    /**
     * set PCD parameter C
     *
     * @param value
     */
    public void setPCDParamC(String value) throws BaseSysException {
        setParam(PCD_PARAM_C, value);
    }
}
