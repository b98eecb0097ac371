// Stand-in for the payment SDK interface com.sunmi.pay.hardware.aidlv2.emv.EMVDataListenerV2 (the host's DET data callback).
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;

public interface EMVDataListenerV2 {
    void onRequestDETData(byte[] data) throws RemoteException;
}
