/*
 * Keeps a persisted list of scheduled local notifications and posts each one when due, and also
 * offers static helpers that post notifications directly. Other code adds or removes entries by
 * starting the service with ADD_ACTION, CLEAR_ACTION or CLEAR_ALL_ACTION intents. The list lives
 * in mPushData and is written after each change to SharedPreferences as a Base64 string of the
 * Java-serialized list. onCreate registers a PushReceiver for the per-minute time tick and for
 * screen events; below Android 8.0 each relayed broadcast restarts this service with an action it
 * doesn't match, so check_push runs about once a minute. check_push posts one-shot, daily and
 * weekly entries within ten minutes after their due time, and records lastTime so a repeating
 * entry is handled at most once per local day.
 */
package com.lanlalix.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.lanlalix.harbingers.gp.R;
import com.lanlalix.main.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 用于处理推送
 *
 */

public class PushService extends Service {
    private PushReceiver receiver;
    private String tag = "fragongame_push";

    public static final String PUSH_ACTION = "com.lanlalix.PushAction";

    public static final String ADD_ACTION = "com.lanlalix.PushAddAction";
    public static final String CLEAR_ACTION = "com.lanlalix.PushClearAction";

    public static final String CLEAR_ALL_ACTION = "com.lanlalix.PushClearAllAction";

    public static final String INIT_ACTION = "com.lanlalix.InitAction";
    public static final String Start_ACTION = "com.lanlalix.StartAction";
    public static final String Bind_ACTION = "com.lanlalix.BindAction";

    public static final String RESTART_APP_ACTION = "com.lanlalix.RESTARTAPP";

    public static final String Save_Tag = "com.lanlalix.PushSaveData";
    public static final String SERVICE_NAME = "com.lanlalix.service.PushService";
    /**
     * Loaded in onCreate, which runs before any start command, and never null afterwards because
     * deSerialization falls back to an empty list.
     */
    private List<pushinfo> mPushData;
    private int m_icon = 0;
    private int m_appname = 0;

    /**
     * Values of pushinfo.type, as sent in the Type extra of ADD_ACTION.
     */
    private static final int Once = 0;
    private static final int RepeatDay = 1;
    private static final int RepeatWeek = 2;

    /**
     * A weekly time packs the weekday and the seconds into one number, day * WeekFac + seconds;
     * for example 3 * 1000000 + 3600 = 3003600.
     */
    private static final int WeekFac = 1000000;

    /**
     * Used by the foreground notification and by every posted notification; creating the channel
     * again with the same id is allowed.
     */
    private static final String CHANNEL_ID = "HarbingerPushService";

