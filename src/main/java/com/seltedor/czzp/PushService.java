/*
 * Schedules local notifications with java.util.Timer inside a started service. The static entry
 * points pack their arguments into an intent and start the service through Glzp.getContext().
 * onStartCommand then does one of three things: it cancels every timer, cancels one timer by tag,
 * or starts a new timer whose task posts a notification built from that same intent. Timers sit in
 * a static map keyed by tag, or by a generated key when there is no tag, so a later service
 * instance in the same process can still reach them.
 */
package com.seltedor.czzp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PushService extends Service {
	static public void cleanAllNotification() {
		Log.d("PushService","==========>>>>>>>> cleanAllNotification");
		NotificationManager mn = (NotificationManager) Glzp.getContext().getSystemService(NOTIFICATION_SERVICE);
		// Notifications already on screen are removed here; the pending timers are stopped later,
		// by the service.
		mn.cancelAll();
		
		Intent intent = new Intent(Glzp.getContext(), PushService.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This extra alone sends onStartCommand to the cancel-all branch.
		intent.putExtra("clean", true);
		Glzp.getContext().startService(intent);
	}
	
	static public void cleanNotificationWithKey(String key) {
		Log.d("PushService","==========>>>>>>>> cleanNotificationWithKey: key = "+key);
		NotificationManager mn = (NotificationManager) Glzp.getContext().getSystemService(NOTIFICATION_SERVICE);
		mn.cancelAll();
		
		Intent intent = new Intent(Glzp.getContext(), PushService.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("cleanWithKey", true);
		// The tag names the timer that onStartCommand removes from the map and cancels.
		intent.putExtra("tag",key);
		Glzp.getContext().startService(intent);
	}

	static public void addNotificationWithPeriod(float delayTime,float period, 
			String tickerText, String contentTitle, String contentText, String tag) {
		Log.d("PushService","==========>>>>>>>> addNotificationWithPeriod");
		// The casts drop fractions, so delay 2.7 becomes 2 and period 1500.9 becomes 1500; Timer
		// reads both as milliseconds.
		Intent intent = createIntent((int)delayTime,(long)period,tickerText,contentTitle,contentText,tag);
		Glzp.getContext().startService(intent);
	}
	
	static public void addNotification(float delayTime, String tickerText, String contentTitle, String contentText, String tag) {
		Log.d("PushService","==========>>>>>>>> addNotification");
		// A period of -1 makes onStartCommand schedule a single firing.
		Intent intent = createIntent((int)delayTime,-1,tickerText,contentTitle,contentText,tag);
		Glzp.getContext().startService(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so binding gives no interface; the service is used only through
		// startService.
		return null;
	}
	
	@Override 
	public void onCreate() {
		Log.e("addNotification","=========== create ===========");
		// An earlier instance's timers stay here, within reach of the clean calls.
		if(timers==null)
			timers = new HashMap<String,Timer>();
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no extras to act on, so nothing is scheduled or cancelled.
		if (intent == null)
            return super.onStartCommand(intent, flags, startId);
        else {
            boolean clean = intent.getBooleanExtra("clean", false);
            boolean cleanWithKey = intent.getBooleanExtra("cleanWithKey", false);
            if(timers==null) {
        		timers = new HashMap<String,Timer>();
        	}
            if(clean) {
            	Log.d("PushService","cancel all timers, current size = " + timers.size());
            	Iterator<Timer> it = timers.values().iterator();
            	while(it.hasNext()) {
            		Timer t = it.next();
            		t.cancel();
            	}
            	// The map is emptied after cancelling, but autoKey is not reset, so generated keys
            	// keep counting up.
            	timers.clear();
                return super.onStartCommand(intent, flags, startId);
            }
            else if(cleanWithKey) {
            	// For an unknown or missing tag, remove returns null and nothing is cancelled.
            	Timer timer = timers.remove(intent.getStringExtra("tag"));
            	if(timer!=null) {
            		timer.cancel();
            	}
            	Log.d("PushService","cleanWithKey cancel timer, current size = " + timers.size());
            	return super.onStartCommand(intent, flags, startId);
            }
            else {
            	// A missing period means one firing, and a missing delay means the timer fires at
            	// once.
            	long period = intent.getLongExtra("period",-1); 
	        	int delay = intent.getIntExtra("delayTime", 0);
	        	
	        	//get tag
	            String tag = intent.getStringExtra("tag");
	            
	            //create a timer,and record it
	        	Timer timer = new Timer();
	        	
	        	//schedule periodic or one-shot notification
	        	if(period!=-1) {
	            	timer.schedule(new TimerTask() {
	        	        @Override
	        	        public void run() {
	        	        	// The task captures the start intent, so each firing reuses the same
	        	        	// ticker, title and text.
	        	        	sendNotification(intent);
	        	        }
	        	    }, delay, period);
	        	}
	        	else {
	            	timer.schedule(new TimerTask() {
	        	        @Override
	        	        public void run() {
	        	        	sendNotification(intent);
	        	        	// one shot: this ends the timer's thread
	        	        	timer.cancel();
	        	        }
	        	    }, delay);
	        	}
	            
	        	//put notification to store
	        	if(tag==null||tag.equals("")) {
	        		// Untagged timers get keys such as ______0______ and ______1______ from the
	        		// static counter, so they never replace each other.
	        		timers.put(new String("______" + autoKey + "______"), timer);
	        		autoKey++;
	        	}
	        	else {
	        		// The timer that the tag held would fire on, out of reach of the clean calls.
	        		Timer old = timers.put(tag, timer);
	        		if(old != null) old.cancel();
	        	}
	            
	        	return super.onStartCommand(intent, flags, startId);
            }
            
        }
	}
	
	@Override
    public void onDestroy() {
		Log.e("addNotification","=========== destroy ===========");
        super.onDestroy();
    }
	
	@SuppressLint("NewApi")
	private void sendNotification(Intent intent) {
    	NotificationManager mn = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	Builder builder = new Notification.Builder(this);
        Intent notificationIntent = new Intent(this, Glzp.class);
        // Every notification uses request code 0, no flags and an equal intent, so they all share
        // one PendingIntent that opens Glzp.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.icon);
        builder.setTicker(intent.getStringExtra("tickerText"));
        builder.setContentText(intent.getStringExtra("contentText"));
        builder.setContentTitle(intent.getStringExtra("contentTitle"));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.getNotification();
        // The id is the current time in milliseconds cast to int, so notifications posted in
        // different milliseconds get separate entries instead of replacing one another.
        mn.notify((int) System.currentTimeMillis(), notification);
    }
	
	/**
	 * Builds the intent read by the scheduling branch of onStartCommand; it sets neither clean
	 * flag.
	 */
	private static Intent createIntent(int delayTime,long period, String tickerText, 
			String contentTitle, String contentText,String tag) {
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
	
	/**
	 * Static, so the timers outlive any one service instance for as long as the process lives.
	 */
	static HashMap<String,Timer> timers = null;
	/**
	 * Counter behind the generated keys for untagged timers; it only ever increases.
	 */
	static long autoKey = 0;
}
