package com.sunmi.emv.l2.manager;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.c.L2EmvManager;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_AidParam;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_AidParamAll;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_Capk;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_PreParamEP;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_RevocList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_TermAidList;
import com.sunmi.emv.l2.c.bean.EmvParameterTlv_TermParam;
import com.sunmi.emv.l2.c.bean.Emv_CandList;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Dat_Op;

import java.util.Arrays;

/**
 * Static access to the EMV kernel with the out buffers allocated here. Every code is the kernel's
 * own, unchanged, so callers can test its positive outcome codes.
 */
public final class EmvManagerWrapper {

    /**
     * At most 16 candidates can come back from emvAppBuildList.
     */
    private static final int MAX_CANDIDATES = 16;
    private static final int TLV_BUFFER_SIZE = 4096;
    private static final int STEP_OUT_SIZE = 8192;

    private EmvManagerWrapper() {
        throw new AssertionError("create instance of EmvManagerWrapper is prohibited");
    }

    private static L2EmvManager l2() {
        return L2EmvManager.getInstance();
    }

    public static Result emvPreProc() {
        return new Result<>(l2().emvPreProc());
    }

    /**
     * T holds exactly the candidates the kernel filled in: the leading entries with an AID.
     */
    public static Result<Emv_CandList[]> emvAppBuildList(int selMode) {
        // Every slot needs an object, because the count below calls getAidLen on each one.
        Emv_CandList[] candLists = new Emv_CandList[MAX_CANDIDATES];
        for (int i = 0; i < candLists.length; i++) {
            candLists[i] = new Emv_CandList();
        }
        int code = l2().emvAppBuildList(selMode, candLists);
        int count = 0;
        // Counting stops at the first entry without an AID, so any entry after a gap is dropped.
        // The kernel code is returned as it is, even when the count is 0.
        while (count < candLists.length && candLists[count].getAidLen() > 0) {
            count++;
        }
        return new Result<>(code, Arrays.copyOf(candLists, count));
    }

    public static Result emvAppFinalSel(int selAppNo) {
        return new Result<>(l2().emvAppFinalSel(selAppNo));
    }

    public static Result emvInitApp() {
        return new Result<>(l2().emvInitApp());
    }

    public static Result emvReadAppData() {
        return new Result<>(l2().emvReadAppData());
    }

    public static Result emvDataAuth() {
        return new Result<>(l2().emvDataAuth());
    }

    public static Result emvProcRestric() {
        return new Result<>(l2().emvProcRestric());
    }

    public static Result emvTermRisk() {
        return new Result<>(l2().emvTermRisk());
    }

    /**
     * T is the CVM type the kernel puts in the first byte of the PIN buffer.
     */
    public static Result<Byte> emvCVMProc(int cvmFlag, int enterCnt) {
        // Only byte 0 of the 32-byte buffer is kept. As a signed Java byte, a type of 0x80 or
        // above becomes negative when widened to int; for example 0x9E gives -98.
        byte[] pinBuf = new byte[32];
        int code = l2().emvCVMProc(cvmFlag, enterCnt, pinBuf);
        return new Result<>(code, pinBuf[0]);
    }

    public static Result emvVerifyOfflinePIN() {
        return new Result<>(l2().emvVerifyOfflinePIN());
    }

    public static Result emvTaa() {
        return new Result<>(l2().emvTaa());
    }

    /**
     * A null issuer data or 55 buffer is passed as an empty array.
     */
    public static Result emvCompletion(int onLineRet, byte[] recvICCDat2nd, byte[] rec55) {
        // The kernel always receives non-null arrays.
        return new Result<>(l2().emvCompletion(onLineRet,
                recvICCDat2nd == null ? new byte[0] : recvICCDat2nd,
                rec55 == null ? new byte[0] : rec55));
    }

    public static Result emvBaseTLVOperate_Update(byte[] tlvs) {
        return new Result<>(l2().emvBaseTLVOperate_Update(tlvs));
    }

    public static Result emvBaseTLVOperate_Update(Enum_Emv_Dat_Op opCode, byte[] tlvs) {
        return new Result<>(l2().emvBaseTLVOperate_Update(opCode, tlvs));
    }

    public static Result<byte[]> emvBaseTLVOperate_Query(byte[] tags) {
        return emvBaseTLVOperate_Query(Enum_Emv_Dat_Op.OP_QUERY, tags);
    }

