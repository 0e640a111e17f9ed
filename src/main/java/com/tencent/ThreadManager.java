package com.tencent;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands work to the main thread, where the QQ SDK's calls must run.
 */
public class ThreadManager {

	public static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
