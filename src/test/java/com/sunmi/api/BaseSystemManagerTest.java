/*
 * Robolectric tests that drive the BaseSystemManager singleton through its time, parameter,
 * random-number, key, battery, shared-library and AP-config calls. Each test reads a value back
 * after setting it and uses Expect.code to assert the exact error code for rejected input. The
 * codes the tests expect are -20003 for arguments that fail range checks, -1008 for values the
 * device refuses, and -1000 for deleting or installing files that are not there.
 */
package com.sunmi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunmi.api.bean.SystemTime;
import com.sunmi.api.bean.VolInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseSystemManagerTest {
    private final BaseSystemManager sys = BaseSystemManager.getInstance();

    @Test
    public void timeIsReadBackAsSet() throws Exception {
        // Sets a time, then checks each field when it is read back.
        sys.setTime(new SystemTime((short) 2031, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6));
        SystemTime t = sys.getTime();
        assertEquals(2031, t.getYear());
        assertEquals(2, t.getMon());
        assertEquals(3, t.getDay());
        assertEquals(4, t.getHour());
        assertEquals(5, t.getMin());
        // The clock may have moved on between the set and the get, so the seconds field may be up
        // to two seconds later.
        assertTrue(t.getSec() >= 6 && t.getSec() <= 8);
        // Hour 25 fails the range check and is refused with -20003.
        Expect.code(-20003, () -> sys.setTime(new SystemTime((short) 2031, (short) 2, (short) 3, (short) 25, (short) 0, (short) 0)));
        // Feb 30 passes the Java range checks; the device refuses it.
        Expect.code(-1008, () -> sys.setTime(new SystemTime((short) 2031, (short) 2, (short) 30, (short) 0, (short) 0, (short) 0)));
    }

    @Test
    public void parameters() throws Exception {
        sys.beep(2700, 100);
        // The value set under parameter "SN" is what getSN returns.
        sys.setParam("SN", "T1000");
        assertEquals("T1000", sys.getSN());
        assertFalse(sys.getCSN().isEmpty());
        assertFalse(sys.getTUSN().isEmpty());
        assertFalse(sys.getSDKVersion().isEmpty());
        sys.setSecMode("1");
        sys.setPCDParamA("0A");
        sys.setPCDParamB("0B");
        sys.setPCDParamC("0C");
        assertEquals("1", sys.getSecMode());
        // One concatenated assertion checks all three PCD parameters.
        assertEquals("0A0B0C", sys.getPCDParamA() + sys.getPCDParamB() + sys.getPCDParamC());
        // An empty name or an empty value is refused with -20003, and an unknown name with -1008.
        Expect.code(-20003, () -> sys.getParam(""));
        Expect.code(-20003, () -> sys.setParam("SN", ""));
        Expect.code(-1008, () -> sys.getParam("NO_SUCH_PARAM"));
    }

    @Test
    public void randomKeysAndBattery() throws Exception {
        byte[] a = sys.getRandom(256);
        assertEquals(256, a.length);
        // Two independent 256-byte draws being equal is so unlikely that inequality is asserted.
        assertFalse(Arrays.equals(a, sys.getRandom(256)));
        // A request for zero random bytes is refused.
        Expect.code(-20003, () -> sys.getRandom(0));
        sys.sysPutKey((byte) 0x0D);
        VolInfo v = sys.getRtcBatVol();
        assertTrue(v.getVol() > 0);
        // The length reported with the battery voltage is expected to be 3.
        assertEquals(3, v.getmReslen());
    }

    @Test
    public void shareLibsAndApConfig() throws Exception {
        // A temporary file provides a path that exists to install from and to pass to updateAPCfg.
        File lib = File.createTempFile("libshare", ".so");
        lib.deleteOnExit();
        sys.installShareLib(lib.getPath());
        // Delete takes only the file name, while install takes the full path.
        sys.deleteShareLib(lib.getName());
        // Deleting the same name a second time fails with -1000, as does installing from a path
        // that does not exist.
        Expect.code(-1000, () -> sys.deleteShareLib(lib.getName()));
        Expect.code(-1000, () -> sys.installShareLib(lib.getPath() + ".missing"));
        sys.updateAPCfg(lib.getPath());
        Expect.code(-1000, () -> sys.updateAPCfg(lib.getPath() + ".missing"));
    }
}
