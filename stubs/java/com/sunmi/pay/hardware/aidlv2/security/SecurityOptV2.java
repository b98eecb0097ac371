// Stand-in for the payment SDK interface com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2 (the host's key and crypto service).
package com.sunmi.pay.hardware.aidlv2.security;

import android.os.RemoteException;

/**
 * Each call returns a negative code on error.
 */
public interface SecurityOptV2 {
    int dataEncrypt(int keyIndex, byte[] dataIn, int encryptMode, byte[] iv, byte[] dataOut) throws RemoteException;

    int dataEncryptDukpt(int keyIndex, byte[] dataIn, int encryptMode, byte[] iv, byte[] dataOut) throws RemoteException;

    int rsaEncryptOrDecryptData(int keyIndex, int paddingMode, byte[] dataIn, byte[] dataOut) throws RemoteException;
}
