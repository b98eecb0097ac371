/*
 * Builds CmdAPDU objects for contact and contactless card commands. It packs a leading opcode
 * byte, block numbers or addresses, keys and payloads into the data field, and it also turns a
 * ResAPDU or a raw command buffer into bytes or a CmdAPDU. Apart from convertContactTransmitBytes
 * and resApduToOutBuffer, each method creates a fresh CmdAPDU and sets the command header, the
 * data length, the data and the expected response length before returning it. Most builders use a
 * zero-filled four-byte header, while createNISOApdu and createInnovaPassApdu take the header from
 * a string. The class holds no mutable state, so calls are independent and can come in any order.
 */
package com.sunmi.api.utils;

import com.sunmi.api.bean.CmdAPDU;
import com.sunmi.api.bean.ResAPDU;

import java.util.Arrays;

public final class ApduUtil {

    private static final String TAG = "";

    /**
     * Throwing here, rather than only making the constructor private, also stops instantiation
     * through reflection.
     */
    private ApduUtil() {
        throw new AssertionError("create instance of ApduUtil is prohibited");
    }

    /**
     * 生成认证哈希算法
     *
     * @param uid 4字节卡片序列号
     * @param authType CardAuth.KEY_A or CardAuth.KEY_B
     * @param blockNo 要认证的分区块号
     * @param key 6字节的KeyA / KeyB
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1AuthCommand(byte[] uid, char authType, int blockNo, byte[] key) {
        // The data layout is uid, then the auth-type byte, then the block byte, then the key. With
        // a 4-byte uid and a 6-byte key, len is 12: authType lands at index 4, blockNo at 5 and
        // the key at 6..11.
        CmdAPDU apdu = new CmdAPDU();
        int len = uid.length + 2 + key.length;

        // A new byte[4] is zero-filled, so the header is four zero bytes and the operation is
        // carried entirely by the data field.
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        System.arraycopy(uid, 0, data, 0, uid.length);
        data[uid.length] = (byte) authType;
        // The cast keeps only the low 8 bits, so block 256 would be encoded as 0; the same holds
        // for every (byte) block or flag cast below.
        data[uid.length + 1] = (byte) blockNo;
        System.arraycopy(key, 0, data, uid.length + 2, key.length);
        apdu.setData(data);
        // An expected length of 0 asks for no response data, only the status.
        apdu.setExpLen((short)0);
        return apdu;
    }

    /**
     * 生成读取块内容命令
     *
     * @param blockNo 要读取的Block号
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1ReadBlockCommand(int blockNo) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) 2);
        // Two data bytes, opcode then block number, and 16 expected response bytes.
        apdu.setData(new byte[]{(byte) 0x72, (byte) blockNo});
        apdu.setExpLen((short)16);
        return apdu;
    }

    /**
     * 生成写入块内容命令
     *
     * @param blockNo 要写入的块号
     * @param blockData 要写入的内容，必须为16字节
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1WriteBlockCommand(int blockNo, byte[] blockData) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);

        // blockData is copied with whatever length it has. A 16-byte block gives an 18-byte data
        // field: opcode at 0, block at 1, content at 2..17.
        int len = 2 + blockData.length;
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        data[0] = (byte) 0x77;
        data[1] = (byte) blockNo;
        System.arraycopy(blockData, 0, data, 2, blockData.length);
        apdu.setData(data);
        apdu.setExpLen((short)0);
        return apdu;
    }

    /**
     * 生成block加命令 ，例如把block A 上的值加1
     *
     * @param blockNo 要加的块号
     * @param blockData 4字节值，例如你的块上值是4字节100， 加1后你的值应该为101
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1OpCodeInc(int blockNo, byte[] blockData) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        int len = 2 + blockData.length;
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        // Same opcode, block, value layout as the write command. The value bytes are copied
        // unchanged, so their byte order is up to the caller.
        data[0] = (byte) 0x2B;
        data[1] = (byte) blockNo;
        System.arraycopy(blockData, 0, data, 2, blockData.length);
        apdu.setData(data);
        apdu.setExpLen((short)0);
        return apdu;
    }

    /**
     * 生成block减命令
     *
     * @param blockNo 要减的块号
     * @param blockData 4字节值，例如你的块上值是4字节100， 减1后你的值应该为99
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1OpCodeDec(int blockNo, byte[] blockData) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);

        int len = 2 + blockData.length;
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        // Identical to m1OpCodeInc except for the opcode byte.
        data[0] = (byte) 0x2D;
        data[1] = (byte) blockNo;
        System.arraycopy(blockData, 0, data, 2, blockData.length);
        apdu.setData(data);
        apdu.setExpLen((short)0);
        return apdu;
    }

    /**
     * 生成block传送命令
     *
     * @param destBlock 要把更改后的内容写入到哪个块
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1OpCodeTransfer(int destBlock) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) 2);
        // Only the opcode and the destination block are sent; there is no value field.
        apdu.setData(new byte[]{(byte) 0x3C, (byte) destBlock});
        apdu.setExpLen((short)0);
        return apdu;
    }

    /**
     * 生成恢复命令
     *
     * @param srcBlock 要对哪个块执行恢复
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU m1OpCodeRestore(int srcBlock) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) 6);
        // Four zero bytes pad the data to six bytes, the same size inc and dec produce with a
        // 4-byte value.
        apdu.setData(new byte[]{(byte) 0x3E, (byte) srcBlock, 0, 0, 0, 0});
        apdu.setExpLen((short)0);
        return apdu;
    }

    /**
     * 生成M1卡读取 生成读取块内容命令
     *
     * @param blockNo 要读取的Block号
     * @param key  要加密的读取的KEY，这个方法明文传KEY，所以必须是在SAM加密后得到的KEY
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleM1PlusReadBlockApdu(int blockNo, byte[] key) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (key.length + 2));
        // Here the key sits between the opcode and the block number. A 6-byte key gives 8 bytes:
        // opcode at 0, key at 1..6, block at 7.
        byte[] data = new byte[key.length + 2];
        data[0] = (byte) 0x72;
        System.arraycopy(key, 0, data, 1, key.length);
        data[1 + key.length] = (byte) blockNo;
        apdu.setData(data);
        apdu.setExpLen((short) 16);
        return apdu;
    }

    /**
     * 生成M1PLUS 写入块内容命令
     *
     * @param blockNo 要写入的块号
     * @param blockData 要写入的内容，必须为16字节
     * @param key  要加密的读取的KEY，这个方法明文传KEY，所以必须是在SAM加密后得到的KEY
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleM1PlusWriteBlockApdu(int blockNo, byte[] key,
                                                byte[] blockData) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        // The layout is opcode, key, block, content. A 6-byte key and a 16-byte block give len 24,
        // with the block at index 7 and the content at 8..23.
        int len = key.length + blockData.length + 2;
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        data[0] = (byte) 0x77;
        System.arraycopy(key, 0, data, 1, key.length);
        data[1 + key.length] = (byte) blockNo;
        System.arraycopy(blockData, 0, data, 2 + key.length, blockData.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成修改块的KEY
     *
     * @param blockNo 修改哪个块
     * @param oldKey  原来的KEY用于认证
     * @param newKey  要修改成的KEY，注意这个块KEY A/KEY B 要包括ACCESS BITS
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleM1PlusChangeBlockKeyApdu(int blockNo, byte[] oldKey,
                                                    byte[] newKey) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        // The layout is opcode, oldKey, block, newKey. A 6-byte oldKey and a 16-byte newKey give
        // len 24, with the block at 7 and newKey at 8..23.
        int len = oldKey.length + newKey.length + 2;
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        data[0] = (byte) 0x63;
        System.arraycopy(oldKey, 0, data, 1, oldKey.length);
        data[1 + oldKey.length] = (byte) blockNo;
        System.arraycopy(newKey, 0, data, 2 + oldKey.length, newKey.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * SLE44XX设置密码并校验合一
     *
     * @param key  要设置的密码
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEVerifyKeyApdu(byte[] key) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (key.length + 2));
        // The layout is opcode, key length byte, key. A 3-byte key gives 5 bytes with data[1] = 3;
        // a key longer than 255 bytes would wrap the length byte.
        byte[] data = new byte[key.length + 2];
        data[0] = (byte) 0x76;
        data[1] = (byte) key.length;
        System.arraycopy(key, 0, data, 2, key.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * SLE44XX 修改密码
     *
     * @param newKey 要修改为的密码
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEChangeKeyApdu(byte[] newKey) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (newKey.length + 2));
        // Same layout as assembleSLEVerifyKeyApdu with a different opcode.
        byte[] data = new byte[newKey.length + 2];
        data[0] = (byte) 0x75;
        data[1] = (byte) newKey.length;
        System.arraycopy(newKey, 0, data, 2, newKey.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成读SLE4428/SLE4442 内容命令
     *
     * @param startAddress 要读取的起始位
     * @param length 要读取的长度
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEReadDataApdu(int startAddress, int length) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (3));
        // The address goes low byte first: 0x0120 is sent as 0x20 then 0x01. The requested length
        // goes into the expected length, and the short cast turns values above 32767 negative.
        apdu.setData(new byte[]{(byte) 0x72, (byte) startAddress, (byte) (startAddress >> 8)});
        apdu.setExpLen((short) length);
        return apdu;
    }

    /**
     * 生成写 SLE4428/SLE4442 命令
     *
     * @param startAddress 要写入的起始位
     * @param src          要写入的内容，注意有些区域是写保护区，是写不进去的
     *             预期长度 : 0
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEWriteDataApdu(int startAddress, byte[] src) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        // Three prefix bytes (opcode, address low, address high) come before src, so a 4-byte src
        // gives len 7.
        int len = src.length + 3;
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        data[0] = (byte) 0x77;
        data[1] = (byte) startAddress;
        data[2] = (byte) (startAddress >> 8);
        System.arraycopy(src, 0, data, 3, src.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成读取 SLE4442 错误计数命令
     *
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEReadErrorCounterApdu() {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (1));
        // A single opcode byte with no arguments.
        apdu.setData(new byte[]{(byte) 0x65});
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成写SLE4442 保护内存命令
     *
     * @param startAddress 要写保护的起始位
     * @param length       写保护多长度
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEWriteProtectionMemoryApdu(int startAddress, int length) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (5));
        // The layout is opcode, start low, start high, length low, length high. Start 16 and
        // length 32 give 0x10 0x00 0x20 0x00 after the opcode.
        byte []data = new byte[]{(byte) 0x70, (byte) startAddress, (byte) (startAddress >> 8),
                (byte) length, (byte) (length >> 8)};
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成读SLE4442 保护内存状态命令
     *
     * @param startAddress 要读保护的起始位
     * @param length       读保护多长度
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleSLEReadMemoryProtectionStatusApdu(int startAddress, int length) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (5));
        // Same five-byte layout as the write-protection command; only the opcode differs.
        byte []data = new byte[]{(byte) 0x71, (byte) startAddress, (byte) (startAddress >> 8),
                (byte) length, (byte) (length >> 8)};
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成ATSC88校验密码命令
     *
     * @param key  校验密码内容
     * @param rwFlag Read_Key（01H），Write Key（00H），可读可写不同的密码 ，一共有三个位置可以放3组密码
     * @param zoneNo Zone number（0～2），第二个字节的低2位，0～2三个区域，Zone 0为系统区，不可修改
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleAT88SCVerifyKeyApdu(byte[] key, int rwFlag, int zoneNo) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (key.length + 4));
        // The layout is opcode, key length, key, rwFlag, zone. An 8-byte key gives 12 bytes, with
        // the length byte 8 at index 1, rwFlag at 10 and zoneNo at 11.
        byte[] data = new byte[key.length + 4];
        data[0] = (byte) 0x76;
        data[1] = (byte) key.length;
        System.arraycopy(key, 0, data, 2, key.length);
        data[2 + key.length] = (byte) rwFlag;
        data[3 + key.length] = (byte) zoneNo;
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成ATSC88更改密码命令
     *
     * @param newKey  更改后的密码
     * @param rwFlag 1 read key, 0 write key
     * @param zoneNo Zone number (0 ~ 2)
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleAT88SCChangeKeyApdu(byte[] newKey, int rwFlag, int zoneNo) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (newKey.length + 4));
        // Same layout as assembleAT88SCVerifyKeyApdu with a different opcode.
        byte[] data = new byte[newKey.length + 4];
        data[0] = (byte) 0x75;
        data[1] = (byte) newKey.length;
        System.arraycopy(newKey, 0, data, 2, newKey.length);
        data[2 + newKey.length] = (byte) rwFlag;
        data[3 + newKey.length] = (byte) zoneNo;
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成读ATSC88内容命令
     *
     * @param startAddress 要读取的起始位
     * @param length 要读的长度
     * @param zoneFlag Zone number (0 ~ 2)
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleAT88SCReadDataApdu(int startAddress, int length,
                                                     int zoneFlag) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) 4);
        // The zone follows the little-endian address as the fourth byte, and the read length
        // travels only in the expected length.
        byte [] data = new byte[]{(byte) 0x72, (byte) startAddress, (byte) (startAddress >> 8),
                (byte) (zoneFlag)};
        apdu.setData(data);
        apdu.setExpLen((short) length);
        return apdu;
    }

    /**
     * 生成写ATSC88 命令命令
     *
     * @param startAddress 预期长度 为要写入的起始位 注意有些区域是写保护区，是写不进去的
     * @param zoneFlag     Zone number (0 ~ 2)
     * @param src        要写入的内容
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleAT88SCWriteDataApdu(int startAddress, int zoneFlag, byte[] src) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        // Unlike the read command, the zone byte comes after the content. A 4-byte src gives len
        // 8, with the address at 1..2, src at 3..6 and the zone at 7.
        int len = (src.length + 4);
        apdu.setDataLen((short) len);
        byte[] data = new byte[len];
        data[0] = (byte) 0x77;
        data[1] = (byte) startAddress;
        data[2] = (byte) (startAddress >> 8);
        System.arraycopy(src, 0, data, 3, src.length);
        data[3 + src.length] = (byte) zoneFlag;
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 生成读ATSC88 校验密码 错误次数命令
     *
     * @param rwFlag read key=1, write key=0
     * @param zoneNo Zone number (0 ~ 2)
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleAT88SCReadErrorCounterApdu(int rwFlag, int zoneNo) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (3));
        // Three bytes: opcode, read/write flag and zone.
        apdu.setData(new byte[]{(byte) 0x65, (byte) rwFlag, (byte) zoneNo});
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 读CTX512 指定block号的内容
     * @param block 要读的块号
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleCTX512ReadBlockApdu(int block) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) 2);
        apdu.setData(new byte[]{(byte) 0x72, (byte) block});
        // Two response bytes are expected for one block.
        apdu.setExpLen((short) 2);
        return apdu;
    }

    /**
     *写入CTX512 指定block号的内容
     * @param block 要写的块号
     * @param src 要写入的内容
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleCTX512WriteBlockApdu(int block, byte[] src) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (2+ src.length));
        // The layout is opcode, block, content, so a 2-byte src gives 4 data bytes.
        byte[] data = new byte[2+ src.length];
        data[0] = (byte) 0x77;
        data[1] = (byte) block;
        System.arraycopy(src, 0, data, 2, src.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * 更新 CTX512 指定block号的内容
     * @param block 要更新的块号
     * @param src 要更新的内容
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleCTX512UpdateBlockApdu(int block, byte[] src) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) (2+ src.length));
        byte[] data = new byte[2+ src.length];
        // Same layout as the CTX512 write command with a different opcode.
        data[0] = (byte) 0x75;
        data[1] = (byte) block;
        System.arraycopy(src, 0, data, 2, src.length);
        apdu.setData(data);
        apdu.setExpLen((short) 0);
        return apdu;
    }

    /**
     * CTX512 数字签名
     * @param block 需要签名的内容所在的块号
     * @param random 随机数（2字节）
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleCTX512GetSignatureApdu(int block, byte[] random) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short)(2+ random.length));
        // The layout is opcode, block, random bytes, with 2 response bytes expected. A 2-byte
        // random gives 4 data bytes.
        byte[] data = new byte[2+ random.length];
        data[0] = (byte) 0x61;
        data[1] = (byte) block;
        System.arraycopy(random, 0, data, 2, random.length);
        apdu.setData(data);
        apdu.setExpLen((short) 2);
        return apdu;
    }

    /**
     * 读CTX512 指定block号的内容
     * @param startBlock 要读的起始块号
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU assembleCTX512ReadMultiBlockApdu(int startBlock) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) 2);
        // Only the starting block is sent, and 8 response bytes are expected.
        apdu.setData(new byte[]{(byte) 0x6D, (byte) startBlock});
        apdu.setExpLen((short) 8);
        return apdu;
    }



    /**
     * 把卡片应答APDU转换成字节流
     *
     * @param outLen 是否输出长度， true 输出， false不输出
     * @param outData 是否输出返回的数据， false
     * @param status   是否要输出状态位
     * @param resApdu   要转换的APDU
     * @param buffer 生成的字节流缓存区，外部申请，抛出所有权
     * @return   返回buffer 中的有效数据长度
     */
    public static int resApduToOutBuffer(boolean outLen, boolean outData, boolean status,
                                         ResAPDU resApdu, byte[] buffer) {
        // A return of -1 signals a null argument, before anything is written to buffer.
        if (resApdu == null || buffer == null) {
            return -1;
        }
        byte[] retData = resApdu.getOutdata();
        // Null response data is counted as zero bytes, so only the optional length and status can
        // be written.
        int retLen = (retData == null ? 0 : retData.length);
        int validLen = 0;
        // validLen is the exact byte count that will be written. For example, 3 data bytes with
        // every flag true need 2 + 3 + 2 = 7 bytes.
        validLen += outLen ? 2 : 0;
        validLen += outData ? retLen : 0;
        validLen += status ? 2 : 0;

        // A too-small buffer returns -2 and is left untouched.
        if (buffer.length < validLen) {
            return -2;
        }

        int pos = 0;
        if (outLen) {
            // The length is written high byte first and only its low 16 bits are kept, so 3
            // becomes 0x00 0x03.
            buffer[pos++] = (byte)(retLen >> 8);
            buffer[pos++] = (byte)(retLen);
        }
        // The retData null check keeps arraycopy from being called on a null array when outData is
        // true.
        if (outData && retData != null) {
            System.arraycopy(retData,0, buffer, pos, retLen);
            pos += retLen;
        }
        if (status) {
            buffer[pos++] = resApdu.getSwa();
            buffer[pos++] = resApdu.getSwb();
        }
        // pos equals validLen here, because each enabled section advances it by exactly the amount
        // added above.
        return pos;
    }

