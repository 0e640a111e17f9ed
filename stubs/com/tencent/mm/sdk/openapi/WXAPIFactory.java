// Stand-in for the WeChat SDK's API factory; the WeChat app is not here. sendReq hands a request
// on as the SDK does, by starting an intent to the WeChat app that carries the request's fields;
// handleIntent reads an answer's fields from the intent that opened an entry activity into the
// matching response and calls onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	public static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.SEND_REQ";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String mRegisteredAppId = appId;

			@Override
			public boolean registerApp(String id) {
				mRegisteredAppId = id;
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Bundle bundle = new Bundle();
				req.toBundle(bundle);
				bundle.putString("wx_appId", mRegisteredAppId);
				bundle.putString("wx_callerPackage", context.getPackageName());
				Intent intent = new Intent(ACTION_SEND_REQ);
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					return false;
				}
				BaseResp resp;
				switch (bundle.getInt("wx_type")) {
				case SendAuth.TYPE:
					resp = new SendAuth.Resp();
					break;
				case SendMessageToWX.TYPE:
					resp = new SendMessageToWX.Resp();
					break;
				case PayResp.TYPE:
					resp = new PayResp();
					break;
				default:
					return false;
				}
				resp.fromBundle(bundle);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
