// Stand-in for the engine's native helper interface; it only says that it was set up.
package org.cocos2dx.utils;

import android.app.Activity;
import android.util.Log;

public class PSNative {
	public static void init(Activity activity) {
		Log.d("PSNative", "init");
	}
}
