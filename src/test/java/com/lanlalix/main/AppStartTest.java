package com.lanlalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanlalix.AppTestCase;
import com.lanlalix.harbingers.gp.R;
import com.unity3d.player.UnityPlayer;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class AppStartTest extends AppTestCase {

    private String playerText() {
        return ((TextView) ((UnityPlayer) shadowOf(game).getContentView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void launcherStartsTheUnityPlayerWhichGetsLifecycleAndInput() {
        assertTrue(playerText().startsWith("Unity player: running"));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(playerText(), playerText().endsWith("1 input events"));
        gameController.pause();
        assertTrue(playerText().startsWith("Unity player: paused"));
    }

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
        File data = game.getDir("unity", 0);
        game.initUnityDataPath(data.getPath());
        String dll = data.getPath() + "/Assembly-CSharp.dll";

        Robolectric.buildActivity(MainActivity.class).setup();
        Host.launchNext(UnityPlayerActivity.class);
        assertTrue(logged("file not exists : ", dll));

        Files.write(new File(dll).toPath(), new byte[]{0x4d, 0x5a, 1, 2});
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.launchNext(UnityPlayerActivity.class);
        assertTrue(logged("file exists:", dll));
    }

    @Test
    public void gameFacingCallsGiveTheAppsLinksAndIds() {
        assertEquals(game.getString(R.string.tos_url), game.getTOSUrl());
        assertEquals(game.getString(R.string.pp_url), game.getPPUrl());
        assertEquals(game.getString(R.string.fb_fans_page_url), game.getFacebookFanPageUrl());
        String uuid = game.getUUID();
        assertTrue(uuid.startsWith("android_"));
        assertEquals(uuid, game.getUUID());

        game.OpenMarket();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.lanlalix.harbingers.gp", market.getDataString());
        // Without the Facebook app the fan page opens in the browser.
        game.OpenFacebookIntent();
        Intent fanPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(game.getFacebookFanPageUrl(), fanPage.getDataString());
    }
}
