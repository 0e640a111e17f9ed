/*
 * Hosts the Cocos2d-x game as its main activity and gives Lua static entry points, which reach the
 * live activity through the instance field set at the end of onCreate. onCreate starts the SDK and
 * helper singletons and registers a battery receiver that keeps batteryLevel and batteryState
 * current while it is registered, between resume and pause. On each resume, getUri reads a
 * custom-scheme VIEW link from the current intent, which onNewIntent replaces, and passes the
 * link's query values as JSON to a Lua callback if one was registered. A WebView can be laid over
 * the game, pointed at URLs and destroyed, with each step posted to the UI thread.
 */
package com.seltedor.glzp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alipay.sdk.pay.AlipayUtils;
import com.seltedor.glzp.wxapi.WeixinUtils;
import com.tencent.TencentUtils;
import com.tencent.tauth.Tencent;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONException;
import org.json.JSONObject;

public class Glzp extends Cocos2dxActivity{
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";

    /**
     * The live activity, read by every static method below; it is null until onCreate finishes, so
     * Lua must not call them earlier.
     */
    public static Glzp instance = null;
    private BroadcastReceiver batteryReceiver;
    private RelativeLayout _webLayout;
	private WebView _webView;
    /**
     * Charge as a fraction, level divided by scale: level 45 of scale 100 gives 0.45. It stays 0
     * until the first battery broadcast.
     */
    public float batteryLevel = 0.0f;
    /**
     * Raw BatteryManager status code from the last broadcast, or -1 before any; getBatteryState
     * maps it to a word.
     */
    public int batteryState = -1;

    static {
        // Both libraries load when the class initializes, so their native code is in place before
        // the activity is created.
        System.loadLibrary("YvImSdk");
        System.loadLibrary("game");
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // 设置Java获取网络地址的缓存时间为0秒
        java.security.Security.setProperty("networkaddress.cache.ttl", "0");
        // Failed lookups are not cached either, so a host that failed once is looked up again on
        // the next try.
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
        YvLoginInit.initApplicationOnCreate(this.getApplication(), "YOUR_YUNVA_APP_ID");
        CrashHandler ch = CrashHandler.getInstance();
        ch.init(this.getApplicationContext());
        
        //高德地图
        AmapManager.getInstance().init(this);
        ToolUtils.getInstance().init(this);
        //支付宝
        AlipayUtils.getInstance().init(this);
        //微信
        WeixinUtils.getInstance().init(this);
        //QQ
        TencentUtils.init(this);
        PSNative.init(this);
        PSNetwork.init(this);
        initBattery();
        // Set last, so the static entry points see the activity only after every helper above has
        // been initialized.
        instance = this;
    }

    /**
     * Query values from the last matching link; null when that parameter was absent.
     */
    private String _uriGame;
    private String _uriRoomId;
    private String _uriExtend;
    /**
     * Lua function id from addOpenUrlCallback; -1 means none, and then the link is only available
     * through the getUri* getters.
     */
    private int _uriCallback = -1;

