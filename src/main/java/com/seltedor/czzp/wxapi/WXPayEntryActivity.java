/*
 * Shows the outcome of a WeChat payment as a toast and then closes. onCreate and onNewIntent both
 * hand their intent to handleIntent, which calls back onResp. onNewIntent also calls setIntent, so
 * getIntent returns the newest intent. No result is passed on to other code; it is only shown to
 * the user.
 */
package com.seltedor.czzp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}
	@Override
	public void onReq(BaseReq req) {
	}

    @Override
    public void onResp(BaseResp resp) {
        // The cast assumes every response delivered here is a PayResp; any other response type
        // throws ClassCastException before finish runs.
        PayResp payResp = (PayResp)resp;
        // 5 is the WeChat pay command type
        if (payResp.extData != null && payResp.extData.equals("FastPay") && payResp.getType() == 5) {
            String tips = "微信：" + payResp.errCode + ",";
            if (payResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
            }
            else if (payResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                Toast.makeText(this, tips + "一般错误", Toast.LENGTH_SHORT).show();
            }
            else if (payResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
            }
            else if (payResp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
                Toast.makeText(this, tips + "支付发送失败", Toast.LENGTH_SHORT).show();
            }
            else if (payResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                Toast.makeText(this, tips + "认证被否决", Toast.LENGTH_SHORT).show();
            }
            else if (payResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                Toast.makeText(this, tips + "不支持错误", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "微信支付出错，错误代码：[" + payResp.errCode + "]", Toast.LENGTH_LONG).show();
            }
        }
        // Runs whether or not the response matched, so the activity never outlives one response.
        finish();
    }
}
