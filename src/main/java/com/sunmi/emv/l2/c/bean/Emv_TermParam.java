package com.sunmi.emv.l2.c.bean;

import com.sunmi.emv.l2.c.annotation.JNIBean;

/**
 * Terminal parameters as the kernel holds them. Flags are one byte each (0 or 1). Field names and
 * array sizes follow the native struct.
 */
@JNIBean
public class Emv_TermParam {
    private byte[] ifDsn = new byte[8];
    private byte terminalType;
    private byte[] countryCode = new byte[2];
    private byte forceOnline;
    private byte getDataPIN;
    private byte surportPSESel;
    private byte useTermAIPFlg;
    private byte[] termAIP = new byte[2];
    private byte bypassAllFlg;
    private byte bypassPin;
    private byte batchCapture;
    private byte ectSiFlg;
    private byte ectSiVal;
    private byte ectTlFlg;
    private byte[] ectTlVal = new byte[6];
    private byte[] capability = new byte[3];
    private byte[] addCapability = new byte[5];
    private byte scriptMode;
    private byte adviceFlag;
    private byte isSupportSM;
    private byte isSupportTransLog;
    private byte isSupportMultiLang;
    private byte isSupportExceptFile;
    private byte isSupportAccountSelect;
    private byte[] TTQ = new byte[4];
    private byte IsReadLogInCard;
    private byte[] currencyCode = new byte[2];
    private byte currencyExp;
    private byte accountType;

    /**
     * Shares the Builder's arrays.
     */
    private Emv_TermParam(Builder builder) {
        ifDsn = builder.ifDsn;
        terminalType = builder.terminalType;
        countryCode = builder.countryCode;
        forceOnline = builder.forceOnline;
        getDataPIN = builder.getDataPIN;
        surportPSESel = builder.surportPSESel;
        useTermAIPFlg = builder.useTermAIPFlg;
        termAIP = builder.termAIP;
        bypassAllFlg = builder.bypassAllFlg;
        bypassPin = builder.bypassPin;
        batchCapture = builder.batchCapture;
        ectSiFlg = builder.ectSiFlg;
        ectSiVal = builder.ectSiVal;
        ectTlFlg = builder.ectTlFlg;
        ectTlVal = builder.ectTlVal;
        capability = builder.capability;
        addCapability = builder.addCapability;
        scriptMode = builder.scriptMode;
        adviceFlag = builder.adviceFlag;
        isSupportSM = builder.isSupportSM;
        isSupportTransLog = builder.isSupportTransLog;
        isSupportMultiLang = builder.isSupportMultiLang;
        isSupportExceptFile = builder.isSupportExceptFile;
        isSupportAccountSelect = builder.isSupportAccountSelect;
        TTQ = builder.TTQ;
        IsReadLogInCard = builder.IsReadLogInCard;
        currencyCode = builder.currencyCode;
        currencyExp = builder.currencyExp;
        accountType = builder.accountType;
    }

    public Emv_TermParam() {
    }

    /**
     * Array setters copy at most the fixed buffer size from index 0; null throws.
     */
    public static class Builder {
        private byte[] ifDsn = new byte[8];
        private byte terminalType;
        private byte[] countryCode = new byte[2];
        private byte forceOnline;
        private byte getDataPIN;
        private byte surportPSESel;
        private byte useTermAIPFlg;
        private byte[] termAIP = new byte[2];
        private byte bypassAllFlg;
        private byte bypassPin;
        private byte batchCapture;
        private byte ectSiFlg;
        private byte ectSiVal;
        private byte ectTlFlg;
        private byte[] ectTlVal = new byte[6];
        private byte[] capability = new byte[3];
        private byte[] addCapability = new byte[5];
        private byte scriptMode;
        private byte adviceFlag;
        private byte isSupportSM;
        private byte isSupportTransLog;
        private byte isSupportMultiLang;
        private byte isSupportExceptFile;
        private byte isSupportAccountSelect;
        private byte[] TTQ = new byte[4];
        private byte IsReadLogInCard;
        private byte[] currencyCode = new byte[2];
        private byte currencyExp;
        private byte accountType;

        public Builder() {
        }

        public Builder ifDsn(byte[] ifDsn) {
            int minLen = Math.min(ifDsn.length, this.ifDsn.length);
            System.arraycopy(ifDsn, 0, this.ifDsn, 0, minLen);
            return this;
        }

