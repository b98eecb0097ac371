// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidl.bean.EmvTermParam (terminal parameters).
package com.sunmi.pay.hardware.aidl.bean;

/**
 * Terminal parameters. The defaults are valid hex, so a fresh instance can be stored and loaded
 * into the kernel as it is.
 */
public class EmvTermParam {
    public String tag9F1E = "3030303030303030";
    public String tag9F35 = "22";
    public String tag9F1A = "0156";
    public String tag9F33 = "E0F8C8";
    public String tag9F40 = "F000F0A001";
    public boolean forceOnline;
    public boolean getDataPIN;
    public boolean surportPSESel;
    public boolean useTermAIPFlg;
    public boolean termAIP;
    public boolean bypassAllFlg;
    public boolean bypassPin;
    public boolean batchCapture;
    public boolean ectSiFlg;
    public boolean ectSiVal;
    public boolean ectTlFlg;
    public String ectTlVal = "000000100000";
    public boolean scriptMode;
    public boolean adviceFlag;
    public boolean isSupportSM;
    public boolean isSupportTransLog;
    public boolean isSupportMultiLang;
    public boolean isSupportExceptFile;
    public boolean isSupportAccountSelect;
    public String TTQ = "26000080";
    public boolean IsReadLogInCard;
    public String currencyCode = "0156";
    public String currencyExp = "02";
    public String accountType = "00";
}
