// Stand-in for the payment SDK interface com.sunmi.pay.hardware.aidlv2.system.BasicOptV2 (the host's system-parameter service).
package com.sunmi.pay.hardware.aidlv2.system;

import android.os.RemoteException;

public interface BasicOptV2 {
    String getSysParam(String key) throws RemoteException;

    int setSysParam(String key, String value) throws RemoteException;
}
