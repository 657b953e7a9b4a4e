/*
 * Holds the current game Activity and sends game lifecycle, notification, restart,
 * device-identifier and Play Games achievement requests on to the SDK, the plugin manager, the
 * push service and Google APIs. init must run first: it stores the activity, runs LanlalixLib's
 * version-change cleanup, starts the background assembly preload, sends the push init intent,
 * starts the advertising-id fetch and initialises plugins. When the preload finishes, a message
 * reaches mHandler, which starts Unity on the UI thread. Most methods read curactivity and so
 * depend on init or setActivity having set it, and every push-service intent is started only below
 * Android O.
 */
package com.lanlalix.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lanlalix.main.MApplication;
import com.lanlalix.main.MainActivity;
import com.lanlalix.plugin.PluginManager;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.module.login.FirebaseLogin;
import com.lanlalix.sdk.module.login.ILinkUserListener;
import com.lanlalix.sdk.module.login.LinkUserData;
import com.lanlalix.service.PushService;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Field;

public class GameMiscSingleton {

    /**
     * Created eagerly, so getInstance never returns null, but the constructor is public and other
     * instances can still be made with their own state.
     */
    private static GameMiscSingleton instance = new GameMiscSingleton();
    /**
     * Set only by init and setActivity; until one of them runs it is null, and most methods here
     * dereference it.
     */
    private Activity curactivity;
    private static boolean buglyinit = false;
    final String TAG = "Lanlalix Game";
    /**
     * Request code given to startActivityForResult for the achievements screen, so
     * onActivityResult handlers can recognise its return.
     */
    public final static int RC_SHOW_ACHIEVEMENTS = 30001;

    public GameMiscSingleton() {
    }

