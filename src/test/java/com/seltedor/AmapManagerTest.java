package com.seltedor;

import static com.seltedor.TestApp.awaitLua;
import static com.seltedor.TestApp.call;
import static com.seltedor.TestApp.callOnGL;
import static com.seltedor.TestApp.launch;
import static com.seltedor.TestApp.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One location fix to Lua, from the real AMap client. */
@RunWith(RobolectricTestRunner.class)
public class AmapManagerTest {
    private static Object client() throws Throwable {
        return TestApp.cls("AmapManager").getField("mLocationClient").get(call("AmapManager", "getInstance"));
    }

    @Test
    public void devicePosReachesLuaOnceUntilStopped() throws Throwable {
        launch();
        // granted at install, as Android does for this target SDK
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        try {
            callOnGL("AmapManager", "getDevicePos", 11);
            Object running = client();
            assertNotNull(running);
            // A second request while one is running is ignored, its callback released.
            callOnGL("AmapManager", "getDevicePos", 12);
            assertSame(running, client());

            String fix = awaitLua("call 11 ");
            // This machine has no cell, Wi-Fi or AMap server, so the fix fails and says why.
            assertTrue(fix, fix.startsWith("call 11 {\"result\":\"failed\", \"err\":\"location Error, ErrCode:"));
            awaitLua("release 11");
            assertEquals("[release 12, " + fix + ", release 11]", lua().toString());
            assertSame(running, client());
        } finally {
            call("AmapManager", "stopManager");
        }
        assertNull(client());
    }
}
