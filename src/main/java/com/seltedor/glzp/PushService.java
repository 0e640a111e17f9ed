/*
 * Schedules local notifications for Lua by starting this service with extras, then posts them from
 * java.util.Timer threads. The static methods build an intent and call startService on the
 * activity's context. onStartCommand reads the extras and does one of three things: it cancels
 * every timer, cancels the one stored under a tag, or creates a timer that calls sendNotification
 * once or at a fixed period. Timers live in a static map keyed by tag or by a generated key, so
 * every cancel request acts on the same map.
 */
package com.seltedor.glzp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PushService extends Service {	
	/**
	 * Maps a tag, or a generated key for an untagged request, to the timer scheduled for it; a tag
	 * holds at most one timer.
	 */
	static HashMap<String, Timer> timers = null;
	/**
	 * Counter for the keys of untagged timers; it is never reset, so those keys stay unique for
	 * the life of the process.
	 */
	static long autoKey = 0;

	/**
	 * Cancels the notifications already shown, then asks the service to stop all timers so no more
	 * appear.
	 */
	public static void cleanAllNotification() {
		/*清除所有通知*/
		Log.d("PushService", "==========>>>>>>>> cleanAllNotification");
		NotificationManager mn = (NotificationManager) Glzp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancelAll();
		/*清除service中全部定时器*/
		Intent intent = new Intent(Glzp.getContext(), PushService.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("clean", true);
		Glzp.getContext().startService(intent);
	}
	
	/**
	 * The key must equal the tag passed when the notification was added; untagged timers can only
	 * be stopped by cleanAllNotification.
	 */
	public static void cleanNotificationWithKey(String key) {
		Log.d("PushService", "==========>>>>>>>> cleanNotificationWithKey: key = " + key);
		NotificationManager mn = (NotificationManager) Glzp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mn.cancelAll();
		/*清除service中指定key的定时器*/
		Intent intent = new Intent(Glzp.getContext(), PushService.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("cleanWithKey", true);
		intent.putExtra("tag", key);
		Glzp.getContext().startService(intent);
	}

	/**
	 * Times are in milliseconds; delayTime is truncated to an int and period to a long, so 1500.9
	 * becomes 1500. Period must be positive: -1 is read as one-shot, and any other value of zero
	 * or below makes Timer.schedule throw.
	 */
	public static void addNotificationWithPeriod(float delayTime, float period, String tickerText, 
			String contentTitle, String contentText, String tag)
	{
		Log.d("PushService", "==========>>>>>>>> addNotificationWithPeriod");

		Intent intent = createIntent((int)delayTime, (long)period, tickerText, contentTitle, contentText, tag);
		Glzp.getContext().startService(intent);
	}

	public static void addNotification(float delayTime, String tickerText, 
			String contentTitle, String contentText, String tag) 
	{
		Log.d("PushService", "==========>>>>>>>> addNotification");

		// A period of -1 selects the one-shot branch in onStartCommand.
		Intent intent = createIntent((int)delayTime, -1, tickerText, contentTitle, contentText, tag);
		Glzp.getContext().startService(intent);
	}

	@Override
	public void onCreate() {
		Log.e("addNotification", "=========== create ===========");
		// An earlier instance's timers stay here, within reach of the clean calls.
		if (timers == null)
			timers = new HashMap<String, Timer>();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, carries no request and is skipped.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		boolean clean = intent.getBooleanExtra("clean", false);
		boolean cleanWithKey = intent.getBooleanExtra("cleanWithKey", false);
		if (timers == null) {
			timers = new HashMap<String, Timer>();
		}

		if(clean){
			// Cancelling stops each timer's thread and drops its pending runs; a task already
			// running still finishes its notification.
			Log.d("PushService", "cancel all timers, current size = " + timers.size());
			for(Timer t : timers.values()){
				t.cancel();
			}
		    timers.clear();
		} else if (cleanWithKey){
			String key = intent.getStringExtra("tag");
			// An unknown or null key removes nothing.
			Timer timer = timers.remove(key);
			if (timer != null) {
				timer.cancel();
			}
			Log.d("PushService", "cleanWithKey cancel timer, current size = " + timers.size());
		} else {
			// With these defaults, a missing period means one-shot and a missing delay fires at
			// once.
			long period = intent.getLongExtra("period", -1);
			int delay = intent.getIntExtra("delayTime", 0);
			String tag = intent.getStringExtra("tag");
			
			// Each request gets its own Timer and therefore its own background thread.
			Timer timer = new Timer();

			if(period != -1){
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's thread with the request intent, whose extras supply
						// the texts each time it fires.
						sendNotification(intent);
					}
				}, delay, period);
			} else {
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						sendNotification(intent);
						// one shot: this ends the timer's thread
						timer.cancel();
					}
				}, delay);
			}

			// A one-shot timer stays in the map after firing until a clean call; cancelling it
			// again there has no effect.
			if (tag != null && !tag.equals("")) {
				// The timer that the tag held would fire on, out of reach of the clean calls.
				Timer old = timers.put(tag, timer);
				if (old != null) old.cancel();
			} else {
				// Untagged keys run ______0______, ______1______ and so on, one per untagged
				// request.
				timers.put(new String("______" + autoKey + "______"), timer);
				++autoKey;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.e("addNotification", "=========== destroy ===========");
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void sendNotification(Intent intent){
		NotificationManager mn = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(PushService.this);//新建Notification.Builder对象
        
        // Tapping the notification opens the game activity. Auto-cancel removes it on tap, and
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        Intent notificationIntent = new Intent(this, Glzp.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.icon); 
		builder.setTicker(intent.getStringExtra("tickerText")); //通知栏提示文字
		builder.setContentText(intent.getStringExtra("contentText")); //下拉通知栏包含的内容
		builder.setContentTitle(intent.getStringExtra("contentTitle"));
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		Notification notification = builder.getNotification();//获取一个Notification
		// The id is the current time in milliseconds cut to an int, so notifications posted at
		// different moments usually get distinct ids and appear side by side instead of replacing
		// each other.
		mn.notify((int)(System.currentTimeMillis()), notification);
	}
	
	private static Intent createIntent(int delayTime, long period, 
			String tickerText, String contentTitle, String contentText, String tag)
	{
		// The extra keys here must match those read in onStartCommand and sendNotification.
		Intent intent = new Intent(Glzp.getContext(), PushService.class);
		intent.putExtra("delayTime", delayTime);
		intent.putExtra("tickerText", tickerText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
		intent.putExtra("period", period);
		intent.putExtra("tag", tag);
		
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}
}
