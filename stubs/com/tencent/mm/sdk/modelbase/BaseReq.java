// Stand-in for the WeChat SDK's request base (the WeChat SDK and app are not rebuilt here). A
// request travels to the WeChat app as the extras of an intent.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt("wx_type", getType());
		bundle.putString("wx_transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		transaction = bundle.getString("wx_transaction");
	}
}
