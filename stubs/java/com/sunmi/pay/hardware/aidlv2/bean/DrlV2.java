// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidlv2.bean.DrlV2 (a Visa dynamic reader limit).
package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * One dynamic reader limit set. The limits are 6-byte BCD amounts.
 */
public class DrlV2 {
    public byte[] programID;
    public boolean isDefaultLmt;
    public boolean statusCheck;
    public byte zeroCheck;
    public boolean cvmLmtActivate;
    public boolean termClssLmtActivate;
    public byte termClssFloorLmtActivate;
    public byte[] cvmLmt = new byte[6];
    public byte[] termClssLmt = new byte[6];
    public byte[] termClssFloorLmt = new byte[6];
    public byte[] termFloorLmt = new byte[6];
}
