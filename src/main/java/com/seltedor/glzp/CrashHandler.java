/*
 * Installs itself as the process-wide handler for uncaught exceptions. When an error-log server
 * address is configured, each crash becomes a text report of the message and stack frames. The
 * report is written to a file on external storage and POSTed as JSON to that server before the
 * previous handler ends the process. init must be called once to capture the previous handler and
 * read the server address.
 */
package com.seltedor.glzp;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	// Log tag
	private static final String TAG = "Crash";

	// 收集服务器地址
	private static String HOST = "";
	
	// 系统默认的异常处理(默认情况下，系统会终止当前的异常程序)
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	
	// 是否开启
	private boolean m_enabled = false;
	
	// CrashHandler实例
	private static CrashHandler INSTANCE;

	// 单例
	private CrashHandler() {}

	// 获取CrashHandler实例，单例模式
	public static CrashHandler getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	// 初始化
	public void init(Context ctx) {
		// 获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		// HOST puts the http scheme before the configured address and a slash after it; it is the
		// URL postReport sends to.
		HOST = "http://" + GlzpJavaUtils.getErrlogServerAddr() + "/";
		Log.d("CrashHandler", "====>>>> Java error HOST address: " + HOST);
		Log.d("CrashHandler", "====>>>> Java Version: " + getCurrentVersion());
		
		if(GlzpJavaUtils.getErrlogServerAddr().equals("")) {
			m_enabled = false;
		} else {
			m_enabled = true;
		}
	}

	// 获取版本号
	private String getCurrentVersion() {
		return GlzpJavaUtils.getVersion();
	}
	
	// 获取文件名称
	private String getSaveFileName() {
		String fileName = "jave_log";
		return Environment.getExternalStorageDirectory() + "/" + fileName;
	}
	
	// 保存错误信息到log文件中
	private void saveErrorFile(String ex) {
		File file = new File(getSaveFileName());
		try {
			// Opened with append false, so each crash overwrites the previous file. Failures are
			// only printed, and posting still goes ahead.
			FileOutputStream fos = new FileOutputStream(file, false);
			fos.write(ex.getBytes());
			fos.flush();
			fos.close();
			
			Log.d(TAG, "----> java 错误日志存储成功 " + getSaveFileName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 提交错误信息
	private String postReport(String ex) {
		// 发送数据到服务器
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		// 错误文本含换行和引号，需转义后放入JSON
		String params = "{\"cmd\" : \"insert\", \"params\" : {\"type\" : \"java\", \"text\" : " + JSONObject.quote(ex) +
						", \"version\" : \"" + getCurrentVersion() + "\"}}";
		try {
			URL realUrl = new URL(HOST);
			URLConnection conn = realUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Writing to an http connection's output stream with doOutput set sends a POST, and
			// reading the input stream afterwards completes the request.
			out = new PrintWriter(conn.getOutputStream());
			out.print(params);
			out.flush();
			in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			while((line = in.readLine()) != null) {
				result += line;
			}
			
			Log.d(TAG, "----> 发送 java 错误信息成功!");
			
			// 发送成功，把本地保存的错误文件删除
			File file = new File(getSaveFileName());
			// Only a completed post deletes the file. After a failed send the report stays on disk
			// until the next crash overwrites it.
			if(file.exists() && file.isFile()) {
				file.delete();
			}
		} catch(Exception e) {
			Log.d(TAG, "----> 发送 POST 请求出现异常! " + e);
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
		return result;
	}
	
	// 收集异常堆栈，保存到文件并提交到服务器
	private boolean handleException(final Throwable ex) {
		if (ex == null)
			return false;
		
		// 获取Exception的StackTrace
        final StackTraceElement[] stack = ex.getStackTrace();
  		// E.g. message "boom" with two frames gives "boom\nA.f(A.java:1)\nB.g(B.java:2)\n"; a null
  		// message becomes the text "null".
  		String report = ex.getMessage() + "\n";
  		for (int i = 0; i < stack.length; i++) {
  			report += stack[i].toString() + "\n";
  		}
  		final String err = report;
  		final CountDownLatch reported = new CountDownLatch(1);
  		
  		new Thread() {
  			@Override
  			public void run() {
  				// countDown must come before Looper.loop, which does not return while the looper
  				// runs. This lets the waiting crash thread go on as soon as postReport returns.
  				Looper.prepare();
  
  				// 保存log到文件中
  				saveErrorFile(err);
  				
  				// 提交到服务器
  				postReport(err);
  				reported.countDown();
  
  				Looper.loop();
  			}
  		}.start();

		// The default handler that runs next ends the process, so the report gets its time first.
		try {
			// Waits at most 3 seconds. On timeout or interruption the crash proceeds whether or
			// not the report was sent.
			reported.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		// Returning false hands the crash on to the previous default handler in uncaughtException.
		return false;
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// With reporting off, the crash goes straight to the previous handler.
		if(m_enabled == false) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else if (!handleException(ex) && mDefaultHandler != null) { 
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// handleException returns false on every path, so this branch runs only when there was
			// no previous handler. It waits 3 seconds and then ends the process itself with exit
			// status 10.
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

}
