// Stand-in for the WeChat SDK's web-page message object (the WeChat SDK and app are not rebuilt
// here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
