/*
 * Exposes the EMV kernel's native transaction steps, TLV data store, parameter tables and version
 * queries as instance methods. Most public methods pass straight to a matching native. A few guard
 * their input or reshape native output: emvProcStep and emvIOProcess read a length from the first
 * four bytes of a native buffer. getEmvKernelChecksum builds on emvGetVersion and returns a fixed
 * value for one version text. Library loading and kernel setup come from L2BaseManager, whose
 * static initializer runs before any native here is used.
 */
package com.sunmi.emv.l2.c;

import android.text.TextUtils;
import android.util.Log;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_AidParam;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_AidParamAll;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_CandList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_Capk;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_OutCome;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_PreParamEP;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_RevocList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_TermAidList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_TermParam;
import com.sunmi.emv.l2.c.bean.Emv_AidParam;
import com.sunmi.emv.l2.c.bean.Emv_AidParamAll;
import com.sunmi.emv.l2.c.bean.Emv_CandList;
import com.sunmi.emv.l2.c.bean.Emv_Capk;
import com.sunmi.emv.l2.c.bean.Emv_OutCome;
import com.sunmi.emv.l2.c.bean.Emv_PreParamEP;
import com.sunmi.emv.l2.c.bean.Emv_RevocList;
import com.sunmi.emv.l2.c.bean.Emv_TermAidList;
import com.sunmi.emv.l2.c.bean.Emv_TermParam;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Dat_Op;

import java.util.Arrays;

public class L2EmvManager extends L2BaseManager {

    private static final String TAG = "L2EmvManager";

    /**
     * Private, so instances come only through getInstance.
     */
    private L2EmvManager() {}

    /**
     * Logs on every call, then asks the base class's getInstance for the instance registered under
     * L2EmvManager.
     */
    public static L2EmvManager getInstance() {
        Log.i(TAG, "new L2EmvManager");
        return getInstance(L2EmvManager.class);
    }

