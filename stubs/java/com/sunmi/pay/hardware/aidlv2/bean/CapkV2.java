// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidlv2.bean.CapkV2 (one CA public key).
package com.sunmi.pay.hardware.aidlv2.bean;

public class CapkV2 {
    public byte[] rid;       // 9F06, 5 bytes
    public byte index;       // 9F22
    public byte hashInd;     // DF06
    public byte arithInd;    // DF07
    public byte[] modul;     // DF02
    public byte[] exponent;  // DF04
    public byte[] expDate;   // DF05, YYMMDD
    public byte[] checkSum;  // DF03, 20 bytes
}
