/*
 * String keys naming base-unit parameters and card-controller parameters, in two groups. Most keys
 * are the constant's own name. SEC_STATUS, TERM_STATUS, TERM_EVENT, FW_VERSION, DEBUG_MODE,
 * PIN_PAD_MODE, SM_Version and SM_TYPE map to different, mostly mixed-case strings. So a key
 * cannot be rebuilt from a constant's name, and callers should pass the constant itself.
 */
package com.sunmi.api.constants;

/**
 *基座参数常量
 */
public class SysParam {
    /**
     * 基座信息
     */
    public static final String BASE_VER = "BASE_VER";
    /**
     * FW_VER ("FW_VER") and FW_VERSION ("FWVersion") further down hold different strings, so they
     * name two separate keys.
     */
    public static final String FW_VER = "FW_VER";
    public static final String HW_VER = "HW_VER";
    public static final String CFG_VER = "CFG_VER";
    public static final String MODEL = "MODEL";
    public static final String PN = "PN";
    public static final String WNET = "WNET";
    public static final String WNET_FW_VER = "WNET_FW_VER";
    public static final String IMEI = "IMEI";
    public static final String ICCID = "ICCID";
    public static final String WIFI = "WIFI";
    public static final String WIFI_MAC = "WIFI_MAC";
    public static final String WIFI_FW_VER = "WIFI_FW_VER";
    public static final String LAN = "LAN";
    public static final String LAN_MAC = "LAN_MAC";
    public static final String BT = "BT";
    public static final String BT_MAC = "BT_MAC";
    public static final String RAM = "RAM";
    public static final String FLASH = "FLASH";
    public static final String CAM = "CAM";
    public static final String LCD = "LCD";
    public static final String LED_R = "LED_R";
    public static final String LED_W = "LED_W";
    public static final String LED_G = "LED_G";
    public static final String LED_B = "LED_B";
    public static final String LED_Y = "LED_Y";
    public static final String TERM_LOCK = "TERM_LOCK";
    public static final String POWER_SUPPLY = "POWER_SUPPLY";
    public static final String VBAT_LEVEL = "VBAT_LEVEL";
    /**
     * SEC ("SEC") and SEC_STATUS ("SecStatus") are likewise distinct keys.
     */
    public static final String SEC = "SEC";
    public static final String USERDISK_TOTAL = "USERDISK_TOTAL";//用户存储固有容量
    public static final String USERDISK_FREE = "USERDISK_FREE";//用户存储可用容量
    public static final String PRINTER = "PRINTER";
    public static final String VOLUME = "VOLUME";
    public static final String HW_INFO = "HW_INFO"; //硬件配置信息
    /**
     * From here to PIN_PAD_MODE the values are CamelCase strings, not the upper-case names. For
     * example, TERM_EVENT is "TermEvent".
     */
    public static final String SEC_STATUS = "SecStatus";
    public static final String TERM_STATUS = "TermStatus";
    public static final String TERM_EVENT = "TermEvent";
    public static final String FW_VERSION = "FWVersion";
    public static final String DEBUG_MODE = "DebugMode";
    public static final String PIN_PAD_MODE = "PinPadMode";
    /**
     * 卡控制器信息
     */
    public static final String NFC = "NFC";
    /**
     * MSR, MSR2 and MSR2_FW_VER are three distinct keys. The firmware-version key exists only for
     * MSR2.
     */
    public static final String MSR = "MSR";
    public static final String MSR2 = "MSR2";
    public static final String ICC = "ICC";
    public static final String SAM = "SAM";
    public static final String SIM = "SIM";
    public static final String MSR2_FW_VER = "MSR2_FW_VER";
    public static final String CARD_HW = "CARD_HW";
    /**
     * SM_Version's value is "SMVersion", and SM_TYPE's value drops the underscore to "SMTYPE".
     */
    public static final String SM_Version = "SMVersion";
    public static final String SM_TYPE = "SMTYPE";
}
