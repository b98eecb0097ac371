// Stand-in for the payment SDK class sunmi.paylib.SunmiPayKernel (the host's service handles).
package sunmi.paylib;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

/**
 * Holds the service handles the host has connected; a handle stays null until the host sets it.
 */
public class SunmiPayKernel {

    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    public SecurityOptV2 mSecurityOptV2;

    private SunmiPayKernel() {
    }

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }
}
