package com.seltedor.glpaohuzi.wxapi;

import com.seltedor.glpaohuzi.Glzp;
import com.seltedor.glpaohuzi.ToolUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge from Lua to WeChat login and share, the twin of TencentUtils. A login's Lua callback id
 * travels in the request's state and comes back to WXEntryActivity; a share's id is kept here until
 * WXEntryActivity hands the answer to runLuaCallback.
 */
public class WeixinUtils {

	private static WeixinUtils s_instance = null;
	private IWXAPI m_api = null;
	private int m_callback = 0;

	public static WeixinUtils getInstance() {
		if (s_instance == null) {
			s_instance = new WeixinUtils();
		}
		return s_instance;
	}

	public void init(Cocos2dxActivity activity) {
		m_api = WXAPIFactory.createWXAPI(activity, Glzp.WX_APP_ID, false);
		m_api.registerApp(Glzp.WX_APP_ID);
	}

	public static void login(int callback) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "{\"callback\":" + callback + "}";
		getInstance().m_api.sendReq(req);
	}

	public static void shareWebpage(String info, int callback) {
		WXWebpageObject webpage = new WXWebpageObject();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		try {
			JSONObject jobj = new JSONObject(info);
			msg.title = jobj.optString("title");
			msg.description = jobj.optString("content");
			webpage.webpageUrl = jobj.optString("target_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// This replaces any id still pending from an earlier share.
		getInstance().m_callback = callback;
		getInstance().m_api.sendReq(req);
	}

	/**
	 * 0 means no callback is pending. After one call the id is released and zeroed.
	 */
	public void runLuaCallback(final String strJson) {
		if (m_callback != 0) {
			// WXEntryActivity calls on the UI thread; runLuaFunc calls Lua on the GL thread.
			ToolUtils.getInstance().runLuaFunc(m_callback, strJson);
			m_callback = 0;
		}
	}
}
