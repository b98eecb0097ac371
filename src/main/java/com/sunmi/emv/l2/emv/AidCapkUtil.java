/*
 * Converts terminal AID and CAPK parameter beans into the database table objects and their TLV
 * strings. Each byte array field is copied as a hex string into the field named by its tag. Before
 * an AID is turned into TLV, its kernel type and kernel ID are filled in. With EP certified or
 * supported, one is derived from the other when possible; otherwise missing values are derived
 * from the AID bytes. The bean passed in is changed in place by that step.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.db.table.AID;
import com.sunmi.emv.l2.db.table.CAPK;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;

final class AidCapkUtil {

    private static final String TAG = "AidCapkUtil";

    private AidCapkUtil() {
        // Throwing here blocks instantiation even through reflection; all members are static.
        throw new AssertionError("create instance of " + AidCapkUtil.class.getSimpleName()
                + " is not allowed");
    }

    static String aidV2ToTlvString(AidV2 aidV2) {
        // Runs first, so the TLV carries the mapped kernel type and kernel ID; the caller's aidV2
        // keeps the same changes.
        mapAidV2(aidV2);
        return aidV2ToDBAid(aidV2).toTlvString();
    }

    private static void mapAidV2(AidV2 aidV2) {
        if (PreferencesUtil.getCertifiedEP() || PreferencesUtil.getSupportEP()) {
            // A non-empty kernel ID takes precedence. If it maps to no positive kernel type, the
            // kernel-type branch is skipped and the defaults below apply.
            if (!CollectionUtil.isEmpty(aidV2.kernelID)) {
                byte kernelType = EMVKernelUtil.mapKernelTypeFromKernelID(aidV2.kernelID);
                if (kernelType > 0) {
                    aidV2.kernelType = kernelType;
                    return;
                }

            }else if (aidV2.kernelType > 0) {
                byte[] kernelId = EMVKernelUtil.mapKernelIDFromKernelType(aidV2.kernelType);
                // An empty mapping leaves kernelID empty and falls through to the default mapping
                // below.
                if(!CollectionUtil.isEmpty(kernelId) && kernelId.length > 0){
                    aidV2.kernelID = kernelId;
                    return;
                }
            }
        }

        // Defaults only fill gaps. A kernel type of 0 is taken from the AID. An empty kernel ID is
        // taken from the AID unless paramType is 1, in which case it becomes the single byte 0.
        if (aidV2.kernelType == 0) {
            aidV2.kernelType = EMVKernelUtil.mapKernelType(aidV2.aid);
        }
        if (CollectionUtil.isEmpty(aidV2.kernelID)) {
            if (aidV2.paramType != 1) {
                aidV2.kernelID = EMVKernelUtil.mapKernelID(aidV2.aid);
            } else {
                aidV2.kernelID = new byte[]{0};
            }
        }
    }

    /**
     * Copies the raw fields without mapping; call mapAidV2 first, as aidV2ToTlvString does, when
     * kernel type and kernel ID must be filled.
     */
    static AID aidV2ToDBAid(AidV2 aidV2) {
        AID aid = new AID();

        aid.aid_DF21 = ByteUtil.bytes2HexString(aidV2.cvmLmt);
        aid.aid_DF20 = ByteUtil.bytes2HexString(aidV2.termClssLmt);
        aid.aid_DF19 = ByteUtil.bytes2HexString(aidV2.termClssOfflineFloorLmt);
        aid.aid_9F7B = ByteUtil.bytes2HexString(aidV2.termOfflineFloorLmt);
        aid.aid_9F06 = ByteUtil.bytes2HexString(aidV2.aid);
        aid.aid_DF01 = ByteUtil.bytes2HexString(aidV2.selFlag);
        aid.aid_DF17 = ByteUtil.bytes2HexString(aidV2.targetPer);
        aid.aid_DF16 = ByteUtil.bytes2HexString(aidV2.maxTargetPer);
        aid.aid_9F1B = ByteUtil.bytes2HexString(aidV2.floorLimit);
        aid.aid_DF15 = ByteUtil.bytes2HexString(aidV2.threshold);
        aid.aid_DF13 = ByteUtil.bytes2HexString(aidV2.TACDenial);
        aid.aid_DF12 = ByteUtil.bytes2HexString(aidV2.TACOnline);
        aid.aid_DF11 = ByteUtil.bytes2HexString(aidV2.TACDefault);
        aid.aid_9F01 = ByteUtil.bytes2HexString(aidV2.AcquierId);
        aid.aid_DF14 = ByteUtil.bytes2HexString(aidV2.dDOL);
        aid.aid_9F09 = ByteUtil.bytes2HexString(aidV2.version);
        aid.aid_9F4E = ByteUtil.bytes2HexString(aidV2.merchName);
        aid.aid_9F15 = ByteUtil.bytes2HexString(aidV2.merchCateCode);
        aid.aid_9F16 = ByteUtil.bytes2HexString(aidV2.merchId);
        aid.aid_9F3C = ByteUtil.bytes2HexString(aidV2.referCurrCode);
        aid.aid_9F3D = ByteUtil.bytes2HexString(aidV2.referCurrExp);
        aid.aid_DFC108 = ByteUtil.bytes2HexString(aidV2.clsStatusCheck);
        aid.aid_DFC109 = ByteUtil.bytes2HexString(aidV2.zeroCheck);
        aid.aid_9F1C = ByteUtil.bytes2HexString(aidV2.termId);
        aid.aid_9F1D = ByteUtil.bytes2HexString(aidV2.riskManData);
        aid.aid_DF8101 = ByteUtil.bytes2HexString(aidV2.referCurrCon);
        aid.aid_DF8102 = ByteUtil.bytes2HexString(aidV2.tDOL);
        aid.aid_DFC10A = ByteUtil.bytes2HexString(aidV2.kernelType);
        aid.aid_DFC10B = ByteUtil.bytes2HexString(aidV2.paramType);
        aid.aid_9F66 = ByteUtil.bytes2HexString(aidV2.ttq);
        aid.aid_DFC10C = ByteUtil.bytes2HexString(aidV2.kernelID);
        aid.aid_DFC10D = ByteUtil.bytes2HexString(aidV2.extSelectSupFlg);

        return aid;
    }

    static String capkV2ToTlvString(CapkV2 capkv2) {
        return capkV2ToDBCapk(capkv2).toTlvString();
    }

    /**
     * Uses the same field-to-tag copy as for AIDs; no mapping step runs for a CAPK.
     */
    static CAPK capkV2ToDBCapk(CapkV2 capkv2) {
        CAPK capk = new CAPK();
        capk.capk_9F06 = ByteUtil.bytes2HexString(capkv2.rid);
        capk.capk_9F22 = ByteUtil.bytes2HexString(capkv2.index);
        capk.capk_DF06 = ByteUtil.bytes2HexString(capkv2.hashInd);
        capk.capk_DF07 = ByteUtil.bytes2HexString(capkv2.arithInd);
        capk.capk_DF02 = ByteUtil.bytes2HexString(capkv2.modul);
        capk.capk_DF04 = ByteUtil.bytes2HexString(capkv2.exponent);
        capk.capk_DF05 = ByteUtil.bytes2HexString(capkv2.expDate);
        capk.capk_DF03 = ByteUtil.bytes2HexString(capkv2.checkSum);

        return capk;
    }


}
