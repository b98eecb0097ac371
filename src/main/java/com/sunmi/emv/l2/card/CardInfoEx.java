package com.sunmi.emv.l2.card;

/**
 * Card data parsed from the tracks or read from the card.
 */
public class CardInfoEx {
    public String cardNo;
    public String expireDate;
    public String serviceCode;
    public String track1;
    public String track2;
    public String track3;
    public String pan;
    public String name;
    public int cardType;
    public String uuid;
    public String atr;
    public boolean isCardSerialNo;
    public String cardSerialNo;
}
