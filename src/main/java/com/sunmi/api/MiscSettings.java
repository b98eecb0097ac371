package com.sunmi.api;

import android.os.IBinder;
import android.os.SystemClock;

import com.sunmi.aidl.ISunmiSpManager;

import java.lang.reflect.Method;

/**
 * miscellaneous parameters settings
 */
public class MiscSettings {

    /**
     * get the instance of ISunmiSpManager
     *
     * @return SpManager
     */
    public static ISunmiSpManager getSpManager() {
        IBinder mService = null;
        ISunmiSpManager mSpManager = null;
        int times = 0;
        // The service is looked up and asInterface tried up to four times, with 100 ms sleeps in
        // between, so a service that registers late is still found; the method returns null if
        // every attempt fails.
        while (times <= 3) {
            try {
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getService = serviceManagerClass.getMethod("getService", String.class);
                // ServiceManager is not public API, so it is reached by reflection; any failure
                // returns null.
                mService = (IBinder) getService.invoke(serviceManagerClass, "SunmiSpManager");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            mSpManager = ISunmiSpManager.Stub.asInterface(mService);
            if (mSpManager != null) {
                break;
            }
            SystemClock.sleep(100);//wait for 100ms
            times++;
        }
        return mSpManager;
    }


}
