/*
 * Hosts the game in a Cocos2d-x activity: a static initializer loads the native libraries,
 * onCreate sets up the SDK helpers and last publishes itself in instance, and every static method
 * reaches the live activity through that field. On each resume, getUri reads a view intent with
 * this app's scheme and keeps its game, roomid and extend parameters. If a Lua callback is
 * registered, it passes them as JSON on the GL thread. A battery receiver, registered on resume
 * and dropped on pause, keeps the fields the battery getters read. A WebView overlay is created,
 * placed, loaded and destroyed by work posted to the UI thread.
 */
package com.seltedor.glpaohuzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alipay.sdk.pay.AlipayUtils;
import com.seltedor.glpaohuzi.wxapi.WeixinUtils;
import com.tencent.TencentUtils;
import com.tencent.tauth.Tencent;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.io.File;
import java.security.Security;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONException;
import org.json.JSONObject;

public class Glzp extends Cocos2dxActivity {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    /**
     * Set as the last step of onCreate. Every static method dereferences it, so a call made before
     * then throws NullPointerException.
     */
    static public Glzp instance = null;

    static {
        // Runs once when the class is initialised, so both native libraries are loaded before any
        // instance exists.
        System.loadLibrary("YvImSdk");
        System.loadLibrary("game");
    }

    private WebView _webView = null;
    private RelativeLayout _webLayout = null;
    private String _uriGame;
    private String _uriRoomId;
    private String _uriExtend;
    /**
     * Lua function handle for link notifications; -1 means none has been registered through
     * addOpenUrlCallback.
     */
    private int _uriCallback = -1;

