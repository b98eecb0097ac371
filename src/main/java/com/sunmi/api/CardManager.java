package com.sunmi.api;

import com.sunmi.api.bean.CmdAPDU;
import com.sunmi.api.bean.ResAPDU;
import com.sunmi.api.exception.CardException;
import com.sunmi.api.utils.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Card operation parent class, including complex functions
 */
public class CardManager extends BaseManager {
    /**
     * Default data exchange control code, 0x20.
     */
    public static final int DEF_DATA_EX_CTR_CODE = 0x20;

    /**
     * card Active
     *
     * @param deviceid          deviceid
     * @param rsp[out]         response
     * @param ctr_code[in]      CardType activation control parameters
     * @return = = 0 Success, <0 error code
     */
    private native static int nativeActive(byte[] deviceid, byte[] rsp, int ctr_code);

    /**
     * card Active extension
     *
     * @param deviceid          deviceid
     * @param ctr_code    CardType activation control parameters
     * @param rsp         [out] response
     * @param rsplen     [in]response length
     * @return = = 0 Success, <0 error code
     */
    private native static int nativeActiveExtension(byte[] deviceid, int ctr_code, byte[] rsp, int rsplen);


    /**
     * card detection
     *
     * @param deviceid deviceid
     * @return detection result, <0 error code
     */
    private native static int nativePoll(byte[] deviceid);

    /**
     * card remove
     */
    private native static int nativeRemoval(byte[] deviceid);

    /**
     * send data
     */
    private native static int nativeExchange(byte[] deviceid, byte[] cmdbuf, short cmdLen, byte[] data, short datalen, short[] outlen, byte[] out, byte[] swa, byte[] swb);

    private native static int nativeIoCtrl(byte[] deviceid, int ctr_code, int inlen, byte[] in, int[] outlen, byte[] out);

    /**
     * send data extension
     *
     * @param deviceid   tsCardType
     * @param ctr_code  data exchange control parameters
     * @param cnt     APDU command  count
     * @param cmd    cla||ins||p1||p2 of each APDU command
     * @param lc    Lc, Length of the data field of the instruction
     * @param le    Maximum receiving length of data field
     * @param data  APDU command data, put APDU command data blocks one by one
     * @param outsize input data, buffer size
     * @param outlen    output data, received data length
     * @param out      output data, receive data block
     * @param swa       output data, return data sw_A
     * @param swb       output data, return data sw_B
     * @return <0 error code
     */
    private native static int nativeExchangeExtension(byte[] deviceid, int ctr_code,
                                                      byte cnt, byte[] cmd, short[] lc, short[] le, byte[] data,
                                                      short[] outsize, short[] outlen, byte[] out, byte[] swa, byte[] swb);

    /**
     * @param deviceid device id
     * @param ctr_code data exchange control parameter
     * @return byte[]
     */
    public byte[] ioCtrl(String deviceid, int ctr_code, byte[] in) throws CardException {
        // The response buffer is fixed at 2048 bytes, and the result is cut to the length the
        // native side reports; a null in throws before the native call.
        int[] outlen = new int[1];
        int errorcode;
        byte[] out = new byte[2048];
        try {
            errorcode = nativeIoCtrl(ByteUtil.string2SPBytes(deviceid), ctr_code, in.length, in, outlen, out);
        } catch (UnsatisfiedLinkError error) {
            throw new CardException(CardException.NO_SUPPORT_ERROR);
        }
        // Only negative results count as errors; zero or positive results return data.
        if (errorcode < 0) {
            throw new CardException(errorcode);
        }
        return Arrays.copyOf(out, outlen[0]);
    }

    /**
     * card detection
     *
     * @param deviceid device id
     * @return <0 Error code, otherwise detection result
     */
    public int detect(String deviceid) throws CardException {
        int res = 0;
        try {
            res = nativePoll(ByteUtil.string2SPBytes(deviceid));
        } catch (UnsatisfiedLinkError error) {
            throw new CardException(CardException.NO_SUPPORT_ERROR);
        }
        // A negative value is returned to the caller as is and not thrown.
        return res;
    }

    /**
     * card remove
     *
     * @param deviceid device id
     */
    public void remove(String deviceid) throws CardException {
        try {
            int errorCode = nativeRemoval(ByteUtil.string2SPBytes(deviceid));
            if (errorCode != 0) {
                throw new CardException(errorCode);
            }
        } catch (UnsatisfiedLinkError error) {
            throw new CardException(CardException.NO_SUPPORT_ERROR);
        }
    }

