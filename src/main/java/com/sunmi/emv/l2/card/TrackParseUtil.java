/*
 * Parses card track strings into CardInfoEx fields, masks card numbers, and encrypts track strings
 * through SecurityOptV2. parseTrack2 first runs the text through stringFilter, then cuts fields at
 * the first '=' or 'D'. encryptTrack pads the input with padData for the two symmetric key systems
 * before calling the security service. All members are static and the constructor throws, so the
 * class is never instantiated.
 */
package com.sunmi.emv.l2.card;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sunmi.paylib.SunmiPayKernel;

/**
 * <p>二磁三磁解析工具类</p>
 * <p>Provides a track parsing tool class</p>
 *
 */
public final class TrackParseUtil {
    private final static String TAG = "TrackParseUtil";

    /**
     * Track 1 fields are split on '^' after a leading 'B' format code; tracks 2 and 3 both use
     * '='.
     */
    private static final byte TRACK1_FS = (byte) '^';
    private static final byte TRACK2_FS = (byte) '=';
    private static final byte TRACK3_FS = (byte) '=';
    private static final byte TRACK1_FC = (byte) 'B';

    /**
     * Leading format code of track 3
     */
    private static final String TRACK3_FC = "99";

    /**
     * Offset of the expiration date after the track 3 field separator
     */
    private static final int EXPIRATION_OFF = 35;

    private TrackParseUtil() {
        throw new AssertionError("create instance of TrackParseUtil is prohibited");
    }

    /**
     * <p>二磁解析</p>
     * <p>二磁解析 <br>
     *
     * @param track2
     * @return 返回对应的CardInfoEx对象
     */
    public static CardInfoEx parseTrack2(String track2) {
        // 过滤掉非数字和非等号
        LogUtil.e(TAG, "track2 length:" + (track2 == null ? 0 : track2.length()));
        String filteredTrack2 = stringFilter(track2);
        // When no '=' is present, the 'D' kept by stringFilter is the separator, and with neither
        // an empty CardInfoEx is returned; e.g. "1234D5678901" gives card number "1234", expiry
        // "5678" and service code "901", while "1234D5678" leaves the service code empty.
        int index = filteredTrack2.indexOf("=");
        if (index == -1) {
            index = filteredTrack2.indexOf("D");
        }
        CardInfoEx cardInfo = new CardInfoEx();
        if (index == -1) {
            return cardInfo;
        }
        String cardNumber = "";
        if (filteredTrack2.length() > index) {
            cardNumber = filteredTrack2.substring(0, index);
        }
        String expiryDate = "";
        // Each field is taken only when the string reaches that field's end, so a track may end
        // right after the expiry date or the service code.
        if (filteredTrack2.length() >= index + 5) {
            expiryDate = filteredTrack2.substring(index + 1, index + 5);
        }
        String serviceCode = "";
        if (filteredTrack2.length() >= index + 8) {
            serviceCode = filteredTrack2.substring(index + 5, index + 8);
        }
        LogUtil.e(TAG, "cardNumber length:" + cardNumber.length() + " expireDate:" + expiryDate + " serviceCode:" + serviceCode);
        cardInfo.cardNo = cardNumber;
        cardInfo.expireDate = expiryDate;
        cardInfo.serviceCode = serviceCode;
        return cardInfo;
    }

    /**
     * <p>过滤掉数字字符、=和D外的其他字符</p>
     * <p>过滤掉数字字符、=和D外的其他字符 <br>
     *
     * @param str
     * @return
     */
    static String stringFilter(String str) {
        // 只保留数字、=和D
        String regEx = "[^0-9=D]";
        // Removes every character other than digits, '=' and uppercase 'D', e.g. ";1234=5678?"
        // becomes "1234=5678".
        Pattern p = Pattern.compile(regEx);
        Matcher matcher = p.matcher(str);
        return matcher.replaceAll("").trim();
    }

    /**
     * <p>判断二磁是否是IC卡的</p>
     * <p>判断二磁是否是IC卡的 <br>
     *
     * @param track2
     * @return
     */
    static boolean isChipCard(String track2) {
        if (TextUtils.isEmpty(track2)) {
            return false;
        }
        // Checks the character five places after '=', the first one after the four expiry digits,
        // and treats 2 or 6 as chip; e.g. "1234=5678201" checks '2' and returns true. Only '=' is
        // accepted as separator here.
        int index = track2.indexOf("=");
        if (index < 0) {
            return false;
        }
        String num = track2.substring(index + 5, index + 6);
        return "2".equals(num) || "6".equals(num);
    }

