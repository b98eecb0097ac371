/*
 * Holds the voltage, speed, PPS, card-standard and T1 settings for activating an IC card and packs
 * them into one integer control code. Values are set through the nested Builder, and build()
 * copies them into a new instance that has no setters, so they stay fixed afterwards. getCtrlCode
 * then ORs them into fixed bit positions.
 */
package com.sunmi.api.bean;

/**
 *  IC卡激活参数实体
 */
public final class ActiveCtrl {

    private ActiveCtrl(Builder builder) {
        mVcc = builder.vcc;
        mSpd = builder.spd;
        mPps = builder.pps;
        mIcc = builder.icc;
        mProtocolSelect = builder.protocolSelect;
    }

    public static final byte VCC_3000mV         = 0x00;
    public static final byte VCC_1800mV         = 0x01;
    public static final byte VCC_5000mV         = 0x02;
    public static final byte SPD_1X             = 0x00;
    public static final byte SPD_4X             = 0x01;
    public static final byte PPS_UNSUPPORT      = 0x00;
    public static final byte PPS_SUPPORT        = 0x01;
    public static final byte ICC_ISO            = 0x00;
    public static final byte ICC_EMV            = 0x01;
    public static final byte T1_UNSUPPORT       = 0x00;
    public static final byte T1_SUPPORT         = 0x01;

    private byte mVcc;
    private byte mSpd;
    private byte mPps;
    private byte mIcc;
    private byte mProtocolSelect;

    public int getCtrlCode() {
        // Bit layout: vcc in bits 0-1, spd in bit 2, pps in bit 3, icc in bit 4, protocolSelect in
        // bit 5. The fields do not overlap only while each stays within its constants. Example:
        // VCC_1800mV, SPD_4X, PPS_SUPPORT, ICC_EMV and T1_SUPPORT give 1|4|8|16|32 = 61 (0x3D).
        return (mVcc | (mSpd << 2) | (mPps << 3) | (mIcc << 4) | (mProtocolSelect << 5));
    }

    /**
     * Any field not set stays 0, so a bare new Builder().build() means 3000 mV, 1x speed, no PPS,
     * ISO and no T1, with control code 0.
     */
    public static class Builder {
        private byte vcc;
        private byte spd;
        private byte pps;
        private byte icc;
        private byte protocolSelect;

        public Builder vcc(byte vcc) {
            this.vcc = vcc;
            return this;
        }

        public Builder spd(byte spd) {
            this.spd = spd;
            return this;
        }

        public Builder pps(byte pps) {
            this.pps = pps;
            return this;
        }

        public Builder icc(byte icc) {
            this.icc = icc;
            return this;
        }

        public Builder protocolSelect(byte protocolSelect) {
            this.protocolSelect = protocolSelect;
            return this;
        }
        public ActiveCtrl build() {
            return new ActiveCtrl(this);
        }
    }

}