    /**
     * send instruction
     *
     * @param deviceid : card type
     * @param ctr_code data exchange control parameter
     * @param cmdAPDUs APDU command
     * @return ResAPDU
     */
    public ArrayList<ResAPDU> exchangeExtension(String deviceid, int ctr_code, ArrayList<CmdAPDU> cmdAPDUs) throws CardException {
        // The count is narrowed to a byte for the native call, so at most 127 commands keep a
        // positive count.
        int lenCMD = cmdAPDUs.size();
        int startPos = 0;
        byte[] Cmd = new byte[lenCMD * 4];
        /*Lc: APDU command body length*/
        short[] Lc = new short[lenCMD];
        /*Le: expected short response length*/
        short[] Le = new short[lenCMD];


        short[] outSize = new short[lenCMD];

        //Take the command, Lc and Le of each APDU command separately into arrays
        int InLen = 0;
        for (int i = 0; i < lenCMD; i++) {
            CmdAPDU tempCmdAPDU = cmdAPDUs.get(i);
            // Each command contributes exactly four header bytes (CLA, INS, P1, P2), so Cmd is 4
            // times the command count long; for example, 3 commands give 12 bytes.
            System.arraycopy(tempCmdAPDU.getCommand(), 0, Cmd, startPos, 4);
            Lc[i] = tempCmdAPDU.getDataLen();
            Le[i] = tempCmdAPDU.getExpLen();

            startPos += 4;
            InLen += Lc[i];
            // Each response gets 0x780 (1920) bytes of space, and out is sized to match, so 2
            // commands give 3840 bytes.
            outSize[i] = 0x780;
        }

        //Put the command bodies in one array
        int curPos = 0;
        byte[] InData = new byte[InLen];
        for (int i = 0; i < lenCMD; i++) {
            // Command bodies are packed back to back, and the position always moves on by Lc; if
            // getData is shorter than Lc, the rest of that slot stays zero.
            if (Lc[i] > 0) {
                byte[] tempData = cmdAPDUs.get(i).getData();
                int len = Math.min(tempData.length, Lc[i]);
                System.arraycopy(tempData, 0, InData, curPos, len);
                curPos += Lc[i];
            }
        }
        // output variables
        short[] outLen = new short[lenCMD];
        byte[] swa = new byte[lenCMD];
        byte[] swb = new byte[lenCMD];
        byte[] out = new byte[0x780 * lenCMD];
        try {
            int errorCode = nativeExchangeExtension(ByteUtil.string2SPBytes(deviceid), ctr_code, (byte) lenCMD, Cmd, Lc, Le, InData, outSize, outLen, out, swa, swb);
            // Only a negative native result is an error.
            if (errorCode < 0) {
                throw new CardException(errorCode);
            }
        } catch (UnsatisfiedLinkError error) {
            throw new CardException(CardException.NO_SUPPORT_ERROR);
        }


        //The packaging of the returned data
        ArrayList<ResAPDU> rApdu = new ArrayList<>();
        curPos = 0;
        // Responses are read sequentially from out using each returned outLen[i], so the native
        // side has to pack them contiguously in command order.
        for (int i = 0; i < lenCMD; i++) {
            ResAPDU rapdu = new ResAPDU();
            rapdu.setSwb(swb[i]);
            rapdu.setSwa(swa[i]);
            short tempLen = outLen[i];
            rapdu.setOutlen(tempLen);
            byte[] tempData = new byte[tempLen];
            System.arraycopy(out, curPos, tempData, 0, tempLen);
            curPos += tempLen;
            rapdu.setOutdata(tempData);
            rApdu.add(rapdu);
        }
        return rApdu;
    }

    /**
     * card Active extended interface
     *
     * @param deviceid tsCardType
     * @param ctr_code activation control parameter
     * @return response buffer of 256 bytes
     */
    public byte[] activeExtension(String deviceid, int ctr_code) throws CardException {
        // The full 256-byte buffer is returned on success, whatever the actual response length.
        final int MAXLEN = 256;
        byte[] rsp = new byte[MAXLEN];
        int res = 0;
        try {
            res = nativeActiveExtension(ByteUtil.string2SPBytes(deviceid), ctr_code, rsp, rsp.length);
        } catch (UnsatisfiedLinkError error) {
            throw new CardException(CardException.NO_SUPPORT_ERROR);
        }

        if (res == 0) {
            return rsp;
        } else {
            throw new CardException(res);
        }
    }

    /**
     * send instruction
     *
     * @param deviceid : card type
     * @param ctr_code data exchange control parameters
     * @param cmdAPDU APDU
     * @return ResAPDU
     */
    protected ResAPDU exchangeOneApdu(String deviceid, int ctr_code, CmdAPDU cmdAPDU) throws CardException {
        ArrayList<CmdAPDU> cmdAPDUs = new ArrayList<>();
        cmdAPDUs.add(cmdAPDU);

        try {
            ArrayList<ResAPDU> rspApdus = exchangeExtension(deviceid, ctr_code, cmdAPDUs);
            // Exactly one command is sent, so the list holds exactly one response.
            return rspApdus.get(0);
        } catch (CardException cardException) {
            throw new CardException(cardException.getErrorCode());
        }
    }
}