    // ********************************* native method details ***************************************
    public int emvPreProc() { return nativeEmvPreProc(); }
    /**
     * A candidate array that CollectionUtil.isEmpty rejects returns -1 without reaching native
     * code.
     */
    public int emvAppBuildList(int selMode, Emv_CandList[] candLists) {
    	if(CollectionUtil.isEmpty(candLists))
    		return -1;
    	return nativeEmvAppBuildList(selMode, candLists);
    }
    public int emvAppFinalSel(int selAppNo) { return nativeEmvAppFinalSel(selAppNo); }
    public int emvInitApp() { return nativeEmvInitApp(); }
    public int emvReadAppData() { return nativeEmvReadAppData(); }
    public int emvDataAuth() { return nativeEmvDataAuth(); }
    public int emvProcRestric() { return nativeEmvProcRestric(); }
    public int emvTermRisk() { return nativeEmvTermRisk(); }
    /**
     * Same guard as emvAppBuildList, applied to the PIN buffer.
     */
    public int emvCVMProc(int cvmFlag, int enterCnt, byte[] pinBuf) {
    	if(CollectionUtil.isEmpty(pinBuf))
    		return -1;
    	return nativeEmvCVMProc(cvmFlag, enterCnt, pinBuf);
    }
    public int emvVerifyOfflinePIN() { return nativeEmvVerifyOfflinePIN(); }
    public int emvTaa() { return nativeEmvTaa(); }
    public int emvCompletion(int onLineRet, byte[] recvICCDat2nd, byte[] rec_55) {
        return nativeEmvCompletion(onLineRet, recvICCDat2nd, rec_55);
    }
    /**
     * The shorter TLV overloads supply the default operation code (OP_UPDATE, OP_QUERY, OP_CLEAR).
     * The forms taking opCode let the caller choose another.
     */
    public int emvBaseTLVOperate_Update(byte[] tlvs) {
        return emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE, tlvs);
    }
    public int emvBaseTLVOperate_Update(Enum_Emv_Dat_Op opCode, byte[] tlvs) { return nativeEmvBaseTLVOperate_Update(opCode, tlvs); }
    public int emvBaseTLVOperate_Query(byte[] tags, byte[] rspTlvs) {
        return emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY, tags, rspTlvs);
    }
    public int emvBaseTLVOperate_Query(Enum_Emv_Dat_Op opCode, byte[] tagTlv, byte[] rspTLV) { return nativeEmvBaseTLVOperate_Query(opCode, tagTlv, rspTLV); }
    public int emvBaseTLVOperate_Clear() { return emvBaseTLVOperate_Clear(Enum_Emv_Dat_Op.OP_CLEAR); }
    public int emvBaseTLVOperate_Clear(Enum_Emv_Dat_Op opCode) { return nativeEmvBaseTLVOperate_Clear(opCode); }
    public int emvBaseTLVOperate_ClearCard() { return nativeEmvBaseTLVOperate_ClearCard(); }
    /**
     * Each emvParamData method sends the object held by the wrapper plus a freshly allocated
     * output object of the same type. The output is dropped after the call, so only the int code
     * reaches the caller. A null wrapper throws NullPointerException at the getter.
     */
    public int emvParamData_Capk(Enum_Emv_Dat_Op opCode, EmvParameterTlv_Capk data) {
    	Emv_Capk out = new Emv_Capk();
    	return nativeEmvParamData_Capk(opCode, data.getEmv_Capk(), out);
    }
    public int emvParamData_RevocList(Enum_Emv_Dat_Op opCode, EmvParameterTlv_RevocList data) {
    	Emv_RevocList out = new Emv_RevocList();
    	return nativeEmvParamData_RevocList(opCode, data.getEmv_revocList(), out);
    }
    public int emvParamData_CandList(Enum_Emv_Dat_Op opCode, EmvParameterTlv_CandList data) {
    	Emv_CandList out = new Emv_CandList();
    	return nativeEmvParamData_CandList(opCode, data.getEmv_candList(), out);
    }
    public int emvParamData_TermAidList(Enum_Emv_Dat_Op opCode, EmvParameterTlv_TermAidList data) {
    	Emv_TermAidList out = new Emv_TermAidList();
    	return nativeEmvParamData_TermAidList(opCode, data.getEmv_termAidList(), out);
    }
    public int emvParamData_TermParam(Enum_Emv_Dat_Op opCode, EmvParameterTlv_TermParam data) {
    	Emv_TermParam out = new Emv_TermParam();
    	return nativeEmvParamData_TermParam(opCode, data.getEmv_termParam(), out);
    }
    public int emvParamData_PreParamEP(Enum_Emv_Dat_Op opCode, EmvParameterTlv_PreParamEP data) {
    	Emv_PreParamEP out = new Emv_PreParamEP();
    	return nativeEmvParamData_PreParamEP(opCode, data.getEmv_preParamEP(), out);
    }
    public int emvParamData_AidParam(Enum_Emv_Dat_Op opCode, EmvParameterTlv_AidParam data) {
    	Emv_AidParam out = new Emv_AidParam();
    	return nativeEmvParamData_AidParam(opCode, data.getEmv_aidParam(), out);
    }
    public int emvParamData_AidParamAll(Enum_Emv_Dat_Op opCode, EmvParameterTlv_AidParamAll data) {
    	Emv_AidParamAll out = new Emv_AidParamAll();
    	return nativeEmvParamData_AidParamAll(opCode, data.getEmv_aidParam(), out);
    }
    public int emvParamData_OutCome(Enum_Emv_Dat_Op opCode, EmvParameterTlv_OutCome data) {
    	Emv_OutCome out = new Emv_OutCome();
    	return nativeEmvParamData_OutCome(opCode, data.getEmv_outCome(), out);
    }
    public int pbocReadLog(byte logType, int recLen, byte[] recBuff) { return nativePbocReadLog(logType, recLen, recBuff); }
    
    /**
     * When the native code is non-negative, a length is read from the first four bytes of extArgs;
     * Arrays.copyOf pads a shorter array with zeros. Only when stepInfo is exactly the single byte
     * -1 does the method return that length plus 4, counting the length field itself. For example,
     * a stored length of 20 returns 24. Other steps and any negative code return the native code
     * unchanged.
     */
    public int emvProcStep(byte emvKernelType, byte[] stepInfo, byte[] inParam, byte[] extArgs) {
        int code = nativeEmvProcStep(emvKernelType, stepInfo, inParam, extArgs);
        if(code >= 0) {
            int realLen = ByteUtil.unsignedInt2IntLE(Arrays.copyOf(extArgs, 4), 0);
            if (Arrays.equals(stepInfo, new byte[]{-1})) {
                return realLen + 4;
            }
        }
        return code;
    }
    public int emvGetVersion(String version, int maxLen, byte[] retVersion) {
        return nativeEMVGetVersion(version, maxLen, retVersion);
    }
    public int emvDETData(byte[] tlv, int tlvLen) {
        return nativeDETData(tlv, tlvLen);
    }
    /**
     * Native code writes into a scratch buffer the size of dataOut: a four-byte length, then the
     * payload. A positive length is copied from offset 4 to the start of dataOut and returned;
     * length 10 moves bytes 4-13 into dataOut[0..9] and returns 10. The length must not exceed
     * dataOut.length - 4, or arraycopy throws. A zero length copies nothing, and a negative native
     * code is returned as is.
     */
    public int emvIOProcess(int proType, byte[] dataIn, byte[] dataOut) {
    	byte[] outBuff = new byte[dataOut.length];
        int code = nativeEmvIOProcess(proType, dataIn, outBuff);
        if (code >= 0) {
            int payloadLen = ByteUtil.unsignedInt2IntLE(Arrays.copyOf(outBuff, 4), 0);
            if(payloadLen>0)
            	System.arraycopy(outBuff, 4, dataOut, 0, payloadLen);
            return payloadLen;
        }
        return code;
    }
    /**
     * These natives are public, so calling them directly skips the input guards and length
     * handling of the wrappers above.
     */
    public native int nativeEmvPreProc();
    public native int nativeEmvAppBuildList(int selMode, Emv_CandList[] candLists);
    public native int nativeEmvAppFinalSel(int selAppNo);
    public native int nativeEmvInitApp();
    public native int nativeEmvReadAppData();
    public native int nativeEmvDataAuth();
    public native int nativeEmvProcRestric();
    public native int nativeEmvTermRisk();
    public native int nativeEmvCVMProc(int cvmFlag, int enterCnt, byte[] pinBuf);
    public native int nativeEmvVerifyOfflinePIN();
    public native int nativeEmvTaa();
    public native int nativeEmvCompletion(int onLineRet, byte[] recvICCDat2nd, byte[] rec_55);
    public native int nativeEmvBaseTLVOperate_Update(Enum_Emv_Dat_Op opCode, byte[] tlvs);
    public native int nativeEmvBaseTLVOperate_Query(Enum_Emv_Dat_Op opCode, byte[] tagTlv, byte[] rspTLV);
    public native int nativeEmvBaseTLVOperate_Clear(Enum_Emv_Dat_Op opCode);
    public native int nativeEmvBaseTLVOperate_ClearCard();
    public native int nativeEmvParamData_Capk(Enum_Emv_Dat_Op opCode, Emv_Capk in, Emv_Capk out);
    public native int nativeEmvParamData_RevocList(Enum_Emv_Dat_Op opCode, Emv_RevocList in, Emv_RevocList out);
    public native int nativeEmvParamData_CandList(Enum_Emv_Dat_Op opCode, Emv_CandList in, Emv_CandList out);
    public native int nativeEmvParamData_TermAidList(Enum_Emv_Dat_Op opCode, Emv_TermAidList in, Emv_TermAidList out);
    public native int nativeEmvParamData_TermParam(Enum_Emv_Dat_Op opCode, Emv_TermParam in, Emv_TermParam out);
    public native int nativeEmvParamData_PreParamEP(Enum_Emv_Dat_Op opCode, Emv_PreParamEP in, Emv_PreParamEP out);
    public native int nativeEmvParamData_AidParam(Enum_Emv_Dat_Op opCode, Emv_AidParam in, Emv_AidParam out);
    public native int nativeEmvParamData_AidParamAll(Enum_Emv_Dat_Op opCode, Emv_AidParamAll in, Emv_AidParamAll out);
    public native int nativeEmvParamData_OutCome(Enum_Emv_Dat_Op opCode, Emv_OutCome in, Emv_OutCome out);
    public native int nativePbocReadLog(byte logType, int recLen, byte[] recBuff);
    public native int nativeEmvProcStep(byte emvKernelType, byte[] stepInfo, byte[] inParam, byte[] extArgs);
    private native int nativeEMVGetVersion(String version, int maxLen, byte[] retVersion);
    private native int nativeDETData(byte[] tlv, int tlvlen);
    public native int nativeEmvIOProcess(int proType, byte[] dataIn, byte[] dataOut);

    /**
     * 获取EMV COMMON 校验值
     *
     * @param kernelType 内核类型
     * @return 内核校验值
     */
    public String getEmvKernelChecksum(String kernelType, int maxLen) {
        try {
            // The native result code serves as the text length. A negative code makes
            // Arrays.copyOf throw, and the catch turns that into null. A code above 512 pads the
            // string with zero bytes.
            byte[] version = new byte[512];
            int code = emvGetVersion(kernelType, maxLen, version);
            String versionName = new String(Arrays.copyOf(version, code));
            // Only the first 15 characters are compared, case-insensitively, with "EMV Version
            // 001", which is exactly 15 characters long. A match returns the fixed checksum;
            // anything else, including shorter text, falls through to null.
            if (!TextUtils.isEmpty(versionName) && versionName.length() >= 15) {
                versionName = versionName.substring(0, 15);
                if ("EMV Version 001".equalsIgnoreCase(versionName)) {
                    return "4C865632";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // ********************************* native method details ***************************************
}
