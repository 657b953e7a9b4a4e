/*
 * These Robolectric tests check what the game's launcher and its Unity player activity do, as seen
 * from outside. They cover the player view text, the hot-patch DLL log lines, the URLs and ids the
 * game exposes, the links it opens, UUID persistence and the restart alarm. Several tests start a
 * fresh launch with Robolectric.buildActivity(MainActivity) followed by
 * Host.launchNext(UnityPlayerActivity), then read what that launch logged or deleted. Every check
 * goes through Robolectric shadows: the content view, ShadowLog, the package manager and the alarm
 * manager.
 */
package com.lanlalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanlalix.AppTestCase;
import com.lanlalix.harbingers.gp.R;
import com.unity3d.player.UnityPlayer;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

public class AppStartTest extends AppTestCase {

    /**
     * Assumes the content view is the UnityPlayer and that its first child is a TextView reporting
     * the player state and the input count. The casts fail if that layout changes.
     */
    private String playerText() {
        return ((TextView) ((UnityPlayer) shadowOf(game).getContentView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void launcherStartsTheUnityPlayerWhichGetsLifecycleAndInput() {
        assertTrue(playerText().startsWith("Unity player: running"));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // One key press makes the text end in "1 input events". The text is passed as the message
        // so a failure shows it.
        assertTrue(playerText(), playerText().endsWith("1 input events"));
        // Pausing through the activity controller switches the text to the paused state.
        gameController.pause();
        assertTrue(playerText().startsWith("Unity player: paused"));
    }

    /**
     * Compares whole messages under an exact tag. The tags used here, "file not exists : " and
     * "file exists:", include their spaces and colons.
     */
    private boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void storedHotPatchDllIsPreloadedBeforeUnityStartsAndAMissingOneIsSkipped() throws Exception {
        // The activity's "unity" directory becomes the Unity data path. The DLL path below is
        // built from it, and the launches check for that file.
        File data = game.getDir("unity", 0);
        game.initUnityDataPath(data.getPath());
        String dll = data.getPath() + "/Assembly-CSharp.dll";

        Robolectric.buildActivity(MainActivity.class).setup();
        Host.launchNext(UnityPlayerActivity.class);
        // With no file there, the launch logs the full path under "file not exists : ".
        assertTrue(logged("file not exists : ", dll));

        // Once the file is written, the next launch logs the same path under "file exists:".
        Files.write(new File(dll).toPath(), new byte[]{0x4d, 0x5a, 1, 2});
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.launchNext(UnityPlayerActivity.class);
        assertTrue(logged("file exists:", dll));
    }

    @Test
    public void gameFacingCallsGiveTheAppsLinksAndIds() {
        // The three URLs are the string resources. The UUID carries the "android_" prefix and
        // stays the same across calls.
        assertEquals(game.getString(R.string.tos_url), game.getTOSUrl());
        assertEquals(game.getString(R.string.pp_url), game.getPPUrl());
        assertEquals(game.getString(R.string.fb_fans_page_url), game.getFacebookFanPageUrl());
        String uuid = game.getUUID();
        assertTrue(uuid.startsWith("android_"));
        assertEquals(uuid, game.getUUID());

    }

    private String opened() {
        // Returns the data URI of the next activity started from the application. Each call takes
        // the next one in the queue, so successive calls see successive links.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    /** Installs an app whose activity opens the links of the given scheme. */
    private void install(String packageName, long version, String scheme) throws Exception {
        // Registers a package with the given long version code and an activity whose VIEW/DEFAULT
        // filter matches the scheme. With checkActivities on, only intents that such a filter
        // matches can start.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        packages.installPackage(info);
        ComponentName opener = new ComponentName(packageName, packageName + ".Open");
        packages.addActivityIfNotPresent(opener);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme(scheme);
        packages.addIntentFilterForActivity(opener, links);
    }

    @Test
    public void marketAndFanPageOpenInTheirAppsOrElseInTheBrowser() throws Exception {
        // Links that no installed app opens fail, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // At first only a browser handles https, so both links open as https URLs.
        install("com.android.chrome", 1, "https");
        game.OpenMarket();
        assertEquals("https://play.google.com/store/apps/details?id=com.lanlalix.harbingers.gp", opened());
        game.OpenFacebookIntent();
        assertEquals(game.getFacebookFanPageUrl(), opened());

        install("com.android.vending", 1, "market");
        game.OpenMarket();
        assertEquals("market://details?id=com.lanlalix.harbingers.gp", opened());
        install("com.facebook.katana", 3002849, "fb");
        game.OpenFacebookIntent();
        assertEquals("fb://page/" + game.getFacebookFanPageId(), opened());
        install("com.facebook.katana", 3002850, "fb");
        game.OpenFacebookIntent();
        assertEquals("fb://facewebmodal/f?href=" + game.getFacebookFanPageUrl(), opened());
    }

    @Test
    public void aClearedUuidComesBackFromTheExternalConfig() {
        // With external storage mounted, clearing the UUID preferences still yields the same UUID
        // on the next call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uuid = game.getUUID();
        game.getSharedPreferences("com.lanlalix.Harbingers.UUID", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(uuid, game.getUUID());
    }

    @Test
    public void anAppUpdateDeletesTheHotPatchDll() throws Exception {
        File data = game.getDir("unity", 0);
        game.initUnityDataPath(data.getPath());
        File dll = new File(data, "Assembly-CSharp.dll");
        Files.write(dll.toPath(), new byte[]{0x4d, 0x5a});

        // Raising the stored versionCode by one makes the next launch see an app update.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode++;
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.launchNext(UnityPlayerActivity.class);
        // That launch deletes the DLL before the existence check, so the check logs "file not
        // exists : ".
        assertFalse(dll.exists());
        assertTrue(logged("file not exists : ", dll.getPath()));
    }

    /** Ends each exit of the process by throwing instead, and gives the exit status. */
    private static class ExitTrap extends SecurityManager {
        Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Records the status before throwing, so the test can read it after catching the
            // exception.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void restartAppEndsTheProcessAndAnAlarmStartsTheLauncherAgain() throws Exception {
        ExitTrap exit = new ExitTrap();
        // While the trap is installed, RestartApp's exit ends in the SecurityException caught
        // below. The AssertionError is not a SecurityException, so it escapes if RestartApp
        // returns normally. The finally block removes the trap either way.
        System.setSecurityManager(exit);
        try {
            game.RestartApp();
            throw new AssertionError("RestartApp must end the process");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // The process exits with status 0 after the activity is finishing.
        assertEquals(Integer.valueOf(0), exit.status);
        assertTrue(game.isFinishing());

        AlarmManager alarms = game.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The restart alarm is RTC and allowed while idle. It fires within a second and carries an
        // intent for MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle() && alarm.getTriggerAtMs() - System.currentTimeMillis() <= 1000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The alarm goes off in a new process.
        newProcess();
        // Sending the saved PendingIntent in the new process starts MainActivity, which goes on to
        // the Unity activity. game is reassigned so playerText reads the new instance.
        alarm.operation.send();
        Host.launchNext(MainActivity.class);
        game = Host.launchNext(UnityPlayerActivity.class).get();
        assertTrue(playerText().startsWith("Unity player: running"));
    }
}
