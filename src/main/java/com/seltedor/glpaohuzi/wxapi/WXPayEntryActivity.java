/*
 * Receives WeChat Pay results. The SDK parses the launching intent, or a later one delivered to an
 * already running instance, and calls onResp. For "FastPay" payments onResp shows a toast
 * describing the outcome, and it finishes the activity in every case. No result is handed on to
 * other code here.
 */
package com.seltedor.glpaohuzi.wxapi;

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
        
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_PAY_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest delivery. Handling the intent here
		// lets a reused instance process the new payment result, not only the one it was created
		// with.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		PayResp response = (PayResp)resp;

		if(response.extData!=null){
			//如果是快捷支付（类型5），做出相应的提示
			if(response.extData.equals("FastPay") && response.getType()==5){
				String result = "微信：" + response.errCode + ",";
				if (response.errCode == BaseResp.ErrCode.ERR_OK) { //成功
					Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
				} else if(response.errCode == BaseResp.ErrCode.ERR_COMM) {
					Toast.makeText(this, result + "一般错误", Toast.LENGTH_SHORT).show();
				} else if(response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
				} else if(response.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
					Toast.makeText(this, result + "支付发送失败", Toast.LENGTH_SHORT).show();
				} else if(response.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
					Toast.makeText(this, result + "认证被否决", Toast.LENGTH_SHORT).show();
				} else if(response.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
					Toast.makeText(this, result + "不支持错误", Toast.LENGTH_SHORT).show();
				} else {
					// Unknown codes use the longer toast, e.g. "微信支付出错，错误代码：[7]".
					Toast.makeText(this, "微信支付出错，错误代码：[" + response.errCode + "]", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		this.finish();
	}
}