    /**
     * Runs on every resume and acts only on an ACTION_VIEW intent whose URI scheme matches,
     * compared without case.
     */
    private void getUri() throws JSONException{
        System.out.println("===============>>>>>>>>>>>>>>>>>>>>> getUri");
        // Reset first, so after any later resume without a new link the getters return empty
        // strings.
        _uriGame = null;
        _uriRoomId = null;
        _uriExtend = null;
        Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction(); 
		if(Intent.ACTION_VIEW.equals(action))
		{ 
		    Uri uri = i_getvalue.getData();
			if(uri != null)
			{ 
				String scheme=uri.getScheme();
				if(scheme.equalsIgnoreCase("comlkgameguilinzp")){

					// Clearing the data means the next onResume, which calls getUri again on the
					// same intent, finds no link and does not deliver it twice.
					i_getvalue.setData(null);
					_uriGame = uri.getQueryParameter("game");
					_uriRoomId = uri.getQueryParameter("roomid");
                    _uriExtend = uri.getQueryParameter("extend");
                    if (_uriGame != null){
                        System.out.println("========>>>>>>>>>> _uriGame = " + _uriGame);
                    }
                    if (_uriRoomId != null){
                        System.out.println("========>>>>>>>>>> _uriRoomId = " + _uriRoomId);
                    }
                    if (_uriExtend != null){
                        System.out.println("========>>>>>>>>>> _uriExtend = " + _uriExtend);
                    }

                    // Only keys whose parameter was present go into the JSON: a link with only
                    // roomid=12 sends {"roomid":"12"}.
                    if (_uriCallback != -1){
                        JSONObject json = new JSONObject();
                        if (_uriGame != null){
                            json.put("game", getUriName());
                        }
                        if (_uriRoomId != null){
                            json.put("roomid", getUriRoomId());
                        }
                        if (_uriExtend != null){
                            json.put("extend", getUriExtend());
                        }
                        // onResume runs on the UI thread; Lua runs on the GL thread.
                        final int callback = _uriCallback;
                        final String link = json.toString();
                        runOnGLThread(new Runnable() {
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, link);
                            }
                        });
                    }
				}
				   
		    }
		    
		}
	}
	
    @Override  
    protected void onResume() {
    	// getUri runs before super.onResume; a JSONException from building the payload is printed
    	// and the resume continues.
    	try {
			getUri();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        super.onResume();
        // Registers the receiver again after onPause unregistered it, so battery values keep
        // updating after each return to the foreground.
        initBattery();
    }

    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(batteryReceiver);
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the activity's intent so the getUri in the onResume that follows reads this new
		// link instead of the one that launched the activity.
		setIntent(intent);
	}

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Tencent SDK with the TencentUtils instance as listener, so QQ
        // flows started from this activity receive their outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, TencentUtils.getInstance());
    }
    
	private void  initBattery(){
		// One receiver for the activity's life: onPause's unregister then leaves none registered.
		if (batteryReceiver == null)
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 100);
					batteryLevel = level/(float)scale;
					batteryState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				}
			}
		};
		// The battery broadcast is sticky, so registering delivers the current state at once and
		// the fields fill in without waiting for a change.
		registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * Creates the overlay layout and the WebView on first use and reuses them afterwards, so
	 * repeated calls only move, resize and re-apply settings; the position is set by left and top
	 * margins inside a full-screen RelativeLayout.
	 */
	public void initViewSize(final int x,final int y,final int width,final int height)
	{
		
		 runOnUiThread(new Runnable() { 
			        public void run() { 
			        	if (_webLayout == null) {
			        		_webLayout = new RelativeLayout(instance);
			        		instance.addContentView(_webLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			        	}
			        	
			        	if (_webView == null){
			        		_webView = new WebView(instance);
			        		_webLayout.addView(_webView);
			        	}

			        	// The cast holds because addView into a RelativeLayout gives the child
			        	// RelativeLayout.LayoutParams.
			        	RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
			        	linearParams.leftMargin = x;
			        	linearParams.topMargin = y;
			        	linearParams.width = width;
			        	linearParams.height = height;
				        _webView.setLayoutParams(linearParams);

				        _webView.setBackgroundColor(Color.WHITE);
						
						_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						_webView.getSettings().setAppCacheEnabled(false);
						_webView.getSettings().setJavaScriptEnabled(true);

						CookieManager.getInstance().setAcceptCookie(true);
						// Returning false keeps link navigation inside this WebView rather than
						// handing it to another app.
						_webView.setWebViewClient(new WebViewClient(){
				            @Override
				            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				               return false;
				            }
				        });

			      	 }
			    });
	}

	/**
	 * Does nothing until displayWebView has created the view. It is posted after any earlier
	 * displayWebView call from the same thread, so calling the two in that order works.
	 */
	public void openURL(final String url)
	{
		runOnUiThread(new Runnable() {
		        public void run() {
			    	if (_webView != null)
			    		_webView.loadUrl(url);
			    }
		 });
	}	
	
	public void destroyWebView()
	{
		runOnUiThread(new Runnable() {
	        public void run() {
		    	// Only the WebView is removed and destroyed; the empty layout stays attached, and
		    	// the next displayWebView adds a new WebView to it.
		    	if (_webView != null) {
		    		_webLayout.removeView(_webView);
		    		_webView.destroy();
		    		_webView = null;
		    	}
		    }
        });
	}
	
	/**
	 * This and the next two static wrappers are what Lua calls; each forwards to the activity held
	 * in instance.
	 */
	public static void displayWebView(int x,int y,int width,int height)
	{
		instance.initViewSize(x,y,width,height);
	}
	
	public static void updateURL(String url)
	{
		instance.openURL(url);
	}
	
	public static void removeWebView()
	{
		instance.destroyWebView();
	}

	/**
	 * Asks the system to open the file at fileUrl as an Android package, in a new task. Any
	 * exception from building or starting the intent is printed and swallowed.
	 */
	public static void installPackage(String fileUrl) {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(
					Uri.fromFile(new File(fileUrl)),
					"application/vnd.android.package-archive");
			instance.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static float getBatteryLevel() {
		return instance.batteryLevel;
	}
	
	public static String getBatteryState() {
		// CHARGING gives Charging, FULL gives Full, and NOT_CHARGING or DISCHARGING gives
		// Unplugged; anything else, including -1 before the first broadcast, gives UnKnow.
		String state = "UnKnow";
		if (instance.batteryState == BatteryManager.BATTERY_STATUS_CHARGING) {
			state = "Charging";
		} else if (instance.batteryState == BatteryManager.BATTERY_STATUS_FULL) {
			state = "Full";
		} else if (instance.batteryState == BatteryManager.BATTERY_STATUS_NOT_CHARGING
				|| instance.batteryState == BatteryManager.BATTERY_STATUS_DISCHARGING) {
			state = "Unplugged";
		} 
		return state;
	}

	/**
	 * Stores a Lua function id that getUri uses on each later resume; the id is kept, not
	 * released, so it can fire for every link.
	 */
	public static void addOpenUrlCallback(int callback){
        instance._uriCallback = callback;
    }

    /**
     * This and the next two getters return an empty string when the parameter was absent, so Lua
     * never receives null.
     */
    public static String getUriName() {
        return (instance._uriGame != null)? instance._uriGame : "";
    }

    public static String getUriRoomId() {
        return (instance._uriRoomId != null)? instance._uriRoomId : "";
    }

    public static String getUriExtend() {
        return (instance._uriExtend != null)? instance._uriExtend : "";
    }
}
