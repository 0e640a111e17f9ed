/*
 * Schedules local notifications with java.util.Timer inside a started service. The static methods
 * pack their arguments into extras and call startService. onStartCommand then cancels all timers,
 * cancels the timer for one tag, or schedules a one-shot or repeating task that posts a
 * notification opening Glzp. Timers live in the static timers map, shared by every instance of the
 * service, so clean requests reach timers scheduled by an earlier one. Both clean methods also
 * remove every shown notification straight away.
 */
package com.seltedor.glpaohuzi;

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
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PushService extends Service {

    /**
     * Keyed by tag, or by a generated key when the tag is empty. Created in onCreate.
     */
    static HashMap<String, Timer> timers = null;
    /**
     * Counter that gives each untagged timer a distinct key, such as "______0______" and then
     * "______1______". Those timers can be cancelled only by the clean-all request.
     */
    static long autoKey = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the service cannot be bound; it works only through startService.
        return null;
    }

    /**
     * Shown notifications go at once. Pending timers are cancelled later, when the service handles
     * the "clean" extra.
     */
    public static void cleanAllNotification() {
        Log.d("PushService", "==========>>>>>>>> cleanAllNotification");
        NotificationManager mn = (NotificationManager) Glzp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mn.cancelAll();

        Intent intent = new Intent(Glzp.getContext(), PushService.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("clean", true);
        Glzp.getContext().startService(intent);
    }

    public static void cleanNotificationWithKey(String tag) {
        Log.d("PushService", "==========>>>>>>>> cleanNotificationWithKey: key = " + tag);

        NotificationManager mn = (NotificationManager) Glzp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // This clears every shown notification, not only the tagged one. Only the timer cancel
        // that follows is limited to the tag.
        mn.cancelAll();

        Intent intent = new Intent(Glzp.getContext(), PushService.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cleanWithKey", true);
        intent.putExtra("tag" ,tag);
        Glzp.getContext().startService(intent);
    }

    /**
     * delayTime and period are in milliseconds, as Timer takes them. The casts truncate, so 1500.9
     * becomes 1500. A period of -1 here gives the same one-shot as addNotification.
     */
    public static void addNotificationWithPeriod(float delayTime, float period, String tickerText, String contentTitle, String contentText, String tag) {
        Log.d("PushService", "==========>>>>>>>> addNotificationWithPeriod");

        Intent intent = createIntent((int) delayTime, (long)period, tickerText, contentTitle, contentText, tag);
        Glzp.getContext().startService(intent);
    }

    public static void addNotification(float delayTime, String tickerText, String contentTitle, String contentText, String tag) {
        Log.d("PushService", "==========>>>>>>>> addNotification");

        Intent intent = createIntent((int) delayTime, -1, tickerText, contentTitle, contentText, tag);
        Glzp.getContext().startService(intent);
    }

    /**
     * Extra names must match those read in onStartCommand and sendNotification. Period is set even
     * for one-shots, so -1 arrives as the one-shot marker.
     */
    private static Intent createIntent(int delayTime, long period, String tickerText, String contentTitle, String contentText, String tag) {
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

    @Override
    public void onCreate() {
        Log.e("addNotification", "=========== create ===========");
        // An earlier instance's timers stay here, within reach of the clean calls.
        if (timers == null)
            timers = new HashMap<String, Timer>();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A sticky restart of the service delivers a null intent, which carries no request to
        // handle.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        boolean clean = intent.getBooleanExtra("clean", false);
        boolean cleanWithKey = intent.getBooleanExtra("cleanWithKey", false);

        if (timers == null) {
            timers = new HashMap<String, Timer>();
        }

        // clean is checked before cleanWithKey, so an intent with both cancels everything. Each
        // timer is cancelled before the map is cleared, because a Timer merely dropped from the
        // map would keep running.
        if (clean)
        {
            Log.d("PushService", "cancel all timers, current size = " + timers.size());
            Iterator<Timer> iterator = timers.values().iterator();
            while (iterator.hasNext()) {
                Timer t = iterator.next();
                t.cancel();
            }
            timers.clear();
            return super.onStartCommand(intent, flags, startId);
        }

        if (cleanWithKey) {
            // An unknown or null tag finds nothing and cancels nothing. Untagged timers are stored
            // under generated keys, so a null tag never matches them.
            Timer timer = timers.remove(intent.getStringExtra("tag"));
            if (timer != null)
            {
                timer.cancel();
            }
            Log.d("PushService", "cleanWithKey cancel timer, current size = " + timers.size());
            return super.onStartCommand(intent, flags, startId);
        }

        // With no period extra, the notification is a one-shot; with no delay extra, the task runs
        // almost at once.
        long period = intent.getLongExtra("period", -1);
        final int delayTime = intent.getIntExtra("delayTime", 0);
        String tag = intent.getStringExtra("tag");
        Timer timer = new Timer();
        if (period != -1) {
            // Fires first after delayTime ms and then every period ms: 5000 and 60000 fire at 5 s
            // and then each minute after. Each run reuses the captured intent, so every
            // notification has the same texts.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendNotification(intent);
                }
            }, delayTime, period);
        } else {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendNotification(intent);
                    // one shot: this ends the timer's thread
                    timer.cancel();
                }
            }, delayTime);
        }
        // Reusing a tag replaces, and cancels, the Timer stored for that tag.
        if (tag == null || tag.equals("")) {
            // Untagged timers always get a new key, so they never replace one another.
            timers.put(new String("______" + autoKey + "______"), timer);
            autoKey++;
        } else {
            // The timer that the tag held would fire on, out of reach of the clean calls.
            Timer old = timers.put(tag, timer);
            if (old != null) old.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Timers are not cancelled here. They stay in the static map and keep firing while the
        // process lives, where the clean requests can still cancel them.
        Log.e("addNotification", "=========== destroy ===========");
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void sendNotification(Intent intent) {
        // Runs on the Timer's own thread.
        NotificationManager mn = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        Intent notificationIntent = new Intent(this, Glzp.class); // 点击通知栏后，打开您的主程序
        // Request code 0 with no flags, so every notification shares one PendingIntent that starts
        // Glzp.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        builder.setSmallIcon(R.drawable.icon);//icon
        builder.setTicker(intent.getStringExtra("tickerText")); // 设置滚动的标题
        builder.setContentText(intent.getStringExtra("contentText"));
        builder.setContentTitle(intent.getStringExtra("contentTitle"));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.getNotification();
        // The id is the current time in milliseconds cut to int, so each firing normally gets a
        // new id and stacks instead of replacing the previous notification.
        mn.notify((int) System.currentTimeMillis(), notification);
    }
}
