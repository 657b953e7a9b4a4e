/*
 * Drives PushService by calling onStartCommand with intents that add, clear or clear all scheduled
 * entries, and with time ticks that make it post whatever is due. The foreground state the service
 * sees is set through the shadow ActivityManager, and posted notifications are read from the
 * shadow NotificationManager, leaving out the service's own foreground one. The time-of-day tests
 * change the JVM default time zone and sleep in real time, restoring the zone afterwards. The
 * Firebase service is driven directly too: a new token must reach PluginFirebase, and each
 * incoming message must become one notification, with its image fetched from a loopback HTTP
 * server.
 */
package com.lanlalix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlalix.AppTestCase;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.main.MainActivity;
import com.lanlalix.plugin.LanlalixFirebaseMessagingService;
import com.lanlalix.plugin.PluginFirebase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Push from Firebase Cloud Messaging and the local notifications of PushService.
 */
public class PushTest extends AppTestCase {
    /**
     * Each test assigns a new service; send, add and tick all go to whichever instance is current.
     */
    private PushService service;

    /** The notifications shown, leaving out the push service's own foreground one. */
    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                // From Android O the system posts only to a channel that exists.
                assertNotNull(nm.getNotificationChannel(n.getChannelId()));
                shown.add(n);
            }
        }
        return shown;
    }

    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Sorting makes the comparison independent of the order in which the service posted.
        Collections.sort(texts);
        return texts;
    }

    /**
     * Replaces the shadow's process list with a single entry for this package, with importance
     * foreground or cached.
     */
    private void appInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void send(Intent intent) {
        // The service is invoked directly with start id 1; the package is set so the intent is
        // explicit.
        service.onStartCommand(intent.setPackage(game.getPackageName()), 0, 1);
    }

    /**
     * For type 0 the tests use Time as seconds from now, where 0 is due at once; types 1 and 2 are
     * checked below.
     */
    private void add(int id, String text, int time, int type) {
        send(PushService.getIntent().setAction(PushService.ADD_ACTION).putExtra("Id", id)
                .putExtra("Context", text).putExtra("Time", time).putExtra("Type", type));
    }

    private void tick() {
        // The service only posts due entries on a tick, so every check of what is shown comes
        // after one.
        send(new Intent(Intent.ACTION_TIME_TICK));
    }

    @Test
    public void onceNotificationsAreKeptAcrossARestartShownWhenDueInTheBackgroundAndDroppedWhenLate() {
        appInForeground(false);
        service = Robolectric.setupService(PushService.class);
        add(1, "Raid starts", 0, 0);
        add(2, "Gift waits", 0, 0);
        // Entry 2 is removed before it is due, so it never appears.
        send(PushService.getIntent().setAction(PushService.CLEAR_ACTION).putExtra("Id", 2));
        // -700 s is 11 min 40 s in the past, beyond the ten minutes named in the text, so this
        // entry is dropped.
        add(3, "Over ten minutes late", -700, 0);
        // The new instance created next must still know entry 1, so pending entries outlive the
        // instance.
        service.onDestroy();

        service = Robolectric.setupService(PushService.class);
        tick();
        assertEquals(Collections.singletonList("Raid starts"), shown());
        // A second tick must not post entry 1 again.
        tick();
        assertEquals(1, notifications().size());

        // Entry 4 is due while the app is in the foreground, and it never appears afterwards.
        appInForeground(true);
        add(4, "Not while playing", 0, 0);
        tick();
        appInForeground(false);
        add(5, "Cleared", 0, 0);
        // Clear-all removes entry 5 before the next tick, leaving only the notification already
        // shown.
        send(PushService.getIntent().setAction(PushService.CLEAR_ALL_ACTION));
        tick();
        assertEquals(Collections.singletonList("Raid starts"), shown());
    }

    /** A daily and a weekly entry for two seconds from now, added and checked in the given zone. */
    private void dailyAndWeeklyComeIn(String zoneId) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
        ((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        service = Robolectric.setupService(PushService.class);
        // The game names the time of day in UTC seconds, two seconds from now.
        int inTwoSeconds = (int) ((System.currentTimeMillis() / 1000 + 2) % (24 * 3600));
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, taken in GMT whatever the
        // default zone.
        int gmtDay = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_WEEK);
        add(6, "Daily chest", inTwoSeconds, 1);
        // A weekly Time is day × 1000000 + seconds of day: Tuesday (3) at 36002 gives 3036002.
        add(7, "Weekly boss", gmtDay * 1000000 + inTwoSeconds, 2);
        tick();
        assertEquals(0, notifications().size());
        // check_push keeps the current millisecond in its midnight, up to a second more.
        Thread.sleep(3500);
        tick();
        assertEquals(zoneId, java.util.Arrays.asList("Daily chest", "Weekly boss"), shown());
        tick();
        // A further tick must not post either entry again.
        assertEquals(2, notifications().size());
    }

    @Test
    public void dailyAndWeeklyNotificationsComeAtTheirTimeOfDay() throws Exception {
        // The default zone is global to the JVM, so it is restored in finally for the tests that
        // follow.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Two seconds before midnight (UTC or here) would roll into the next day: wait for it.
            while ((System.currentTimeMillis() / 1000 + 5) % 3600 < 5) {
                Thread.sleep(1000);
            }
            appInForeground(false);
            dailyAndWeeklyComeIn("GMT+01:00");
            // West of GMT by one to two minutes more than the UTC time of day, the local time is one
            // to two minutes before midnight of the day before. Offsets end at 23:59: wait past it.
            while (System.currentTimeMillis() / 1000 % (24 * 3600) >= 24 * 3600 - 120) {
                Thread.sleep(1000);
            }
            // UTC minutes of the day plus two: at 10:30 UTC this is 632, giving GMT-10:32 and a
            // local time of 23:58 on the day before, so the local weekday differs from the GMT day
            // the weekly entry names.
            int minutes = (int) (System.currentTimeMillis() / 1000 % (24 * 3600) / 60 + 2);
            dailyAndWeeklyComeIn(String.format("GMT-%02d:%02d", minutes / 60, minutes % 60));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void restartingTheAppWaitsUntilItLeavesTheForeground() {
        appInForeground(true);
        service = Robolectric.setupService(PushService.class);
        // The restart request names the package and the activity to launch.
        send(PushService.getIntent().setAction(PushService.RESTART_APP_ACTION)
                .putExtra("PackageName", game.getPackageName()).putExtra("Activity", MainActivity.class.getName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While the app is in the foreground, the service must start itself again with the same
        // action instead of launching anything.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.RESTART_APP_ACTION, again.getAction());

        appInForeground(false);
        // Clearing makes the next started activity the one the restart launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The intent the service sent itself is handed back, now that the app is in the
        // background.
        service.onStartCommand(again, 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at i +
     * 1.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void aNewTokenGoesToThePlugins() {
        LanlalixFirebaseMessagingService fcm = Robolectric.setupService(LanlalixFirebaseMessagingService.class);
        fcm.onNewToken("fcm-token-42");
        assertEquals("fcm-token-42", PluginFirebase.getInstance().getFCMToken());
    }

    @Test
    public void messagesBecomeNotificationsWithTitleImageOrNotificationPayload() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress when the image URL is
        // built.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/hero.png", exchange -> {
            // The response body is the app's logo drawable, so a real PNG is downloaded.
            try (InputStream png = game.getResources().openRawResource(R.drawable.logo)) {
                byte[] body = png.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        images.start();
        try {
            LanlalixFirebaseMessagingService fcm = Robolectric.setupService(LanlalixFirebaseMessagingService.class);
            fcm.onMessageReceived(message("message", "Raid at 8", "title", "Raid alert"));
            // With no title, the notification must use the app's name as its title.
            fcm.onMessageReceived(message("message", "A gift waits"));
            fcm.onMessageReceived(message("message", "A new hero", "title", "Heroes",
                    "image", "http://127.0.0.1:" + images.getAddress().getPort() + "/hero.png"));
            // With gcm.n.e set to 1, the title and body come from the gcm.n keys; this message
            // also has an extra campaign key and no message key.
            fcm.onMessageReceived(message("campaign", "winter", "gcm.n.e", "1", "gcm.n.title", "Winter", "gcm.n.body", "Snow event"));
            fcm.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Truce", "gcm.n.body", "Peace talks"));
        } finally {
            // stop(0) closes the server at once, after all five messages have been handled.
            images.stop(0);
        }
        List<Notification> all = notifications();
        // One notification per message, five in all.
        assertEquals(5, all.size());
        for (Notification n : all) {
            String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            if (text.equals("Raid at 8")) {
                assertEquals("Raid alert", title);
            } else if (text.equals("A gift waits")) {
                assertEquals(game.getString(R.string.app_name), title);
            } else if (text.equals("A new hero")) {
                assertEquals("Heroes", title);
                assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            } else if (text.equals("Peace talks")) {
                assertEquals("Truce", title);
            } else {
                assertEquals("Snow event", text);
                assertEquals("Winter", title);
            }
        }
    }
}
