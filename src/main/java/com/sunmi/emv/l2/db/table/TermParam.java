/*
 * Holds one set of EMV kernel terminal parameters as a flat row of strings for the TermParam
 * table, and converts between that row and two bean forms, EmvTermParam and EmvTermParamV2. The
 * createBy methods fill a row from either bean, and the to methods build either bean back from a
 * row. The last two methods chain one of each to turn one bean form into the other. Both bean
 * forms map onto the same columns: tags 9F1E, 9F35, 9F1A, 9F33 and 9F40 come from tag-named fields
 * in one form and from ifDsn, terminalType, countryCode, capability and addCapability in the
 * other.
 */
package com.sunmi.emv.l2.db.table;

import android.text.TextUtils;

import com.sunmi.emv.l2.db.DBColumn;
import com.sunmi.emv.l2.db.DBTable;
import com.sunmi.pay.hardware.aidl.bean.EmvTermParam;
import com.sunmi.pay.hardware.aidlv2.bean.EmvTermParamV2;

/**
 * 对应EMV内核参数修改时，保存进数据库的数据
 */
@DBTable("TermParam")
public final class TermParam {

    /**
     * tag 9F1E
     */
    @DBColumn("term_9F1E")
    public String term_9F1E;

    /**
     * tag 9F35
     */
    @DBColumn("term_9F35")
    public String term_9F35;

    /**
     * tag 9F1A
     */
    @DBColumn("term_9F1A")
    public String term_9F1A;

    /**
     * 是否强制联机，true为强制联机，false不强制联机
     */
    @DBColumn("term_forceOnline")
    public String term_forceOnline;

    /**
     * 接触式下是否需要获取明文pin
     */
    @DBColumn("term_getDataPin")
    public String term_getDataPin;

    /**
     * 是否支持SDK调用立即PPSE获取候选应用，还是按照【1PAY.SYS.DDF01】寻找候选AID
     */
    @DBColumn("term_surportPSESel")
    public String term_surportPSESel;

    /**
     * 是否强制选择终端支持的应用，false为不强制，true为强制使用终端AID列表
     */
    @DBColumn("term_useTermAIPFlg")
    public String term_useTermAIPFlg;

    /**
     * 是否进行部分AID匹配
     */
    @DBColumn("term_termAIP")
    public String term_termAIP;


    /**
     * 是否启动Bypass，true启动，false不进行Bypass处理
     */
    @DBColumn("term_bypassAllFlg")
    public String term_bypassAllFlg;

    /**
     * 用来处理是否进行Bypass PIN
     */
    @DBColumn("term_bypassPin")
    public String term_bypassPin;

    /**
     * 是否批结算时提交
     */
    @DBColumn("term_batchCapture")
    public String term_batchCapture;

    /**
     * 是否支持电子现金余额检查，true为支持，false为不支持
     */
    @DBColumn("term_ectSiFlg")
    public String term_ectSiFlg;

    /**
     * 不使用，可为false
     */
    @DBColumn("term_ectSiVal")
    public String term_ectSiVal;

    /**
     * 是否支持TIP功能，true为支持，false为不支持
     */
    @DBColumn("term_ectTlFlg")
    public String term_ectTlFlg;

    /**
     * 当ectTlFlg == true有效，可忽略
     */
    @DBColumn("term_ectTlVal")
    public String term_ectTlVal;


    /**
     * tag 9F33 （终端性能）
     */
    @DBColumn("term_9F33")
    public String term_9F33;

    /**
     * tag 9F40
     */
    @DBColumn("term_9F40")
    public String term_9F40;


    /**
     * Written as the string form of scriptMode and read back with Boolean.parseBoolean, so only
     * stored text equal to "true", ignoring case, restores true.
     */
    @DBColumn("term_scriptMode")
    public String term_scriptMode;

    /**
     * 返回低于终端下限的问题
     */
    @DBColumn("term_adviceFlag")
    public String term_adviceFlag;

