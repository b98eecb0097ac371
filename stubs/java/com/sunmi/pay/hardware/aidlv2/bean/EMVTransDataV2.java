// Stand-in for the payment SDK type com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2 (transaction start data).
package com.sunmi.pay.hardware.aidlv2.bean;

public class EMVTransDataV2 {
    public String amount;
    public String transType;
    public int flowType;
    public int cardType;
}
