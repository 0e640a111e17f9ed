// Stand-in for the Cocos2d-x engine's activity; the engine itself is native and is not rebuilt here.
// It keeps the running activity for getContext() and queues runOnGLThread work on the main looper,
// to run later and never inline, as the engine's GL thread does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		Log.d("Cocos2dxActivity", "engine stand-in started for " + getPackageName());
	}

	public static Context getContext() {
		return sContext;
	}

	public void runOnGLThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