    /*
    * 组合NISO 指令
    * */
    public static CmdAPDU createNISOApdu(String cmd, byte[] sendBuff) {
        CmdAPDU apdu = new CmdAPDU();
        // getBytes uses the platform default charset, and the header takes as many bytes as the
        // string encodes to.
        apdu.setCommand(cmd.getBytes());
        // The data length is the buffer length cast to short, and the same array object is handed
        // to setData.
        apdu.setDataLen((short) sendBuff.length);
        apdu.setData(sendBuff);
        apdu.setExpLen((short)0);
        return apdu;


    }
    /*
     * 组合InnovaPass 指令
     * */
    public static CmdAPDU createInnovaPassApdu(String cmd, byte[] sendBuff) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(cmd.getBytes());
        apdu.setDataLen((short) sendBuff.length);
        apdu.setData(sendBuff);
        // Unlike createNISOApdu, this asks for up to 256 response bytes.
        apdu.setExpLen((short)256);
        return apdu;
    }

    /**
     * 组合mifare 透传指令
     * @param sendBuff 把命令直接写在sendBuff里
     * @return 生成的CmdAPDU 对象
     */
    public static CmdAPDU createMifareNISOApdu(byte[] sendBuff) {
        CmdAPDU apdu = new CmdAPDU();
        apdu.setCommand(new byte[4]);
        apdu.setDataLen((short) sendBuff.length);
        apdu.setData(sendBuff);
        // The header is four zero bytes, the caller's buffer is the whole data field, and up to
        // 255 response bytes are expected.
        apdu.setExpLen((short)255);
        return apdu;
    }

    /*
     * 转换 contact transmit command 指令
     * 注意，必须按照下列的格式才能正常使用
     * 格式        xxx...xxx 、xxx00、xxxxxxx(M) xxx..xx00(M)、xxx0L、xxxxxxxLL、 xxx..xxL(M)、
     * xxx..xxxx(M)LL
     *
     * 可以看到最后两个字节可以与其他的长度字段进行混合使用，混合使用时最后两个字节的数据是le ，第一个字节是0
     * */
    public static CmdAPDU convertContactTransmitBytes(byte[] sendBuff){
        CmdAPDU apdu = new CmdAPDU();
        int b4 = 0;
        int b56 = 0;
        int lc = 0;
        int le = 0;

        // A four-byte buffer is a bare header: only the command is set, and data and lengths keep
        // their CmdAPDU defaults.
        if (sendBuff.length == 4) {
            apdu.setCommand(sendBuff);
            return apdu;
        }
        if (sendBuff.length == 5) {
            // A single trailing byte is a short Le, where 0 stands for 256.
            le = sendBuff[4] & 0xff;
            if (le == 0)
                le = 256;
            apdu.setCommand(Arrays.copyOf(sendBuff, 4));
            apdu.setDataLen((short) 0);
            apdu.setExpLen((short) le);
            return apdu;
        }


        // b4 is either a short Lc or, when 0, the marker of a two-byte extended field. Arrays
        // shorter than four bytes also reach this read and throw ArrayIndexOutOfBoundsException.
        b4 = sendBuff[4] & 0xff;
        // For a six-byte buffer b56 stays 0, because there are no two bytes after index 4.
        if (sendBuff.length >= 7) {
            b56 = ByteUtil.unsignedShort2IntBE(sendBuff, 5);
        }
        // A zero marker followed by exactly two bytes is an extended Le with no data, with 0
        // mapped to 65535. This is checked before the extended-Lc case, which would also match
        // seven bytes with b56 = 0.
        if (b4 == 0 && sendBuff.length == 7) {
            le = b56;
            if (b56 == 0)
                le = 65535;
            apdu.setCommand(Arrays.copyOf(sendBuff, 4));
            apdu.setDataLen((short) 0);
            apdu.setExpLen((short) le);
            return apdu;
        }



        //带lc
        if (b4 != 0 && sendBuff.length == 5 + b4) {
            apdu.setCommand(Arrays.copyOf(sendBuff, 4));
            apdu.setDataLen((short) b4);
            apdu.setData(Arrays.copyOfRange(sendBuff, 5, 5 + b4));
            apdu.setExpLen((short) 0);
            return apdu;
        }
        // Case of an extended Lc, where bytes 5..6 give the data length and the data starts at
        // index 7.
        if (b4 == 0 && sendBuff.length == 7 + b56) {
            apdu.setCommand(Arrays.copyOf(sendBuff, 4));
            apdu.setDataLen((short) b56);
            apdu.setData(Arrays.copyOfRange(sendBuff, 7, 7 + b56));
            apdu.setExpLen((short) 0);
            return apdu;
        }

        //带le字段
        if (b4 != 0 && sendBuff.length == 5 + b4 + 1) {
            apdu.setCommand(Arrays.copyOf(sendBuff, 4));
            apdu.setDataLen((short) b4);
            apdu.setData(Arrays.copyOfRange(sendBuff, 5, 5 + b4));

            le = (sendBuff[5 + b4] & 0xff);
            if (le == 0)
                le = 256;
            apdu.setExpLen((short) le);
            return apdu;
        }
        // Case of an extended Lc followed by a two-byte Le, where 0 is again mapped to 65535.
        if (b4 == 0 && sendBuff.length == 7 + b56 + 2) {
            apdu.setCommand(Arrays.copyOf(sendBuff, 4));
            apdu.setDataLen((short) b56);
            apdu.setData(Arrays.copyOfRange(sendBuff, 7, 7 + b56));

            le = ByteUtil.unsignedShort2IntBE(sendBuff, 7 + b56);
            if (le == 0)
                le = 65535;
            apdu.setExpLen((short) le);
            return apdu;
        }

        // Any length that fits none of the forms gives null. For example, b4 = 2 with a 9-byte
        // buffer matches neither 7 nor 8.
        return null;
    }


}
