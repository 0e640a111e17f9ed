// Stand-in for the engine's network event interface; it only says that it was set up.
package org.cocos2dx.utils;

import android.app.Activity;
import android.util.Log;

public class PSNetwork {
	public static void init(Activity activity) {
		Log.d("PSNetwork", "init");
	}
}
