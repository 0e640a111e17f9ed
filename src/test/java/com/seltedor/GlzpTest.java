/*
 * Launches the game activity and checks it through its Lua-facing statics: the startup wiring of
 * instance, CrashHandler and the battery receiver; deep links of each package's own scheme, read
 * by getters and sent to a Lua callback; battery broadcasts turned into a level and a state; the
 * web view placed, loaded and destroyed; and the installer intent for an apk path. Calls go by
 * class and method name through TestApp, so the same tests serve every package.
 */
package com.seltedor;

import static com.seltedor.TestApp.awaitGL;
import static com.seltedor.TestApp.awaitLua;
import static com.seltedor.TestApp.call;
import static com.seltedor.TestApp.idle;
import static com.seltedor.TestApp.launch;
import static com.seltedor.TestApp.lua;
import static com.seltedor.TestApp.pkg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start, deep links, battery, the web view and the installer. */
@RunWith(RobolectricTestRunner.class)
public class GlzpTest {
    /**
     * Each app package answers its own URI scheme; pkg() picks the one of the manifest under test.
     */
    private static final Map<String, String> SCHEMES = Map.of(
            "com.seltedor.czzp", "comlkgameczzp",
            "com.seltedor.glzp", "comlkgameguilinzp",
            "com.seltedor.glpaohuzi", "comlkgameglpaohuzi");

    /**
     * Explicit, aimed at the package's Glzp, so the intent reaches the activity whatever its
     * scheme and the test sees which schemes Glzp accepts.
     */
    private static Intent link(String scheme, String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://open?" + query))
                .setClassName(pkg(), pkg() + ".Glzp");
    }

    @Test
    public void launcherIntentStartsTheGame() throws Throwable {
        // Loopback port 1: only the logged address is checked, nothing is posted during launch.
        System.setProperty("game.errlog.addr", "127.0.0.1:1");
        Activity activity;
        try {
            activity = launch();
        } finally {
            System.clearProperty("game.errlog.addr");
        }

        assertSame(activity, TestApp.cls("Glzp").getField("instance").get(null));
        assertEquals(pkg() + ".CrashHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        assertEquals("====>>>> Java error HOST address: http://127.0.0.1:1/",
                ShadowLog.getLogsForTag("CrashHandler").get(0).msg);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void deepLinkReachesGettersAndLua() throws Throwable {
        String scheme = SCHEMES.get(pkg());
        // No Lua callback is registered yet, so the link's values reach only the getters and Lua
        // gets nothing.
        ActivityController<? extends Activity> game = launch(link(scheme, "game=paohuzi&roomid=1024&extend=x1"));
        assertEquals("paohuzi", call("Glzp", "getUriName"));
        assertEquals("1024", call("Glzp", "getUriRoomId"));
        assertEquals("x1", call("Glzp", "getUriExtend"));
        assertEquals(Collections.emptyList(), lua());

        // Registers Lua callback id 9 for later links.
        call("Glzp", "addOpenUrlCallback", 9);
        // An upper-case scheme is still accepted; on resume, callback 9 gets the query as a JSON
        // object, and a link without extend leaves that getter at "".
        game.pause().newIntent(link(scheme.toUpperCase(), "game=zipai&roomid=7")).resume();
        assertEquals("call 9 {\"game\":\"zipai\",\"roomid\":\"7\"}", awaitLua("call 9"));
        assertEquals("", call("Glzp", "getUriExtend"));

        // A link of another scheme is not taken, and a resume without a link clears the values.
        game.pause().newIntent(link("othergame", "game=a&roomid=1")).resume();
        assertEquals("", call("Glzp", "getUriName"));
        assertEquals("", call("Glzp", "getUriRoomId"));
        // Waits out the GL thread so a call queued for the rejected link would show; Lua still has
        // only the line for id 9.
        awaitGL();
        assertEquals(1, lua().size());
    }

    @Test
    public void batteryBroadcastsSetLevelAndState() throws Throwable {
        launch();
        // Five statuses: NOT_CHARGING and DISCHARGING both read "Unplugged", UNKNOWN reads
        // "UnKnow".
        int[] statuses = {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_UNKNOWN};
        String[] states = {"Charging", "Full", "Unplugged", "Unplugged", "UnKnow"};
        // Before any broadcast the state already reads "UnKnow".
        assertEquals("UnKnow", call("Glzp", "getBatteryState"));
        for (int i = 0; i < statuses.length; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra("level", 45 + i).putExtra("scale", 200).putExtra("status", statuses[i]));
            // Runs the main looper so the registered receiver handles the broadcast.
            idle();
            // Delta 0: the getter must equal level / scale done in float exactly.
            assertEquals((45 + i) / 200f, (Float) call("Glzp", "getBatteryLevel"), 0f);
            assertEquals(states[i], call("Glzp", "getBatteryState"));
        }
    }

    @Test
    public void webViewIsShownLoadedAndRemoved() throws Throwable {
        Activity activity = launch();
        // Arguments are left, top, width and height, checked below as margins and size.
        call("Glzp", "displayWebView", 10, 20, 300, 200);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view's layout is the last child added to the content view.
        RelativeLayout layout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        WebView web = (WebView) layout.getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // updateURL loads into the same view that displayWebView made.
        call("Glzp", "updateURL", "http://localhost/notice.html");
        assertEquals("http://localhost/notice.html", shadowOf(web).getLastLoadedUrl());

        call("Glzp", "removeWebView");
        assertNull(web.getParent());
        // Removal detaches the view and destroys it.
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void installPackageOpensTheSystemInstaller() throws Throwable {
        launch();
        call("Glzp", "installPackage", "/sdcard/update/game.apk");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file:///sdcard/update/game.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The flag is needed because the application context, not an activity, starts the
        // installer.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
