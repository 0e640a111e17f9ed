// Stand-in for the WeChat SDK's payment answer (the WeChat SDK, app and payment service are not
// rebuilt here).
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	public static final int TYPE = 5;

	public String extData;

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public void toBundle(Bundle bundle) {
		super.toBundle(bundle);
		bundle.putString("wx_extData", extData);
	}

	@Override
	public void fromBundle(Bundle bundle) {
		super.fromBundle(bundle);
		extData = bundle.getString("wx_extData");
	}
}
