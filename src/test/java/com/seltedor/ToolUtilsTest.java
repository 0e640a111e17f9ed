/*
 * Exercises the Lua-facing statics of ToolUtils under Robolectric: battery callbacks, toasts, the
 * clipboard, saving pictures to the media store and the external storage path. Each test first
 * calls launch(), then reaches ToolUtils through call or callOnGL and reads what arrived in Lua
 * back from lua() or awaitLua, as lines of the form "call <id> <value>" or "release <id>". The
 * media store tests use gallery() to catch the written image and lastBroadcast() to check the scan
 * request.
 */
package com.seltedor;

import static com.seltedor.TestApp.awaitGL;
import static com.seltedor.TestApp.awaitLua;
import static com.seltedor.TestApp.call;
import static com.seltedor.TestApp.callOnGL;
import static com.seltedor.TestApp.idle;
import static com.seltedor.TestApp.launch;
import static com.seltedor.TestApp.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ToolUtils' Lua-facing statics. */
@RunWith(RobolectricTestRunner.class)
public class ToolUtilsTest {
    // a 1x1 PNG
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    /**
     * Content URI of the image row with id 1, the id that gallery() makes the next insert get, so
     * a save can be matched against it.
     */
    private static final Uri IMAGE = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);

    /**
     * Sends a battery change with scale 100 and status 2 at the given level; idle() follows so the
     * broadcast is handled before the test looks for Lua output.
     */
    private static void battery(int level) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", 100).putExtra("status", 2));
        idle();
    }

    @Test
    public void batteryChangesReachLuaOnlyForTheNewestCallback() throws Throwable {
        // The cast is needed because runOnGLThread below is a Cocos2dxActivity method.
        Cocos2dxActivity game = (Cocos2dxActivity) launch();
        callOnGL("ToolUtils", "onBatteryChanged", 6);
        awaitGL();
        battery(50);
        // With callback 6 registered, a level of 50 must reach Lua as "call 6" followed by a JSON
        // object, of which the line checks only the start.
        String line = awaitLua("call 6 ");
        assertTrue(line, line.startsWith("call 6 {\"level\":50,\"scale\":100,\"health\":2,"));

        // Each call replaces the receiver before it instead of adding to it, also when the GL
        // thread gets to both only after the second.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the GL thread on the latch, so both registrations below are queued before the GL
        // thread runs either of them.
        game.runOnGLThread(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // A Runnable cannot throw InterruptedException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        call("ToolUtils", "onBatteryChanged", 8);
        call("ToolUtils", "onBatteryChanged", 9);
        // Releases the GL thread; awaitGL then lets the queued registrations of 8 and 9 run in
        // order.
        busy.countDown();
        awaitGL();
        battery(49);
        battery(48);
        awaitGL();
        // Worked counts: 6 got only the level 50 call from before, 8 was replaced by 9 before any
        // broadcast, and 9 got one call each for 49 and 48.
        assertEquals(1, lua().stream().filter(l -> l.startsWith("call 6")).count());
        assertEquals(0, lua().stream().filter(l -> l.startsWith("call 8")).count());
        assertEquals(2, lua().stream().filter(l -> l.startsWith("call 9")).count());
    }

    @Test
    public void showTextboxToasts() throws Throwable {
        launch();
        callOnGL("ToolUtils", "showTextbox", "房间已满");
        // The toast is requested from the GL thread, so idle() runs before the latest toast is
        // read.
        idle();
        assertEquals("房间已满", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyTextFillsTheClipboard() throws Throwable {
        launch();
        call("ToolUtils", "copyText", "room 1024");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 1024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Robolectric plays the media store: the next image inserted gets id 1 and is written here. */
    private static ByteArrayOutputStream gallery() {
        ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Makes the save's insert get id 1, so its URI equals IMAGE; the call must come before the
        // save.
        media.setNextDatabaseIdForInserts(1);
        // Whatever the code under test writes to IMAGE lands in the returned stream.
        media.registerOutputStream(IMAGE, image);
        return image;
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // With no broadcast recorded, size() - 1 is -1 and get throws.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void savePicWithDataPutsTheImageInTheGallery() throws Throwable {
        launch();
        ByteArrayOutputStream image = gallery();
        call("ToolUtils", "savePicWithData", PNG, 3);
        awaitLua("release 3");
        // Exactly one call, with an empty value, then the release of handle 3; nothing else
        // reached Lua.
        assertEquals("[call 3 , release 3]", lua().toString());
        assertTrue(image.size() > 0);
        // After writing, the saved image is handed to the media scanner by its content URI.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastBroadcast().getAction());
        assertEquals(IMAGE, lastBroadcast().getData());
    }

    @Test
    public void savePicWithPathAnswersWhetherTheFileWasSaved() throws Throwable {
        launch();
        File pic = File.createTempFile("shot", ".png");
        // Writes the decoded PNG to a real file, so savePicWithPath has a file to read.
        Files.write(pic.toPath(), Base64.decode(PNG, Base64.DEFAULT));
        ByteArrayOutputStream image = gallery();
        call("ToolUtils", "savePicWithPath", pic.getPath(), 4);
        assertEquals("call 4 {\"result\":true}", awaitLua("call 4"));
        assertTrue(image.size() > 0);
        assertEquals(IMAGE, lastBroadcast().getData());

        // A path that does not exist must answer false rather than fail.
        call("ToolUtils", "savePicWithPath", pic.getPath() + ".missing", 5);
        assertEquals("call 5 {\"result\":false}", awaitLua("call 5"));
    }

    @Test
    public void externalStorageDirectoryIsEmptyUnlessMounted() throws Throwable {
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                call("ToolUtils", "getExternalStorageDirectory"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the storage removed the answer is the empty string, not null.
        assertEquals("", call("ToolUtils", "getExternalStorageDirectory"));
    }
}
