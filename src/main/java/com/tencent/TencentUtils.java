/*
 * Lets Lua start QQ shares and get a callback when they end. init builds the single instance,
 * which holds the activity and a Tencent client. Each static share method turns a JSON string into
 * a Bundle with default values for absent keys, records the Lua function id, then posts shareToQQ
 * to the main handler with the instance as listener. The listener methods show a toast and call
 * runLuaCallback, which runs the Lua function on the GL thread and releases it. init must run
 * before any share call, since each share method dereferences getInstance().
 */
package com.tencent;

import android.os.Bundle;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentUtils implements IUiListener {
	
	/**
	 * Set once by init and read by every static method and by the posted share task.
	 */
	private static TencentUtils s_instance = null;
	private Cocos2dxActivity m_activity = null;
	private Tencent m_tencent = null;
	/**
	 * Only one pending id is held, so a new share replaces the id of one that has not finished.
	 */
	private int m_callback = 0;

	/**
	 * Only the first call creates the instance; later calls are ignored even with another
	 * activity.
	 */
	public static void init(final Cocos2dxActivity _activity) {
		if (s_instance == null) {
			s_instance = new TencentUtils(_activity);
		}
	}

	/**
	 * Returns null until init has run.
	 */
	public static TencentUtils getInstance() {
		return s_instance;
	}
	
	/**
	 * For example, info {"title":"X"} gives title X and the default summary, targetUrl, imageUrl
	 * and appName. If info is not valid JSON, the error is printed, params stays empty and the
	 * share is still started.
	 */
	public static void shareImageText(String info, int funcId){
		System.out.println("QQ 图文分享");
		Bundle params = new Bundle();
		
		try {
			JSONObject jobj = new JSONObject(info);
			
			params.putInt("req_type", 1);
			params.putString("title", jobj.optString("title", "郴州字牌"));
			params.putString("summary", jobj.optString("content", "一起来玩郴州字牌吧"));
			params.putString("targetUrl", jobj.optString("target_url", "http://share.example:8080/index.html"));
			params.putString("imageUrl", jobj.optString("image_url", "http://share.example:8080/img/pic.png"));
			params.putString("appName", jobj.optString("app_name", "返回郴州字牌"));
			// cflag is set only when the key exists; the fallback 2 applies only when its value
			// can't be read as an int.
			if (jobj.has("flag_qzone")){
				params.putInt("cflag",  jobj.optInt("flag_qzone", 2));
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getInstance().m_callback = funcId;
		doShareToQQ(params);
		
	}
	
	public static void shareImage(String info, int funcId){
		System.out.println("QQ 图片分享");
		Bundle params = new Bundle();
		
		try {
			JSONObject jobj = new JSONObject(info);
			
			// Image share sends the image_url value as a local path instead of title or target
			// fields.
			params.putInt("req_type", 5);
				
			if(jobj.optString("image_url") != null){
				System.out.println("QQ 图片分享, image_url = " + jobj.optString("image_url"));
				params.putString("imageLocalUrl", jobj.optString("image_url"));
			}
				
			params.putString("appName", jobj.optString("app_name", "返回郴州字牌"));
			if (jobj.has("flag_qzone")){
				params.putInt("cflag",  jobj.optInt("flag_qzone", 2));
			}
					
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getInstance().m_callback = funcId;
		doShareToQQ(params);
		
	}
	
	public static void shareMusic(String info, int funcId){
		System.out.println("QQ 音乐分享");
		Bundle params = new Bundle();
		
		try {
			JSONObject jobj = new JSONObject(info);
			
			// Same fields as the image-text share plus audio_url.
			params.putInt("req_type", 2);
			params.putString("title", jobj.optString("title", "郴州字牌"));
			params.putString("summary", jobj.optString("content", "一起来玩郴州字牌吧"));
			params.putString("targetUrl", jobj.optString("target_url", "http://share.example:8080/index.html"));
			params.putString("imageUrl", jobj.optString("image_url", "http://share.example:8080/img/pic.png"));
			params.putString("audio_url", jobj.optString("audio_url", "http://share.example:8080/index.html"));
			params.putString("appName", jobj.optString("app_name", "返回郴州字牌"));
			if (jobj.has("flag_qzone")){
				params.putInt("cflag",  jobj.optInt("flag_qzone", 2));
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getInstance().m_callback = funcId;
		doShareToQQ(params);
		
	}
	
	public static void shareApp(String info, int funcId){
		System.out.println("QQ 应用分享");
		Bundle params = new Bundle();
		
		try {
			JSONObject jobj = new JSONObject(info);
			
			// No targetUrl is sent for this type.
			params.putInt("req_type", 6);
			params.putString("title", jobj.optString("title", "郴州字牌"));
			params.putString("summary", jobj.optString("content", "一起来玩郴州字牌吧"));
			params.putString("imageUrl", jobj.optString("image_url", "http://share.example:8080/img/pic.png"));
			params.putString("appName", jobj.optString("app_name", "返回郴州字牌"));
			if (jobj.has("flag_qzone")){
				params.putInt("cflag",  jobj.optInt("flag_qzone", 2));
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

		getInstance().m_callback = funcId;
		doShareToQQ(params);
		
	}
	
	public static void shareQzone(String info, int funcId){
		System.out.println("QQ 空间分享");
		Bundle params = new Bundle();
		
		try {
			JSONObject jobj = new JSONObject(info);
			
			// Same type as the image-text share, but imageUrl is a list and no appName or cflag is
			// sent.
			params.putInt("req_type", 1);
			params.putString("title", jobj.optString("title", "郴州字牌"));
			params.putString("summary", jobj.optString("content", "一起来玩郴州字牌吧"));
			params.putString("targetUrl", jobj.optString("target_url", "http://share.example:8080/index.html"));
			
			// image_url must be a JSON array here; any other value leaves the list empty.
			JSONArray jsonArray = jobj.optJSONArray("image_url");
			ArrayList<String> imagesUrl = new ArrayList<String>();
			if (jsonArray != null) {
				for(int i = 0; i < jsonArray.length(); i++) {
					String strUrl = jsonArray.getString(i);
					imagesUrl.add(strUrl);
			     }
			}
			params.putStringArrayList("imageUrl", imagesUrl);
		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		getInstance().m_callback = funcId;
		doShareToQQ(params);
		
	}
	
	/**
	 * The Bundle is captured by the task; with no Tencent client the task does nothing and
	 * m_callback stays set.
	 */
	private static void doShareToQQ(final Bundle params) {
		ThreadManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if(s_instance.m_tencent != null){
					s_instance.m_tencent.shareToQQ(s_instance.m_activity,
							params, s_instance);
				}
			}
		});
	}

	
	/**
	 * Public, but only the instance built through init is seen by the static methods.
	 */
	public TencentUtils(final Cocos2dxActivity _activity) {
		m_activity = _activity;
		
		// The application context is passed rather than the activity itself.
		m_tencent= Tencent.createInstance("YOUR_QQ_APP_ID", m_activity.getApplicationContext());
}
	
	/**
	 * 0 means no callback is pending. After one call the id is released and zeroed, so a repeated
	 * completion does nothing. A null strJson only releases the id.
	 */
	public void runLuaCallback(final String strJson){
		System.out.println("==>> runLuaCallback, m_callback = " + m_callback);
		if(m_callback != 0){
			// The id is copied and zeroed before posting, so a second listener call made before
			// the task runs finds 0 and does nothing.
			final int callback = m_callback;
			m_callback = 0;
			// The listener runs on the UI thread; Lua runs on the GL thread.
			m_activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (strJson != null)
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, strJson);
					// Release follows whether or not Lua was called.
					Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
				}
			});
		}		
			
	}
	
	
	@Override
	public void onCancel() {
		Toast.makeText(m_activity, "取消分享", Toast.LENGTH_SHORT).show();
		runLuaCallback(null);
	}

	@Override
	public void onComplete(Object response) {
		Toast.makeText(m_activity, "分享成功", Toast.LENGTH_SHORT).show();
		// Success hands Lua an empty string. Cancel and error only release the id.
		runLuaCallback("");
	}

	@Override
	public void onError(UiError error) {
		// The SDK's errorDetail text is shown as it stands.
		Toast.makeText(m_activity, error.errorDetail, Toast.LENGTH_SHORT).show();
		runLuaCallback(null);
	}

}