    public static GameMiscSingleton getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return curactivity;
    }
    /**
     * StartHook runs before loadLibAsync, so on the first launch after a versionCode increase the
     * stored assembly is deleted before PreLoadDll looks for it.
     */
    public void init(Activity activity) {
        curactivity = activity;
        bugly_init();
        LanlalixLib.StartHook(activity);
        loadLibAsync();
        start_push_service();
        this.initDeviceInfo();
        PluginManager.getInstance().init(activity);
    }

    /**
     * Swaps the activity without repeating init's startup work and hands the same activity to the
     * plugin manager.
     */
    public void setActivity(Activity activity) {
        curactivity = activity;
        PluginManager.getInstance().setActivity(activity);
    }

    public void onStart() {

    }

    public void onPause() {

        LanlalixGame.getInstance().onPause(curactivity);

    }
    public void onResume() {

        LanlalixGame.getInstance().onResume(curactivity);
    }

    public void onStop() {

    }

    public void onDestroy() {
    }

    public void onResume_after() {
    }

    public void onTutorialComplete() {

    }

    public void onLevelUp(int LevelNum) {

    }

    public void onJoinGame() {

    }

    public void onCreateRole() {

    }

    public void bugly_init() {
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates this singleton; any message it gets, such as the one LoadDllThread sends after
     * preloading, starts Unity.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            GameMiscSingleton.getInstance().initUnity();
            super.handleMessage(msg);

        }
    };

    private void loadLibAsync() {
        LanlalixLib.LoadDllTask(curactivity, mHandler);
    }

    /**
     * Unity is started only when the current activity is a MainActivity; any other activity just
     * logs an error.
     */
    private void initUnity() {
        this.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameMiscSingleton.getInstance().getActivity() instanceof MainActivity) {
                    ((MainActivity) GameMiscSingleton.getInstance().getActivity()).startUnity();
                } else {
                    Log.e(TAG, "WTF!! UNITY IS RUNNING!!");
                }
            }
        });
    }

    /**
     * The SDK sees each result before the plugin manager does.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LanlalixGame.getInstance().onActivityResult(requestCode, resultCode, data);
        PluginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Icon and app-name resource ids are looked up by reflection and are 0 when missing; on
     * Android O and above the intent is built but never started.
     */
    private void start_push_service() {
        Intent intent = PushService.getIntent();
        intent.setAction("com.lanlalix.InitAction");
        intent.setPackage(curactivity.getPackageName());
        int icon_id = getCompentID(curactivity.getPackageName(), "drawable", "app_icon");
        int name_id = getCompentID(curactivity.getPackageName(), "string", "app_name");
        intent.putExtra("Icon",icon_id);
        intent.putExtra("AppName",name_id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.curactivity.startService(intent);
        }
    }

    public void clear_notify(int Id) {
        Intent intent = PushService.getIntent();
        intent.setAction("com.lanlalix.PushClearAction");
        intent.setPackage(curactivity.getPackageName());
        intent.putExtra("Id",Id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.curactivity.startService(intent);
        }
    }

    /**
     * Id, Context, Time and Type are passed as extras for PushService to interpret.
     */
    public void add_notify(int id, String context, int time, int type) {
        Intent intent = PushService.getIntent();
        intent.setPackage(curactivity.getPackageName());
        intent.setAction("com.lanlalix.PushAddAction");
        intent.putExtra("Id",id);
        intent.putExtra("Context",context);
        intent.putExtra("Time",time);
        intent.putExtra("Type",type);
        Log.d("Lanlalix Game", "ADD NOTIFY:"+id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.curactivity.startService(intent);
        }
    }

    public void reset_notify() {
        Intent intent = PushService.getIntent();
        intent.setAction("com.lanlalix.PushClearAllAction");
        intent.setPackage(curactivity.getPackageName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            curactivity.startService(intent);
        }
    }

    @Deprecated
    public void RestartApp() {
        Log.d("Lanlalix Game", "CALL RestartApp");

        Intent intent = PushService.getIntent();
        intent.setAction("com.lanlalix.RESTARTAPP");
        intent.setPackage(curactivity.getPackageName());
        intent.putExtra("PackageName",curactivity.getPackageName());
        intent.putExtra("Activity",MainActivity.class.getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            curactivity.startService(intent);
        }
    }

    /**
     * Schedules a one-shot launch of MainActivity about one second later, then finishes the
     * activity and ends the process so the alarm relaunches the app; for example currentTimeMillis
     * 10000 gives a trigger time of 11000. The alarm call depends on API level: exact-while-idle
     * from M, exact from KitKat, plain set below that.
     */
    public void TryRestarApp(Activity currentActivity) {
        Intent i=new Intent(currentActivity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent ma= PendingIntent.getActivity(MApplication.getInstance().getBaseContext(), 0,
                i, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager am = (AlarmManager)MApplication.getInstance().getBaseContext()
                .getSystemService(Context.ALARM_SERVICE);

        long time=System.currentTimeMillis()+ 1*1000;//1秒后重启应用

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC, time, ma);
        }
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC, time, ma);
        }
        else {
            am.set(AlarmManager.RTC, time, ma);
        }

        currentActivity.finish();

        System.exit(0);//杀死该应用进程
    }

    // Ads Info
    private void initDeviceInfo() {
        // Ads Id fetch from Google
        this.initAdIdAsync();

    }

    /**
     * The fetch runs on a background thread, and onPostExecute stores the result on the main
     * thread, so getAdId returns "" until it completes.
     */
    private void initAdIdAsync() {
        AsyncTask<Void, Void, String> adTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return fetchAdId();
            }

            @Override
            protected void onPostExecute(String s) {
                m_adId = s;
            }
        };
        adTask.execute();
    }

    /**
     * Returns "" when Play services is missing or repairable, on an IOException, or when the
     * returned info is null.
     */
    private String fetchAdId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity().getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            return "";
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        String adId = "";
        try {
            adId = adInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return adId;
        }
        return adId;
    }

    /**
     * Reads the device id only when READ_PHONE_STATE is granted to this package; otherwise returns
     * "".
     */
    public String getImei() {
        // 权限检测
        PackageManager pm = curactivity.getPackageManager();
        boolean hasPerm = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, curactivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if(hasPerm) {
            TelephonyManager tm = (TelephonyManager) this.curactivity
                    .getSystemService(Context.TELEPHONY_SERVICE);

            return tm.getDeviceId();
        }


        return "";
    }

    private String m_adId = "";

    public String getAdId() {
        return m_adId;
    }

    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(curactivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Loads the nested class package_name + ".R$" + class_name and reads its public static int
     * field; for example ("a.b", "string", "app_name") reads a.b.R$string.app_name. Any failure is
     * logged and gives 0.
     */
    public static int getCompentID(String package_name, String class_name, String name) {
        int icon = 0;
        try {
            Class<?> R = Class.forName(package_name+".R$"+class_name);
            Field field = R.getField(name);
            icon = field.getInt(R);
        } catch (Exception e) {
            Log.e("Error", "miss "+name+"field!");
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Needs a Firebase user, or it shows a toast and returns false. With a last signed-in Google
     * account it requests the achievements intent at once; otherwise it first links a Google
     * account. true means the request started, not that the screen appeared.
     */
    public boolean achievementsShow() {
        if (FirebaseLogin.getInstance().getCurrentUser() != null) {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(LanlalixGame.getInstance().getContext());
            if (googleSignInAccount != null) {
                Task<Intent> intentTask = Games.getAchievementsClient(curactivity, googleSignInAccount).getAchievementsIntent();
                intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Logger.e("create achievementIntent success");
                            curactivity.startActivityForResult(task.getResult(), RC_SHOW_ACHIEVEMENTS);
                        } else {
                            Logger.e("create achievementIntent failed");
                        }
                    }
                });
            } else {//not google sign in, request sign in.
                // A failed link is ignored, so the caller still gets true.
                Account.getInstance().linkAccount(new ILinkUserListener() {
                    @Override
                    public void onSuccess(LinkUserData result) {
                        Task<Intent> intentTask = Games.getAchievementsClient(curactivity, result.signInAccount).getAchievementsIntent();
                        intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(Task<Intent> task) {
                                if (task.isSuccessful()) {
                                    Logger.e("create achievementIntent success");
                                    curactivity.startActivityForResult(task.getResult(), RC_SHOW_ACHIEVEMENTS);
                                } else {
                                    Logger.e("create achievementIntent failed");
                                }
                            }
                        });

                    }

                    @Override
                    public void onFaild(int error) {

                    }
                }, "google.com", curactivity);
            }
            return true;
        } else {
            Toast.makeText(LanlalixGame.getInstance().getContext(), "Please login googleplay Game first.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    /**
     * Follows the same sign-in flow as achievementsShow but shows no toast; true means only that
     * the unlock was requested.
     */
    public boolean achievementsUnlock(String achievementsId) {
        if (FirebaseLogin.getInstance().getCurrentUser() != null) {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(LanlalixGame.getInstance().getContext());
            if(googleSignInAccount != null){
                Games.getAchievementsClient(curactivity,googleSignInAccount).unlock(achievementsId);
            } else {
                //not google sign in, request sign in.
                Account.getInstance().linkAccount(new ILinkUserListener() {
                    @Override
                    public void onSuccess(LinkUserData result) {   Games.getAchievementsClient(curactivity,result.signInAccount).unlock(achievementsId);}
                    @Override
                    public void onFaild(int error) {}
                }, "google.com",curactivity);
            }
            return true;
        }else {
            return false;
        }
    }
}
