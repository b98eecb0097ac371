/*
 * Checks that every card operation targets a PICC card type, using CardUtils.isPICCCard, then
 * hands it to CardManager's activation, detection, removal, exchange and ioCtrl calls. active
 * unpacks the raw activation output into a PiccCardInfo, whose filled fields depend on the card
 * type. The generic exchange methods rebuild the shared mExchangeDataCtrl byte on each call: the
 * retry count from setRetryCount goes in the high nibble and the timeout from setTimeout in the
 * low nibble, so both setters must run before the exchange they should affect. The Mifare and
 * MPLUS helpers build commands with ApduUtil and send them with the fixed DEF_DATA_EX_CTR_CODE.
 */
package com.sunmi.api;

import android.text.TextUtils;
import android.util.Log;

import com.sunmi.api.bean.ActiveCtrl;
import com.sunmi.api.bean.CmdAPDU;
import com.sunmi.api.bean.ResAPDU;
import com.sunmi.api.exception.CardException;
import com.sunmi.api.utils.ApduUtil;
import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CardUtils;
import com.sunmi.api.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class PICCManager extends CardManager {

    private static final String TAG = PICCManager.class.getSimpleName();
    /**
     * 保存APDU 交互外部控制
     */
    private int mExchangeDataCtrl = 0x00;
    /**
     * 激活卡时使用的控制参数
     */
    private ActiveCtrl mActiveCtrl;
    /**
     * 时间参数
     */
    private byte mTime = 0;
    /**
     * 次数参数
     */
    private byte mCount = 0;

    /*********************************************************************************************
     *******************************     PICC METHOD   ******************************************
     *********************************************************************************************/

    public static PICCManager getInstance() {
        return getInstance(PICCManager.class);
    }

    /**
     * general api interface：Set the timeout time of command
     *
     * @param time The timeout value, placed in the low 4 bits of the exchange control byte.
     */
    public void setTimeout(byte time) {
        // Only stored here; the next exchange call ORs it into the control byte. It is not masked
        // to 4 bits, so a value of 0x12 would also set a bit of the retry nibble, and a negative
        // byte sign-extends to 0xFF after the final mask.
        mTime = time;
    }

    /**
     * general api interface：设置重试次数
     * 此函数不是必须的，默认为0.
     *
     * @param count 重试次数，默认为0.放在交互控制字节的高4位.
     */
    public void setRetryCount(byte count) {
        // The count is shifted left by 4 when the control byte is built, so count 2 with timeout 5
        // gives 0x25. The & 0xFF drops anything shifted past bit 7, so counts above 15 lose their
        // high bits.
        mCount = count;
    }


    /**
     * general api interface：激活PICC卡的接口函数
     *
     * @param cardType PICC卡类型
     * @return 返回PiccCardInfo类，里面包含有PICC卡的信息
     * @throws CardException 异常
     */
    public PiccCardInfo active(String cardType) throws CardException {
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        byte[] data = null;
        if (mActiveCtrl != null) {
            data = super.activeExtension(cardType, mActiveCtrl.getCtrlCode());
        } else {
            //default control code 0x00
            data = super.activeExtension(cardType, 0x00);
        }
        // A null activation result makes the method return null rather than throw.
        if (data != null) {
            // 此处解析激活卡返回的数据
            // outdata  uidlen + uid + sak + atslen + ats + category + atqalen + atqa
            PiccCardInfo cardInfo = new PiccCardInfo();
            // The first byte is the UID length, read unsigned; the UID bytes follow it directly.
            int uidLen = data[0] & 0xff;
            String uid = ByteUtil.bytes2HexString(data, 1, uidLen);
            // For INNOVATRON, the UID bytes are stored again as the active response, and UID, SAK
            // and ATS are left unset.
            if ("INNOVATRON".equals(cardType)) {
                cardInfo.setmActiveRsp(ByteUtil.hexString2Bytes(uid));
            } else if ("Felica".equals(cardType)) {
                // 34 hex characters are 17 bytes. The first byte (characters 0–1) is skipped, IDm
                // takes bytes 1–8 and PMm takes bytes 9–16. A shorter UID leaves both fields null,
                // and the info object is still returned.
                if (uid.length() >= 34) {
                    cardInfo.setIDm(uid.substring(2, 18));
                    cardInfo.setPMm(uid.substring(18, 34));
                }
            } else {
                // index points at the ATS length byte, just past the uid and the one SAK byte.
                // With a 4-byte UID, the SAK is at 5 and index is 6.
                int index = 1 + uidLen + 1;
                int atsLen = data[index] & 0xff;
                if (atsLen > 0) {
                    cardInfo.setATS(ByteUtil.bytes2HexString(data, index + 1, atsLen));
                }
                cardInfo.setUID(uid);
                cardInfo.setSAK(data[index - 1] & 0xff);
                // Needs at least one byte after the ATS, where the category byte is expected.
                // Without it, the result keeps only UID, SAK and ATS, with no category or ATQA.
                if (data.length > index + atsLen) {
                    // The ++index moves to the first ATS byte, so the ATS is set again from the
                    // same offset as above. Trace with uidLen 4 and atsLen 10: index goes 6 → 7
                    // here, then to 17 on the next line, which is the category position.
                    cardInfo.setATS(ByteUtil.bytes2HexString(data, ++index, atsLen));
                    index += atsLen;
                    // Requires the category byte to exist. If it is missing, the whole result is
                    // discarded and null is returned, even though UID and SAK were already parsed.
                    if (data.length < index + 1) {
                        Log.d(TAG, "解析ATQA数据失败,data:" + ByteUtil.bytes2HexString(data));
                        return null;
                    }
                    cardInfo.setCardCategory(data[index] & 0xff);
                    // A zero category is replaced with 0x42 unless the SAK is 0x08.
                    if ((data[index] & 0xff) == 0 && cardInfo.getSAK() != 0x08) {
                        cardInfo.setCardCategory(0x42);
                    }
                    // The byte after the category gives the ATQA length. In the trace above, index
                    // 17 becomes 18.
                    int len = data[++index] & 0xff;
                    if (len > 0) {
                        // Java evaluates the arguments left to right, so ++index runs before index
                        // + len. In the trace this copies bytes 19 to 19+len−1.
                        byte[] atqa = Arrays.copyOfRange(data, ++index, index + len);
                        cardInfo.setATQA(atqa);
                    }
                }
            }
            return cardInfo;
        }
        return null;
    }

    @Override
    public int detect(String cardType) throws CardException {
        // Non-PICC types are rejected before the base class is reached; remove below follows the
        // same rule.
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        return super.detect(cardType);
    }

    @Override
    public void remove(String cardType) throws CardException {
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        super.remove(cardType);
    }

    /**
     * general api interface：交互多条 APDU 指令
     *
     * @param cardType PICC卡类型
     * @param cmdAPDUs 多条交互指令
     * @return 返回卡响应的交互数据
     * @throws CardException 异常
     */
    public ArrayList<ResAPDU> multiApdusExchange(String cardType, ArrayList<CmdAPDU> cmdAPDUs)
            throws CardException {
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        // Here only INNOVATRON forces a zero control byte; SRI gets the timeout/retry byte, unlike
        // in apduExchange and transmitApdu.
        if ("INNOVATRON".equals(cardType)) {
            mExchangeDataCtrl = 0x00;
        } else {
            // Rebuilt on every call from the current setter values, so a change made by setTimeout
            // or setRetryCount applies from the next exchange on.
            mExchangeDataCtrl = (mCount << 4 | mTime) & 0xFF;
        }
        return super.exchangeExtension(cardType, mExchangeDataCtrl, cmdAPDUs);
    }


    /**
     * general api interface: 发送 APDU 指令
     *
     * @param cardType PICC卡类型
     * @param cmdAPDU  发送指令
     * @return 卡返回 APDU 响应
     * @throws CardException 异常
     */
    public ResAPDU apduExchange(String cardType, CmdAPDU cmdAPDU)
            throws CardException {
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        // INNOVATRON and SRI always exchange with control byte 0; every other type gets the
        // timeout/retry byte.
        if ("INNOVATRON".equals(cardType) || "SRI".equals(cardType)) {
            mExchangeDataCtrl = 0x00;
        } else {
            mExchangeDataCtrl = (mCount << 4 | mTime) & 0xFF;
        }
        return super.exchangeOneApdu(cardType, mExchangeDataCtrl, cmdAPDU);
    }


    /**
     * general api interface：与卡交换数据
     *
     * @param cardType PICC卡类型
     * @param sendBuff 要发送的APDU数据
     * @return 卡的响应数据，接收缓冲区为2000 byte
     * @throws CardException 异常
     */
    public byte[] transmitApdu(String cardType, byte[] sendBuff) throws CardException {
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        // The output buffer holds a 2-byte big-endian length at offset 0, followed by the data.
        // Its fixed size caps how much of the response can be returned.
        byte[] recvBuff = new byte[2000];
        if ("INNOVATRON".equals(cardType) || "SRI".equals(cardType)) {
            mExchangeDataCtrl = 0x00;
        } else {
            mExchangeDataCtrl = (mCount << 4 | mTime) & 0xFF;
        }
        // The wrapper depends on the card type: Mifare uses the Mifare NISO builder, INNOVATRON
        // and SRI use the "PASS" builder, and all other types use "NISO". The third flag to
        // resApduToOutBuffer is false only for INNOVATRON and SRI.
        if (cardType.equals("Mifare")) {
            ApduUtil.resApduToOutBuffer(true, true, true, exchangeOneApdu(cardType, mExchangeDataCtrl, ApduUtil.createMifareNISOApdu(sendBuff)), recvBuff);
        } else if ("INNOVATRON".equals(cardType) || "SRI".equals(cardType)) {
            ApduUtil.resApduToOutBuffer(true, true, false, exchangeOneApdu(cardType, mExchangeDataCtrl, ApduUtil.createInnovaPassApdu("PASS", sendBuff)), recvBuff);
        } else {
            ApduUtil.resApduToOutBuffer(true, true, true, exchangeOneApdu(cardType, mExchangeDataCtrl, ApduUtil.createNISOApdu("NISO", sendBuff)), recvBuff);
        }
        // Reads the payload length written into the first two bytes of recvBuff.
        int len = ByteUtil.unsignedShort2IntBE(recvBuff, 0);
        byte[] outData = null;
        // The result's size depends on the card type. SCCL0 gets the len bytes plus the two bytes
        // that follow them in the buffer. INNOVATRON and SRI get exactly len bytes. Other types
        // get a len+2 array with only len bytes copied, so with len 5 the last two bytes stay
        // zero.
        if ("SCCL0".equals(cardType)) {
            outData = new byte[len + 2];
            System.arraycopy(recvBuff, 2, outData, 0, len + 2);
        } else if ("INNOVATRON".equals(cardType) || "SRI".equals(cardType)) {
            outData = new byte[len];
            System.arraycopy(recvBuff, 2, outData, 0, len);
        } else {
            outData = new byte[len + 2];
            System.arraycopy(recvBuff, 2, outData, 0, len);
        }
        return outData;
    }


    /**
     * general api interface：交互多条 APDU 指令
     *
     * @param cardType PICC卡类型
     * @param sendList 要发送的APDU数据列表
     * @return 返回列表数据，其他定义和transmitApdu一致
     * @throws CardException 异常
     */
    public ArrayList<String> transmitMultiApdus(String cardType, ArrayList<String> sendList)
            throws CardException {
        if (!CardUtils.isPICCCard(cardType)) {
            throw new CardException(CardException.CARD_TYPE_ERROR);
        }
        // Each hex string becomes one command. INNOVATRON uses the "PASS" wrapper and every other
        // type, SRI and Mifare included, uses "NISO".
        int count = sendList.size();
        ArrayList<String> recvList = new ArrayList<String>();
        ArrayList<CmdAPDU> cmdApduList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if ("INNOVATRON".equals(cardType)) {
                cmdApduList.add(ApduUtil.createInnovaPassApdu("PASS", ByteUtil.hexString2Bytes(sendList.get(i))));
            } else {
                cmdApduList.add(ApduUtil.createNISOApdu("NISO", ByteUtil.hexString2Bytes(sendList.get(i))));
            }
        }
        if ("INNOVATRON".equals(cardType)) {
            mExchangeDataCtrl = 0x00;
        } else {
            mExchangeDataCtrl = (mCount << 4 | mTime) & 0xFF;
        }
        // All commands go out in one exchangeExtension call. Responses are read by position, so
        // the loops below expect at least one response per command.
        ArrayList<ResAPDU> resApdusList = exchangeExtension(cardType, mExchangeDataCtrl, cmdApduList);
        // Only SCCL0 results carry swa and swb appended to the hex output; other types return the
        // response data alone.
        if ("SCCL0".equals(cardType)) {
            for (int i = 0; i < count; i++) {
                ResAPDU rApdu = resApdusList.get(i);
                recvList.add(ByteUtil.bytes2HexString(rApdu.getOutdata()) + ByteUtil.bytes2HexString(rApdu.getSwa()) + ByteUtil.bytes2HexString(rApdu.getSwb()));
            }
        } else {
            for (int i = 0; i < count; i++) {
                recvList.add(ByteUtil.bytes2HexString(resApdusList.get(i).getOutdata()));
            }
        }
        return recvList;
    }

    /**
     * general api interface：外部控制接口函数
     *
     * @param cardType PICC卡类型
     * @param ctrl     外部控制代码
     * @param in       外部控制输入数据
     * @return 卡返回数据
     * @throws CardException 异常
     */
    @Override
    public byte[] ioCtrl(String cardType, int ctrl, byte[] in) throws CardException {
        // A valid type is forwarded unchanged; any other type throws CARD_TYPE_ERROR.
        if (CardUtils.isPICCCard(cardType)) {
            return super.ioCtrl(cardType, ctrl, in);
        }
        throw new CardException(CardException.CARD_TYPE_ERROR);
    }


    /*********************************************************************************************
     *******************************     M1  Middleware       *************************************
     *********************************************************************************************/

    /**
     * M1 middleware interface：M1卡的验证扇区指定Key验证
     *
     * @param uid     PICC卡的UID
     * @param keyType 0:使用KEY_A验证,1:使用KEY_B验证.
     * @param block   M1. 卡块地址
     * @param key     M1 卡的扇区密钥
     * @throws CardException 异常
     */
    public void mifareAuth(String uid, int keyType, int block, byte[] key) throws CardException {
        // keyType must be 0 (key A) or 1 (key B) and block must be non-negative; uid and key must
        // both be non-empty. The block has no upper bound check.
        if (keyType < 0 || keyType > 1 || block < 0 || TextUtils.isEmpty(uid)
                || CollectionUtil.isEmpty(key)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        byte[] tempUid = ByteUtil.hexString2Bytes(uid);
        // For a 7-byte UID, only bytes 3–6 are used. A 4-byte UID passes through as is.
        if (tempUid.length > 4) {            //支持7个字节长度的UID，取后4字节
            tempUid = Arrays.copyOfRange(tempUid, tempUid.length - 4, tempUid.length);
        }
        // DEF_DATA_EX_CTR_CODE (0x20) is the control byte used for every Mifare and MPLUS call in
        // this class, regardless of setTimeout and setRetryCount.
        exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1AuthCommand(tempUid,
                keyType == 0 ? 'A' : 'B', block, key));
    }

    /**
     * M1 middleware interface：读取指定M1卡数据块数据
     *
     * @param block M1卡中的块地址
     * @throws CardException 异常
     * @return 返回块数据
     */
    public byte[] mifareReadBlock(int block) throws CardException {
        if (block < 0) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        // The response data is trimmed to outlen. A null response gives null, not an exception.
        ResAPDU resApdu = exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1ReadBlockCommand(block));
        return resApdu != null ? Arrays.copyOf(resApdu.getOutdata(), resApdu.getOutlen()) : null;
    }

    /**
     * M1 middleware interface：写M1指定数据块数据
     *
     * @param block     M1卡中的块地址
     * @param blockData 要写的数据
     * @throws CardException 异常
     */
    public void mifareWriteBlock(int block, byte[] blockData) throws CardException {
        // Only the sign of block and the presence of data are checked. The length of blockData is
        // left to ApduUtil.
        if  (block < 0 || CollectionUtil.isEmpty(blockData)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1WriteBlockCommand(block, blockData));
    }

    /**
     * M1 middleware interface：M1卡值块增值操作
     *
     * @param block M1卡中的块地址
     * @param value 增加的值
     * @throws CardException 异常
     */
    public void mifareIncValue(int block, byte[] value) throws CardException {
        if (block < 0 || CollectionUtil.isEmpty(value)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        // Nothing from the card's response is returned. The decrement, transfer and restore
        // methods below behave the same way.
        exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1OpCodeInc(block, value));
    }

    /**
     * M1 middleware interface：M1卡值块减值操作
     *
     * @param block M1卡中的块地址
     * @param value 减少的值
     * @throws CardException 异常
     */
    public void mifareDecValue(int block, byte[] value) throws CardException {
        if (block < 0 || CollectionUtil.isEmpty(value)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1OpCodeDec(block, value));
    }

    /**
     * M1 middleware interface：M1卡 Transfer 操作
     *
     * @param destBlock 目标块地址
     * @throws CardException 异常
     */
    public void mifareTransfer(int destBlock) throws CardException {
        // Only a negative block number is rejected.
        if (destBlock < 0) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1OpCodeTransfer(destBlock));
    }

    /**
     * M1 middleware interface：M1卡 Restore 操作
     *
     * @param srcBlock 源块地址
     * @throws CardException 异常
     */
    public void mifareRestore(int srcBlock) throws CardException {
        if (srcBlock < 0) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        exchangeOneApdu("Mifare", DEF_DATA_EX_CTR_CODE, ApduUtil.m1OpCodeRestore(srcBlock));
    }

    /*********************************************************************************************
     *******************************     M1Plus  Middleware     **********************************
     *********************************************************************************************/


    /**
     * M1Plus middleware interface：读取指定M1PLUS卡数据块数据
     *
     * @param block 扇区中的块地址
     * @param key   认证使用数据
     * @throws CardException 异常
     */
    public byte[] mifarePlusReadBlock(int block, byte[] key) throws CardException {
        if (block < 0 || CollectionUtil.isEmpty(key)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        // Uses the same fixed control byte as the Mifare helpers, so setTimeout and setRetryCount
        // have no effect here. The result is trimmed to outlen, and null passes through.
        ResAPDU resApdu = exchangeOneApdu("MPLUS", DEF_DATA_EX_CTR_CODE, ApduUtil.assembleM1PlusReadBlockApdu(block, key));
        return resApdu != null ? Arrays.copyOf(resApdu.getOutdata(), resApdu.getOutlen()) : null;
    }

    /**
     * M1Plus middleware interface：写M1PLUS卡数据块数据
     *
     * @param block 扇区中的块地址
     * @param key   认证使用数据
     * @param data  要写的数据
     * @throws CardException 异常
     */
    public void mifarePlusWriteBlock(int block, byte[] key, byte[] data) throws CardException {
        if (block < 0 || CollectionUtil.isEmpty(key) || CollectionUtil.isEmpty(data)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        exchangeOneApdu("MPLUS", DEF_DATA_EX_CTR_CODE, ApduUtil.assembleM1PlusWriteBlockApdu(block, key, data));
    }

    /**
     * M1Plus middleware interface：修改M1PLUS卡密钥
     *
     * @param block  扇区中的块地址
     * @param oldKey 原密钥
     * @param newKey 新密钥
     * @return 卡返回数据
     * @throws CardException 异常
     */
    public byte[] mifarePlusChangeBlockKey(int block, byte[] oldKey, byte[] newKey) throws CardException {
        if (block < 0 || CollectionUtil.isEmpty(oldKey) || CollectionUtil.isEmpty(newKey)) {
            throw new CardException(CardException.INVALID_PARAMS);
        }
        // Returns the card's trimmed response data, or null if there is no response.
        ResAPDU resApdu = exchangeOneApdu("MPLUS", DEF_DATA_EX_CTR_CODE, ApduUtil.assembleM1PlusChangeBlockKeyApdu(block, oldKey, newKey));
        return resApdu != null ? Arrays.copyOf(resApdu.getOutdata(), resApdu.getOutlen()) : null;
    }

    /**
     * Filled only by active, and which fields are set depends on the card type. INNOVATRON sets
     * mActiveRsp; Felica sets IDm and PMm; other types set UID, SAK and ATS, plus category and
     * ATQA when present. Unset fields stay null or 0.
     */
    public static class PiccCardInfo {

        /**
         * CPU卡 ATS
         */
        private String mATS;
        /**
         * 卡SAK
         */
        private int mSAK;
        /**
         * 卡UID
         */
        private String mUID;
        /**
         * 卡ATQA
         */
        private byte[] mATQA;
        /**
         * 卡类别
         */
        private int mCardCategory;

        /**
         * When set, each holds 16 hex characters (8 bytes) cut from the Felica UID string in
         * active.
         */
        private String IDm;
        private String PMm;
        /**
         * Innovatron card return incidental data
         */
        private byte[] mActiveRsp;

        public void setATS(String mATS) {
            this.mATS = mATS;
        }

        public void setSAK(int mSAK) {
            this.mSAK = mSAK;
        }

        public void setUID(String mUID) {
            this.mUID = mUID;
        }

        public void setATQA(byte[] mATQA) {
            this.mATQA = mATQA;
        }

        public void setCardCategory(int mCardCategory) {
            this.mCardCategory = mCardCategory;
        }

        public void setIDm(String IDm) {
            this.IDm = IDm;
        }

        public void setPMm(String PMm) {
            this.PMm = PMm;
        }

        public String getATS() {
            return mATS;
        }

        public int getSAK() {
            return mSAK;
        }

        public String getUid() {
            return mUID;
        }

        /**
         * Returns the stored array itself, so a caller's changes show up in this object.
         */
        public byte[] getATQA() {
            return mATQA;
        }

        public int getCardCategory() {
            return mCardCategory;
        }

        public String getIDm() {
            return IDm;
        }

        public String getPMm() {
            return PMm;
        }

        public byte[] getmActiveRsp() {
            return mActiveRsp;
        }

        public void setmActiveRsp(byte[] mActiveRsp) {
            this.mActiveRsp = mActiveRsp;
        }
    }

}
