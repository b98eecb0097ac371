// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidlv2.bean.AidV2 (one AID's parameters).
package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * AID parameters as raw bytes; each field maps to the tag named in its comment.
 */
public class AidV2 {
    public byte[] aid;                      // 9F06
    public byte selFlag;                    // DF01
    public byte[] version;                  // 9F09
    public byte[] TACDefault;               // DF11
    public byte[] TACOnline;                // DF12
    public byte[] TACDenial;                // DF13
    public byte[] dDOL;                     // DF14
    public byte[] threshold;                // DF15
    public byte maxTargetPer;               // DF16
    public byte targetPer;                  // DF17
    public byte[] floorLimit;               // 9F1B
    public byte[] termClssOfflineFloorLmt;  // DF19
    public byte[] termClssLmt;              // DF20
    public byte[] cvmLmt;                   // DF21
    public byte[] termOfflineFloorLmt;      // 9F7B
    public byte[] AcquierId;                // 9F01
    public byte[] merchName;                // 9F4E
    public byte[] merchCateCode;            // 9F15
    public byte[] merchId;                  // 9F16
    public byte[] termId;                   // 9F1C
    public byte[] riskManData;              // 9F1D
    public byte[] referCurrCode;            // 9F3C
    public byte referCurrExp;               // 9F3D
    public byte[] referCurrCon;             // DF8101
    public byte[] tDOL;                     // DF8102
    public byte clsStatusCheck;             // DFC108
    public byte zeroCheck;                  // DFC109
    public byte kernelType;                 // DFC10A
    public byte paramType;                  // DFC10B
    public byte[] kernelID;                 // DFC10C
    public byte extSelectSupFlg;            // DFC10D
    public byte[] ttq;                      // 9F66
}
