package com.seltedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app under test is the one whose manifest this surefire execution runs with. Its Lua-facing
 * statics are called by class and method name, as the engine's Lua bridge does.
 */
final class TestApp {
    private TestApp() {
    }

    static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(pkg() + "." + name);
    }

    static Object call(String className, String method, Object... args) throws Throwable {
        for (Method m : cls(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Calls as Lua does, on the game's GL thread, and waits for the call: what it queued there before has run. */
    static Object callOnGL(String className, String method, Object... args) throws Throwable {
        CompletableFuture<Object> done = new CompletableFuture<>();
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(() -> {
            try {
                done.complete(className == null ? null : call(className, method, args));
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            return done.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /** Waits until the GL thread has run all that was queued on it. */
    static void awaitGL() throws Throwable {
        callOnGL(null, null);
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg());
    }

    /** Launches the activity that the intent names, created, started and resumed. */
    static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // CrashHandler keeps the handler it replaces; without one, an uncaught exception ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    static Activity launch() throws ClassNotFoundException {
        return launch(launcherIntent()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached Lua, one "call ID VALUE" or "release ID" a line. */
    static List<String> lua() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Lets time pass until Lua got a line that starts with prefix, for at most 10 s (200 s on the looper clock). */
    static String awaitLua(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (String line : lua()) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Lua got no " + prefix + " in " + lua());
    }
}
