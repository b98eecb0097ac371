package com.sunmi.api.exception;

import java.util.HashMap;

/**
 * Carries a single int code and derives its message from CODE_MAP, so adding a constant also needs
 * a matching put in mappingErrorCode or getMessage returns null for it.
 */
public class CardException extends BaseException {

    /**
     * Set only in the constructor and never reassigned in this class.
     */
    private int mErrorCode;

    /**
     * All codes are negative and grouped in numeric bands per card family; the bands leave gaps
     * (for example -12505 to -12519 and -12531 to -12539) that have no constant here.
     */
    public final static int
            // 1.Card exceptions[-12000, -12002]
            // param error
            CLS_ERR_PARAM = -12000,
            // no card
            CLS_ERR_NOCARD = -12001,
            // multiple cards
            CLS_ERR_MULT = -12002,


            // 2.Mifare exceptions[-12032, -12041]
            // --Error sent by card--
            PHILIPS_MIFARE_ERR_NACK = -12032,
            // response format error
            PHILIPS_MIFARE_ERR_COMM = -12033,
            // not logged in
            PHILIPS_MIFARE_ERR_AUTHEN = -12034,
            // Authentication failed
            PHILIPS_MIFARE_ERR_AUTHE_FAIL = -12035,
            // data error
            PHILIPS_MIFARE_ERR_RESPONSE = -12036,

            // invalid param
            PHILIPS_MIFARE_ERR_INVAILD_PARAM = -12037,
            //Mifare plus calculate CMAC error
            PHILIPS_MIFARE_ERR_CMAC_CALC_FAIL = -12038,
            // Mifare plus response CMAC error
            PHILIPS_MIFARE_ERR_CMAC_ERR = -12039,
            // Aes decrypt failed
            PHILIPS_MIFARE_ERR_AES_DECTYPT_FAIL = -12040,
            // Aes encrypt failed
            PHILIPS_MIFARE_ERR_AES_ENCRYPT_FAIL = -12041,

            // 3.Card pre-driver communication module exceptions[-12500, -12530]
            // Module detect failed
            CLS_HAL_ERR_MODULE = -12500,
            // Drive core data structure error
            CLS_HAL_ERR_CORE = -12501,
            // module unplugged
            CLS_HAL_ERR_POWERDWN = -12502,
            // carrier unopened
            CLS_HAL_ERR_CARRIEROFF = -12503,
            // function not support
            CLS_HAL_ERR_NOTSURPORT = -12504,


            // Communication timeout
            CLS_HAL_ERR_TIMEOUT = -12520,
            // fifo operation failed
            CLS_HAL_ERR_FIFO = -12521,
            // communication frame error
            CLS_HAL_ERR_FRAME = -12522,
            // character in communication error
            CLS_HAL_ERR_PARITY = -12523,
            // collision
            CLS_HAL_ERR_COLL = -12524,
            // protocol error
            CLS_HAL_ERR_PROT = -12525,
            // crc error
            CLS_HAL_ERR_CRC = -12526,
            // M1 error
            CLS_HAL_ERR_M1AUTH = -12527,
            // M1 parameters error
            CLS_HAL_ERR_M1PARAM = -12528,
            // card exist
            CLS_HAL_ERR_CARDEXIST = -12529,
            // card refused
            CLS_HAL_ERR_REFUSE = -12530,

            // 4.TypeA card exceptions[-12540, -12548]
            // The number of  the type-A card communication data does not match the expected
            CLS_TYPEA_ERR_NUMBER = -12540,
            // The first character of the WUPA/REQA command(type-A) is not 0x4X
            CLS_TYPEA_ERR_ATQA = -12541,
            // Error verifying card number
            CLS_TYPEA_ERR_BCC = -12542,
            // The first character of the card number in type-A is not 0x88  (3byt number)
            CLS_TYPEA_ERR_UIDTAG = -12543,
            // The fifth bytes of ATS is not 0x78
            CLS_TYPEA_ERR_TL = -12544,
            // The sixth of ATS bytes is not 0x90 0x91 0x92 0x93 0x94 0x95 0x96 0x97 0xC0 0xC8
            CLS_TYPEA_ERR_T0 = -12545,
            // TA1 bytes error in ATS
            CLS_TYPEA_ERR_TA1 = -12546,
            // TB1 bytes error in ATS
            CLS_TYPEA_ERR_TB1 = -12547,
            // TC1 bytes error in ATS
            CLS_TYPEA_ERR_TC1 = -12548,

