/*
 * Exception for base-device failures. It carries an int error code and looks up the text for it in
 * a static code-to-message table. A static initializer fills the table once when the class loads,
 * covering every code declared in BaseException plus this class's own -2000 to -2003. getMessage
 * reads the table on each call.
 */
package com.sunmi.api.exception;

import java.util.HashMap;

/**
 * 基座设备异常
 */
public class BaseSysException extends BaseException {

    public static final int BASE_SYS_EREINIT = -2000; //功能多次初始化
    public static final int BASE_SYS_ETIMEOUT = -2001; //超时
    public static final int BASE_SYS_EDATA = -2002; //数据错误
    public static final int BASE_SYS_EAGAIN = -2003; //建议重试

    /**
     * Set only by the constructor and never changed afterwards.
     */
    private int mErrorCode;
    /**
     * One table shared by all instances, keyed by the boxed error code.
     */
    public static final HashMap<Integer, String> CODE_MAP = new HashMap<>();

    /**
     * Accepts any int. A code missing from CODE_MAP is still stored and returned by getErrorCode.
     */
    public BaseSysException(int errcode) {
        mErrorCode = errcode;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getMessage() {
        // The constructor passes no message up to Exception, so this lookup is the only source of
        // text. An unmapped code gives null; for example, new BaseSysException(-5).getMessage()
        // returns null.
        return CODE_MAP.get(mErrorCode);
    }

    static {
        // Runs once when the class is initialised, before any constructor runs, so the table is
        // already full when the first instance exists.
        mappingErrorCode();
    }

    private static void mappingErrorCode() {

        CODE_MAP.put(UNKNOW_ERROR, "unknow error");

        CODE_MAP.put(BASE_ENOENT, "File not exist");
        CODE_MAP.put(BASE_EIO, "I/O error");
        CODE_MAP.put(BASE_ENXIO, "No such device or address");
        CODE_MAP.put(BASE_ENOMEM, "Out of memory");
        CODE_MAP.put(BASE_EACCES, "Permission denied");
        CODE_MAP.put(BASE_EBUSY, "Device or resource busy");
        CODE_MAP.put(BASE_EEXIST, "File exists");
        CODE_MAP.put(BASE_ENODEV, "No such device");
        CODE_MAP.put(BASE_EINVAL, "Invalid argument");
        CODE_MAP.put(BASE_EINTR, "Operation interrupted");
        // BASE_EAGAIN (-1010) maps to "Retry", which is a different code and text from
        // BASE_SYS_EAGAIN (-2003) below.
        CODE_MAP.put(BASE_EAGAIN, "Retry");
        CODE_MAP.put(BASE_BATTERY_LOW, "Battery low");
        CODE_MAP.put(BASE_ECONNRESET, "Network disconnected");
        CODE_MAP.put(BASE_ENOSPC, "Flash full");
        CODE_MAP.put(BASE_ECERT, "Certificate error");
        CODE_MAP.put(INVALID_PARAMS, "Invalid params");
        CODE_MAP.put(BASE_EUNSUPPORT, "Function not support");

        CODE_MAP.put(SP_CONNECT_ERROR, "sunmiserver error");
        CODE_MAP.put(BASE_API_NULL, "libsunmibase api null");
        CODE_MAP.put(NO_SUPPORT_ERROR, "unsupport error");

        // The class's own codes -2000 to -2003. These are the only entries not inherited from
        // BaseException.
        CODE_MAP.put(BASE_SYS_EREINIT, "Function init repeat");
        CODE_MAP.put(BASE_SYS_ETIMEOUT, "Timeout");
        CODE_MAP.put(BASE_SYS_EDATA, "Data error");
        CODE_MAP.put(BASE_SYS_EAGAIN, "Suggestive error");

        // Each put uses a distinct key, so no mapping here overwrites another.
        CODE_MAP.put(BASE_EVERIFY, "verify error");
        CODE_MAP.put(BASE_ECOPY, "copy error");
        CODE_MAP.put(BASE_EDELETE, "delete error");

    }
}
