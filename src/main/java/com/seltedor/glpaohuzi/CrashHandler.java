/*
 * Replaces the process-wide default uncaught-exception handler so a Java crash is saved to
 * external storage and posted to an error-log server. init saves the previous handler, installs
 * this one, builds HOST from the server address, and enables reporting only when that address is
 * non-empty. On a crash, handleException turns the trace into text and starts a thread that writes
 * the file and posts it. It then waits up to three seconds before control passes on. A post that
 * completes without an exception deletes the saved file.
 */
package com.seltedor.glpaohuzi;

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

    private static final String      TAG         = "Crash";

    private static CrashHandler      INSTANCE;
    private static String            HOST        = "";

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Stays false until init sees a non-empty server address.
     */
    private boolean m_enabled = false;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
        return INSTANCE;
    }

    public void init(Context ctx) {
        // The previous handler is read before this one is installed, so mDefaultHandler holds the
        // earlier handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        HOST = "http://" + GlzpJavaUtils.getErrlogServerAddr() + "/";
        Log.d("CrashHandler", "====>>>> Java error HOST address: " + HOST);
        Log.d("CrashHandler", "====>>>> Java Version: " + getCurrentVersion());
        if (GlzpJavaUtils.getErrlogServerAddr().equals("")) {
            m_enabled = false;
        }
        else {
            m_enabled = true;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException waits for the report (3 seconds at most) and always returns false, so
        // whenever a previous handler was saved it runs; the sleep-and-kill branch runs only without one.
        if (m_enabled) {
            if (!handleException(ex) && mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
        else {
            // With reporting disabled, the crash goes straight to the saved handler with nothing
            // written or posted.
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private String getCurrentVersion() {
        return GlzpJavaUtils.getVersion();
    }

    private String getSaveFileName() {
        String fileName = "jave_log";
        return Environment.getExternalStorageDirectory() + "/" + fileName;
    }

    private void saveErrorFile(String text) {
        String fileName = getSaveFileName();
        File file = new File(fileName);
        try {
            // Append is false, so each crash overwrites the file and only the latest trace is
            // kept.
            FileOutputStream outputStream = new FileOutputStream(file, false);
            outputStream.write(text.getBytes());
            outputStream.flush();
            outputStream.close();
            Log.d(TAG, "----> java 错误日志存储成功 " + getSaveFileName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String postReport(String errContent) {
        // Example: text x and version 1.0 give {"cmd" : "insert", "params" : {"type" : "java",
        // "text" : "x", "version" : "1.0"}}. The text is escaped by quote; the version is inserted
        // as is.
        String dataStr = "{\"cmd\" : \"insert\", \"params\" : {\"type\" : \"java\", \"text\" : " + JSONObject.quote(errContent) + ", \"version\" : \"" + getCurrentVersion() + "\"}}";
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL url = new URL(HOST);
            URLConnection conn = url.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(dataStr);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Response lines are joined without separators. handleException ignores the returned
            // text.
            while ((line = in.readLine()) != null) {
                result += line;
            }
            Log.d(TAG, "----> 发送 java 错误信息成功!");
            // 上报成功后删除本地日志
            File file = new File(getSaveFileName());
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            }catch(Exception e){
                Log.d(TAG, "----> 发送 POST 请求出现异常! " + e);
                e.printStackTrace();
            }
            finally{
                // 使用finally块来关闭输出流、输入流
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Returns an empty string when the request fails at any step.
            return result;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        int len = 0;
        final StackTraceElement[] element = ex.getStackTrace();
        // A null message becomes the text "null". For example, an exception with no message and
        // two frames gives "null\n" followed by one line per frame. Causes are not included.
        String message = ex.getMessage() + "\n";
        while (len < element.length) {
            message += element[len].toString() + "\n";
            ++len;
        }

        final String err = message;
        final CountDownLatch reported = new CountDownLatch(1);

        new Thread() {
            @Override
            public void run() {
                // The worker prepares a Looper and then blocks in loop after signalling. countDown
                // comes before loop so the waiting thread is released as soon as the post
                // finishes.
                Looper.prepare();
                saveErrorFile(err);
                postReport(err);
                reported.countDown();
                Looper.loop();
            }
        }.start();

        // The default handler that runs next ends the process, so the report gets its time first.
        try {
            // Returns on countDown or after three seconds, whichever comes first. A slow post may
            // still be running when control passes on.
            reported.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return false;
    }
}
