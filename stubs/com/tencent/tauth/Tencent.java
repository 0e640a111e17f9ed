// Stand-in for the QQ SDK's entry class; the QQ app is not here. shareToQQ hands the share on as
// the SDK does, as an intent to the QQ app started for a result and carrying the params; the
// activity's result comes back through onActivityResultData, which reads the QQ app's answer:
// RESULT_OK with KEY_RESPONSE completes, RESULT_OK with KEY_ERROR_CODE fails, anything else cancels.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.SHARE_TO_QQ";
	public static final int REQUEST_SHARE_TO_QQ = 10100;
	public static final String KEY_APP_ID = "qq.appId";
	public static final String KEY_RESPONSE = "qq.response";
	public static final String KEY_ERROR_CODE = "qq.errorCode";
	public static final String KEY_ERROR_MESSAGE = "qq.errorMessage";
	public static final String KEY_ERROR_DETAIL = "qq.errorDetail";

	private final String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = new Intent(ACTION_SHARE_TO_QQ);
		intent.putExtras(params);
		intent.putExtra(KEY_APP_ID, mAppId);
		activity.startActivityForResult(intent, REQUEST_SHARE_TO_QQ);
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_SHARE_TO_QQ || listener == null) {
			return false;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
		} else if (data.hasExtra(KEY_ERROR_CODE)) {
			listener.onError(new UiError(data.getIntExtra(KEY_ERROR_CODE, -1),
					data.getStringExtra(KEY_ERROR_MESSAGE), data.getStringExtra(KEY_ERROR_DETAIL)));
		} else {
			listener.onComplete(data.getStringExtra(KEY_RESPONSE));
		}
		return true;
	}
}