            // 5.TypeB card exceptions[-12550, -12554]
            // The number of type-B card communication data does not match the expected
            CLS_TYPEB_ERR_NUMBER = -12550,
            // The first byte of  the WUPA/REQA command(type-B) is not 0x50
            CLS_TYPEB_ERR_ATQB0 = -12551,
            // The fourth bytes of ATQB is not 0
            CLS_TYPEB_ERR_PTYPE = -12552,
            // The channel code is different from the set in the ATTRIB command
            CLS_TYPEB_ERR_CID = -12553,
            // The response bytes of the HLTB command is not 0x00
            CLS_TYPEB_ERR_HLTB = -12554,

            // 6.Protocol exceptions[-12560, -12571]
            // Retry times are more than the upper limit
            CLS_ERR_PROTOCOL = -12560,
            // Block type coding error
            CLS_ERR_BLOCK_TYPE = -12561,
            // block-I data has problems or data length issues
            CLS_ERR_IBLOCK_PROTOCOL = -12562,
            // PICC uses the block-I to respond to the link block
            CLS_ERR_IBLOCK_ATCHAIN = -12563,
            // The SN) with received block-I is incorrect
            CLS_ERR_IBLOCK_SN = -12564,
            // block-R has question or data length problem
            CLS_ERR_RBLOCK_PROTOCOL = -12565,
            // PICC responsed block-NAK
            CLS_ERR_RBLOCK_NAK = -12566,
            // The SN received by block-R is different from the command sent by PCD
            CLS_ERR_RBLOCK_SN = -12567,
            // block-S has question or data length problem
            CLS_ERR_SBLOCK_PROTOCOL = -12568,
            // The block-S sent by PICC is not requested by the block-S WTX
            CLS_ERR_SBLOCK_NOWTX = -12569,
            // block-S-WTXM is a value other than 0
            CLS_ERR_SBLOCK_WTX = -12570,
            // the card sends data over FSD
            CLS_ERR_EXCEED_FSD = -12571,

            // chinese id card
            CLS_ERR_IDCARD_GUID = -12580,
            CLS_ERR_USER_CANCEL = -12581,
            CLS_ERR_MSR_IC_INTERRUPTED = -12582,


            // 7.Contact card abnormal[-12800, -12899]
            // Contact card verification error
            SMC_HAL_ERR_PARITY = -12800,
            // Contact card communication timeout
            SMC_HAL_ERR_TIMEOUT = -12801,
            // Contact card style error
            SMC_HAL_ERR_STEP = -12802,
            // ATR data error
            SCI_ERR_ATR_DATA = -12803,
            // Contact card communication error
            SCI_ERR_COMMU = -12804,

            //PPS
            SCI_ERR_PPS = -12805,

            // T=0 communication protocol parameter error
            SCI_ERR_T0_PARAM = -12806,
            // T=0 communication protocol detection byte error
            SCI_ERR_T0_PROB = -12807,
            // T=1 communication protocol parameter error
            SCI_ERR_T1_PARAM = -12808,
            // T=1 communication protocol LRC error
            SCI_ERR_T1_LRC = -12809,
            // T=1 communication protocol block number error
            SCI_ERR_T1_BLOCK = -12810,


            // 8.Sync card[-12900, -12999]
            // no card
            SMC_SYNC_NO_CARD = -12901,
            // channel error
            SMC_SYNC_ERROR_CHANNEL = -12902,
            // device not open
            SMC_SYNC_DEVICE_NOT_OPEN = -12903,
            // invalid reset
            SMC_SYNC_INVALID_RESET = -12904,
            // address overflow
            SMC_SYNC_ADDRESS_OVERFLOW = -12905,
            // invalid pointer
            SMC_SYNC_INVALID_POINTER = -12906,
            // no power
            SMC_SYNC_NO_POWER = -12907,
            // invalid value
            SMC_SYNC_INVALID_VALUE = -12908,
            // verify PSC error
            SMC_SYNC_VERIFY_PSC_ERROR = -12909,
            // invalid operation
            SMC_SYNC_INVALID_OPERATION = -12910,
            // NACK
            SMC_SYNC_NACK = -12911,

    // 9. card exceptions[-13000, -13008]
        // card type error
    CARD_TYPE_ERROR = -13000,
    // addr error
    CARD_ADDR_ERROR = -13002,
            // lenght error
    CARD_LENGHT_ERROR = -13003,
            // data error
    CARD_DATA_ERROR = -13004,
            // psam active error
    PSAM_ACTIVE_ERROR = -13005,
            // psam transmit error
    PSAM_TRANSMIT_ERROR = -13006,
            // psam card off error
    PSAM_CARD_OFF_ERROR = -13007
            ;

