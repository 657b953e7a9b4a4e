/*
 * Hosts the Unity player as the whole content view and forwards lifecycle, memory, focus,
 * configuration and input events to it, while most other public methods just delegate to
 * GameMiscSingleton or LanlalixLib. onCreate first registers the activity with GameMiscSingleton,
 * then loads the native libraries main, unity and bootstrap in that order, starts Boostrap with
 * the app's files directory, and only then builds the UnityPlayer. Every forwarding call checks
 * mUnityPlayer for null, since it is set only near the end of onCreate. Several public methods are
 * empty hooks that a subclass can override.
 */
package com.lanlalix.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.anthonycr.grant.PermissionsManager;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.lib.GameMiscSingleton;
import com.lanlalix.lib.LanlalixLib;
import com.unity3d.player.UnityPlayer;

import io.github.noodle1983.Boostrap;

public class UnityPlayerActivity extends AppCompatActivity {
    protected UnityPlayer mUnityPlayer = null;
    /**
     * Refers to this same activity once onCreate has run; initUnityDataPath and OpenFacebookIntent
     * read it, so they must not be called before onCreate.
     */
    private Activity curActivity = null;
    private boolean isExit        = false;

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so GameMiscSingleton already holds this activity for the
        // rest of creation.
        GameMiscSingleton.getInstance().setActivity(this);
        // A window feature must be requested before any content is set, which is why this comes
        // before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        curActivity = this;

        Log.e("Error", "LoadLibrary Main");
        // The three libraries load before Boostrap.init and before the UnityPlayer exists; if one
        // cannot be found, loadLibrary throws UnsatisfiedLinkError and creation stops.
        System.loadLibrary("main");
        Log.e("Error", "LoadLibrary Unity");
        System.loadLibrary("unity");
        Log.e("Error", "LoadLibrary Bootstrap");
        System.loadLibrary("bootstrap");
        Boostrap.init(getApplication().getApplicationContext().getFilesDir().getPath());

        // The "unity" intent extra goes through updateUnityCommandLineArguments and is written
        // back before the UnityPlayer is created, so an override can change the command line; the
        // base version returns it unchanged, null included.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        Log.e("Error", "new UnityPlayer(this)");
        // mUnityPlayer becomes non-null only here; input or lifecycle events before this point
        // fall through to the default handlers.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    /**
     * consumeLog, appsflyer_log and firebase_log accept their arguments and do nothing in this
     * class.
     */
    public void consumeLog(String productID, String jsonInfo)
    {
        return;
    }

    public void appsflyer_log(String logJsonString)
    {
        return;
    }

    public void firebase_log(String eventName, String logJsonString)
    {
        return;
    }

    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    public void clear_notify(int notify_id)
    {
        GameMiscSingleton.getInstance().clear_notify(notify_id);
    }

    public void add_notify(int notify_id, String extra_data, int nHour, int nMin)
    {
        GameMiscSingleton.getInstance().add_notify(notify_id, extra_data, nHour, nMin);
    }

    public void reset_notify()
    {
        GameMiscSingleton.getInstance().reset_notify();
    }

    public void RestartApp()
    {
        GameMiscSingleton.getInstance().TryRestarApp(this);
    }

    public void onCreateRole()
    {
        GameMiscSingleton.getInstance().onCreateRole();
    }

    /**
     * Reports the join to GameMiscSingleton first, then calls request_permission, which returns at
     * once unless a subclass overrides it.
     */
    public void onJoinGame()
    {
        GameMiscSingleton.getInstance().onJoinGame();
        request_permission();
    }

    public void onTutorialComplete()
    {
        GameMiscSingleton.getInstance().onTutorialComplete();
    }

    public void initUnityDataPath(String unityDataPath)
    {
        LanlalixLib.initUnityDataPath(curActivity, unityDataPath);
    }

    public void onLevelup(int level)
    {
        GameMiscSingleton.getInstance().onLevelUp(level);
    }

