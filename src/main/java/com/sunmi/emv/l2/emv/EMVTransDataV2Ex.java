/*
 * Carries the input of one EMV transaction, held in public fields that the caller sets before
 * processing starts.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.pay.hardware.aidl.AidlConstants;

public class EMVTransDataV2Ex {

    public int cardType;
    public String transType;
    public String amount;

    /**
     * 可选，本次是否授权给EMV流程
     */
    public int emvAuthLevel;

    /**
     * 流程类型
     */
    public int flowType = 1;

    /**
     * IC 卡读卡超时时间 即只轮询IC卡
     */
    public int cardPollTimeout;

    /**
     * 是否有预处理流程,已预处理则不需要调用 transactProcess初始化
     */
    public boolean preProcessCompleted;

    public String tag9F06Value;
    public String tagDF817DValue;

    /**
     * 返现金额
     */
    public String cashbackAmount;


    {
        // Every instance starts as transaction type "00" with an IC card type unless the caller
        // overwrites them.
        transType = "00";
        cardType = AidlConstants.CardType.IC.getValue();
    }
}