    /**
     * 是否启用国密
     */
    @DBColumn("term_isSupportSM")
    public String term_isSupportSM;

    /**
     * 是否保存交易日志，true保存，false不保存
     */
    @DBColumn("term_isSupportTransLog")
    public String term_isSupportTransLog;

    /**
     * 是否支持多语言应用选择
     */
    @DBColumn("term_isSupportMultiLang")
    public String term_isSupportMultiLang;

    /**
     * 是否支持异常文件检查
     */
    @DBColumn("term_isSupportExceptFile")
    public String term_isSupportExceptFile;

    /**
     * 是否支持账户类型选择，true先获取本地支持的账户类型，后调用SDK处理是否启动账户类型选择功能
     */
    @DBColumn("term_isSupportAccountSelect")
    public String term_isSupportAccountSelect;


    /**
     * Stored and restored the same way as the other flag columns, from and to IsReadLogInCard.
     */
    @DBColumn("term_IsReadLogInCard")
    public String term_IsReadLogInCard;

    /**
     * TTQ
     **/
    @DBColumn("term_TTQ")
    public String term_TTQ;

    /**
     * 默认值为0156
     **/
    @DBColumn("term_currencyCode")
    public String term_currencyCode;

    /**
     * 默认值为02
     **/
    @DBColumn("term_currencyExp")
    public String term_currencyExp;

    /**
     * 账户类型，默认为00
     **/
    @DBColumn("term_accountType")
    public String term_accountType;


    /**
     * Copies an EmvTermParam into a new row and returns null for null input. Flags become their
     * string form, and tag strings and TTQ are copied as they are, so a null stays null. Only the
     * currency code, currency exponent and account type get defaults.
     */
    public static TermParam createByEmvTermParam(EmvTermParam emvTermParam) {
        if (emvTermParam == null) {
            return null;
        }
        TermParam termParam = new TermParam();
        termParam.term_9F1E = emvTermParam.tag9F1E;
        termParam.term_9F35 = emvTermParam.tag9F35;
        termParam.term_9F1A = emvTermParam.tag9F1A;
        termParam.term_forceOnline = String.valueOf(emvTermParam.forceOnline);
        termParam.term_getDataPin = String.valueOf(emvTermParam.getDataPIN);
        termParam.term_surportPSESel = String.valueOf(emvTermParam.surportPSESel);
        termParam.term_useTermAIPFlg = String.valueOf(emvTermParam.useTermAIPFlg);
        termParam.term_termAIP = String.valueOf(emvTermParam.termAIP);
        termParam.term_bypassAllFlg = String.valueOf(emvTermParam.bypassAllFlg);
        termParam.term_bypassPin = String.valueOf(emvTermParam.bypassPin);
        termParam.term_batchCapture = String.valueOf(emvTermParam.batchCapture);
        termParam.term_ectSiFlg = String.valueOf(emvTermParam.ectSiFlg);
        termParam.term_ectSiVal = String.valueOf(emvTermParam.ectSiVal);
        termParam.term_ectTlFlg = String.valueOf(emvTermParam.ectTlFlg);
        // ectTlVal is copied without conversion, so its column holds whatever text the bean holds.
        // term_ectSiVal, by contrast, holds the string form of ectSiVal and is later parsed back
        // as a boolean.
        termParam.term_ectTlVal = emvTermParam.ectTlVal;
        termParam.term_9F33 = emvTermParam.tag9F33;
        termParam.term_9F40 = emvTermParam.tag9F40;
        termParam.term_scriptMode = String.valueOf(emvTermParam.scriptMode);
        termParam.term_adviceFlag = String.valueOf(emvTermParam.adviceFlag);
        termParam.term_isSupportSM = String.valueOf(emvTermParam.isSupportSM);
        termParam.term_isSupportTransLog = String.valueOf(emvTermParam.isSupportTransLog);
        termParam.term_isSupportMultiLang = String.valueOf(emvTermParam.isSupportMultiLang);
        termParam.term_isSupportExceptFile = String.valueOf(emvTermParam.isSupportExceptFile);
        termParam.term_isSupportAccountSelect = String.valueOf(emvTermParam.isSupportAccountSelect);
        termParam.term_TTQ = emvTermParam.TTQ;
        termParam.term_IsReadLogInCard = String.valueOf(emvTermParam.IsReadLogInCard);
        // TextUtils.isEmpty treats null and "" alike, so either one stores the default "0156",
        // while any non-empty code is kept unchanged. The next two lines follow the same rule with
        // "02" and "00".
        termParam.term_currencyCode = !TextUtils.isEmpty(emvTermParam.currencyCode) ? emvTermParam.currencyCode : "0156";
        termParam.term_currencyExp = !TextUtils.isEmpty(emvTermParam.currencyExp) ? emvTermParam.currencyExp : "02";
        termParam.term_accountType = !TextUtils.isEmpty(emvTermParam.accountType) ? emvTermParam.accountType : "00";
        return termParam;
    }


