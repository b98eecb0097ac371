/*
 * Tests that Basicl2Splitter wraps a host BasicOptV2. Setting "Reserved" both stores the JSON
 * through PreferencesUtil and forwards it to the host, while other keys go only to the host. Reads
 * come from the host, and a RemoteException thrown by the host reaches the caller unchanged.
 */
package com.sunmi.emv.l2.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.RemoteException;

import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.ContextUtil;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Basicl2SplitterTest {

    /** The host's own system-parameter object: what was set is what is read. */
    static class HostBasicOpt implements BasicOptV2 {
        /**
         * A key that was never set reads as null.
         */
        final Map<String, String> params = new HashMap<>();

        @Override
        public String getSysParam(String key) {
            return params.get(key);
        }

        @Override
        public int setSysParam(String key, String value) {
            params.put(key, value);
            return 0;
        }
    }

    @Test
    public void reservedJsonIsStoredAndStillForwarded() throws Exception {
        // PreferencesUtil opens its file through this context, so init must come first.
        ContextUtil.init(RuntimeEnvironment.getApplication());
        HostBasicOpt host = new HostBasicOpt();
        BasicOptV2 opt = Basicl2Splitter.getInstance(host);
        String json = "{\"maxInputPinTime\":90,\"defCandidateNum\":\"1\",\"isolateM1AndCPU\":false}";
        // The set returns the host's 0, and the get returns what the host stored.
        assertEquals(0, opt.setSysParam("Reserved", json));
        assertEquals(json, opt.getSysParam("Reserved"));
        // 90 is a JSON number, so the default 60 is not used.
        assertEquals(90, (int) PreferencesUtil.getSystemReservedConfig("maxInputPinTime", Integer.class, 60));
        // "1" is numeric text and parses to 1.
        assertEquals(1, (int) PreferencesUtil.getSystemReservedConfig("defCandidateNum", Integer.class, -1));
        // A real JSON false is returned instead of the default true.
        assertFalse(PreferencesUtil.getSystemReservedConfig("isolateM1AndCPU", Boolean.class, true));
        // A key missing from the JSON gives the default.
        assertEquals(60, (int) PreferencesUtil.getSystemReservedConfig("maxOnlineTime", Integer.class, 60));

        // Other keys only reach the host; a Reserved value that is not JSON gives the defaults.
        opt.setSysParam("Other", "{\"maxInputPinTime\":5}");
        // The stored value is still 90 because "Other" was not written to preferences.
        assertEquals(90, (int) PreferencesUtil.getSystemReservedConfig("maxInputPinTime", Integer.class, 60));
        opt.setSysParam("Reserved", "not json");
        // Invalid text replaces the stored Reserved JSON, so parsing fails and every lookup gives
        // its default, while the host still holds the text.
        assertEquals(60, (int) PreferencesUtil.getSystemReservedConfig("maxInputPinTime", Integer.class, 60));
        assertEquals("not json", host.getSysParam("Reserved"));

        // A host that fails throws its own RemoteException to the caller.
        BasicOptV2 failing = Basicl2Splitter.getInstance((BasicOptV2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BasicOptV2.class}, (p, m, a) -> {
                    throw new RemoteException("host died");
                }));
        assertThrows(RemoteException.class, () -> failing.getSysParam("SN"));
    }
}