    /**
     * Any int is accepted, including codes with no entry in CODE_MAP; getMessage then yields null.
     */
    public CardException(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Returns the raw code given to the constructor, whether or not it is one of the constants
     * below.
     */
    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getMessage() {
        // Returns null for any code not put into CODE_MAP, so callers printing or comparing the
        // message must handle null; there is no fallback text.
        return CODE_MAP.get(mErrorCode);
    }

    /**
     * Shared mutable static map: it is filled once in the static initializer, and any later put
     * from outside changes messages for every CardException instance.
     */
    public static final HashMap<Integer, String> CODE_MAP = new HashMap<>();

    static {
        // Runs once when the class is loaded, before any constructor, so CODE_MAP is filled by the
        // time getMessage can be called.
        mappingErrorCode();
    }

    /**
     * Keys are plain ints, so a repeated code would silently overwrite the earlier text; each put
     * must use a distinct value. The generic codes up to -1015 and the -2xxxx/-3xxxx IPC codes
     * share this map with the card codes.
     */
    private static void mappingErrorCode() {
        // 0.[-1, -1500]
        // unknown error
        CODE_MAP.put(UNKNOW_ERROR, "unknow error");
        // Target File dose not exsist
        CODE_MAP.put(BASE_ENOENT, "File not exist");
        // General I/O error occurred
        CODE_MAP.put(BASE_EIO, "I/O error");
        // No such device or address
        CODE_MAP.put(BASE_ENXIO, "No such device or address");
        // Out of memory
        CODE_MAP.put(BASE_ENOMEM, "Out of memory");
        // Permission denied
        CODE_MAP.put(BASE_EACCES, "Permission denied");
        // Device or resource busy
        CODE_MAP.put(BASE_EBUSY, "Device or resource busy");
        // File exists
        CODE_MAP.put(BASE_EEXIST, "File exists");
        // No such device
        CODE_MAP.put(BASE_ENODEV, "No such device");
        // Invalid argumenr
        CODE_MAP.put(BASE_EINVAL, "Invalid argument");
        // The operation was interrupted
        CODE_MAP.put(BASE_EINTR, "Operation interrupted");
        // retry
        CODE_MAP.put(BASE_EAGAIN, "Retry");
        // Battery low
        CODE_MAP.put(BASE_BATTERY_LOW, "Battery low");
        // network disconnected
        CODE_MAP.put(BASE_ECONNRESET, "Network disconnected");
        // flash full
        CODE_MAP.put(BASE_ENOSPC, "Flash full");
        // Certificate error
        CODE_MAP.put(BASE_ECERT, "Certificate error");

        // -20003 sits outside the [-1, -1500] range named above, so a range check on that comment
        // would miss it.
        CODE_MAP.put(INVALID_PARAMS, "Invalid params");
        // This text matches the one for CLS_HAL_ERR_NOTSURPORT, so the message alone cannot tell
        // -1015 from -12504; use getErrorCode to tell them apart.
        CODE_MAP.put(BASE_EUNSUPPORT, "Function not support");

        // IPC error code
        CODE_MAP.put(SP_CONNECT_ERROR, "sunmiserver error");
        CODE_MAP.put(BASE_API_NULL, "libsunmibase api null");
        CODE_MAP.put(NO_SUPPORT_ERROR, "unsupport error");


        // 1. [-12000, -12002]
        CODE_MAP.put(CLS_ERR_PARAM, "Param error");
        // SMC_SYNC_NO_CARD (-12901) maps to a near-identical "No card" text, so the message alone
        // does not show which card path failed.
        CODE_MAP.put(CLS_ERR_NOCARD, "There is no card");
        CODE_MAP.put(CLS_ERR_MULT, "multi-card");

        // 2.Mifare errcode [-12032, -12041]
        CODE_MAP.put(PHILIPS_MIFARE_ERR_NACK, "Mifare card refuse CMD");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_COMM, "Mifare card response data size not expected number");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_AUTHEN, "Mifare card not authenticate password");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_AUTHE_FAIL, "Mifare card authenticate failed");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_RESPONSE, "Mifare card response data error");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_INVAILD_PARAM, "Mifare card param illegal");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_CMAC_CALC_FAIL, "Mifare Plus calculate CMAC error");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_CMAC_ERR, "Mifare Plus CMAC error");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_AES_DECTYPT_FAIL, "Mifare Plus AES decrypt failed");
        CODE_MAP.put(PHILIPS_MIFARE_ERR_AES_ENCRYPT_FAIL, "Mifare Plus AES encrypt failed");

        // 3.Card pre-driver communication module exceptions[-12500, -12530]
        CODE_MAP.put(CLS_HAL_ERR_MODULE, "Module detect failed");
        CODE_MAP.put(CLS_HAL_ERR_CORE, "Drive core data structure error");
        CODE_MAP.put(CLS_HAL_ERR_POWERDWN, "Module unplugged");
        CODE_MAP.put(CLS_HAL_ERR_CARRIEROFF, "Carrier unopened");
        CODE_MAP.put(CLS_HAL_ERR_NOTSURPORT, "Function not support");

        // Same text as SMC_HAL_ERR_TIMEOUT (-12801); the code, not the message, separates the
        // contactless and contact paths.
        CODE_MAP.put(CLS_HAL_ERR_TIMEOUT, "Communication timeout");
        CODE_MAP.put(CLS_HAL_ERR_FIFO, "Internal FIFO operation failed");
        CODE_MAP.put(CLS_HAL_ERR_FRAME, "Communication frame error");
        CODE_MAP.put(CLS_HAL_ERR_PARITY, "Error in communication character");
        CODE_MAP.put(CLS_HAL_ERR_COLL, "Communication conflict");
        CODE_MAP.put(CLS_HAL_ERR_PROT, "The signal in the communication does not accord with the agreement");
        CODE_MAP.put(CLS_HAL_ERR_CRC, "CRC check error in communication");
        CODE_MAP.put(CLS_HAL_ERR_M1AUTH, "The password of Mifare authentication error");
        CODE_MAP.put(CLS_HAL_ERR_M1PARAM, "The card (Mifare) authentication parameter is incorrect");
        CODE_MAP.put(CLS_HAL_ERR_CARDEXIST, "The card is exist");
        CODE_MAP.put(CLS_HAL_ERR_REFUSE, "The card refused the command");

        // 4.TypeA card exceptions[-12540, -12548]
        CODE_MAP.put(CLS_TYPEA_ERR_NUMBER, "The number of data type-A card communication answer does not match the expected");
        CODE_MAP.put(CLS_TYPEA_ERR_ATQA, "The first character of the WUPA/REQA command(type-A) is illegal");
        CODE_MAP.put(CLS_TYPEA_ERR_BCC, "Card number check and error of type-A card communication");
        CODE_MAP.put(CLS_TYPEA_ERR_UIDTAG, "The first character error of the card number of type-A card communication");
        CODE_MAP.put(CLS_TYPEA_ERR_TL, "The TL bytes of the ATS(type-A) are illegal");
        CODE_MAP.put(CLS_TYPEA_ERR_T0, "The T0 bytes of the ATS(type-A) are illegal");
        CODE_MAP.put(CLS_TYPEA_ERR_TA1, "The TA1 bytes of the ATS(type-A) are illegal");
        CODE_MAP.put(CLS_TYPEA_ERR_TB1, "The TB1 bytes of the ATS(type-A) are illegal");
        CODE_MAP.put(CLS_TYPEA_ERR_TC1, "The TC1 bytes of the ATS(type-A) are illegal");
        // 5.TypeB card exceptions[-12550, -12554]
        CODE_MAP.put(CLS_TYPEB_ERR_NUMBER, "The number of data type-B card communication answer does not match the expected");
        CODE_MAP.put(CLS_TYPEB_ERR_ATQB0, "The first character of the WUPA/REQA command(type-B) is not 0x50");
        CODE_MAP.put(CLS_TYPEB_ERR_PTYPE, "The fourth of the protocol type bytes in ATQB is not 0");
        CODE_MAP.put(CLS_TYPEB_ERR_CID, "The channel code is different from the set in the ATTRIB command(type-B)");
        CODE_MAP.put(CLS_TYPEB_ERR_HLTB, "The response bytes of the HLTB command(type-B) is not 0x00");

        // 6.Protocol exceptions[-12560, -12571]
        CODE_MAP.put(CLS_ERR_PROTOCOL, "The retry times in the correct case have reached the upper limit");
        CODE_MAP.put(CLS_ERR_BLOCK_TYPE, "Block type coding error");
        CODE_MAP.put(CLS_ERR_IBLOCK_PROTOCOL, "Block-I in PCB error or subsequent data length error");
        CODE_MAP.put(CLS_ERR_IBLOCK_ATCHAIN, "PICC uses the block-I to respond to the link block");
        CODE_MAP.put(CLS_ERR_IBLOCK_SN, "The SN with received block-I is incorrect");
        CODE_MAP.put(CLS_ERR_RBLOCK_PROTOCOL, "Block-R in PCB error or subsequent data length error");
        CODE_MAP.put(CLS_ERR_RBLOCK_NAK, "PICC respond to block-NAK");
        CODE_MAP.put(CLS_ERR_RBLOCK_SN, "The SN with received block-R is incorrect");
        CODE_MAP.put(CLS_ERR_SBLOCK_PROTOCOL, "Block-S in PCB error or subsequent data length error");
        CODE_MAP.put(CLS_ERR_SBLOCK_NOWTX, "The block-S sent by PICC is not requested by S-WTX");
        CODE_MAP.put(CLS_ERR_SBLOCK_WTX, "The requirement of WTX param error(=0)");
        CODE_MAP.put(CLS_ERR_EXCEED_FSD, "The card sends data over FSD");

        // These three codes (-12580 to -12582) have no band of their own among the numbered ranges
        // above.
        CODE_MAP.put(CLS_ERR_IDCARD_GUID, "Read ID card GUID error");
        CODE_MAP.put(CLS_ERR_USER_CANCEL, "User canceled");
        CODE_MAP.put(CLS_ERR_MSR_IC_INTERRUPTED, "MSR or IC interrupted");


        // 7.Contact card abnormal[-12800, -12810]
        CODE_MAP.put(SMC_HAL_ERR_PARITY, "Verification error");
        CODE_MAP.put(SMC_HAL_ERR_TIMEOUT, "Communication timeout");
        // The text here differs from the constant's own comment ("style error"); the message is
        // what callers see through getMessage.
        CODE_MAP.put(SMC_HAL_ERR_STEP, "The module has no power");
        CODE_MAP.put(SCI_ERR_ATR_DATA, "ATR error");
        CODE_MAP.put(SCI_ERR_COMMU, "Communication error");

        CODE_MAP.put(SCI_ERR_PPS, "PPS");

        CODE_MAP.put(SCI_ERR_T0_PARAM, "T0 param error");
        CODE_MAP.put(SCI_ERR_T0_PROB, "T0 probe byte error");
        CODE_MAP.put(SCI_ERR_T1_PARAM, "T1 param error");
        CODE_MAP.put(SCI_ERR_T1_LRC, "T1 LRC error");
        CODE_MAP.put(SCI_ERR_T1_BLOCK, "T1 block number error");

        // Band 8 starts at -12901; -12900 has no constant and no text.
        CODE_MAP.put(SMC_SYNC_NO_CARD, "No card");
        CODE_MAP.put(SMC_SYNC_ERROR_CHANNEL, "Channel error");
        CODE_MAP.put(SMC_SYNC_DEVICE_NOT_OPEN, "Device not open");
        CODE_MAP.put(SMC_SYNC_INVALID_RESET, "Invalid Reset");
        CODE_MAP.put(SMC_SYNC_ADDRESS_OVERFLOW, "Address overflow");
        CODE_MAP.put(SMC_SYNC_INVALID_POINTER, "Invalid pointer");
        CODE_MAP.put(SMC_SYNC_NO_POWER, "No power");
        CODE_MAP.put(SMC_SYNC_INVALID_VALUE, "Invalid value");
        CODE_MAP.put(SMC_SYNC_VERIFY_PSC_ERROR, "Verify PSC error");
        CODE_MAP.put(SMC_SYNC_INVALID_OPERATION, "Invalid operation");
        CODE_MAP.put(SMC_SYNC_NACK, "Nack");


        // 9. card exceptions[-13000, -13008]
        CODE_MAP.put(CARD_TYPE_ERROR, "Card type error");
        CODE_MAP.put(CARD_ADDR_ERROR, "Address error");
        CODE_MAP.put(CARD_LENGHT_ERROR, "Lenght error");
        CODE_MAP.put(CARD_DATA_ERROR, "Data error");
        CODE_MAP.put(PSAM_ACTIVE_ERROR, "psam active error");
        CODE_MAP.put(PSAM_TRANSMIT_ERROR, "psam transmit error");
        // PSAM_CARD_OFF_ERROR (-13007) is the last constant declared; a new code appended after it
        // needs its own put here.
        CODE_MAP.put(PSAM_CARD_OFF_ERROR, "psam card off error");



    }
}
