/*
 * Receives the WeChat SDK's answer when WeChat returns to the app after a login or share request.
 * onCreate hands the launching intent to the SDK, which calls back onResp. A successful login
 * passes the auth code to the Lua function whose handle travels in the request's state JSON, and a
 * successful share passes its result to WeixinUtils. Every failure code only shows a toast, and
 * each response ends by finishing the activity.
 */
package com.seltedor.glpaohuzi.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.seltedor.glpaohuzi.ToolUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private IWXAPI api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // handleIntent reads the extras WeChat put on the launching intent and dispatches them to
        // onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Prefix for the failure toasts below: for errCode n it reads "微信：n," and the case's own
		// text is appended.
		String result = "微信：" + resp.errCode + ",";
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp instanceof SendAuth.Resp) {
				Toast.makeText(this, "微信验证成功", Toast.LENGTH_SHORT).show();
				SendAuth.Resp response = (SendAuth.Resp) resp;
				
			    try {
					// The state string must be JSON holding the Lua handle, e.g. {"callback":12}
					// gives callback 12. Invalid JSON or a missing key throws and is caught below,
					// and then no Lua function is called.
					JSONObject jsonState = new JSONObject(response.state);
					int callback = jsonState.getInt("callback");
					
					JSONObject param = new JSONObject();
					param.put("ErrCode", response.errCode);
					param.put("code", response.code);
					param.put("lang", response.lang);
					param.put("country", response.country);
				
					// This runs on the UI thread; runLuaFunc calls Lua on the GL thread and
					// releases the handle right after the single call.
					ToolUtils.getInstance().runLuaFunc(callback, param.toString());
				} catch (Exception e) {
					System.out.println("微信验证异常："+e.toString());
				}
			  
			} else if(resp instanceof SendMessageToWX.Resp){
				SendMessageToWX.Resp sendResp=(SendMessageToWX.Resp)resp;
				JSONObject strjson=new JSONObject();
				try {
					strjson.put("errCode", sendResp.errCode);
					strjson.put("errStr", sendResp.errStr);
					strjson.put("openId", sendResp.openId);
					strjson.put("transaction", sendResp.transaction);
					Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
					// Only successful shares reach Lua; cancelled or failed shares fall into the
					// toast-only cases below.
					WeixinUtils.getInstance().runLuaCallback(strjson.toString());
				} catch (JSONException e) {
					Toast.makeText(this, "分享异常" , Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, result + "认证被否决", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			Toast.makeText(this, result + "不支持错误" , Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			Toast.makeText(this, result + "发送失败" , Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_COMM:
			Toast.makeText(this, result + "一般错误" , Toast.LENGTH_SHORT).show();
			break;
		default:
			// Codes not listed above, e.g. 7, show as "微信错误代码：[7]".
			Toast.makeText(this, "微信错误代码：[" + resp.errCode + "]", Toast.LENGTH_SHORT).show();
		}
		
		// Runs after every branch, including the caught exceptions above, so the activity closes
		// after each response it handles.
		this.finish();
	}
}