    /**
     * Any exception while reading the resource yields an empty string instead of propagating; the
     * three getters below follow the same pattern.
     */
    public String getTOSUrl()
    {
        try {
            return getResources().getString(R.string.tos_url);
        } catch (Exception e) {
            return "";
        }
    }

    public String getPPUrl() {
        try {
            return getResources().getString(R.string.pp_url);
        } catch (Exception e) {
            return "";
        }
    }

    public String getFacebookFanPageUrl() {
        try {
            return getResources().getString(R.string.fb_fans_page_url);
        } catch (Exception e) {
            return "";
        }
    }

    public String getFacebookFanPageId() {
        try {
            return getResources().getString(R.string.fb_fans_page_id);
        } catch (Exception e) {
            return "";
        }
    }

    public String getUUID()
    {
        return LanlalixLib.getUUID(this);
    }

    public void request_permission() {
      return;
    }



    @Override
    protected void onNewIntent(Intent intent) {
        // Keep the latest intent so it can be read later through getIntent().
        setIntent(intent);
    }

 
    @Override
    protected void onStart() {
        super.onStart();
        GameMiscSingleton.getInstance().onStart();
    }
 
    @Override
    protected void onStop() {
        super.onStop();
        GameMiscSingleton.getInstance().onStop();
    }
 
    @Override
    protected void onDestroy ()
    {
        // GameMiscSingleton is told first, then the Unity player quits, and super.onDestroy runs
        // last.
        GameMiscSingleton.getInstance().onDestroy();

        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
        }
        super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause()
    {
        // super runs first, then Unity pauses, then GameMiscSingleton; onResume keeps the same
        // order with resume.
        super.onPause();
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
        GameMiscSingleton.getInstance().onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        if (mUnityPlayer!=null) {
            mUnityPlayer.lowMemory();
        }
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running trim level triggers Unity's low-memory handling; every other
        // level goes only to super.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL && mUnityPlayer!=null)
        {
            mUnityPlayer.lowMemory();
        }
    }

    // Resume Unity
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
        GameMiscSingleton.getInstance().onResume();
    }
 
    // Configuration Unity
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUnityPlayer!=null) {
            mUnityPlayer.configurationChanged(newConfig);
        }
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }
    // For some reason the multiple keyevent type is not supported by the ndk.
    // Force event injection by overriding dispatchKeyEvent().
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        // Every other key action goes through normal dispatch, which reaches onKeyDown and onKeyUp
        // below.
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to GameMiscSingleton after the superclass has handled them.
        GameMiscSingleton.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Pass any events to Unity
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Once the player exists, each key, touch and generic motion event in these four handlers
        // goes to Unity and its return value is used, so the superclass handler never sees it.
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onKeyUp(keyCode, event);
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onKeyDown(keyCode, event);
    }
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onTouchEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission results are handed to the grant library's PermissionsManager, which matches
        // them against its pending requests.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public void OpenMarket() {
        String packageName = getPackageName();
        try {
            // Tries the store app's market link first; if starting it throws, for example when no
            // app handles that scheme, the web store page opens instead, and an exception from
            // that second call reaches the caller.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void OpenFacebookIntent() {
        try {
            String url;
            String facebookPackageName = "com.facebook.katana";
            String fan_url = getFacebookFanPageUrl();
            // getPackageInfo throws when the Facebook app is not installed, which sends control to
            // the catch that opens the plain fan page URL.
            PackageInfo info = curActivity.getPackageManager().getPackageInfo(facebookPackageName, 0);
            // Facebook app builds with at least this version code get the facewebmodal link to the
            // fan page URL; older builds get the page link built from the page id.
            if (info.versionCode >= 3002850) {
                url = "fb://facewebmodal/f?href=" + fan_url;
            } else {
                url = "fb://page/" + getFacebookFanPageId();
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e) {
            // If the fan page URL resource cannot be read, getFacebookFanPageUrl returns an empty
            // string and this parses to an empty URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookFanPageUrl())));
        }
    }
}
