// Stand-in for the engine's Lua-Java bridge: the Lua side. Each call and each release is logged
// under the tag "Cocos2dxLuaJavaBridge", so a run or a test can read what reached Lua. The Lua state
// belongs to the GL thread: a call or release from any other thread is logged as such.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Cocos2dxLuaJavaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.d(TAG, thread() + "call " + luaFunctionId + " " + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.d(TAG, thread() + "release " + luaFunctionId);
		return 0;
	}

	private static String thread() {
		return Cocos2dxActivity.GL_THREAD.equals(Thread.currentThread().getName()) ? "" : "off the GL thread: ";
	}
}
