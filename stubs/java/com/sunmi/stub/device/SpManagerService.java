// Stand-in for the host's SP manager service ("SunmiSpManager"): it keeps the PIN pad's remain time.
package com.sunmi.stub.device;

import com.sunmi.aidl.ISunmiSpManager;

public class SpManagerService extends ISunmiSpManager.Stub {
    private volatile int remainTime = -1;

    @Override
    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    /** The last remain time set, -1 before any. */
    public int getRemainTime() {
        return remainTime;
    }
}