    /**
     * Same mapping as createByEmvTermParam, except that the five tag columns come from the V2
     * names: ifDsn to 9F1E, terminalType to 9F35, countryCode to 9F1A, capability to 9F33 and
     * addCapability to 9F40. A column added to one factory must also be added here, or rows built
     * from the other bean form will leave it null.
     */
    public static TermParam createByEmvTermParamV2(EmvTermParamV2 emvTermParam) {
        if (emvTermParam == null) {
            return null;
        }
        TermParam termParam = new TermParam();
        termParam.term_9F1E = emvTermParam.ifDsn;
        termParam.term_9F35 = emvTermParam.terminalType;
        termParam.term_9F1A = emvTermParam.countryCode;
        termParam.term_forceOnline = String.valueOf(emvTermParam.forceOnline);
        termParam.term_getDataPin = String.valueOf(emvTermParam.getDataPIN);
        termParam.term_surportPSESel = String.valueOf(emvTermParam.surportPSESel);
        termParam.term_useTermAIPFlg = String.valueOf(emvTermParam.useTermAIPFlg);
        termParam.term_termAIP = String.valueOf(emvTermParam.termAIP);
        termParam.term_bypassAllFlg = String.valueOf(emvTermParam.bypassAllFlg);
        termParam.term_bypassPin = String.valueOf(emvTermParam.bypassPin);
        termParam.term_batchCapture = String.valueOf(emvTermParam.batchCapture);
        termParam.term_ectSiFlg = String.valueOf(emvTermParam.ectSiFlg);
        termParam.term_ectSiVal = String.valueOf(emvTermParam.ectSiVal);
        termParam.term_ectTlFlg = String.valueOf(emvTermParam.ectTlFlg);
        termParam.term_ectTlVal = emvTermParam.ectTlVal;
        termParam.term_9F33 = emvTermParam.capability;
        termParam.term_9F40 = emvTermParam.addCapability;
        termParam.term_scriptMode = String.valueOf(emvTermParam.scriptMode);
        termParam.term_adviceFlag = String.valueOf(emvTermParam.adviceFlag);
        termParam.term_isSupportSM = String.valueOf(emvTermParam.isSupportSM);
        termParam.term_isSupportTransLog = String.valueOf(emvTermParam.isSupportTransLog);
        termParam.term_isSupportMultiLang = String.valueOf(emvTermParam.isSupportMultiLang);
        termParam.term_isSupportExceptFile = String.valueOf(emvTermParam.isSupportExceptFile);
        termParam.term_isSupportAccountSelect = String.valueOf(emvTermParam.isSupportAccountSelect);
        termParam.term_TTQ = emvTermParam.TTQ;
        termParam.term_IsReadLogInCard = String.valueOf(emvTermParam.IsReadLogInCard);
        // Defaults apply exactly as in the first factory, so rows built by either factory carry a
        // non-empty currency code, exponent and account type.
        termParam.term_currencyCode = !TextUtils.isEmpty(emvTermParam.currencyCode) ? emvTermParam.currencyCode : "0156";
        termParam.term_currencyExp = !TextUtils.isEmpty(emvTermParam.currencyExp) ? emvTermParam.currencyExp : "02";
        termParam.term_accountType = !TextUtils.isEmpty(emvTermParam.accountType) ? emvTermParam.accountType : "00";
        return termParam;
    }

