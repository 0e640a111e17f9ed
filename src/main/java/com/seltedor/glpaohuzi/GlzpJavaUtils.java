/*
 * Declares static native methods, implemented outside Java, that return a version string and an
 * error-log server's address, IP and port.
 */
package com.seltedor.glpaohuzi;

public class GlzpJavaUtils {
    /**
     * 获取版本号
     */
    public static native String getVersion();

    /**
     * 获取日志上报服务器地址
     */
    public static native String getErrlogServerAddr();

    /**
     * 获取日志上报服务器的IP地址
     */
    public static native String getErrlogServerIP();

    /**
     * 获取日志上报服务器的端口地址
     */
    public static native int getErrlogServerPort();

}
