/*
 * Receives the WeChat SDK's result for a login or share request, shows a toast, and on success
 * hands a JSON string to the Lua side. onCreate builds an IWXAPI and passes the launching intent
 * to handleIntent, which calls back onReq or onResp on this activity. onResp picks a branch by
 * errCode and response type, then finishes the activity, so each launch handles exactly one
 * response.
 */
package com.seltedor.czzp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.seltedor.czzp.ToolUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

    @Override
    public void onResp(BaseResp resp) {
        // For an errCode of n the prefix reads "微信：n," and goes before the text of the named error
        // cases; the cancel and default cases don't use it.
        String tips = "微信：" + resp.errCode + ",";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only a successful response reaches Lua. SendAuth results go to the callback id
                // read from state, and share results go to WeixinUtils; any other successful
                // response type just closes.
                if (resp instanceof SendAuth.Resp){
                    Toast.makeText(this, "微信验证成功", Toast.LENGTH_SHORT).show();
                    SendAuth.Resp sendResp = (SendAuth.Resp) resp;
                    try {
                        // The auth state carries the Lua callback id
                        JSONObject callbackData = new JSONObject(sendResp.state);
                        // getInt throws if state is not JSON or lacks a callback key. The catch
                        // only prints, so no Lua function is called for that login.
                        int callbackFuncId = callbackData.getInt("callback");

                        JSONObject strjson = new JSONObject();
                        strjson.put("ErrCode", sendResp.errCode);
                        // A null code leaves the key out, so Lua then sees no code field at all.
                        if (sendResp.code != null) {
                            strjson.put("code", sendResp.code);
                        }
                        strjson.put("lang", sendResp.lang);
                        strjson.put("country", sendResp.country);

                        // This runs on the UI thread; runLuaFunc calls Lua on the GL thread, then
                        // releases the id after its single call, so it must not be used again.
                        ToolUtils.getInstance().runLuaFunc(callbackFuncId, strjson.toString());
                    } catch (Exception e) {
                        System.out.println("微信验证异常：" + e.toString());
                    }
                }
                else if (resp instanceof SendMessageToWX.Resp) {
                    SendMessageToWX.Resp sendResp = (SendMessageToWX.Resp) resp;

                    JSONObject strjson = new JSONObject();
                    try {
                        // These keys are spelled errCode and errStr, while the auth result uses
                        // ErrCode, so Lua code reading both results must use both spellings.
                        strjson.put("errCode", sendResp.errCode);
                        strjson.put("errStr", sendResp.errStr);
                        strjson.put("openId", sendResp.openId);
                        strjson.put("transaction", sendResp.transaction);

                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                        // No callback id is read from the share response; runLuaCallback receives
                        // only the JSON string.
                        WeixinUtils.getInstance().runLuaCallback(strjson.toString());
                    } catch (JSONException e) {
                        Toast.makeText(this, "分享异常", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // The failure codes from here down only show a toast and reach neither Lua callback.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, "取消", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, tips + "认证被否决", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                Toast.makeText(this, tips + "不支持错误", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                Toast.makeText(this, tips + "发送失败", Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_COMM:
                Toast.makeText(this, tips + "一般错误", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this, "微信错误代码：[" + resp.errCode + "]", Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every branch, including caught exceptions, so the activity closes once it has
        // handled a response.
        finish();
    }

}
