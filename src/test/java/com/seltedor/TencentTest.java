/*
 * Shares to QQ from the launched game and feeds each result back through the activity's result
 * path as the QQ app would. It checks the extras of an image share and an image-text share, the
 * toast for cancel, error and success, and what reached Lua: a cancel releases the callback
 * without calling it, a later error finds no callback, and a completion calls it once and releases
 * it, so a repeated completion adds nothing.
 */
package com.seltedor;

import static com.seltedor.TestApp.awaitGL;
import static com.seltedor.TestApp.awaitLua;
import static com.seltedor.TestApp.idle;
import static com.seltedor.TestApp.launch;
import static com.seltedor.TestApp.lua;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.TencentUtils;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * QQ share, its result back through Glzp.onActivityResult. One test: TencentUtils keeps the
 * first activity of the process, which is this one.
 */
@RunWith(RobolectricTestRunner.class)
public class TencentTest {
    @Test
    public void shareResultReachesLuaOnlyWhenCompleted() throws Throwable {
        Activity game = launch();
        // Lua callback id 32 waits for this share's result.
        TencentUtils.shareImage("{\"image_url\":\"/sdcard/shot.png\"}", 32);
        // The share activity is started on the main looper, so it runs first.
        idle();
        IntentForResult share = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_SHARE_TO_QQ, share.intent.getAction());
        assertEquals(5, share.intent.getIntExtra("req_type", 0));
        assertEquals("/sdcard/shot.png", share.intent.getStringExtra("imageLocalUrl"));

        // A cancel with no data toasts and releases id 32 without calling it.
        shadowOf(game).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
        // Error code -6 with a detail; the detail is what is toasted.
        shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_DETAIL, "网络错误"));
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        // The cancel released the handle; the error finds none waiting.
        awaitGL();
        assertEquals("[release 32]", lua().toString());

        // A new share's completion reaches Lua once.
        TencentUtils.shareImageText("{\"title\":\"来打一局\",\"content\":\"房间 1024\",\"target_url\":\"http://localhost/room\"}", 31);
        idle();
        share = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1, share.intent.getIntExtra("req_type", 0));
        assertEquals("来打一局", share.intent.getStringExtra("title"));
        assertEquals("房间 1024", share.intent.getStringExtra("summary"));
        assertEquals("http://localhost/room", share.intent.getStringExtra("targetUrl"));
        // A response of ret 0 counts as completed.
        Intent done = new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0}");
        shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK, done);
        // Delivered twice: the second finds no callback, so Lua gets no second call.
        shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK, done);
        awaitLua("release 31");
        awaitGL();
        // Id 31 is called once with an empty value, then released.
        assertEquals("[release 32, call 31 , release 31]", lua().toString());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
