/*
 * Checks DeviceUtil and HostUtil through their static state, which the set and get helpers reach
 * by reflection to force the IP lookup, country codes and host choice into known values. The IP
 * test treats m_ip "0" as not yet looked up and waits for "1", the value left when no lookup
 * service answers. checkIp either tells its listener at once and returns true, or holds it for
 * initIp to tell later. The host test makes a post fail and reads mIsFast to see whether the host
 * set switched.
 */
package com.lanlalix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;

import com.lanlalix.AppTestCase;
import com.lanlalix.sdk.i.IHttpListener;

import example.sdkhost.Host;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

public class DeviceUtilTest extends AppTestCase {

    /**
     * Sets a static field even if it is private; passing null as the target works only because the
     * field is static.
     */
    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void theIpLookupEndsWithoutAnyAnswerAndTellsTheWaitingOrALaterListener() throws Exception {
        // No lookup service resolves here.
        set(DeviceUtil.class, "m_ip", "0");
        set(DeviceUtil.class, "ipInitListener", null);
        // Volley is set up here because the lookup uses it and initSdk is not called in this test.
        VolleyUtil.getInstance().init(game);
        DeviceUtil.initIp();
        Host.runUntil("the lookup to end", () -> DeviceUtil.getIp().equals("1"));
        boolean[] told = {false, false};
        // Once the lookup has ended, checkIp calls the listener itself before returning true.
        assertTrue(DeviceUtil.checkIp(() -> told[0] = true));
        assertTrue(told[0]);

        set(DeviceUtil.class, "m_ip", "0");
        // With m_ip back at "0", checkIp returns false and holds the listener until initIp ends.
        assertFalse(DeviceUtil.checkIp(() -> told[1] = true));
        DeviceUtil.initIp();
        Host.runUntil("the waiting listener", () -> told[1]);
        // The lookup that a listener waited for failed too: a later caller is told at once.
        assertTrue(DeviceUtil.checkIp(() -> { }));
    }

    @Test
    public void ipFormatIsFourDecimalOctetsUpTo255() {
        // Exactly four parts, each from 0 to 255, are needed; anything after the last part, even a
        // newline, fails, and so does null.
        assertTrue(DeviceUtil.checkIpFormat("203.0.113.255"));
        assertTrue(DeviceUtil.checkIpFormat("8.8.8.8"));
        assertFalse(DeviceUtil.checkIpFormat("256.1.1.1"));
        assertFalse(DeviceUtil.checkIpFormat("1.2.3"));
        assertFalse(DeviceUtil.checkIpFormat("1.2.3.4\n"));
        assertFalse(DeviceUtil.checkIpFormat(null));
    }

    @Test
    public void countryIsTheSimsThenTheIpLookupsThenTheLocales() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        set(DeviceUtil.class, "m_simCountryCode", "");
        set(DeviceUtil.class, "m_ipCountryCode", "");
        // With no SIM or IP country, the default locale's country JP is used. An IP country beats
        // the locale, and a SIM country beats both and is returned as it is, even in lower case.
        assertEquals("JP", DeviceUtil.getCountryCode());
        set(DeviceUtil.class, "m_ipCountryCode", "DE");
        assertEquals("DE", DeviceUtil.getCountryCode());
        set(DeviceUtil.class, "m_simCountryCode", "fr");
        assertEquals("fr", DeviceUtil.getCountryCode());
        set(DeviceUtil.class, "m_simCountryCode", "");
        set(DeviceUtil.class, "m_ipCountryCode", "");
        Locale.setDefault(locale);
    }

    @Test
    public void urlParametersCarryTheDevicesIdsAsKnown() {
        initSdk(game);
        // With no advertising id or IMEI known, those two parameters go out empty, while androidid
        // carries Settings.Secure.ANDROID_ID.
        assertEquals("adid=&imei=&androidid="
                        + Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID),
                DeviceUtil.urlComParameters());
    }

    /** Posts to the account host, as the SDK does, and waits for the request to fail. */
    private static void postThatFails() {
        boolean[] failed = {false};
        VolleyUtil.getInstance().commonPostReq(HostUtil.getAccountHost() + "/login", new IHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError() {
                failed[0] = true;
            }
        }, new HashMap<>());
        // Only onError ends the wait, so the request must fail for the helper to return.
        Host.runUntil("the request to fail", () -> failed[0]);
    }

    @Test
    public void aNetworkErrorSwitchesTheHostSetButNotWhileOffline() throws Exception {
        initSdk(game);
        // mIsFast is false after init, and one failed post with the network up switches it to
        // true.
        assertEquals(false, get(HostUtil.class, "mIsFast"));
        backend.stop();
        postThatFails();
        assertEquals(true, get(HostUtil.class, "mIsFast"));

        // With no active network, a further failure does not switch the set again, so mIsFast
        // stays true.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        postThatFails();
        assertEquals(true, get(HostUtil.class, "mIsFast"));
    }
}