    /**
     * Callers replace this action with setAction and add setPackage so the intent resolves to this
     * app's service.
     */
    public static Intent getIntent() {
        return new Intent(SERVICE_NAME);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; clients reach the service only through start intents.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before load_data; the tick broadcasts it receives are what drive check_push.
        registerNotificationReceiver();
        load_data();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Harbingers", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setDescription("ytzn");
            nm.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this).setChannelId(CHANNEL_ID)
                    .setContentTitle("Harbingers").setContentText("Harbingers - Messenger")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.app_icon).build();
            // On Android 8.0 and later the service runs in the foreground under this ongoing
            // notification with id 1.
            startForeground(1, notification);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts the service after stopping it; then only a
        // check runs.
        if (intent == null) {
            check_push();
        } else {
            String action = intent.getAction();
            if (action.equals(ADD_ACTION)) {
                // Id -1 marks a missing extra, so such requests are ignored; Time is in seconds
                // and its meaning depends on Type (see add_push).
                int m_id = intent.getIntExtra("Id", -1);
                String m_context = intent.getStringExtra("Context");
                int m_time = intent.getIntExtra("Time", 0);
                int m_type = intent.getIntExtra("Type", 0);
                if (m_id != -1) {
                    add_push(m_id, m_context, m_time, m_type);
                }
            } else if (action.equals(CLEAR_ACTION)) {
                int m_id = intent.getIntExtra("Id", -1);
                if (m_id != -1) {
                    clear_push(m_id);
                }
            } else if (action.equals(CLEAR_ALL_ACTION)) {
                clear_push();
            } else if (action.equals(INIT_ACTION)) {
                m_icon = intent.getIntExtra("Icon", 0);
                m_appname = intent.getIntExtra("AppName", 0);
            } else if (action.equals(RESTART_APP_ACTION)) {
                Log.d("FGSERVICE", "recive action restart app");
                // Captured as final so the delayed runnable can read them.
                final String packageName = intent.getStringExtra("PackageName");
                final String activityName = intent.getStringExtra("Activity");
                // 一秒后重启应用，若应用仍在前台则再次投递重启请求
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("FGSERVICE", "restart app 11111");
                        // Handler() binds to the calling thread's looper, the main thread here, so
                        // this runs there one second later. While the app is still in the
                        // foreground the restart request is sent to this service again, which
                        // waits another second, so the check repeats every second until the app
                        // leaves the foreground.
                        boolean foreground = isForeground(getApplicationContext());
                        if (foreground) {
                            Log.d("FGSERVICE", "restart app but is forground");
                            // The repeated request names this package and MainActivity, not the
                            // PackageName and Activity extras received.
                            Intent pushIntent = PushService.getIntent();
                            pushIntent.setAction(RESTART_APP_ACTION);
                            pushIntent.setPackage(getPackageName());
                            pushIntent.putExtra("PackageName", getPackageName());
                            pushIntent.putExtra("Activity", MainActivity.class.getName());
                            startService(pushIntent);
                        } else {
                            Log.d("FGSERVICE", "restart app ok!!");
                            Intent appIntent = new Intent();
                            appIntent.setClassName(packageName, activityName);
                            // NEW_TASK is needed to start an activity from a service context.
                            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(appIntent);
                        }
                    }
                }, 1000);
            } else {
                check_push();
            }
        }
        // The return value is the base Service default; when the system restarts the service it
        // delivers a null intent, which the first branch handles.
        return super.onStartCommand(intent, START_NOT_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // The receiver was registered on this service's context, so it is unregistered before the
        // service goes away.
        unregisterNotificationReceiver();
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    private void load_data() {
        // A private preferences file named by Save_Tag; the whole list is one string under the key
        // "info".
        SharedPreferences sp = getSharedPreferences(Save_Tag, Context.MODE_PRIVATE);
        String push_info = sp.getString("info", "");
        // An absent key yields "", which decodes to no bytes, so ObjectInputStream fails and
        // deSerialization returns an empty list.
        mPushData = deSerialization(push_info);
    }

    private void save_data() {
        SharedPreferences sp = getSharedPreferences(Save_Tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Clearing first leaves the file holding only the freshly written list.
        edit.clear();
        String str = serialize(mPushData);
        edit.putString("info", str);
        // commit writes synchronously, so the list is stored before the caller continues.
        edit.commit();
    }

    private void check_push() {
        // The count is fixed before the loop; removals are collected in remove_list and applied
        // afterwards so indexes stay valid while iterating.
        int m_count = mPushData.size();
        if (m_count == 0) {
            return;
        }
        Calendar now = Calendar.getInstance();
        long now_time = now.getTimeInMillis();
        List<pushinfo> remove_list = new ArrayList<>();
        boolean rewrite = false;
        for (int i = 0; i < m_count; i++) {
            pushinfo info = mPushData.get(i);
            if (info.type == Once) {
                // Example: added at 12:00:00 with Time 60 gives expTime 12:01:00; a check at
                // 12:01:xx posts it, while a first check after 12:11:00 drops it unposted.
                long expTime = info.addTime + info.time;
                if (expTime < (now_time - 10 * 60 * 1000)) {
                    //超过10分钟，这个没有必要推了
                    remove_list.add(info);
                } else if (expTime <= now_time) {
                    shownotify(info.id, info.context);
                    remove_list.add(info);
                }
            } else if (info.type == RepeatDay) {
                //type=1
                Calendar lastPush = Calendar.getInstance();
                lastPush.setTimeInMillis(info.lastTime);
                // Only entries not yet handled on today's local date are considered; lastTime 0
                // falls in 1970, so a fresh entry always passes.
                if (lastPush.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                        || lastPush.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                        || lastPush.get(Calendar.DATE) != now.get(Calendar.DATE)) {
                    // curTime is today's date with hour, minute and second zeroed; adding
                    // info.time, the local milliseconds into the day, gives today's due time.
                    Calendar curTime = Calendar.getInstance();
                    curTime.set(Calendar.HOUR_OF_DAY, 0);
                    curTime.set(Calendar.MINUTE, 0);
                    curTime.set(Calendar.SECOND, 0);
                    long expTime = curTime.getTimeInMillis() + info.time;
                    if (expTime < (now_time - 10 * 60 * 1000)) {
                        //超过10分钟，这个没有必要推了
                        info.lastTime = now_time;
                        rewrite = true;
                    } else if (expTime <= now_time) {
                        // Posted within ten minutes after its due time; lastTime moves to now so
                        // the entry is skipped for the rest of the local day and considered again
                        // tomorrow.
                        shownotify(info.id, info.context);
                        info.lastTime = now_time;
                        rewrite = true;
                    }
                }
            } else if (info.type == RepeatWeek) {
                Calendar lastPush = Calendar.getInstance();
                lastPush.setTimeInMillis(info.lastTime);
                if (lastPush.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                        || lastPush.get(Calendar.MONTH) != now.get(Calendar.MONTH)
                        || lastPush.get(Calendar.DATE) != now.get(Calendar.DATE)) {
                    Calendar curTime = Calendar.getInstance();
                    curTime.set(Calendar.HOUR_OF_DAY, 0);
                    curTime.set(Calendar.MINUTE, 0);
                    curTime.set(Calendar.SECOND, 0);
                    // Unpacks the weekly value: for example 3032400 gives show_day 3 and show_time
                    // 32400 seconds, so the entry is due 9 hours after the zeroed time.
                    int show_day = (int) (info.time / WeekFac);
                    int show_time = (int) (info.time - ((long)show_day * WeekFac));
                    long expTime = curTime.getTimeInMillis() + ((long) show_time * 1000);

                    //time zone
                    Calendar dayOfWeek = Calendar.getInstance();
                    // The weekday is read from a GMT calendar and compared with show_day, where
                    // Calendar numbers Sunday 1 through Saturday 7.
                    TimeZone tz = TimeZone.getTimeZone("GMT");
                    dayOfWeek.setTimeZone(tz);
                    if (dayOfWeek.get(Calendar.DAY_OF_WEEK) != show_day) {
                        // On any other weekday the entry is marked as handled for today, so it
                        // isn't rechecked until the next local date.
                        info.lastTime = now_time;
                        rewrite = true;
                        continue;
                    }
                    if (expTime < (now_time - 10 * 60 * 1000)) {
                        //超过10分钟，这个没有必要推了
                        info.lastTime = now_time;
                        rewrite = true;
                        continue;
                    } else if (expTime <= now_time) {
                        shownotify(info.id, info.context);
                        info.lastTime = now_time;
                        rewrite = true;
                    }
                }
            }
        }
        // Removal is by object after the loop; any removal also forces a save.
        for (int i = 0; i < remove_list.size(); i++) {
            mPushData.remove(remove_list.get(i));
            rewrite = true;
        }
        // Saves only when an entry fired, was skipped for the day or was removed.
        if (rewrite) {
            save_data();
        }
    }

    /**
     * Java-serializes the list and Base64-encodes it; on failure the empty string is returned and
     * saved, which loads back as an empty list.
     */
    private String serialize(List<pushinfo> p) {
        String out = "";
        ByteArrayOutputStream bo = null;
        ObjectOutputStream oo = null;
        try {
            bo = new ByteArrayOutputStream();
            oo = new ObjectOutputStream(bo);
            oo.writeObject(p);
            byte[] bytes = bo.toByteArray();
            out = new String(Base64.encode(bytes, Base64.DEFAULT));
            oo.close();
            bo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Reverses serialize; any decode, stream or class error yields an empty list, so callers never
     * get null.
     */
    private List<pushinfo> deSerialization(String push_info) {
        List<pushinfo> pl = null;
        try {
            byte[] serializableData = Base64.decode(push_info.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bi = new ByteArrayInputStream(serializableData);
            ObjectInputStream oi = new ObjectInputStream(bi);
            Object o = oi.readObject();
            pl = (List<pushinfo>) o;
            oi.close();
            bi.close();
        } catch (Exception e) {
            pl = new ArrayList<>();
        }
        if (pl == null) {
            pl = new ArrayList<>();
        }
        return pl;
    }

    private void add_push(int m_id, String m_context, int m_time, int m_type) {
        // Replaces an existing entry with the same id, so this path keeps at most one entry per
        // id.
        for (int i = 0; i < mPushData.size(); i++) {
            pushinfo info = mPushData.get(i);
            if (info.id == m_id) {
                mPushData.remove(info);
                break;
            }
        }
        Log.d("FRAGON PUSH", "add_push:" + m_id);
        pushinfo newinfo = new pushinfo();
        newinfo.id = m_id;
        newinfo.context = m_context;
        Calendar now = Calendar.getInstance();
        newinfo.addTime = now.getTimeInMillis();
        // Time arrives in seconds; the one-shot delay is stored in milliseconds.
        newinfo.time = m_time * 1000;
        newinfo.type = m_type;
        newinfo.lastTime = 0;
        // Daily Time is read as seconds into the UTC day, and the zone and DST offsets shift it to
        // local time. Example: Time 3600 in a UTC+8 zone gives (3600 + 28800) mod 86400 = 32400
        // seconds, stored as 32,400,000 ms.
        if (m_type == RepeatDay) {
            Calendar cur = Calendar.getInstance();
            // The local time of day in ms, in [0, 86,400,000) in every zone; check_push adds it to
            // local midnight.
            newinfo.time = Math.floorMod(m_time + (cur.get(Calendar.ZONE_OFFSET) + cur.get(Calendar.DST_OFFSET)) / 1000, 24 * 3600) * 1000;
            cur.set(Calendar.HOUR_OF_DAY, 0);
            cur.set(Calendar.MINUTE, 0);
            cur.set(Calendar.SECOND, 0);
            long curtime = cur.getTimeInMillis();
            // lastTime 0 lies on another date, so check_push may still fire the entry later today.
            if (curtime + newinfo.time < now.getTimeInMillis()) {
                //说明今天推送时间已经过了，先把lastTime=curr
                newinfo.lastTime = now.getTimeInMillis();
            } else {
                newinfo.lastTime =  0;
            }
        } else if (m_type == RepeatWeek) {
            // Only the seconds part is shifted to local time and the day is kept, so 3003600 in a
            // UTC+8 zone becomes 3 * 1000000 + 32400 = 3032400.
            int day = m_time / WeekFac;
            int time = m_time % WeekFac;
            Calendar cur = Calendar.getInstance();
            // floorMod keeps the result in [0, 86400) even for negative offsets; for example 3600
            // - 18000 in UTC-5 gives 72000.
            long ntime = Math.floorMod(time + (cur.get(Calendar.ZONE_OFFSET) + cur.get(Calendar.DST_OFFSET)) / 1000, 24 * 3600);
            newinfo.time = day * WeekFac + ntime;
            cur.set(Calendar.HOUR_OF_DAY, 0);
            cur.set(Calendar.MINUTE, 0);
            cur.set(Calendar.SECOND, 0);
            long curtime = cur.getTimeInMillis();
            // ntime is in seconds here, unlike the daily case, so it is scaled to milliseconds for
            // the comparison.
            if (curtime + ntime * 1000 < now.getTimeInMillis()) {
                //说明今天推送时间已经过了，先把lastTime=curr
                newinfo.lastTime = now.getTimeInMillis();
            } else {
                newinfo.lastTime = 0;
            }
        }
        mPushData.add(newinfo);
        // Every add is saved at once, so scheduled entries survive a service restart.
        save_data();
    }

    private void clear_push(int m_id) {
        // Stops at the first match; nothing is saved when the id is absent.
        for (int i = 0; i < mPushData.size(); i++) {
            pushinfo info = mPushData.get(i);
            if (info.id == m_id) {
                mPushData.remove(info);
                save_data();
                break;
            }
        }
    }

    private void clear_push() {
        mPushData.clear();
        save_data();
    }

    private void shownotify(int id, String context) {
        // A scheduled notification is dropped, not delayed, while the app is in the foreground;
        // check_push still marks or removes the entry.
        if (isForeground(getApplicationContext())) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent nintent = new Intent(this, MainActivity.class);
        nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainActivity, clearing any activities above an existing instance.
        PendingIntent npending = PendingIntent.getActivity(this, 0, nintent, 0);
        String title = "";
        try {
            title = getString(R.string.app_name);
        } catch (Exception err) {
            err.printStackTrace();
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context))
                .setContentText(context);
        notification.setContentIntent(npending);
        // The push id is the notification id, so a later post with the same id replaces the
        // earlier one.
        nm.notify(id, notification.build());
    }

    public static void shownotify(Context context, String message, String title, int roomId, boolean checksame) {
        // With checksame true the notification posts even while the app is in the foreground; with
        // false it is suppressed then.
        if (!checksame && isForeground(context)) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Intent nintent = new Intent(context, MainActivity.class);
        nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent npending = PendingIntent.getActivity(context, 0, nintent, 0);
        // This push service may not have run, so its channel is made here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Harbingers", NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message);
        notification.setContentIntent(npending);
        // roomId is the notification id, so each room keeps one notification that later messages
        // replace.
        nm.notify(roomId, notification.build());
    }

    public static void showNotifyWithImage(Context context, String message, int roomId, boolean checksame, Bitmap bitmap, String contentTitleString) {
        if (!checksame && isForeground(context)) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Intent nintent = new Intent(context, MainActivity.class);
        nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent npending = PendingIntent.getActivity(context, 0, nintent, 0);
        // This variant also plays the default notification sound and shows the bitmap with the
        // message as summary.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Harbingers", NotificationManager.IMPORTANCE_HIGH));
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(contentTitleString)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap).setBigContentTitle(contentTitleString)
                        .setSummaryText(message))
                .setAutoCancel(true)
                .setSound(uri)
                .setContentText(message);
        notification.setContentIntent(npending);
        nm.notify(roomId, notification.build());
    }

    public void initNotifyInfo(int icon, int appname) {
        this.m_icon = icon;
        this.m_appname = appname;
    }

    private void registerNotificationReceiver() {
        receiver = new PushReceiver();
        IntentFilter filter = new IntentFilter();
        // TIME_TICK arrives once a minute and only to receivers registered at runtime, as this one
        // is.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, filter);
    }

    private void unregisterNotificationReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * getRunningTasks is deprecated from Lollipop on, so newer versions check running processes
     * instead.
     */
    private static boolean isForeground(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return isAppOnForeground_Lollipop(context);
        } else {
            return isAppOnForeground_Pre_Lollipop(context);
        }
    }

    private static boolean isAppOnForeground_Lollipop(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly as the package, with foreground importance, counts.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName))
                return true;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    private static boolean isAppOnForeground_Pre_Lollipop(final Context context) {
        final String packageName = context.getPackageName();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Only the top task is requested, and the package of its top activity decides the result.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

        if (tasks != null && !tasks.isEmpty()) {
            final ComponentName topActivity = tasks.get(0).topActivity;
            return topActivity.getPackageName().equals(packageName);
        }

        return false;
    }
}