    /**
     * Rebuilds an EmvTermParam from a row, and null gives null. No defaults are applied on this
     * path, so a row whose currency or account column is empty passes that empty value straight to
     * the bean.
     */
    public static EmvTermParam toEmvTermParam(TermParam termParam) {
        if (termParam == null) {
            return null;
        }
        EmvTermParam emvTermParam = new EmvTermParam();
        emvTermParam.tag9F1E = termParam.term_9F1E;
        emvTermParam.tag9F35 = termParam.term_9F35;
        emvTermParam.tag9F1A = termParam.term_9F1A;
        // Boolean.parseBoolean returns true only for "true" in any letter case. Null, "" or any
        // other text gives false, so a missing or malformed flag column turns the option off
        // instead of throwing.
        emvTermParam.forceOnline = Boolean.parseBoolean(termParam.term_forceOnline);
        emvTermParam.getDataPIN = Boolean.parseBoolean(termParam.term_getDataPin);
        emvTermParam.surportPSESel = Boolean.parseBoolean(termParam.term_surportPSESel);
        emvTermParam.useTermAIPFlg = Boolean.parseBoolean(termParam.term_useTermAIPFlg);
        emvTermParam.termAIP = Boolean.parseBoolean(termParam.term_termAIP);
        emvTermParam.bypassAllFlg = Boolean.parseBoolean(termParam.term_bypassAllFlg);
        emvTermParam.bypassPin = Boolean.parseBoolean(termParam.term_bypassPin);
        emvTermParam.batchCapture = Boolean.parseBoolean(termParam.term_batchCapture);
        emvTermParam.ectSiFlg = Boolean.parseBoolean(termParam.term_ectSiFlg);
        emvTermParam.ectSiVal = Boolean.parseBoolean(termParam.term_ectSiVal);
        emvTermParam.ectTlFlg = Boolean.parseBoolean(termParam.term_ectTlFlg);
        emvTermParam.ectTlVal = termParam.term_ectTlVal;
        emvTermParam.tag9F33 = termParam.term_9F33;
        emvTermParam.tag9F40 = termParam.term_9F40;
        emvTermParam.scriptMode = Boolean.parseBoolean(termParam.term_scriptMode);
        emvTermParam.adviceFlag = Boolean.parseBoolean(termParam.term_adviceFlag);
        emvTermParam.isSupportSM = Boolean.parseBoolean(termParam.term_isSupportSM);
        emvTermParam.isSupportTransLog = Boolean.parseBoolean(termParam.term_isSupportTransLog);
        emvTermParam.isSupportMultiLang = Boolean.parseBoolean(termParam.term_isSupportMultiLang);
        emvTermParam.isSupportExceptFile = Boolean.parseBoolean(termParam.term_isSupportExceptFile);
        emvTermParam.isSupportAccountSelect = Boolean.parseBoolean(termParam.term_isSupportAccountSelect);
        emvTermParam.TTQ = termParam.term_TTQ;
        emvTermParam.IsReadLogInCard = Boolean.parseBoolean(termParam.term_IsReadLogInCard);
        emvTermParam.currencyCode = termParam.term_currencyCode;
        emvTermParam.currencyExp = termParam.term_currencyExp;
        emvTermParam.accountType = termParam.term_accountType;
        return emvTermParam;
    }


