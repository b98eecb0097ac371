package com.sunmi.emv.l2.c.listener;

/**
 * Called back by the native layer with DEK data.
 */
public interface EmvDekCallback {
    int onDek(byte[] data);
}
