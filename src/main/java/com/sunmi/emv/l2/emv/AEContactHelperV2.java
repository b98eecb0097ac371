/*
 * Contact-card flow helper for one card scheme that changes only how it decides whether to prompt
 * for a PIN. When quick chip is enabled, the CVM type is judged by quickChipNeedEnterPIN;
 * otherwise the inherited rule applies. For type 0x02, the amount read from the kernel decides.
 * Above the no-signature-or-PIN threshold it asks for a PIN. At or below the threshold it marks
 * the TVR and writes it back to the kernel, and no cardholder verification takes place.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * AE接触式流程
 */
public class AEContactHelperV2 extends ICHelperV2 {

    private static final String TAG = "AEContactHelperV2";

    AEContactHelperV2(EMVTransDataV2Ex transData,
                      EMVOptHelperV2 optHelper) {
        super(transData, optHelper);
    }

    @Override
    protected boolean needEnterPIN(int cvmType) {

        if (emvOptHelper.isQuickChip()) {

            return quickChipNeedEnterPIN(cvmType);
        } else {
            return super.needEnterPIN(cvmType);
        }

    }

    /**
     * 是否需要进行PIN输入-ic快速规范
     */
    private boolean quickChipNeedEnterPIN(int cvmType) {

        // Types 0x01 and 0x03 to 0x05 always request a PIN below; any other type returns false
        // without touching kernel data.
        if (cvmType == 0x02) {
            // quick chip：金额(9F02)超过阈值时进行PIN验证，
            // 否则不进行持卡人验证，并更新TVR(95)
            Result<byte[]> result = EMVKernelUtil.readKernelData(0
                    , new String[]{"95", "9F02"});
            if (result.getCode() < 0) {
                LogUtil.e(TAG, "IC quickChipNeedEnterPIN从内核数据中读取95或9F02出错");
                return false;
            }
            byte[] data = result.getT();
            if (CollectionUtil.isEmpty(data)) {
                LogUtil.e(TAG, "IC quickChipNeedEnterPIN 95与9F02数据为空");
                return false;
            }
            Map<String, TLV> map = TLVUtils.buildTLVMap(Arrays.copyOf(data, data.length));
            String tvr = map.get("95").getValue();
            String tag9F02 = map.get("9F02").getValue();

            // The hex string of the amount is parsed as a decimal number, so a BCD amount
            // "000000001500" becomes 1500. Only an amount strictly above the threshold leads to a
            // PIN prompt; an equal amount does not.
            if (Long.parseLong(tag9F02) > emvOptHelper.getNoSignatureOrPINThreshold()) {
                //进入持卡人验证-PIN
                return true;
            } else {

                //终端不进行持卡人验证，置TVR第3字节的0x04位并通知内核
                byte[] val95 = ByteUtil.hexString2Bytes(tvr);
                // For example, a third TVR byte of 0x80 becomes 0x84; all other bits are kept.
                val95[2] |= 0x04;

                result = EMVKernelUtil.setKernelData(0
                        , new String[]{"95"}, new String[]{ByteUtil.bytes2HexString(val95)});
                LogUtil.e(TAG, "quickChipNeedEnterPIN set TVR tlv, code:" + result.getCode());
                return false;
            }

        } else if (cvmType == 0x01) {
            return true;
        } else if (cvmType == 0x03) {
            return true;
        } else if (cvmType == 0x04) {
            return true;
        } else if (cvmType == 0x05) {
            return true;
        }
        return false;
    }

}