        public Builder terminalType(byte terminalType) {
            this.terminalType = terminalType;
            return this;
        }

        public Builder countryCode(byte[] countryCode) {
            int minLen = Math.min(countryCode.length, this.countryCode.length);
            System.arraycopy(countryCode, 0, this.countryCode, 0, minLen);
            return this;
        }

        public Builder forceOnline(byte forceOnline) {
            this.forceOnline = forceOnline;
            return this;
        }

        public Builder getDataPIN(byte getDataPIN) {
            this.getDataPIN = getDataPIN;
            return this;
        }

        public Builder surportPSESel(byte surportPSESel) {
            this.surportPSESel = surportPSESel;
            return this;
        }

        public Builder useTermAIPFlg(byte useTermAIPFlg) {
            this.useTermAIPFlg = useTermAIPFlg;
            return this;
        }

        public Builder termAIP(byte[] termAIP) {
            int minLen = Math.min(termAIP.length, this.termAIP.length);
            System.arraycopy(termAIP, 0, this.termAIP, 0, minLen);
            return this;
        }

        public Builder bypassAllFlg(byte bypassAllFlg) {
            this.bypassAllFlg = bypassAllFlg;
            return this;
        }

        public Builder bypassPin(byte bypassPin) {
            this.bypassPin = bypassPin;
            return this;
        }

        public Builder batchCapture(byte batchCapture) {
            this.batchCapture = batchCapture;
            return this;
        }

        public Builder ectSiFlg(byte ectSiFlg) {
            this.ectSiFlg = ectSiFlg;
            return this;
        }

        public Builder ectSiVal(byte ectSiVal) {
            this.ectSiVal = ectSiVal;
            return this;
        }

        public Builder ectTlFlg(byte ectTlFlg) {
            this.ectTlFlg = ectTlFlg;
            return this;
        }

        public Builder ectTlVal(byte[] ectTlVal) {
            int minLen = Math.min(ectTlVal.length, this.ectTlVal.length);
            System.arraycopy(ectTlVal, 0, this.ectTlVal, 0, minLen);
            return this;
        }

        public Builder capability(byte[] capability) {
            int minLen = Math.min(capability.length, this.capability.length);
            System.arraycopy(capability, 0, this.capability, 0, minLen);
            return this;
        }

        public Builder addCapability(byte[] addCapability) {
            int minLen = Math.min(addCapability.length, this.addCapability.length);
            System.arraycopy(addCapability, 0, this.addCapability, 0, minLen);
            return this;
        }

        public Builder scriptMode(byte scriptMode) {
            this.scriptMode = scriptMode;
            return this;
        }

        public Builder adviceFlag(byte adviceFlag) {
            this.adviceFlag = adviceFlag;
            return this;
        }

        public Builder isSupportSM(byte isSupportSM) {
            this.isSupportSM = isSupportSM;
            return this;
        }

        public Builder isSupportTransLog(byte isSupportTransLog) {
            this.isSupportTransLog = isSupportTransLog;
            return this;
        }

        public Builder isSupportMultiLang(byte isSupportMultiLang) {
            this.isSupportMultiLang = isSupportMultiLang;
            return this;
        }

        public Builder isSupportExceptFile(byte isSupportExceptFile) {
            this.isSupportExceptFile = isSupportExceptFile;
            return this;
        }

        public Builder isSupportAccountSelect(byte isSupportAccountSelect) {
            this.isSupportAccountSelect = isSupportAccountSelect;
            return this;
        }

        public Builder TTQ(byte[] TTQ) {
            int minLen = Math.min(TTQ.length, this.TTQ.length);
            System.arraycopy(TTQ, 0, this.TTQ, 0, minLen);
            return this;
        }

        public Builder IsReadLogInCard(byte IsReadLogInCard) {
            this.IsReadLogInCard = IsReadLogInCard;
            return this;
        }

        public Builder currencyCode(byte[] currencyCode) {
            int minLen = Math.min(currencyCode.length, this.currencyCode.length);
            System.arraycopy(currencyCode, 0, this.currencyCode, 0, minLen);
            return this;
        }

        public Builder currencyExp(byte currencyExp) {
            this.currencyExp = currencyExp;
            return this;
        }

        public Builder accountType(byte accountType) {
            this.accountType = accountType;
            return this;
        }

        public Emv_TermParam build() {
            return new Emv_TermParam(this);
        }
    }
}