    /**
     * Mirror of toEmvTermParam for the V2 bean. It writes the five tag columns back to ifDsn,
     * terminalType, countryCode, capability and addCapability, and no defaults are applied.
     */
    public static EmvTermParamV2 toEmvTermParamV2(TermParam termParam) {
        if (termParam == null) {
            return null;
        }
        EmvTermParamV2 emvTermParam = new EmvTermParamV2();
        emvTermParam.ifDsn = termParam.term_9F1E;
        emvTermParam.terminalType = termParam.term_9F35;
        emvTermParam.countryCode = termParam.term_9F1A;
        emvTermParam.forceOnline = Boolean.parseBoolean(termParam.term_forceOnline);
        emvTermParam.getDataPIN = Boolean.parseBoolean(termParam.term_getDataPin);
        emvTermParam.surportPSESel = Boolean.parseBoolean(termParam.term_surportPSESel);
        emvTermParam.useTermAIPFlg = Boolean.parseBoolean(termParam.term_useTermAIPFlg);
        emvTermParam.termAIP = Boolean.parseBoolean(termParam.term_termAIP);
        emvTermParam.bypassAllFlg = Boolean.parseBoolean(termParam.term_bypassAllFlg);
        emvTermParam.bypassPin = Boolean.parseBoolean(termParam.term_bypassPin);
        emvTermParam.batchCapture = Boolean.parseBoolean(termParam.term_batchCapture);
        emvTermParam.ectSiFlg = Boolean.parseBoolean(termParam.term_ectSiFlg);
        emvTermParam.ectSiVal = Boolean.parseBoolean(termParam.term_ectSiVal);
        emvTermParam.ectTlFlg = Boolean.parseBoolean(termParam.term_ectTlFlg);
        emvTermParam.ectTlVal = termParam.term_ectTlVal;
        emvTermParam.capability = termParam.term_9F33;
        emvTermParam.addCapability = termParam.term_9F40;
        emvTermParam.scriptMode = Boolean.parseBoolean(termParam.term_scriptMode);
        emvTermParam.adviceFlag = Boolean.parseBoolean(termParam.term_adviceFlag);
        emvTermParam.isSupportSM = Boolean.parseBoolean(termParam.term_isSupportSM);
        emvTermParam.isSupportTransLog = Boolean.parseBoolean(termParam.term_isSupportTransLog);
        emvTermParam.isSupportMultiLang = Boolean.parseBoolean(termParam.term_isSupportMultiLang);
        emvTermParam.isSupportExceptFile = Boolean.parseBoolean(termParam.term_isSupportExceptFile);
        emvTermParam.isSupportAccountSelect = Boolean.parseBoolean(termParam.term_isSupportAccountSelect);
        emvTermParam.TTQ = termParam.term_TTQ;
        emvTermParam.IsReadLogInCard = Boolean.parseBoolean(termParam.term_IsReadLogInCard);
        emvTermParam.currencyCode = termParam.term_currencyCode;
        emvTermParam.currencyExp = termParam.term_currencyExp;
        emvTermParam.accountType = termParam.term_accountType;
        return emvTermParam;
    }


    /**
     * Converts a V1 bean to V2 by passing it through a TermParam row. Because the trip goes
     * through createByEmvTermParam, an empty currency code, exponent or account type comes out
     * with its default. For example, a V1 bean with currencyExp "" yields a V2 bean with
     * currencyExp "02". Each flag is reduced to its string form and parsed back to true or false.
     */
    public static EmvTermParamV2 emvTermParamToEmvTermParamV2(EmvTermParam emvTermParam) {
        if (emvTermParam == null) {
            return null;
        }
        TermParam param = TermParam.createByEmvTermParam(emvTermParam);
        return TermParam.toEmvTermParamV2(param);
    }


    /**
     * Reverse of emvTermParamToEmvTermParam V2 with the same effects: defaults fill empty currency
     * and account fields on the way through createByEmvTermParamV2, and the five tag values move
     * from the V2 names to the tag-named fields.
     */
    public static EmvTermParam emvTermParamV2ToEmvTermParam(EmvTermParamV2 emvTermParamV2) {
        if (emvTermParamV2 == null) {
            return null;
        }
        TermParam param = TermParam.createByEmvTermParamV2(emvTermParamV2);
        return TermParam.toEmvTermParam(param);
    }

}
