/*
 * Declares native methods for the error-log server's address, IP, port, and the version.
 */
package com.seltedor.czzp;

public class GlzpJavaUtils {
	public static native String getErrlogServerAddr();
		
	public static native String getErrlogServerIP();
	
	public static native int getErrlogServerPort();

	public static native String getVersion();
}