    public static String maskPan(String pan, Bundle encParms) {
        if (TextUtils.isEmpty(pan)) {
            return null;
        }
        // Out-of-range settings are replaced rather than rejected: a start outside 0..8 becomes 8,
        // an end outside 0..4 becomes 4, and a mask character from 1 to 9 becomes '*', while '0'
        // is kept.
        int encMaskStart = encParms.getInt("encMaskStart", 6);
        int encMaskEnd = encParms.getInt("encMaskEnd", 4);
        char encMaskWord = encParms.getChar("encMaskWord", '*');
        if (encMaskStart < 0 || encMaskStart > 8) {
            encMaskStart = 8;
        }
        if (encMaskEnd < 0 || encMaskEnd > 4) {
            encMaskEnd = 4;
        }
        if ((encMaskWord > '0' && encMaskWord <= '9')) {
            encMaskWord = '*';
        }
        pan = pan.replaceAll("\\D+", "");
        char[] chars = pan.toCharArray();

        // The masked range is clamped to the digit string, e.g. a 16-digit number with defaults 6
        // and 4 keeps the first six and last four digits and masks eight, while "12345" gives end
        // 1 and start 1, so nothing is masked.
        int end = Math.max(0, chars.length - encMaskEnd);
        int start = Math.min(encMaskStart, end);
        Arrays.fill(chars, start, end, encMaskWord);
        return new String(chars);
    }

    // Fetch main account
    private static void getTrackInfo(CardInfoEx cardInfo) {
        // Track 1 fields take priority; track 2 and then track 3 only fill a pan, expiry or
        // service code that is still empty. Track 1 needs a leading 'B' and two '^' separators
        // followed by seven characters; track 3 needs a leading "99", its pan runs from index 2 to
        // '=', and its expiry starts 35 characters after that separator.
        if (!TextUtils.isEmpty(cardInfo.track1)) {
            byte[] track1 = cardInfo.track1.trim().getBytes();
            if (track1[0] == TRACK1_FC) {
                String t = new String(track1, 1, track1.length - 1).trim();
                int FS1 = t.indexOf(TRACK1_FS);
                int FS2 = t.indexOf(TRACK1_FS, FS1 + 1);
                cardInfo.pan = t.substring(0, FS1).trim().replace(" ", "");
                cardInfo.name = t.substring(FS1 + 1, FS2).trim();
                cardInfo.expireDate = t.substring(FS2 + 1, FS2 + 1 + 4);
                cardInfo.serviceCode = t.substring(FS2 + 1 + 4, FS2 + 1 + 4 + 3);
            }
        }
        if (!TextUtils.isEmpty(cardInfo.track2)) {
            String track2 = cardInfo.track2.trim();
            int FS1 = track2.indexOf(TRACK2_FS);
            if (FS1 != -1) {
                cardInfo.pan = TextUtils.isEmpty(cardInfo.pan) ? track2.substring(0, FS1).trim() : cardInfo.pan;
                cardInfo.expireDate = TextUtils.isEmpty(cardInfo.expireDate) ? track2.substring(FS1 + 1, FS1 + 1 + 4) : cardInfo.expireDate;
                cardInfo.serviceCode = TextUtils.isEmpty(cardInfo.serviceCode) ? track2.substring(FS1 + 1 + 4, FS1 + 1 + 4 + 3) : cardInfo.serviceCode;

            }
        }

        if (!TextUtils.isEmpty(cardInfo.track3)) {
            String track3 = cardInfo.track3.trim();
            if (track3.startsWith(TRACK3_FC)) {
                int FS = track3.indexOf(TRACK3_FS);
                if (FS != -1) {
                    cardInfo.pan = TextUtils.isEmpty(cardInfo.pan) ? track3.substring(2, FS).trim() : cardInfo.pan;
                    cardInfo.expireDate = TextUtils.isEmpty(cardInfo.expireDate) ? track3.substring(FS + 1
                            + EXPIRATION_OFF, FS + 1 + EXPIRATION_OFF + 4) : cardInfo.expireDate;
                }
            }
        }
    }

