// Stand-in for the engine's Lua-Java bridge: the Lua side. Each call and each release is logged
// under the tag "Cocos2dxLuaJavaBridge", so a run or a test can read what reached Lua.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Cocos2dxLuaJavaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.d(TAG, "call " + luaFunctionId + " " + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.d(TAG, "release " + luaFunctionId);
		return 0;
	}
}
