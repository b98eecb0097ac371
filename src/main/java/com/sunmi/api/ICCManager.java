package com.sunmi.api;

import com.sunmi.api.bean.ActiveCtrl;
import com.sunmi.api.bean.CmdAPDU;
import com.sunmi.api.bean.ResAPDU;
import com.sunmi.api.exception.CardException;
import com.sunmi.api.utils.ApduUtil;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CardUtils;

import java.util.ArrayList;

/**
 * Contact card operation class, including complex functions
 */
public class ICCManager extends CardManager {

    private static final String TAG = "ICCManager";
    // data exchange control parameters: auto response flag << 6 | retry count << 4

    private int mExchangeDataCtrl = 0;
    private byte mCount = 0;
    private byte mAutoResp = 0;
    private ActiveCtrl mActiveCtrl;
    private boolean mPersistActive = false;
    private int ctrCode = 0xFF;

    public static ICCManager getInstance() {
        return getInstance(ICCManager.class);
    }

    /**
     * Set activation control code
     * @param ctrCode activation control code
     */
    public void setActiveCtrlCode(ActiveCtrl ctrCode){
        this.mActiveCtrl = ctrCode;
    }

    public ActiveCtrl getActiveCtrlCode(){
        return this.mActiveCtrl;
    }

    /**
     * Set auto response flag
     *
     * @param autoResp auto response flag
     */
    public void setAutoResp(byte autoResp) {
        this.mAutoResp = autoResp;
    }

    /**
     * Setting retry count
     *
     * @param count retry count
     */
    public void setRetryCount(byte count) {
        this.mCount = count;
    }

    public boolean isPersistActive() {
        return mPersistActive;
    }

    public void setPersistActive(boolean persistActive) {
        this.mPersistActive = persistActive;
    }

    public int getCtrCode() {
        return ctrCode;
    }

    public void setCtrCode(int ctrCode) {
        this.ctrCode = ctrCode;
    }

    /**
     * receive card ATR
     *
     * @param deviceid device id
     * @return byte array，max is 256 byte
     */
    public byte[] active(String deviceid) throws CardException {
        if (CardUtils.isICCCard(deviceid)) {
            // When no activation control is set, 0 is passed as the control code.
            return super.activeExtension(deviceid, mActiveCtrl == null ? 0 : mActiveCtrl.getCtrlCode());
        } else {
            // Any device id that is not a contact card is rejected with -13000 throughout this
            // class.
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
    }


    /**
     * check card
     *
     * @param deviceid device id
     * @return <0 error code, otherwise detection result
     */
    @Override
    public int detect(String deviceid) throws CardException {
        if (CardUtils.isICCCard(deviceid)) {
            return super.detect(deviceid);
        }
        throw new CardException(CardException.CARD_TYPE_ERROR);
    }

    /**
     * remove card
     *
     * @param deviceid device id
     */
    @Override
    public void remove(String deviceid) throws CardException {
        if (CardUtils.isICCCard(deviceid)) {
            super.remove(deviceid);
        } else {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
    }

    /**
     * send apdu
     *
     * @param deviceid device id
     * @param cmdAPDU  APDU command
     * @return apduresp
     */
    public ResAPDU apduExchange(String deviceid, CmdAPDU cmdAPDU) throws CardException {
        if (CardUtils.isICCCard(deviceid)) {
            // The control byte is rebuilt from the current settings on each exchange; & 0xFF keeps
            // only the low byte.
            mExchangeDataCtrl = (mAutoResp << 6 | mCount << 4) & 0xFF;
            System.out.println("this.mExchangeDataCtrl : " + this.mExchangeDataCtrl);
            return super.exchangeOneApdu(deviceid, mExchangeDataCtrl, cmdAPDU);
        }
        throw new CardException(CardException.CARD_TYPE_ERROR);
    }

    /**
     * send multiple apdus
     *
     * @param deviceid  device id
     * @param cmdAPDUs  APDU list
     * @return ResAPDU
     */
    public ArrayList<ResAPDU> multiApdusExchange(String deviceid, ArrayList<CmdAPDU> cmdAPDUs) throws CardException {
        if (CardUtils.isICCCard(deviceid)) {
            mExchangeDataCtrl = (mAutoResp << 6 | mCount << 4) & 0xFF;
            return super.exchangeExtension(deviceid, mExchangeDataCtrl, cmdAPDUs);
        }
        throw new CardException(CardException.CARD_TYPE_ERROR);
    }

    /**
     * direct transmit apdu
     * ex: sendBuff = new byte[]{(byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33};
     *
     * @param deviceid device id
     * @param sendBuff send command
     * @return return data
     */
    public byte[] transmitApdu(String deviceid, byte[] sendBuff) throws CardException {
        if (!CardUtils.isICCCard(deviceid)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        byte[] recvBuff = new byte[2000];
        int len = 0;

        // This uses the mExchangeDataCtrl stored by the last exchange call, not a freshly built
        // value, so it is 0 until apduExchange or one of the multi-APDU methods has run.
        ResAPDU rspAPDU = exchangeOneApdu(deviceid, mExchangeDataCtrl, ApduUtil.convertContactTransmitBytes(sendBuff));
        ApduUtil.resApduToOutBuffer(true, true, true, rspAPDU, recvBuff);
        // recvBuff starts with a big-endian two-byte data length, followed by the data and then
        // two status bytes; the result therefore holds len + 2 bytes copied from offset 2.
        len = ByteUtil.unsignedShort2IntBE(recvBuff, 0);
        byte[] outdata = new byte[len + 2];
        System.arraycopy(recvBuff, 2, outdata, 0, outdata.length);
        return outdata;
    }


    /**
     * transmit multi apdu
     *
     * @param deviceid device id
     * @param sendList command list
     * @return transmited apdu list
     */
    public ArrayList<String> transmitMultiApdus(String deviceid, ArrayList<String> sendList) throws CardException {
        if (!CardUtils.isICCCard(deviceid)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        int nCount = sendList.size();

        ArrayList<String> recvList = new ArrayList<>();
        ArrayList<CmdAPDU> cmdApduList = new ArrayList<>();
        for (int i = 0; i < nCount; i++) {
            // Each entry is a hex string converted into a command; responses are returned as hex
            // in the same order.
            cmdApduList.add(ApduUtil.convertContactTransmitBytes(ByteUtil.hexString2Bytes(sendList.get(i))));
        }
        mExchangeDataCtrl = (mAutoResp << 6 | mCount << 4) & 0xFF;
        ArrayList<ResAPDU> resApdusList = exchangeExtension(deviceid, mExchangeDataCtrl, cmdApduList);
        for (int i = 0; i < nCount; i++) {
            recvList.add(ByteUtil.bytes2HexString(resApdusList.get(i).getOutdata()));
        }
        return recvList;
    }
}
