/*
 * Starts an Alipay payment from a Cocos2d-x game and reports the outcome as a toast. init stores
 * the activity. The static pay builds the signed payment string, runs PayTask on a new thread and
 * posts the raw result to mHandler, which parses it with PayResult and picks a toast by result
 * status. pay and the handler both reach the activity through the single instance, so getInstance
 * and init must run before pay.
 */
package com.alipay.sdk.pay;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AlipayUtils {

	private static AlipayUtils instance = null;
	/**
	 * The first call also creates mHandler, which binds to the calling thread's Looper, so results
	 * from pay are handled on that thread.
	 */
	public static AlipayUtils getInstance(){
		if(instance == null){
			instance = new AlipayUtils();
		}
		return instance;
	}

	private static final int SDK_PAY_FLAG = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				payResult.getResult(); // 同步返回需要验证的信息
				// Codes 9000 and 8000 are explained below. 4000, 6001, 6002 and 6004 each get
				// their own toast, and any other status falls to the last branch, which shows the
				// code in a long toast.
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(instance.gameContext, "支付成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					String desc = "支付宝：" + resultStatus + ",";
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(instance.gameContext, desc + "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else if(TextUtils.equals(resultStatus, "4000")){
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(instance.gameContext, desc + "订单支付失败",
								Toast.LENGTH_SHORT).show();
					}else if(TextUtils.equals(resultStatus, "6001")){
						Toast.makeText(instance.gameContext, "支付取消",
								Toast.LENGTH_SHORT).show();
					}else if(TextUtils.equals(resultStatus, "6002")){
						Toast.makeText(instance.gameContext, desc + "网络连接出错",
								Toast.LENGTH_SHORT).show();
					}else if(TextUtils.equals(resultStatus, "6004")){
						Toast.makeText(instance.gameContext, desc + "支付结果未知，如已付款但未收到金币，请联系客服查询",
								Toast.LENGTH_LONG).show();
					}else {
						Toast.makeText(instance.gameContext, "支付宝支付出错，错误代码：["+resultStatus+"]，请联系支付宝查询",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}	
			default:
				break;
			}
		};
	};

	private Cocos2dxActivity gameContext = null;
	public void init(Cocos2dxActivity activity) {
		gameContext = activity;
		System.out.println("支付宝sdk初始化");
	}
	
	public static void pay(String orderInfo, String signValue) {
		
		if(instance.gameContext == null){
			System.out.print("未初始化支付宝sdk");
			return;
		}
		
		try {
			// If the encoding fails, signValue stays as given and the payment still goes ahead.
			signValue = URLEncoder.encode(signValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// For orderInfo a=1 and signValue x+y this yields a=1&sign="x%2By"&sign_type="RSA".
		final String payInfo = orderInfo + "&sign=\"" + signValue + "\"&"
				+ instance.getSignType();
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象	
				PayTask alipay = new PayTask(instance.gameContext);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				instance.mHandler.sendMessage(msg);
			}
		};
		
		// The payment call and its wait run off the calling thread; only the result string crosses
		// back, through the handler's message queue.
		Thread payThread = new Thread(payRunnable);
		payThread.start();
		
	}

	/**
	 * 获取签名方式
	 */
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

}
