// Stand-in for the Yunva voice SDK, a voice service that is not rebuilt here; it only says that it
// was set up.
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {
	public static void initApplicationOnCreate(Application application, String appId) {
		Log.d("YvLoginInit", "voice stand-in set up for " + appId);
	}
}
