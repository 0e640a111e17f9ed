/*
 * Receives WeChat payment results and shows them as toasts. onCreate and onNewIntent both pass
 * their intent to the WeChat API, which calls onResp. onResp acts only on pay responses tagged
 * with extData "FastPay", maps the error code to a message and always finishes. No result is
 * passed on to Lua here.
 */
package com.seltedor.glzp.wxapi;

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

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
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
		// When the running activity gets a new intent, it is stored so getIntent returns it, then
		// dispatched like the first one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every response delivered here must be a PayResp, otherwise this cast throws.
		PayResp payResp = (PayResp)resp;
        // A null extData or another tag or type skips the toast and goes straight to finish().
        if(payResp.extData != null){
        	// type 5 is a pay response
        	if (payResp.extData.equals("FastPay") && (payResp.getType() == 5)){
        		String result = "微信：" + payResp.errCode + ",";
        		
        		// Each known code gets a short toast; the final else covers any other value with a
        		// long one.
        		if(payResp.errCode == BaseResp.ErrCode.ERR_OK){
        			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
        		}    
        		else if(payResp.errCode == BaseResp.ErrCode.ERR_COMM){
        			Toast.makeText(this, result + "一般错误", Toast.LENGTH_SHORT).show();
        		}
        		else if(payResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
        			Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show();
        		}
        		else if(payResp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED){
        			Toast.makeText(this, result + "支付发送失败", Toast.LENGTH_SHORT).show();
        		}
        		else if(payResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED){
        			Toast.makeText(this, result + "认证被否决", Toast.LENGTH_SHORT).show();
        		}
        		else if(payResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT){
        			Toast.makeText(this, result + "不支持错误", Toast.LENGTH_SHORT).show();
        		}             	
        		else{
            		Toast.makeText(WXPayEntryActivity.this, "微信支付出错，错误代码：[" +payResp.errCode + "]", Toast.LENGTH_LONG).show();
        		}
        	}
        }
          
		// Finishes on every path, shown or not, so the activity never stays open after a result.
		finish();
	}
}
