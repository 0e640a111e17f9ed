package com.seltedor;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: launches this execution's app as Android does, from the launcher intent
 * that its manifest declares, through create, start and resume, with the Android log on stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // CrashHandler keeps the handler it replaces; without one, an uncaught exception ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        System.out.println("launcher intent: " + launch);
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();
        System.out.println(pkg + ".Glzp.instance = " + Class.forName(pkg + ".Glzp").getField("instance").get(null));
    }
}