    /**
     * Parses the current intent's deep link into the three _uri fields. It reads only an
     * ACTION_VIEW intent whose data uses the scheme below, compared ignoring case. Any other
     * intent leaves all three null, so the getters return empty strings.
     */
    private void getUri() throws JSONException {
        System.out.println("===============>>>>>>>>>>>>>>>>>>>>> getUri");

        // Cleared first on every call, so values from an earlier link do not survive a resume that
        // carried none.
        _uriGame = null;
        _uriRoomId = null;
        _uriExtend = null;

        Intent i_getvalue = getIntent();
        String action = i_getvalue.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = i_getvalue.getData();
            if (uri != null) {
                if (!uri.getScheme().equalsIgnoreCase("comlkgameglpaohuzi")) return;
                // Dropping the data from the stored intent means the next onResume, after an
                // ordinary pause, finds no URI and does not report the same link twice.
                i_getvalue.setData(null);

                _uriGame = uri.getQueryParameter("game");
                _uriRoomId = uri.getQueryParameter("roomid");
                _uriExtend = uri.getQueryParameter("extend");

                if (_uriGame != null) {
                    System.out.println("========>>>>>>>>>> _uriGame = " + _uriGame);
                }

                if (_uriRoomId != null) {
                    System.out.println("========>>>>>>>>>> _uriRoomId = " + _uriRoomId);
                }

                if (_uriExtend != null) {
                    System.out.println("========>>>>>>>>>> _uriExtend = " + _uriExtend);
                }

                if (_uriCallback != -1) {
                    JSONObject json = new JSONObject();
                    if (_uriGame != null)
                        json.put("game", getUriName());
                    if (_uriRoomId != null)
                        json.put("roomid", getUriRoomId());
                    if (_uriExtend != null)
                        json.put("extend", getUriExtend());

                    // onResume runs on the UI thread; Lua runs on the GL thread.
                    final int callback = _uriCallback;
                    // Both values are fixed now, so a later link or addOpenUrlCallback cannot
                    // change what this queued call delivers.
                    final String link = json.toString();
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, link);
                        }
                    });
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A zero TTL turns off the JVM's caching of both successful and failed DNS lookups, so
        // every resolution queries again.
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");

        // 初始化亚源语音
        YvLoginInit.initApplicationOnCreate(getApplication(), "YOUR_YUNVA_APP_ID");

        CrashHandler ch = CrashHandler.getInstance();
        ch.init(getApplicationContext());

        // 高德GPS定位
        AmapManager.getInstance().init(this);
        ToolUtils.getInstance().init(this);
        // 支付宝支付
        AlipayUtils.getInstance().init(this);
        // 微信分享
        WeixinUtils.getInstance().init(this);
        // 腾讯
        TencentUtils.init(this);
        PSNative.init(this);
        PSNetwork.init(this);
        initBattery();
        // Assigned only after the helpers are initialised, so the static entry points cannot reach
        // a half-set-up activity.
        instance = this;
    }

    @Override
    protected void onResume() {
        // getUri runs before super.onResume. A JSONException from building the payload is only
        // printed, and the resume continues.
        try {
            getUri();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onResume();

        // Registers the battery receiver again after onPause removed it. Because the battery
        // broadcast is sticky, the fields are refreshed at once.
        initBattery();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(batteryReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the onResume that follows read the new link through
        // getIntent; without it, getUri would see the launch intent again.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the Tencent SDK, with TencentUtils.getInstance()
        // as the listener that receives it.
        Tencent.onActivityResultData(requestCode, resultCode, data, TencentUtils.getInstance());
    }

    /**
     * A fraction from 0 to 1, and 0.0 until the first battery broadcast arrives. batteryState
     * stays -1 until then, which getBatteryState reports as unknown.
     */
    public float batteryLevel = 0.0f;
    public int batteryState = -1;
    private BroadcastReceiver batteryReceiver;

    private void initBattery()
    {
        // One receiver for the activity's life: onPause's unregister then leaves none registered.
        if (batteryReceiver == null)
        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    // Float division of level by scale: level 45 and scale 100 give 0.45. A
                    // missing scale extra counts as 100.
                    batteryLevel = (float)level / scale;
                    batteryState = intent.getIntExtra("status", -1);
                }
            }

        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * On the UI thread, lazily adds a full-screen RelativeLayout over the content with one WebView
     * inside it. It then places the view by its left and top margins and a fixed size in pixels.
     * Later calls reuse both, and only move, resize and re-apply the settings.
     */
    public void initViewSize(final int x, final int y, final int width, final int height)
    {
        runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        if (_webLayout == null)
                        {
                            _webLayout = new RelativeLayout(instance);
                            instance.addContentView(_webLayout,
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                            ViewGroup.LayoutParams.FILL_PARENT));

                        }

                        if (_webView == null) {

                            _webView = new WebView(instance);
                            _webLayout.addView(_webView);
                        }

                        // The cast holds because addView on a RelativeLayout gives the child
                        // RelativeLayout.LayoutParams.
                        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) _webView
                                .getLayoutParams();
                        linearParams.leftMargin = x;
                        linearParams.topMargin = y;
                        linearParams.width = width;
                        linearParams.height = height;

                        _webView.setLayoutParams(linearParams);

                        _webView.setBackgroundColor(Color.WHITE);
                        _webView.getSettings().setCacheMode(
                                WebSettings.LOAD_NO_CACHE);
                        _webView.getSettings().setAppCacheEnabled(false);
                        _webView.getSettings().setJavaScriptEnabled(true);
                        CookieManager.getInstance().setAcceptCookie(true);

                        _webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view,
                                                                    String url) {
                                // Returning false lets the WebView itself load each link clicked
                                // inside it, rather than handing the link to another app.
                                return false;
                            }

                        });
                    }

                });
    }

    /**
     * runOnUiThread queues work from other threads in order, so an initViewSize issued first
     * creates the view this call loads into. With no view, it does nothing.
     */
    public void openURL(final String url) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_webView != null) {

                    _webView.loadUrl(url);
                }
            }
        });
    }

    public void destroyWebView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_webView != null) {

                    // The layout stays attached and is reused. Only the WebView is removed,
                    // destroyed and nulled, so the next initViewSize builds a fresh one.
                    _webLayout.removeView(_webView);
                    _webView.destroy();
                    _webView = null;
                }
            }
        });
    }

    public static void displayWebView(int x, int y, int width, int height) {
        instance.initViewSize(x, y, width, height);
    }

    public static void updateURL(String url) {
        instance.openURL(url);
    }

    public static void removeWebView() {
        instance.destroyWebView();
    }

    /**
     * Starts a view intent for the file with the APK MIME type. Any exception is printed and
     * swallowed, so the caller gets no sign of failure.
     */
    public static void installPackage(String fileUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(fileUrl)),
                    "application/vnd.android.package-archive");
            instance.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float getBatteryLevel() {
        // Returns the last fraction stored by the activity's receiver; it does not read the system
        // afresh.
        return instance.batteryLevel;
    }

    public static String getBatteryState() {
        String state = "UnKnow";
        // A status not listed below maps to "UnKnow".
        if (instance.batteryState == BatteryManager.BATTERY_STATUS_CHARGING) {
            state = "Charging";
        } else if (instance.batteryState == BatteryManager.BATTERY_STATUS_FULL)
        {
            state = "Full";
        } else if (instance.batteryState == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || instance.batteryState == BatteryManager.BATTERY_STATUS_DISCHARGING)
        {
            // NOT_CHARGING and DISCHARGING both count as unplugged.
            state = "Unplugged";
        }
        return state;
    }

    /* --------------注册处理Scheme开始-------START---- */
    public static void addOpenUrlCallback(int callback) {
        // getUri uses the stored handle on every later resume that brings a link.
        instance._uriCallback = callback;
    }

    public static String getUriName() {
        // Each getter returns an empty string rather than null when the last resume carried no
        // such parameter.
        return instance._uriGame != null ? instance._uriGame : "";
    }

    public static String getUriRoomId() {
        return instance._uriRoomId != null ? instance._uriRoomId : "";
    }

    public static String getUriExtend() {
        return instance._uriExtend != null ? instance._uriExtend : "";
    }

    /* --------------注册处理Scheme结束-------END---- */

}
