/*
 * Singleton factory that picks the contact-card flow helper from the transaction's tag DF817D
 * value. "02" gives MasterContactHelperV2, "04" gives AEContactHelperV2, and anything else,
 * including an empty value, falls back to ICHelperV2.
 */
package com.sunmi.emv.l2.emv;

import android.text.TextUtils;

import com.sunmi.api.SingletonManager;
import com.sunmi.emv.l2.utils.Utility;

/**
 * 接触式流程处理工厂
 */
public class ContactHelpV2Factory implements EMVHelpV2Factory {

    private ContactHelpV2Factory() {

    }

    public static ContactHelpV2Factory getInstance() {
        return SingletonManager.getObjectInstance(ContactHelpV2Factory.class);
    }

    @Override
    public EMVTransactProcessHelperV2 createHelperV2(EMVTransDataV2Ex transData
            , EMVOptHelperV2 optHelper) {

        // Values are compared as two-digit uppercase hex built with an English locale, so 2
        // becomes "02"; the match is exact and case-sensitive.
        if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 2))) {
            return new MasterContactHelperV2(transData, optHelper);
        }else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 4))) {
            return new AEContactHelperV2(transData, optHelper);
        }else {
            // 其他组织走默认标准处理
            return new ICHelperV2(transData, optHelper);
        }

    }

}