    /**
     * On success the code is 0 and T holds exactly the TLV bytes the kernel returned (maybe none);
     * on error T is null.
     */
    public static Result<byte[]> emvBaseTLVOperate_Query(Enum_Emv_Dat_Op opCode, byte[] tags) {
        byte[] rsp = new byte[TLV_BUFFER_SIZE];
        // A negative length is the kernel's error code. A length of 0 gives an empty array, not
        // null.
        int len = l2().emvBaseTLVOperate_Query(opCode, tags, rsp);
        if (len < 0) {
            return new Result<>(len, null);
        }
        return new Result<>(0, Arrays.copyOf(rsp, len));
    }

    public static Result emvBaseTLVOperate_ClearCard() {
        return new Result<>(l2().emvBaseTLVOperate_ClearCard());
    }

    public static Result<EmvParameterTlv_Capk> emvParamData_Capk(Enum_Emv_Dat_Op opCode,
                                                                 EmvParameterTlv_Capk data) {
        return new Result<>(l2().emvParamData_Capk(opCode, data));
    }

    public static Result<EmvParameterTlv_RevocList> emvParamData_RevocList(Enum_Emv_Dat_Op opCode,
                                                                           EmvParameterTlv_RevocList data) {
        return new Result<>(l2().emvParamData_RevocList(opCode, data));
    }

    public static Result<EmvParameterTlv_TermAidList> emvParamData_TermAidList(Enum_Emv_Dat_Op opCode,
                                                                               EmvParameterTlv_TermAidList data) {
        return new Result<>(l2().emvParamData_TermAidList(opCode, data));
    }

    public static Result<EmvParameterTlv_TermParam> emvParamData_TermParam(Enum_Emv_Dat_Op opCode,
                                                                           EmvParameterTlv_TermParam data) {
        return new Result<>(l2().emvParamData_TermParam(opCode, data));
    }

    public static Result<EmvParameterTlv_PreParamEP> emvParamData_PreParamEP(Enum_Emv_Dat_Op opCode,
                                                                             EmvParameterTlv_PreParamEP data) {
        return new Result<>(l2().emvParamData_PreParamEP(opCode, data));
    }

    public static Result<EmvParameterTlv_AidParam> emvParamData_AidParam(Enum_Emv_Dat_Op opCode,
                                                                         EmvParameterTlv_AidParam data) {
        return new Result<>(l2().emvParamData_AidParam(opCode, data));
    }

    public static Result<EmvParameterTlv_AidParamAll> emvParamData_AidParamAll(Enum_Emv_Dat_Op opCode,
                                                                               EmvParameterTlv_AidParamAll data) {
        return new Result<>(l2().emvParamData_AidParamAll(opCode, data));
    }

    /**
     * inParam goes to the kernel as the step's input. T is the payload the kernel wrote after the
     * 4-byte little-endian length at the head of its output buffer; empty on error or no payload.
     */
    public static Result<byte[]> emvProcStep(byte kernelType, byte[] stepList, byte[] inParam) {
        // The first 4 bytes hold the payload length and the next 8192 hold the payload.
        byte[] extArgs = new byte[4 + STEP_OUT_SIZE];
        int code = l2().emvProcStep(kernelType, stepList, inParam, extArgs);
        // Example: a header of 10 00 00 00 gives 16, and T is bytes 4 to 19.
        int len = ByteUtil.unsignedInt2IntLE(extArgs, 0);
        // The kernel code is returned unchanged, even when the payload is dropped.
        byte[] out = code >= 0 && len > 0 ? Arrays.copyOfRange(extArgs, 4, 4 + len) : new byte[0];
        return new Result<>(code, out);
    }

    /**
     * T is the version text the kernel wrote, or "" when it wrote nothing.
     */
    public static Result<String> emvGetVersion(String name, int maxLen) {
        // The buffer is at least 1 byte, so a maxLen of 0 or below still allocates. maxLen goes to
        // the kernel unchanged.
        byte[] buf = new byte[Math.max(maxLen, 1)];
        int code = l2().emvGetVersion(name, maxLen, buf);
        // A positive code is taken as the text length; for example 5 decodes the first 5 bytes
        // with the default charset. 0 or below gives "".
        return new Result<>(code, code > 0 ? new String(buf, 0, code) : "");
    }

    public static Result emvDETData(byte[] tlv, int tlvLen) {
        return new Result<>(l2().emvDETData(tlv, tlvLen));
    }
}
