/*
 * Catches uncaught Java exceptions, saves the stack trace to a file on external storage and posts
 * it as JSON to an error-log server before letting the process die. init installs the object as
 * the default handler and keeps the previous one. Reporting is on only when GlzpJavaUtils returns
 * a non-empty server address. On a crash, handleException builds the text, runs the file write and
 * upload on a new thread and waits up to 3 seconds. The previous handler then gets the exception;
 * if there is none, the process is killed after a further 3 seconds.
 */
package com.seltedor.czzp;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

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

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final static String TAG = "Crash";

    /**
     * Handler that was in place before init. The crash is passed on to it after reporting, or
     * straight away when reporting is off.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler INSTANCE;
    private static String HOST = "";
    private boolean m_enabled = false;

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        if (INSTANCE == null) INSTANCE = new CrashHandler();
        return INSTANCE;
    } 

    public void init(Context ctx) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        HOST = "http://"+GlzpJavaUtils.getErrlogServerAddr()+"/";
        Log.d("CrashHandler","====>>>> Java error HOST address: " + HOST);
        Log.d("CrashHandler","====>>>> Java Version: " + getCurrentVersion());

        if(GlzpJavaUtils.getErrlogServerAddr().equals(""))
            m_enabled = false;
        else
            m_enabled = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if(!m_enabled){
            mDefaultHandler.uncaughtException(thread, ex);
            return;
        }

        // handleException waits for the report thread (3 seconds at most) and returns false. So
        // whenever a previous handler exists, it receives the exception after the report.
        if ((!handleException(ex)) && (mDefaultHandler != null)) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {}
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private String getCurrentVersion() {
        return GlzpJavaUtils.getVersion();
    }

    private String getSaveFileName() {
        String fileName = "jave_log";

        return Environment.getExternalStorageDirectory() + "/" + fileName;
    }

    private void saveErrorFile(String err) {
        File file = new File(getSaveFileName());
        try {
            // Append is false, so each crash overwrites the previous log file.
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(err.getBytes());
            fos.flush();
            fos.close();
            Log.d(TAG, "----> java 错误日志存储成功 " + getSaveFileName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String postReport(String err) {
        String result = "";
        // err is quoted so that quotes and line breaks in the stack trace keep the JSON valid
        String param = "{\"cmd\" : \"insert\", \"params\" : {\"type\" : \"java\", \"text\" : " + JSONObject.quote(err) + ", \"version\" : \"" + getCurrentVersion() + "\"}}";

        PrintWriter out = null;
        BufferedReader in = null;
        try {
            URL realUrl = new URL(HOST);
            URLConnection connection = realUrl.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            // Enabling output on an HTTP connection makes it send a POST with the JSON as the
            // body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            out = new PrintWriter(connection.getOutputStream());
            out.print(param);
            out.flush();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }
            Log.d(TAG, "----> 发送 java 错误信息成功!");
            // The saved log is removed only after the upload and the response read succeed; on any
            // failure it stays on disk.
            File file = new File(getSaveFileName());
            if(file.exists() && file.isFile()) file.delete();
        } catch (Exception e) {
            Log.d(TAG, "----> 发送 POST 请求出现异常! " + e);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) return false;

        StackTraceElement[] stacks = ex.getStackTrace(); //获取错误信息

        // A null message still adds the text "null". For message x with two frames, err is x
        // followed by one frame per line, each line ending in a line break. Only ex's own frames
        // are included, not those of its cause.
        String err = ex.getMessage() + "\n";
        for (int i = 0; i < stacks.length; i++) {
            err += stacks[i].toString() + "\n";
        }

        //启动一个线程处理错误
        final String errstr = err;
        final CountDownLatch reported = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                saveErrorFile(errstr); //保存错误日志
                postReport(errstr);
                // countDown comes before Looper.loop because loop does not return here, so the
                // crashing thread would otherwise wait out its full 3 seconds.
                reported.countDown();
                Looper.loop();
            }
        }.start();

        // The default handler that runs next ends the process, so the report gets its time first.
        try {
            // Returns when the report finishes or after 3 seconds, whichever comes first; the
            // result of await is not checked.
            reported.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {}
        return false;
    }
}
