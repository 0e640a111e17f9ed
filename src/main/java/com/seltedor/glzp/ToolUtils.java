/*
 * Serves Lua with device helpers: battery updates, toasts, clipboard text, saving images to the
 * gallery and finding the external storage path. The static entry points reach the activity
 * through a lazily created singleton whose activity is set by init, so init must run before any of
 * them. Results go back to Lua by function id on the GL thread. runLuaFunc sends one string and
 * then releases the id, while the battery callback is kept and called on every broadcast. Only one
 * static battery receiver exists at a time, and it is replaced whenever Lua registers again.
 */
package com.seltedor.glzp;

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
	 * Created on the first getInstance call; the static methods use it directly and assume that
	 * call has already happened.
	 */
	private static ToolUtils s_instance = null;
	private Cocos2dxActivity m_mainActivity = null;
	/**
	 * The receiver registered by the last onBatteryChanged call, kept so the next call can
	 * unregister it first.
	 */
	private static BroadcastReceiver batteryReceiver = null;

	public static ToolUtils getInstance(){
		if (s_instance == null) {
			s_instance = new ToolUtils();
		}
		return s_instance;
	}

	public void init(Cocos2dxActivity mainActivity) {
		m_mainActivity = mainActivity;
	}

	/**
	 * The callback id is captured by the receiver and called on every battery broadcast, so it is
	 * never released.
	 */
	public static void onBatteryChanged(int callback){
		ToolUtils.getInstance().registerBatteryChangedEvent(callback);
	}

	private void registerBatteryChangedEvent(final int callback){
		ToolUtils.getInstance().m_mainActivity.runOnGLThread(new Runnable(){
			public void run(){
				// Here, in the order of the registrations, so that the receiver replaced is the last one.
				if (batteryReceiver != null){
					// A callback from an earlier call stops receiving updates once its receiver is
					// unregistered here.
					ToolUtils.getInstance().m_mainActivity.unregisterReceiver(batteryReceiver);
				}
				batteryReceiver = new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {
						if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

							/*
							* EXTRA_LEVEL      int      取值范围0到EXTRA_SCALE. 获取当前电量
							* EXTRA_SCALE      int      电量最大值. 获取最大电量,一般100
							* EXTRA_HEALTH     int      电池健康状况.
							*                              BATTERY_HEALTH_UNKNOWN电池健康未知。
							*                              BATTERY_HEALTH_GOOD电池健康良好。
							*                              BATTERY_HEALTH_OVERHEAT过热。
							*                              BATTERY_HEALTH_DEAD死了。
							* EXTRA_ICON_SMALL int      返回小型状态栏图标的资源id. 获取图标的ID,比如R.drawable.ic_launcher
							* EXTRA_PLUGGED   int      充电方式
							*                              BATTERY_PLUGGED_AC是交流供电。
							*                              BATTERY_PLUGGED_USB是USB供电。
							*                              Integer: 获取充电方式
							* EXTRA_PRESENT   boolean   电池是否存在. 获取电池是否存在
							* EXTRA_STATUS    int      充电状态
							*                              BATTERY_STATUS_CHARGING正在充电状态。
							*                              BATTERY_STATUS_DISCHARGING代表放电状态
							*                              BATTERY_STATUS_FULL代表充电完成状态。
							*                              BATTERY_STATUS_UNKNOWN是未知状态。
							* EXTRA_TECHNOLOGY String   电池制造工艺. 获取电池制作工艺
							* EXTRA_TEMPERATURE int      电池温度. 当前电池温度,一般4字,要/10
							* EXTRA_VOLTAGE   int      当前电池电压. 获取电池电压
							* */

							int level = intent.getIntExtra("level",0);
							// Each default applies only when the broadcast lacks that extra; for
							// example, a missing status reports BATTERY_STATUS_FULL.
							int scale = intent.getIntExtra("scale", 100);
							int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
							int icon = intent.getIntExtra("icon-small", 0);
							int plugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);
							boolean present = intent.getBooleanExtra("present", false);
							int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_FULL);
							String technology = intent.getStringExtra("technology");
							int temperature = intent.getIntExtra("temperature", 0);
							int voltage = intent.getIntExtra("voltage", 0);
							try{
								// A null technology is left out, since JSONObject.put with a null
								// value removes the key.
								JSONObject batteryJson = new JSONObject();
								batteryJson.put("level",level);
								batteryJson.put("scale",scale);
								batteryJson.put("health",health);
								batteryJson.put("icon",icon);
								batteryJson.put("plugged",plugged);
								batteryJson.put("present",present);
								batteryJson.put("status",status);
								batteryJson.put("technology",technology);
								batteryJson.put("temperature",temperature);
								batteryJson.put("voltage",voltage);

								// onReceive runs on the UI thread; Lua runs on the GL thread.
								final String battery = batteryJson.toString();
								getInstance().m_mainActivity.runOnGLThread(new Runnable(){
									public void run(){
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,battery);
									}
								});
							}catch (Exception e){
								System.out.println("battery receive exception:" + e.toString());
								e.printStackTrace();
							}
						}
					}
				};
				// 接收器在GL线程中创建，创建后再注册
				getInstance().m_mainActivity.registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
		});
	}

	/*显示弹窗*/
	public static void showTextbox(final String text) {
		// Lua calls from the GL thread, which has no Looper for a toast.
		s_instance.m_mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(s_instance.m_mainActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/*复制文本到剪切板*/
	public static void copyText(String text) {
		// Runs on the caller's thread and replaces the clipboard contents with the given text.
		android.text.ClipboardManager cmb = (android.text.ClipboardManager) s_instance.m_mainActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(text);
	}

	/*保存Base64图片数据到相册，并刷新相册*/
	public static void savePicWithData(String imgData, int callback) {
		// The titles come from the current time: time t gives "<t>title" and "<t>descr".
		byte[] bytes = Base64.decode(imgData, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		long time = System.currentTimeMillis();
		String url = MediaStore.Images.Media.insertImage(
				s_instance.m_mainActivity.getContentResolver(), bitmap, time
						+ "title", time + "descr");
		// insertImage gives null when the insert fails, and only a stored image triggers the media
		// scan broadcast.
		if (url != null) {
			Uri uri = Uri.parse(url);
			s_instance.m_mainActivity.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		}
		// The callback gets an empty string whether or not the image was saved, and its id is then
		// released.
		s_instance.runLuaFunc(callback, "");
	}

	/*保存指定路径的图片到相册，并把结果回调给Lua*/
	public static void savePicWithPath(String filePath, int callback) throws JSONException {
		// Reports {"result":true} only when the gallery insert returned a URI; a missing file
		// gives false.
		boolean result = false;
		try {
			ContentResolver cr = s_instance.m_mainActivity.getContentResolver();
			long time = System.currentTimeMillis();
			// With time 1000 the title is "1000-title".
			String title = time + "" + "-title";
			String descr = time + time + "-descr";
			String url = MediaStore.Images.Media.insertImage(cr, filePath,
					title, descr);
			if (url != null) {
				result = true;
				Uri uri = Uri.parse(url);
				s_instance.m_mainActivity
						.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} finally {
			// Because this is in finally, the callback fires even when insertImage throws, and an
			// unchecked exception still reaches the caller afterwards.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("result", result);
			s_instance.runLuaFunc(callback, jsonObj.toString());
		}

	}
	
	/*获取SD卡目录(有直接返回，无返回空，不会创建)*/
	public static String getExternalStorageDirectory() {
		System.out.println("getExternalStorageDirectory");
		String res = "";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// Only MEDIA_MOUNTED counts; a read-only or missing card returns the empty string.
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			res = sdDir.getAbsolutePath();
		}
		return res;
	}

	/**
	 * 在GL线程执行Lua函数，执行后释放该函数
	 * 
	 * @param funcId
	 *            函数Id
	 * @param rets
	 *            传给Lua的字符串参数
	 */
	public void runLuaFunc(final int funcId, final String rets) {
		// Ids of zero or below are skipped, so passing 0 means no callback; because the id is
		// released after the call, each id serves only one reply.
		if (funcId > 0) {
			m_mainActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Log.d("ShareUtils", "runLuaFunc: funcId = " + funcId
							+ ", rets = " + rets);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId,
							rets);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
				}
			});
		}
	}
}
