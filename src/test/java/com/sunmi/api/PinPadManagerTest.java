/*
 * Checks that PinPadManager.setRemainTime reaches the pin pad service registered as SunmiSpManager
 * in Robolectric's ServiceManager, and that it fails with -31001 when that service is unavailable.
 */
package com.sunmi.api;

import static org.junit.Assert.assertEquals;

import com.sunmi.aidl.ISunmiSpManager;
import com.sunmi.stub.device.SpManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PinPadManagerTest {

    @Test
    public void setRemainTimeReachesTheService() throws Exception {
        SpManagerService service = new SpManagerService();
        // Registering the stub under the name that PinPadManager looks up makes the call land on
        // it.
        ShadowServiceManager.addBinderService("SunmiSpManager", ISunmiSpManager.class, service);
        PinPadManager.setRemainTime(30);
        // The stub records the value it received, which shows the call arrived unchanged.
        assertEquals(30, service.getRemainTime());
    }

    @Test
    public void noService() {
        // A service added in another test stays in ServiceManager; this hides it.
        ShadowServiceManager.setServiceAvailability("SunmiSpManager", false);
        Expect.code(-31001, () -> PinPadManager.setRemainTime(30));
    }
}
