/*
 * Calls PushService's static helpers, each of which starts the service with a command intent, and
 * delivers that intent to one service instance built on first use. Notifications are read from the
 * shadow NotificationManager, waiting in real time because timers post them. The second test shows
 * that a repeated tag replaces its timer, that cleaning by tag or cleaning all cancels timers,
 * with counts read from the service's log, and that cleaning all removes posted notifications.
 * After each test every timer is cleaned so none posts into the next.
 */
package com.seltedor;

import static com.seltedor.TestApp.call;
import static com.seltedor.TestApp.launch;
import static com.seltedor.TestApp.pkg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Local notifications, a Timer a tag in PushService. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Built once from the first command and reused so all commands reach the same instance and its
     * timers.
     */
    private ServiceController<? extends Service> service;

    /** Android's part: the intent that the static helper started reaches the service. */
    private void deliver() throws ClassNotFoundException {
        // The intent the static helper just started through the application.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(TestApp.cls("PushService").asSubclass(Service.class), command).create();
        }
        // Runs onStartCommand with flags 0 and start id 1 on that intent.
        service.withIntent(command).startCommand(0, 1);
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Waits at most 200 rounds of 25 ms, about 5 s, for at least count notifications, and returns
     * what was posted either way.
     */
    private static List<Notification> awaitPosted(int count) throws InterruptedException {
        for (int i = 0; i < 200 && posted().size() < count; i++) {
            Thread.sleep(25);
        }
        return posted();
    }

    /**
     * Needs at least one PushService log line; with none, the index -1 throws.
     */
    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushService");
        return logs.get(logs.size() - 1).msg;
    }

    @After
    public void cleanUp() throws Throwable {
        // Only when a test delivered a command, so a service exists to clean.
        if (service != null) {
            call("PushService", "cleanAllNotification");
            deliver();
        }
    }

    @Test
    public void notificationIsPostedAfterItsDelay() throws Throwable {
        launch();
        // Arguments: delay, ticker text, title, content text, tag; the first three strings are
        // checked below.
        call("PushService", "addNotification", 30f, "牌局提醒", "郴州字牌", "好友在等你", "invite");
        deliver();
        Notification notification = awaitPosted(1).get(0);
        assertEquals("牌局提醒", notification.tickerText.toString());
        assertEquals("郴州字牌", shadowOf(notification).getContentTitle().toString());
        assertEquals("好友在等你", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens the game's Glzp activity.
        assertEquals(pkg() + ".Glzp", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cleanStopsTheTimersOfATagOrAll() throws Throwable {
        launch();
        // No delay, a 40 period, tag "repeat".
        call("PushService", "addNotificationWithPeriod", 0f, 40f, "t", "every", "40 ms", "repeat");
        deliver();
        // the same tag again: this timer takes the first one's place
        call("PushService", "addNotificationWithPeriod", 0f, 40f, "t", "again", "40 ms", "repeat");
        deliver();
        // A long-delayed timer with tag "", which must outlive the tag clean below.
        call("PushService", "addNotification", 60000f, "t", "later", "in a minute", "");
        deliver();
        assertTrue(awaitPosted(2).size() >= 2);

        // An unknown tag cancels nothing: two timers, "repeat" and "", remain.
        call("PushService", "cleanNotificationWithKey", "nobody");
        deliver();
        assertEquals("cleanWithKey cancel timer, current size = 2", lastLog());

        call("PushService", "cleanNotificationWithKey", "repeat");
        deliver();
        assertEquals("cleanWithKey cancel timer, current size = 1", lastLog());
        // The first wait lets a tick already running land; no new post over the next 200 ms shows
        // the repeat stopped.
        Thread.sleep(100);
        int count = posted().size();
        Thread.sleep(200);
        assertEquals(count, posted().size());

        call("PushService", "cleanAllNotification");
        deliver();
        // The log counts the one timer left, the long-delayed one, and every posted notification
        // is gone.
        assertEquals("cancel all timers, current size = 1", lastLog());
        assertEquals(0, posted().size());
    }
}
