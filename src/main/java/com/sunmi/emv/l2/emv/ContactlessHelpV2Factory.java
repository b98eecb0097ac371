/*
 * Singleton factory that picks the contactless flow helper for a transaction. The flow type is
 * checked before tag DF817D: types 4 and 5 with speed-up support, and type 3, choose their helper
 * whatever the tag holds. Otherwise the tag value is matched against two-digit uppercase hex
 * numbers, one helper per number. An empty or unmatched value falls back to NFCHelperV2.
 */
package com.sunmi.emv.l2.emv;

import android.text.TextUtils;

import com.sunmi.api.SingletonManager;
import com.sunmi.emv.l2.utils.Utility;

/**
 * 非接流程处理工厂
 */
public class ContactlessHelpV2Factory implements EMVHelpV2Factory {

    private ContactlessHelpV2Factory() {

    }

    /**
     * Returns the instance kept by SingletonManager; the constructor is private, so this is the
     * way to get the factory.
     */
    public static ContactlessHelpV2Factory getInstance() {
        return SingletonManager.getObjectInstance(ContactlessHelpV2Factory.class);
    }

    @Override
    public EMVTransactProcessHelperV2 createHelperV2(EMVTransDataV2Ex transData
            , EMVOptHelperV2 optHelper) {

        // Speed-up wins even over a scheme tag. With flowType 4 but no speed-up support, the
        // checks continue, so a tag of "04" still yields AEHelperV2.
        if ((transData.flowType == 4
                || transData.flowType == 5)
                && optHelper.isSupportSpeedup()) {
            return new NFCSpeedUpHelperV2(transData, optHelper);
        } else if (transData.flowType == 3) {

            // flowType 3 ignores the tag entirely, so no scheme-specific helper is built for it.
            return new QPassHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 3))) {

            return new VisaHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 2))) {

            return new MasterHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 11))) {

            return new PagoHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 8))) {

            return new MirHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 6))) {

            return new JcbHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 4))) {

            return new AEHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 7))) {

            return new FlashHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 10))) {

            // Numbers 10 and above format with letters, for example 10 becomes "0A" and 15 becomes
            // "0F". Because equals is case-sensitive, a stored "0a" matches nothing and ends at
            // NFCHelperV2.
            return new RupayHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 5))) {

            return new DpasHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 9))) {

            return new PureHelperV2(transData, optHelper);
        } else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 12))) {

            return new EftposHelperV2(transData, optHelper);
        }else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 1))) {

            return new QpbocHelperV2(transData, optHelper);
        }else if (!TextUtils.isEmpty(transData.tagDF817DValue) &&
                transData.tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 15))) {

            return new CpaceHelperV2(transData, optHelper);
        }else {
            // Also reached when flowType is 4 or 5 without speed-up and the tag is empty or
            // unlisted, for example "0D".
            return new NFCHelperV2(transData, optHelper);
        }

    }

}
