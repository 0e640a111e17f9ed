/*
 * Collects device helpers for the game's Lua side around one instance that init binds to the main
 * activity. The static methods show a toast, set the clipboard, save images to the gallery, return
 * the storage root and stream battery changes. They report results to Lua by running callback
 * handles on the GL thread, mostly through runLuaFunc. All activity access goes through
 * m_mainActivity, so getInstance().init must run before any of them.
 */
package com.seltedor.glpaohuzi;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolUtils {

    /**
     * Null until init; every helper that touches the activity depends on it.
     */
    private Cocos2dxActivity m_mainActivity = null;
    private static ToolUtils s_instance = null;

    /**
     * Creates the single instance on first call. Nothing here binds it to an activity, so init
     * must follow.
     */
    public static ToolUtils getInstance() {
        if (s_instance == null) {
            s_instance = new ToolUtils();
        }
        return s_instance;
    }

    /**
     * Static, so the next registration can find and unregister the previous receiver.
     */
    private static BroadcastReceiver batteryReceiver = null;


    public static void onBatteryChanged(int callback) {
        getInstance().registerBatteryChangedEvent(callback);
    }

    /**
     * Each call replaces the callback: the old receiver is unregistered, but its Lua handle is not
     * released here.
     */
    private void registerBatteryChangedEvent(final int callback) {
        getInstance().m_mainActivity.runOnGLThread(
                new Runnable() {

                    @Override
                    public void run() {
                        // Unregisters the previous receiver so only the newest callback gets updates;
                        // here, in the order of the registrations, so that it is the last one.
                        if (batteryReceiver != null) {
                            getInstance().m_mainActivity.unregisterReceiver(batteryReceiver);
                        }
                        batteryReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                                    // Missing extras fall back to fixed defaults: status reads as
                                    // full, plugged as AC and health as good, with level 0 over a
                                    // scale of 100.
                                    int level = intent.getIntExtra("level", 0);
                                    int scale = intent.getIntExtra("scale", 100);
                                    int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
                                    int icon = intent.getIntExtra("icon-small", 0);
                                    int plugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);
                                    boolean present = intent.getBooleanExtra("present", false);
                                    int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_FULL);
                                    String technology = intent.getStringExtra("technology");
                                    int temperature = intent.getIntExtra("temperature", 0);
                                    int voltage = intent.getIntExtra("voltage", 0);
                                    try {
                                        JSONObject batteryJson = new JSONObject();
                                        // status, plugged and health go to Lua as the raw
                                        // BatteryManager integer codes. Level is not divided by
                                        // scale, unlike Glzp's batteryLevel.
                                        batteryJson.put("level", level);
                                        batteryJson.put("scale", scale);
                                        batteryJson.put("health", health);
                                        batteryJson.put("icon", icon);
                                        batteryJson.put("plugged", plugged);
                                        batteryJson.put("present", present);
                                        batteryJson.put("status", status);
                                        batteryJson.put("technology", technology);
                                        batteryJson.put("temperature", temperature);
                                        batteryJson.put("voltage", voltage);
                                        // The handle is never released here, so it stays valid for
                                        // later broadcasts. runLuaFunc, by contrast, releases
                                        // after one call. onReceive runs on the UI thread; Lua runs
                                        // on the GL thread.
                                        final String battery = batteryJson.toString();
                                        getInstance().m_mainActivity.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, battery);
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any failure is only logged, and Lua receives nothing for
                                        // that broadcast.
                                        System.out.println("battery receive exception:" + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            }

                        };
                        getInstance().m_mainActivity
                                .registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    }

                });
    }

    /**
     * Uses s_instance directly, so getInstance and init must already have run.
     */
    public static void showTextbox(final String text)
    {
        // Lua calls from the GL thread, which has no Looper for a toast.
        s_instance.m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(s_instance.m_mainActivity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void copyText(String text)
    {
        // Runs on the calling thread and replaces whatever the clipboard held with plain text.
        ClipboardManager cmb = (ClipboardManager) s_instance.m_mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(text);
    }

    /**
     * 保存base64数据到手机
     * @param base64Data Base64编码之后的字符串
     */
    public static void savePicWithData(String base64Data, final int callback){
        // Base64.decode throws IllegalArgumentException on malformed input, which reaches the
        // caller before any callback runs. Bytes that do not decode as an image give a null
        // bitmap.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        long time = System.currentTimeMillis();
        String url = MediaStore.Images.Media.insertImage(s_instance.m_mainActivity.getContentResolver(), bitmap, time + "title", time + "descr");
        if (url != null) {
            Uri uri = Uri.parse(url);
            // Tells the media scanner about the new entry, so gallery apps list it.
            s_instance.m_mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
        // The callback gets an empty string whether or not the insert produced a URL, unlike
        // savePicWithPath, which reports the outcome.
        s_instance.runLuaFunc(callback, "");
    }

    /**
     * 保存图片到图片库
     * @param path 图片本地路径
     */
    public static void savePicWithPath(String path, int callback) throws JSONException {
        // The finally block always reports {"result":true} or {"result":false}, true only when
        // insertImage returned a URL. Any other exception is reported as false before it
        // propagates.
        boolean ret = false;
        try {
            ContentResolver contentResolver = s_instance.m_mainActivity.getContentResolver();
            long time = System.currentTimeMillis();
            String title = time + "-title";
            String descr = time + time + "-descr";
            String url = MediaStore.Images.Media.insertImage(contentResolver, path, title, descr);
            if (url != null) {
                ret = true;
                Uri uri = Uri.parse(url);
                s_instance.m_mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
        } catch (FileNotFoundException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("result", ret);
            s_instance.runLuaFunc(callback, jsonObj.toString());
        }
    }

    public static String getExternalStorageDirectory() {
    	System.out.println("getExternalStorageDirectory");
    	String dir = "";
    	// Any state other than MEDIA_MOUNTED, including a read-only mount, yields an empty string.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
    		dir = sdDir.getAbsolutePath();
    	}
    	return dir;
    }

    /**
     * Must be called before any helper; Glzp.onCreate does so right after getInstance.
     */
    public void init(Cocos2dxActivity mainActivity) {
        m_mainActivity = mainActivity;
    }

    /**
     * A handle of 0 or less means no callback and is skipped. Otherwise the call and the release
     * run in one GL-thread task, so each handle serves one reply and must not be passed again.
     */
    public void runLuaFunc(final int funcId, final String rets) {
        if (funcId > 0) {
            m_mainActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ShareUtils","runLuaFunc: funcId = " + funcId + ", rets = " + rets);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, rets);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
                }
            });

        }
    }

}
