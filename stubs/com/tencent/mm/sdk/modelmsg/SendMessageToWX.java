// Stand-in for the WeChat SDK's share request and answer (the WeChat SDK and app are not rebuilt
// here); the message is a web page.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {
	public static final int TYPE = 2;

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wx_title", message.title);
			bundle.putString("wx_description", message.description);
			bundle.putString("wx_webpageUrl", message.mediaObject.webpageUrl);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = bundle.getString("wx_webpageUrl");
			message = new WXMediaMessage(webpage);
			message.title = bundle.getString("wx_title");
			message.description = bundle.getString("wx_description");
		}
	}

	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return TYPE;
		}
	}
}
