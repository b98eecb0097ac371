/*
 * Singleton that, once registered with L2BaseManager, receives DEK data and forwards it to the EMV
 * data listener held by EMVOptHelperV2.
 */
package com.sunmi.emv.l2.emv;

import android.os.RemoteException;

import com.sunmi.api.SingletonManager;
import com.sunmi.emv.l2.c.L2BaseManager;
import com.sunmi.emv.l2.c.listener.EmvDekCallback;
import com.sunmi.pay.hardware.aidlv2.emv.EMVDataListenerV2;

public class EMVController implements EmvDekCallback {

    public static EMVController getInstance() {
        return SingletonManager.getObjectInstance(EMVController.class);
    }

    public void registerEmvDekCallback() {
        L2BaseManager.registerEmvDekCallback(this);
    }

    @Override
    public int onDek(byte[] data) {
        try {
            EMVDataListenerV2 emvDataListenerV2 = EMVOptHelperV2.getEmvDataListener();
            //返回dek密文
            if (emvDataListenerV2 != null) {
                emvDataListenerV2.onRequestDETData(data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
