// Stand-in for the Alipay SDK's PayTask; billing is not rebuilt here. With no Alipay app and no
// payment service it answers unpaid (resultStatus 6001, the payer backed out). Only a test's own
// call to setNextResult gives another answer, and only to the next pay.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String UNPAID = "resultStatus={6001};memo={};result={}";
	private static volatile String sNextResult = UNPAID;

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		String result = sNextResult;
		sNextResult = UNPAID;
		return result;
	}

	public static void setNextResult(String result) {
		sNextResult = result;
	}
}
