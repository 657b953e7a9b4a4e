/*
 * These tests exercise the analytics and Facebook plugins through the SDKs themselves and read the
 * effects from outside. Firebase events are read from the "FA" log tag, AppsFlyer events from the
 * request files cached under AFRequestCache, and the Facebook login from activities started for
 * result. Both logging plugins take parameter names and values as strings joined by "|#|" and pair
 * them by position. When the counts differ, the event carries no parameters. The tests poll with
 * Host.runUntil because the logs and files they read may not exist yet when a call returns.
 */
package com.lanlalix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.lanlalix.AppTestCase;
import com.lanlalix.plugin.i.IFacebookListener;

import example.sdkhost.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * Analytics (Firebase, AppsFlyer) and Facebook login, through the served SDKs.
 */
public class PluginsTest extends AppTestCase {

    /**
     * Each poll scans every "FA" line and keeps the last match. The comma after the name stops
     * "raid_won" from matching a longer name such as "raid_won_x".
     */
    private String firebaseEvent(String name) {
        String[] logged = new String[1];
        Host.runUntil("Firebase to log " + name, () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
                if (item.msg.startsWith("Logging event (FE): " + name + ",")) {
                    logged[0] = item.msg;
                }
            }
            return logged[0] != null;
        });
        return logged[0];
    }

    @Test
    public void firebaseEventsCarryTheSplitParametersOrNoneOnAMismatch() {
        // Makes FA loggable at VERBOSE, so that the SDK's event lines reach ShadowLog.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // Two names and two values pair up as boss=Vorn and turns=12.
        PluginFirebase.getInstance().log("raid_won", "boss|#|turns", "Vorn|#|12");
        String won = firebaseEvent("raid_won");
        assertTrue(won, won.contains("boss=Vorn") && won.contains("turns=12"));
        // Two names but one value is a mismatch, so the event is logged without either parameter.
        PluginFirebase.getInstance().log("raid_lost", "boss|#|turns", "Vorn");
        String lost = firebaseEvent("raid_lost");
        assertTrue(lost, !lost.contains("boss=") && !lost.contains("turns="));
    }

    /** The events AppsFlyer queued for sending (offline here): eventName -> eventValue. */
    private JSONObject appsFlyerEvents() throws Exception {
        JSONObject events = new JSONObject();
        // listFiles gives null when the directory does not exist yet. The loop guard then returns
        // an empty object.
        File[] cached = new File(game.getFilesDir(), "AFRequestCache").listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            String request = new String(Files.readAllBytes(cached[i].toPath()));
            try {
                // The request body after "data=" (five characters) is JSON. Only entries with an
                // eventName are kept, with their eventValue parsed as nested JSON. A later file
                // with the same name replaces an earlier one.
                JSONObject data = JSON.parseObject(request.substring(request.indexOf("data=") + 5).trim());
                if (data.containsKey("eventName")) {
                    events.put(data.getString("eventName"), JSON.parseObject(data.getString("eventValue")));
                }
            } catch (RuntimeException beingWritten) {
                // AppsFlyer has not finished writing this one.
            }
        }
        return events;
    }

    private JSONObject appsFlyerEvent(String name) {
        JSONObject[] event = new JSONObject[1];
        Host.runUntil("AppsFlyer to queue " + name, () -> {
            try {
                // Checked exceptions cannot leave the lambda, so they are rethrown as
                // AssertionError.
                event[0] = appsFlyerEvents().getJSONObject(name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return event[0] != null;
        });
        return event[0];
    }

    @Test
    public void appsFlyerEventsLevelsAndPurchases() throws Exception {
        PluginAppsFlyer plugin = PluginAppsFlyer.getInstance();
        plugin.log(game, "af_raid_won", "boss|#|turns", "Vorn|#|12");
        // Paired values stay strings, so "12" is queued as "12", not as a number.
        assertEquals(JSON.parseObject("{\"boss\":\"Vorn\",\"turns\":\"12\"}"), appsFlyerEvent("af_raid_won"));
        plugin.log(game, "af_raid_lost", "boss|#|turns", "Vorn");
        // On a mismatch the event is still queued, with an empty value object.
        assertEquals(new JSONObject(), appsFlyerEvent("af_raid_lost"));
        plugin.log_level(game, "7");
        // The level string "7" is queued as af_level 7.
        assertEquals(7, appsFlyerEvent("af_level_achieved").getIntValue("af_level"));
        plugin.log_purchase(game, "harbingers.gems.60", "0.99", "USD");
        JSONObject purchase = appsFlyerEvent("af_purchase");
        // The price string "0.99" becomes af_revenue 0.99, compared within 1e-6.
        assertEquals(0.99, purchase.getDoubleValue("af_revenue"), 1e-6);
        assertEquals("harbingers.gems.60", purchase.getString("af_content_id"));
        assertEquals("USD", purchase.getString("af_currency"));

        // The queued count is taken before the bad input. After a price or level that is not a
        // number throws NumberFormatException, the count must be unchanged.
        int queued = appsFlyerEvents().size();
        try {
            plugin.log_purchase(game, "harbingers.gems.60", "free", "USD");
            throw new AssertionError("a price that is no number must throw");
        } catch (NumberFormatException expected) {
        }
        try {
            plugin.log_level(game, "seven");
            throw new AssertionError("a level that is no number must throw");
        } catch (NumberFormatException expected) {
        }
        assertEquals(queued, appsFlyerEvents().size());
    }

    /**
     * Counts cancellations only; the success and error callbacks are ignored.
     */
    static class FacebookResult implements IFacebookListener {
        int cancels;

        @Override
        public void onSuccess(com.facebook.login.LoginResult loginResult) {
        }

        @Override
        public void onCancel() {
            cancels++;
        }

        @Override
        public void onError(FacebookException exception) {
        }
    }

    @Test
    public void facebookLoginOpensFacebooksScreenAndItsResultReachesTheListenerOnce() {
        FacebookResult first = new FacebookResult();
        FacebookResult second = new FacebookResult();
        PluginFacebook.getInstance().login(first);
        ShadowActivity.IntentForResult screen = Host.nextStartedForResult(game, FacebookActivity.class);
        // While the first login's Facebook screen is open, a second login is cancelled at once and
        // the first is left alone.
        PluginFacebook.getInstance().login(second);
        assertEquals(1, second.cancels);
        assertEquals(0, first.cancels);

        // The cancelled result reaches the first listener once. Delivering the same request code
        // again does not reach it a second time.
        shadowOf(game).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.cancels);
        shadowOf(game).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.cancels);
        // A login that throws (no activity yet) is cancelled and leaves the next one free.
        FacebookResult failed = new FacebookResult();
        FacebookResult after = new FacebookResult();
        // Without an activity the login throws. It is cancelled, and the next login with the
        // activity set opens the Facebook screen again without a cancel.
        PluginFacebook.getInstance().setActivity(null);
        PluginFacebook.getInstance().login(failed);
        assertEquals(1, failed.cancels);
        PluginFacebook.getInstance().setActivity(game);
        PluginFacebook.getInstance().login(after);
        Host.nextStartedForResult(game, FacebookActivity.class);
        assertEquals(0, after.cancels);
    }

    @Test
    public void theJobServiceEndsEachJobAtOnceAndAsksNoRetry() {
        LanlalixJobService jobs = Robolectric.setupService(LanlalixJobService.class);
        // Both callbacks return false, which tells the job scheduler that the job is done and
        // should not be rescheduled. Null parameters are accepted.
        assertFalse(jobs.onStartJob(null));
        assertFalse(jobs.onStopJob(null));
    }
}
