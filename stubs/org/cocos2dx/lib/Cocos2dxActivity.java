// Stand-in for the Cocos2d-x engine's activity; the engine itself is native and is not rebuilt here.
// It keeps the running activity for getContext() and runs runOnGLThread work later, in order, on a
// GL thread of its own, never inline: a thread named GLThread with no Looper, as the engine's is.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
	static final String GL_THREAD = "GLThread";
	private static Context sContext = null;
	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, GL_THREAD);
		thread.setDaemon(true);
		return thread;
	});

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
		mGLThread.execute(runnable);
	}
}
