/*
 * Adjusts contact-card CVM decisions when the option helper reports quick chip mode. In that mode,
 * PIN entry and online-PIN-to-signature conversion are decided from fixed sets of cvm type values;
 * otherwise the inherited ICHelperV2 rules apply.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.utils.LogUtil;

public class MasterContactHelperV2 extends ICHelperV2 {

    private static final String TAG = "MasterContactHelperV2";

    MasterContactHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    protected boolean needEnterPIN(int cvmType) {
        if (emvOptHelper.isQuickChip()) {
            LogUtil.e(TAG, "needEnterPIN() isQuickChip: true");
            return quickChipNeedEnterPIN(cvmType);
        }
        return super.needEnterPIN(cvmType);
    }

    private boolean quickChipNeedEnterPIN(int cvmType) {
        // Under quick chip, cvm types 1, 3, 4 and 5 request PIN entry; every other value,
        // including 2, does not.
        switch (cvmType) {
            case 1:
            case 3:
            case 4:
            case 5:
                LogUtil.e(TAG, "quickChipNeedEnterPIN(): true");
                return true;
            default:
                return false;
        }
    }

    /**
     * 是否需要将在线PIN转成签名
     *
     * @param cvmType 持卡人验证方式
     * @return 是否需要
     */
    @Override
    protected boolean needConvertOnlinePINToSignature(int cvmType) {
        if (emvOptHelper.isQuickChip()) {
            LogUtil.e(TAG, "needConvertOnlinePINToSignature() isQuickChip: true");
            return quickChipNeedConvertOnlinePINToSignature(cvmType);
        }
        return super.needConvertOnlinePINToSignature(cvmType);
    }

    private boolean quickChipNeedConvertOnlinePINToSignature(int cvmType) {
        // Only cvm type 2 converts, so under quick chip a type never both asks for PIN and
        // converts it.
        switch (cvmType) {
            case 2:
                return true;
            default:
                return false;
        }
    }

}
