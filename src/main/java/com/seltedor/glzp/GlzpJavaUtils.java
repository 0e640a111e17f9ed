/*
 * Declares native getters for the error-log server's address, IP and port, and for a version
 * string.
 */
package com.seltedor.glzp;

public class GlzpJavaUtils {

    /*服务器地址和端口*/
    public static native String getErrlogServerAddr();
    public static native String getErrlogServerIP();
    public static native int getErrlogServerPort();
    
    public static native String getVersion();
}
