/*
 * Receives WeChat's answers to login and share requests and turns them into Lua callbacks or
 * toasts. onCreate hands the launching intent to the WeChat API, which calls back into onResp. A
 * successful login reads the Lua callback id from the response state and passes the login code to
 * ToolUtils. A successful share sends its result to WeixinUtils. Failure codes only show a toast,
 * and every path ends in finish().
 */
package com.seltedor.glzp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.seltedor.glzp.ToolUtils;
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
	private IWXAPI api;
	private  static final String APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The API object is created per launch and used only to dispatch the intent on the next
		// line.
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // The SDK reads the response out of the intent and reports it through onReq or onResp of
        // this object.
        api.handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// Prefix shared by the specific error toasts; the cancel and default branches write their
		// own text.
		String result = "微信：" + resp.errCode + ",";

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// A successful response is split by type; any other response type does nothing before
			// finish().
			if (resp instanceof SendAuth.Resp) {
				Toast.makeText(this, "微信验证成功", Toast.LENGTH_SHORT).show();
				SendAuth.Resp loginResp = (SendAuth.Resp) resp;
				try {
					// the Lua callback id travels in the auth request's state
					JSONObject obj = new JSONObject(loginResp.state);
					// If state is not JSON or has no integer callback, the exception goes to the
					// catch below and no Lua call is made.
					int callback = obj.getInt("callback");

					JSONObject jobj = new JSONObject();
					jobj.put("ErrCode", loginResp.errCode);
					jobj.put("code", loginResp.code);
					jobj.put("lang", loginResp.lang);
					jobj.put("country", loginResp.country);
					// This runs on the UI thread; runLuaFunc calls Lua on the GL thread, once, and
					// then releases the id, so it must not be used again.
					ToolUtils.getInstance().runLuaFunc(callback, jobj.toString());

				} catch (Exception e) {
					// Failures are only logged; the activity still finishes below.
					System.out.println("微信验证异常："+e.toString());
				}
			} else if (resp instanceof SendMessageToWX.Resp) {

				// The share result keeps the SDK's field values, so errStr, openId and transaction
				// may be null.
				SendMessageToWX.Resp sendResp = (SendMessageToWX.Resp) resp;
				JSONObject strjson = new JSONObject();
				try {
					strjson.put("errCode", sendResp.errCode);
					strjson.put("errStr", sendResp.errStr);
					strjson.put("openId", sendResp.openId);
					strjson.put("transaction", sendResp.transaction);

					Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
					WeixinUtils.getInstance().runLuaCallback(strjson.toString());
				} catch (JSONException e) {
					// If building the JSON fails, the share callback is not run.
					Toast.makeText(this, "分享异常", Toast.LENGTH_SHORT).show();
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
			Toast.makeText(this, result + "不支持错误", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_COMM:
			Toast.makeText(this, result + "一般错误", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			Toast.makeText(this, result + "发送失败", Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, "微信错误代码：[" +resp.errCode + "]", Toast.LENGTH_SHORT).show();
			break;
		}
		
		// Runs after every branch, since the activity exists only to receive this one response.
		finish();
	}

}
