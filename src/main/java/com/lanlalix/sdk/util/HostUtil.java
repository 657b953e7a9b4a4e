/*
 * Keeps the account, pay and general base URLs in static fields, along with a flag saying which of
 * two host sets is current. init stores the app id and selects the first set. resetHost switches
 * to the other set each time it is called, so repeated calls alternate between the two sets.
 * Callers read the current URLs through the getters.
 */
package com.lanlalix.sdk.util;

import com.lanlalix.sdk.LanlalixGame;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HostUtil {
    private static Map<String, Integer> hosts = new HashMap<>();

    private static int appId = 1;
    private static String host = "https://account.sdk-host.example:443";
    private static String accountHost = "https://account.sdk-host.example:443";
    private static String payHost = "https://pay.sdk-host.example:443";
    /**
     * False after init, true after initFast, and resetHost uses it to choose the other set.
     */
    private static boolean mIsFast = false;

    /**
     * Must run before the getters are read, because the field initialisers only give the defaults.
     */
    public static void init(int id) {
        appId = id;
        init();
    }

    private static void init() {
        host = String.format(Locale.getDefault(), "https://account.sdk-host.example:443", appId);
        accountHost = String.format(Locale.getDefault(), "https://account.sdk-host.example:443", appId);
        payHost = String.format(Locale.getDefault(), "https://pay.sdk-host.example:443", appId);
        mIsFast = false;
    }

    private static void initFast() {
        host = String.format(Locale.getDefault(), "https://account.sdk-host.example:443", appId);
        accountHost = String.format(Locale.getDefault(), "https://account.sdk-host.example:443", appId);
        payHost = String.format(Locale.getDefault(), "https://pay.sdk-host.example:443", appId);
        mIsFast = true;
    }

    public static void resetHost() {
        resetHost("");
    }

    public static void resetHost(String msg) {
        // With a non-empty message, hosts switch only while the network is up, so an offline
        // failure does not flip them. An empty message always switches, and a null message throws
        // here.
        if (!msg.equals("")) {
            boolean isNetworkAvailable = DeviceUtil.isNetworkAvailable(LanlalixGame.getInstance().getContext());
            if (!isNetworkAvailable) {
                return;
            }
        }

        if (mIsFast) {
            init();
        } else {
            initFast();
        }
    }

    public static String getHost() {
        return host;
    }

    public static String getAccountHost() {
        return accountHost;
    }

    public static String getPayHost() {
        return payHost;
    }
}
