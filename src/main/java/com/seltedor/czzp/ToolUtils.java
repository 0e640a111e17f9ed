/*
 * Gives Lua static helpers that work through the activity stored by init: battery events, toasts,
 * clipboard, saving images to the media store, and the external storage path. getInstance creates
 * the singleton lazily, and several static helpers read s_instance directly, so getInstance and
 * init must both run before them. Results go back to Lua as strings on the GL thread, either
 * through runLuaFunc or through direct bridge calls.
 */
package com.seltedor.czzp;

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
	private static ToolUtils s_instance = null;
	private Cocos2dxActivity m_mainActivity = null;
	
	public static ToolUtils getInstance() {
		if(s_instance == null) {
			s_instance = new ToolUtils();
		}
		return s_instance;
	}
	
	public void init(Cocos2dxActivity activity) {
		m_mainActivity = activity;
	}
	
	/**
	 * Each call replaces the earlier listener, so only the most recent Lua callback receives
	 * battery events.
	 */
	public static void onBatteryChanged(int callback) {
		ToolUtils.getInstance().registerBatteryChangedEvent(callback);
	}
	
	/**
	 * Static, so the next registration can find the current receiver and unregister it.
	 */
	private static BroadcastReceiver batteryReceiver = null; 
    
    private void registerBatteryChangedEvent(final int callback) {
    	getInstance().m_mainActivity.runOnGLThread(new Runnable() {   
		     public void run() {  			    	
		    	// Here, in the order of the registrations, so that the receiver replaced is the last one.
		    	if(batteryReceiver!=null) {
		    		getInstance().m_mainActivity.unregisterReceiver(batteryReceiver);
		    	}
		    	 batteryReceiver=new BroadcastReceiver(){  
		    			@Override  
		    			public void onReceive(Context context, Intent intent) {  		
		    				if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {  
		    					int level = intent.getIntExtra("level",0);  
		    				    int scale = intent.getIntExtra("scale",100);  
		    				    // Defaults are used when an extra is absent; with no extras at
		    				    // all, the JSON reports level 0, scale 100, health good, plugged
		    				    // AC and status full.
		    				    int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
		    				    int icon = intent.getIntExtra("icon-small",0);
		    				    int plugged = intent.getIntExtra("plugged",BatteryManager.BATTERY_PLUGGED_AC);
		    				    boolean present = intent.getBooleanExtra("present",false);
		    				    int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_FULL);
		    				    String technology = intent.getStringExtra("technology");
		    				    // Temperature and voltage are passed on exactly as the broadcast
		    				    // gives them, with no unit conversion.
		    				    int temperature = intent.getIntExtra("temperature",0);
		    				    int voltage = intent.getIntExtra("voltage",0);
		    				    
		    				    try{
			    				    JSONObject batteryJson = new JSONObject();
								    batteryJson.put("level",level);
								    batteryJson.put("scale",scale);
								    batteryJson.put("health",health);
								    batteryJson.put("icon",icon);
								    batteryJson.put("plugged",plugged);
								    batteryJson.put("present",present);
								    batteryJson.put("status",status);
								    // Putting a null value removes the key in org.json, so
								    // technology is left out when the broadcast lacks it.
								    batteryJson.put("technology",technology);
								    batteryJson.put("temperature",temperature);
								    batteryJson.put("voltage",voltage);
								    
								    // onReceive runs on the UI thread; Lua runs on the GL thread.
								    final String battery = batteryJson.toString();
								    getInstance().m_mainActivity.runOnGLThread(new Runnable() {
								    	public void run() {
								    		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, battery);
								    	}
								    });
		    				    }
				    			catch(Exception e) 
								{
									System.out.println("battery receive exception:" + e.toString());
									e.printStackTrace();
								}

		    				}  
		    			}  
		    	 };  
		    	 // The battery broadcast is sticky, so the new receiver gets the current reading
		    	 // right after registering, without waiting for a change.
		    	 getInstance().m_mainActivity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
	    	}  
	    });
    }
	
	public static void showTextbox(final String text) {
		// Lua calls from the GL thread, which has no Looper for a toast.
		s_instance.m_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(s_instance.m_mainActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void copyText(String text) {
		// Uses the older android.text clipboard API, which holds plain text.
		ClipboardManager cmb = (ClipboardManager) s_instance.m_mainActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
		cmb.setText(text);
	}
	
	public static void savePicWithData(String base64Data, int callback) {
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null if the bytes are not an image.
		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		long time = System.currentTimeMillis(); 
		
		// Title and description come from the current milliseconds; at 1700 they are "1700title"
		// and "1700descr".
		String url = MediaStore.Images.Media.insertImage(s_instance.m_mainActivity.getContentResolver(), bitmap, time+"title",time+"descr");
		if(url != null) {
			Uri uri = Uri.parse(url);
			// The scan broadcast asks the media scanner to index the inserted image.
			s_instance.m_mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		}
		
		// The callback gets an empty string whether the insert succeeded or not.
		s_instance.runLuaFunc(callback, "");
	}
	
	public static void savePicWithPath(String picPath, int callback) throws JSONException
	{
		boolean result = false;
		try 
		{   
			ContentResolver resolver = s_instance.m_mainActivity.getContentResolver();
			long time = System.currentTimeMillis(); 
			String fileTitle = time + "-title";
			// time + time is numeric addition, done before the string concatenation, so at 1700
			// this gives "3400-descr".
			String fileDescr = time + time + "-descr";
			
			String url = MediaStore.Images.Media.insertImage(resolver, picPath, fileTitle, fileDescr);
			if(url != null) {
				result = true;
				Uri uri = Uri.parse(url);
				s_instance.m_mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			}
        } 
		catch (FileNotFoundException e) 
		{  
			result = false;
            e.printStackTrace();  
            // The finally block still runs after this return, so Lua receives a result of false.
            return;
        }  
		finally
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("result", result);	 
			s_instance.runLuaFunc(callback, jsonObj.toString());
		}
	}

	public static String getExternalStorageDirectory() {
		System.out.println("getExternalStorageDirectory");
		String sdCardPath = "";
		// Returns an empty string when external storage is not mounted.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();//获取SD卡根目录
			sdCardPath = sdDir.getAbsolutePath();
		}
		return sdCardPath;
	}

	public void runLuaFunc(final int funcId, final String rets) 
	{      
		// Handles of 0 or less are ignored, so a caller can pass 0 to mean no callback.
		if (funcId > 0)
		{
            m_mainActivity.runOnGLThread(new Runnable() 
            {
                @Override
		        public void run() 
		        {
                    Log.d("ShareUtils", "runLuaFunc: funcId = " + funcId + ", rets = " + rets);
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, rets);
                    // The handle is released right after the call, so each callback passed here
                    // fires only once.
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
		        }
	        });       
		}
	}
	
}
