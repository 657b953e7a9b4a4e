/*
 * Checks SDK initialisation: the policy prompt on first start, the device id and other values left
 * in Storage, how they survive a restart or a reinstall, and the error codes for a missing app id
 * (2) or an app with no pay config (4). Most tests go through initSdk and read the InitResult's
 * policyAsked and code. The others call sdkInitialize directly, so they answer the policy and then
 * the permission request themselves before waiting for the result code.
 */
package com.lanlalix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.lanlalix.AppTestCase;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.util.Storage;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class SdkInitTest extends AppTestCase {

    @Test
    public void firstInitAsksThePolicyAndStoresTheServersDevice() {
        ShadowLog.clear();
        InitResult result = initSdk(game);
        assertTrue(result.policyAsked);
        assertEquals(Integer.valueOf(0), result.code);
        String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
        // The device id stored at first init is 32 characters long.
        assertEquals(32, deviceId.length());
        assertEquals("anonymous", Storage.getInstance().getAppData("lanlalix_account_type"));
        assertEquals("0", Storage.getInstance().getAppData("lanlalix_country"));
        // The game asked for a release init: no debug lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanlalixSDK")) {
            assertTrue(item.msg, item.type != Log.DEBUG);
        }
    }

    @Test
    public void aSecondStartKeepsTheDeviceAndSkipsThePolicy() throws Exception {
        initSdk(game);
        String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
        newProcess();
        InitResult again = initSdk(game);
        // The second start does not ask the policy again and keeps the same device id.
        assertFalse(again.policyAsked);
        assertEquals(Integer.valueOf(0), again.code);
        assertEquals(deviceId, Storage.getInstance().getAppData("lanlalix_device_id"));
    }

    @Test
    public void theDeviceSurvivesAReinstallThroughExternalStorage() throws Exception {
        // With external storage mounted, init writes a copy of the app data to
        // LanlalixGame/lanlalix_app_10001 on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        initSdk(game);
        String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "LanlalixGame/lanlalix_app_10001").exists());

        // Reinstalled: the app's own data is gone, the external copy stays.
        newProcess();
        // Clearing both preference files stands for the reinstall; init must then read the device
        // id back from the external copy.
        game.getSharedPreferences("lanlalix_app", Context.MODE_PRIVATE).edit().clear().commit();
        game.getSharedPreferences("lanlalix_global", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(Integer.valueOf(0), initSdk(game).code);
        assertEquals(deviceId, Storage.getInstance().getAppData("lanlalix_device_id"));
    }

    @Test
    public void missingAppIdIsError2() throws Exception {
        // Removing the LanlalixAppId meta-data from the application info makes sdkInitialize
        // report 2 at once, with no policy or permission step.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.remove("LanlalixAppId");
        InitResult result = new InitResult();
        LanlalixGame.getInstance().sdkInitialize(game, result);
        assertEquals(Integer.valueOf(2), result.code);
    }

    @Test
    public void anAppWithoutPayConfigIsError4() {
        final InitResult result = new InitResult();
        // This overload, with 99 and "test", picks an app that has no pay config; init still
        // stores a device id before reporting 4.
        LanlalixGame.getInstance().sdkInitialize(game, result, false, 99, "test");
        LanlalixGame.getInstance().responsePolicy(true);
        Host.answerPermissions(game, true);
        Host.runUntil("the SDK's init", () -> result.code != null);
        assertEquals(Integer.valueOf(4), result.code);
        assertNotNull(Storage.getInstance().getAppData("lanlalix_device_id"));
    }

    @Test
    public void rejectingThePolicyAsksAgainAndAcceptingThereGoesOn() {
        final InitResult result = new InitResult();
        LanlalixGame.getInstance().sdkInitialize(game, result);
        // Rejecting the policy shows an exit dialog whose positive button is Exit.
        LanlalixGame.getInstance().responsePolicy(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.exit_after_reject),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(game.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button is the choice that goes on: after it, permissions are asked, init
        // ends with 0 and policy_accept is stored as "1".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the click posted before the permission request is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        Host.answerPermissions(game, false);
        Host.runUntil("the SDK's init", () -> result.code != null);
        assertEquals(Integer.valueOf(0), result.code);
        assertEquals("1", Storage.getInstance().getSharedData(game, "policy_accept"));
    }
}
