package com.sunmi.emv.l2.emv;

/***
*EMVTransDataV2Ex 转化为 EMVHelpV2  EMV 处理帮助工厂
 */
public interface EMVHelpV2Factory {
    /**
     * Builds the processing helper for one transaction from its data and the shared option helper.
     */
    EMVTransactProcessHelperV2 createHelperV2(EMVTransDataV2Ex param,EMVOptHelperV2 emvOpt);
}
