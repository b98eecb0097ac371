// Stand-in for the terminal's card slot / RF field: the host puts one card in (see SimCard), the
// reader stand-in (ApiJni) and the EMV kernel stand-in read it.
package com.sunmi.stub.device;

/**
 * Public members: insert(card) puts a card in (replacing any other), remove() takes it out and
 * returns it, current() is the card in the slot or null.
 */
public final class CardSlot {
    private static volatile SimCard card;

    private CardSlot() {
        throw new AssertionError("create instance of CardSlot is prohibited");
    }

    public static void insert(SimCard simCard) {
        card = simCard;
    }

    public static SimCard remove() {
        SimCard old = card;
        card = null;
        return old;
    }

    public static SimCard current() {
        return card;
    }
}
