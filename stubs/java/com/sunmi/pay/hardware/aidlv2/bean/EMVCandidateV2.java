// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2 (one candidate application).
package com.sunmi.pay.hardware.aidlv2.bean;

public class EMVCandidateV2 {
    public int index;
    public String aid;
    public String appPreName;
    public String appLabel;
    public String issDiscrData;
    public byte priority;
    public String appName;
    public byte kernelType;
}
