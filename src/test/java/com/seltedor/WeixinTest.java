/*
 * Plays the WeChat app's side of login, share and pay: a request that the app starts is read back
 * from the intent's extras with sentToWeChat(), and an answer is delivered with answer(), which
 * creates the named entry activity with the response serialized into its intent. Tests then check
 * what reached Lua, the latest toast and that the entry activity finishes. For login and share the
 * answer must carry back the request's state or transaction, so that the answer can be matched to
 * the Lua handle.
 */
package com.seltedor;

import static com.seltedor.TestApp.awaitGL;
import static com.seltedor.TestApp.awaitLua;
import static com.seltedor.TestApp.call;
import static com.seltedor.TestApp.launch;
import static com.seltedor.TestApp.lua;
import static com.seltedor.TestApp.pkg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The WeChat app's answers to login, share and pay. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    /** The request that the app handed to the WeChat app. */
    private static Bundle sentToWeChat() {
        // Takes the next started activity off the recorded list, so each request can be read only
        // once; with none started this gives null and getAction throws.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXAPIFactory.ACTION_SEND_REQ, sent.getAction());
        return sent.getExtras();
    }

    /** The WeChat app opens the entry activity with its answer. */
    private static Activity answer(String entry, BaseResp resp) throws ClassNotFoundException {
        Bundle extras = new Bundle();
        // Serializes the response into extras the same way the request side does, so the entry
        // activity can read it back.
        resp.toBundle(extras);
        Intent intent = new Intent().setClassName(pkg(), pkg() + ".wxapi." + entry).putExtras(extras);
        // create() runs the entry activity's onCreate, where the answer is handled before the
        // activity is returned.
        return Robolectric.buildActivity(TestApp.cls("wxapi." + entry).asSubclass(Activity.class), intent).create().get();
    }

    private static SendAuth.Resp login(int errCode, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        // Fixed code, lang and country, so the JSON sent to Lua can be compared as a whole string.
        resp.code = "0a1b2c";
        resp.lang = "zh_CN";
        resp.country = "CN";
        return resp;
    }

    @Test
    public void loginAnswerReachesTheLuaHandleInItsState() throws Throwable {
        launch();
        // Handle 21 has to travel inside the request's state, because the answer below is built
        // from req.state and not from the number 21.
        call("wxapi.WeixinUtils", "login", 21);
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sentToWeChat());
        assertEquals("snsapi_userinfo", req.scope);

        // Echoing req.state back unchanged is what ties the answer to handle 21.
        Activity entry = answer("WXEntryActivity", login(BaseResp.ErrCode.ERR_OK, req.state));
        awaitLua("release 21");
        assertEquals("[call 21 {\"ErrCode\":0,\"code\":\"0a1b2c\",\"lang\":\"zh_CN\",\"country\":\"CN\"}, release 21]",
                lua().toString());
        assertEquals("微信验证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginWithoutCallbackOrWithErrorOnlyToasts() throws Throwable {
        launch();
        // A state whose key is "handle" rather than "callback" counts as having no callback: the
        // activity still finishes but nothing reaches Lua.
        assertTrue(answer("WXEntryActivity", login(BaseResp.ErrCode.ERR_OK, "{\"handle\":21}")).isFinishing());
        assertTrue(answer("WXEntryActivity", login(BaseResp.ErrCode.ERR_USER_CANCEL, "{\"callback\":21}")).isFinishing());
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        answer("WXEntryActivity", login(BaseResp.ErrCode.ERR_AUTH_DENIED, "{\"callback\":21}"));
        // The error toast carries the numeric code, -4 for ERR_AUTH_DENIED.
        assertEquals("微信：-4,认证被否决", ShadowToast.getTextOfLatestToast());
        // Lets any GL work that might have been queued run before checking that Lua got nothing.
        awaitGL();
        assertEquals("[]", lua().toString());
    }

    @Test
    public void shareAnswerReachesTheStoredHandleOnce() throws Throwable {
        launch();
        call("wxapi.WeixinUtils", "shareWebpage",
                "{\"title\":\"来打一局\",\"content\":\"房间 1024\",\"target_url\":\"http://localhost/room/1024\"}", 22);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sentToWeChat());
        assertEquals("来打一局", req.message.title);
        assertEquals("房间 1024", req.message.description);
        assertEquals("http://localhost/room/1024", req.message.mediaObject.webpageUrl);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // Reusing the request's transaction is how the answer finds the stored handle 22.
        resp.transaction = req.transaction;
        resp.openId = "o-42";
        assertTrue(answer("WXEntryActivity", resp).isFinishing());
        // A second identical answer must not call Lua again, because the handle was released after
        // the first.
        answer("WXEntryActivity", resp);
        awaitGL();
        assertEquals("[call 22 {\"errCode\":0,\"openId\":\"o-42\",\"transaction\":\"" + req.transaction + "\"}, release 22]",
                lua().toString());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payResultIsShownOnlyForFastPay() throws Throwable {
        launch();
        PayResp resp = new PayResp();
        resp.extData = "FastPay";
        assertTrue(answer("WXPayEntryActivity", resp).isFinishing());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer("WXPayEntryActivity", resp);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so that the null check below sees only this answer.
        ShadowToast.reset();
        resp.extData = "OtherPay";
        // Even with errCode still ERR_USER_CANCEL from above, any extData other than "FastPay"
        // shows no toast, yet the activity still finishes.
        assertTrue(answer("WXPayEntryActivity", resp).isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