    /**
     * <p>加密磁道数据</p>
     * <p>用于加密二三磁道数据 <br>
     *
     * @param track 二三磁道数据(不加起始符结束符)
     * @return 加密后数据的长度，失败时返回错误码
     */
    public static int encryptTrack(String track, Bundle encParms, byte[] dataOut) {
        int result = 0;
        try {
            if (TextUtils.isEmpty(track)) {
                return result;
            }

            // dataOut is zeroed first, so bytes past the written output read as zero; an empty
            // track returns 0 before this point.
            Arrays.fill(dataOut, (byte) 0);

            // Key systems 0 and 1 pad the track for the algorithm type (values of 0 or below
            // become 1) before dataEncrypt or dataEncryptDukpt; system 2 sends unpadded bytes to
            // rsaEncryptOrDecryptData with encPaddingMode as its mode. Any other system leaves
            // code 0 and returns 0.
            int encKeySystem = encParms.getInt("encKeySystem", 0);
            int encKeyIndex = encParms.getInt("encKeyIndex");
            int encKeyAlgType = encParms.getInt("encKeyAlgType", 1);
            if (encKeyAlgType <= 0) {
                encKeyAlgType = 1;
            }
            int encMode = encParms.getInt("encMode", 0);
            byte[] encIv = encParms.getByteArray("encIv");

            byte encPaddingMode = encParms.getByte("encPaddingMode", (byte) 0);

            byte[] dataIn = null;
            int code = 0;

            LogUtil.e(TAG, "encryptTrack,encKeyIndex:" + encKeyIndex);

            SecurityOptV2 securityOptV2 = SunmiPayKernel.getInstance().mSecurityOptV2;
            if (encKeySystem == 0) {
                dataIn = padData(track.getBytes(), encPaddingMode, encKeyAlgType);
                code = securityOptV2.dataEncrypt(encKeyIndex, dataIn, encMode, encIv, dataOut);
            } else if (encKeySystem == 1) {
                dataIn = padData(track.getBytes(), encPaddingMode, encKeyAlgType);
                code = securityOptV2.dataEncryptDukpt(encKeyIndex, dataIn, encMode, encIv, dataOut);
            } else if (encKeySystem == 2) {
                dataIn = track.getBytes();
                code = securityOptV2.rsaEncryptOrDecryptData(encKeyIndex, encPaddingMode, dataIn, dataOut);
            }
            if (code < 0) {
                result = code;
                LogUtil.e(TAG, "dataEncrypt加密数据失败,errCode:" + code);
            } else {
                // On success the symmetric paths return the padded input length (13 bytes with
                // algorithm type 1 give 16), and the RSA path returns the service's own
                // non-negative code.
                if (encKeySystem == 0 || encKeySystem == 1) {
                    result = dataIn.length;
                } else if (encKeySystem == 2) {
                    result = code;
                }
            }
            return result;

        } catch (RemoteException e) {
            // A RemoteException from the service yields 0, the same value as an empty track.
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Filling data
     * <p>
     * According to specific algorithms and padding methods
     *
     * @param dataIn         Raw data
     * @param encPaddingMode
     * @param encKeyAlgType
     * @return
     */
    static byte[] padData(byte[] dataIn, byte encPaddingMode, int encKeyAlgType) {
        int len = dataIn.length;
        // Type 1 rounds up to a multiple of 8 and types 2 and 3 to a multiple of 16; aligned input
        // comes back as the same array, and any other type gets an unpadded copy. E.g. 13 bytes
        // with type 1 become 16, with bytes 13 to 15 set to encPaddingMode.
        if (encKeyAlgType == 1) {
            if (len % 8 == 0) {
                return dataIn;
            }
            len = (len / 8 + 1) * 8;
        } else if (encKeyAlgType == 3 || encKeyAlgType == 2) {
            if (len % 16 == 0) {
                return dataIn;
            }
            len = (len / 16 + 1) * 16;
        }
        byte[] result = Arrays.copyOf(dataIn, len);
        Arrays.fill(result, dataIn.length, result.length, encPaddingMode);
        return result;
    }

    /**
     * Copy initial value
     *
     * @param iv
     * @return
     */
    static byte[] copyIv(byte[] iv) {
        // Always yields 16 bytes: a longer IV is cut to its first 16, a shorter one is
        // zero-extended, and null gives 16 zero bytes.
        if (iv != null) {
            return Arrays.copyOf(iv, 16);
        }
        return new byte[16];
    }
}
