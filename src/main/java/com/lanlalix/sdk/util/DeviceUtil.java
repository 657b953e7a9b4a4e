/*
 * Gathers device identifiers, plus the public IP address and its country, into static fields that
 * the getters return. init starts the advertising-ID fetch on a background task and reads the
 * Android ID at once. initIp starts a chain of HTTP lookups in which a bad response moves on to
 * the next source, and every end of the chain runs afterIpInit. checkIp lets a caller run its
 * listener now, if the lookup has ended, or leave it to be run by afterIpInit. Until the async
 * work finishes, the getters return "" or "0".
 */
package com.lanlalix.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanlalix.sdk.i.IHttpListener;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceUtil {

    /**
     * Stays "" until the background task posts its result, and is also "" when fetchAdId fails.
     */
    private static String m_adId = "";
    private static String m_androidId = "";
    private static String m_imei = "";
    private static String m_simCountryCode = "";

    /**
     * Only ipapi.co and ip-api.com set this, so it stays "" when the address came from a
     * plain-text source.
     */
    private static String m_ipCountryCode = "";

    /**
     * "0" means the IP lookup has not finished. "1" means it finished with no address. Anything
     * else is the address found.
     */
    private static String m_ip = "0";

    /**
     * Only one listener is held, so a second checkIp made while the lookup is pending replaces the
     * first listener.
     */
    private static IIpInitListener ipInitListener;

    public interface IIpInitListener {
        void onFinish();
    }

    /**
     * The Android ID is ready when this returns, but the ad ID arrives later on the main thread,
     * so getAdId or urlComParameters called right after may still see "".
     */
    public static void init(final Context context) {
        initAdIdAsync(context);
        initAndroidId(context);
    }

    private static void initAdIdAsync(Context context) {
        // getAdvertisingIdInfo blocks on Play services, so it runs in doInBackground, and m_adId
        // is only written in onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                return fetchAdId(context);
            }

            @Override
            protected void onPostExecute(String adId) {
                m_adId = adId;
            }
        }.execute();
    }

    /**
     * Each of the three caught exceptions, and a null info, gives "" rather than an exception.
     */
    private static String fetchAdId(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            return "";
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return "";
        }
        if (adInfo != null) {
            return adInfo.getId();
        }
        return "";
    }

    private static void initImei(Context context) {
        boolean isGranted = context.getPackageManager()
                .checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        if (isGranted) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            m_imei = tm.getDeviceId();
            m_simCountryCode = tm.getSimCountryIso();
        }
    }

    private static void initAndroidId(Context context) {
        // Read synchronously from Settings.Secure on the calling thread.
        m_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAdId() {
        return m_adId;
    }

    public static String getIMEI() {
        return m_imei;
    }

    public static String getAndroidId() {
        return m_androidId;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static int getBuildLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The chain starts at ipapi.co, then ip-api.com, then whatismyipaddress, then ifconfig.me, and
     * it moves on only after a bad response.
     */
    public static void initIp() {
        fetchIpFromIpapi();
    }

    /**
     * Returns true and calls the listener synchronously once m_ip is "1" or an address. Otherwise
     * it stores the listener, returns false, and afterIpInit calls it later.
     */
    public static boolean checkIp(IIpInitListener listener) {
        if (!m_ip.equals("0")) {
            listener.onFinish();
            return true;
        } else {
            ipInitListener = listener;
            return false;
        }
    }

    /**
     * This runs on every chain outcome, success or failure. The listener is kept, not cleared.
     * After it, a failed lookup sets "1", so a later checkIp does not wait forever.
     */
    private static void afterIpInit() {
        // The listener is called before "0" becomes "1", so after a total failure getIp still
        // reads "0" inside onFinish.
        if (ipInitListener != null) {
            ipInitListener.onFinish();
        }
        if (m_ip.equals("0")) {
            m_ip = "1";
        }
    }

    private static void fetchIpFromTaobao() {
        final String url = "http://ip.taobao.com/service/getIpInfo.php?ip=myip";

        VolleyUtil.getInstance().commonGetReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    if (jsonData != null) {
                        m_ip = jsonData.getString("ip");
                        m_ipCountryCode = jsonData.getString("country_id");
                        afterIpInit();
                        return;
                    }
                }
                Logger.d("fetch ip from tb faild! response json error!! %s", result);
                fetchIpFromIpapi();
            }

            @Override
            public void onError() {
                Logger.d("fetch ip from tb faild");
                fetchIpFromIpapi();
            }
        }, false, true);
    }

    private static void fetchIpFromWhat() {
        final String url = "http://ipv4bot.whatismyipaddress.com";
        VolleyUtil.getInstance().commonGetReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (checkIpFormat(result)) {
                    m_ip = result;
                    afterIpInit();
                } else {
                    Logger.d("fetch ip from What faild!!");
                    // ifconfig.me is the last source, whatever this one returns.
                    fetchIpFromIF();
                }
            }

            @Override
            public void onError() {
                Logger.d("fetch ip from What faild!!");
                fetchIpFromIF();
            }
        });
    }

    private static void fetchIpFromIF() {
        final String url = "http://ifconfig.me/ip";
        VolleyUtil.getInstance().commonGetReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                // As the last source, both outcomes end the chain in afterIpInit, and a bad body
                // leaves m_ip as "0" so that afterIpInit sets "1".
                if (checkIpFormat(result)) {
                    m_ip = result;
                    afterIpInit();
                } else {
                    Logger.d("fetch ip from if faild!!");
                    afterIpInit();
                }
            }

            @Override
            public void onError() {
                Logger.d("fetch ip from if faild!!");
                afterIpInit();
            }
        });
    }

    private static void fetchIpFromIpapi() {
        final String url = "https://ipapi.co/json";

        VolleyUtil.getInstance().commonGetReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    // ipapi.co gives the address under "ip" and the country under "country". A
                    // missing or malformed address moves on to ip-api.com.
                    String ip = jsonObject.getString("ip");
                    if (checkIpFormat(ip)) {
                        m_ip = ip;
                        m_ipCountryCode = jsonObject.getString("country");
                        afterIpInit();
                    } else {
                        fetchIpFromIpApiCom();
                    }
                } else {
                    Logger.d("fetch ip from ipapi.co faild!! response:%s", result);
                    fetchIpFromIpApiCom();
                }

            }

            @Override
            public void onError() {
                Logger.d("fetch ip from ipapi.co faild!!");
                afterIpInit();
            }
        }, false, true);
    }

    private static void fetchIpFromIpApiCom() {
        final String url = "http://ip-api.com/json";

        VolleyUtil.getInstance().commonGetReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    // ip-api.com gives the address under "query" and the country under
                    // "countryCode".
                    String ip = jsonObject.getString("query");
                    if (checkIpFormat(ip)) {
                        m_ip = ip;
                        m_ipCountryCode = jsonObject.getString("countryCode");
                        afterIpInit();
                    } else {
                        fetchIpFromWhat();
                    }
                } else {
                    Logger.d("fetch ip from ip-api.com faild!! response:%s", result);
                    fetchIpFromWhat();
                }

            }

            @Override
            public void onError() {
                // As with ipapi.co, an error ends the chain rather than falling through to
                // whatismyipaddress.
                Logger.d("fetch ip from ip-api.com faild!!");
                afterIpInit();
            }
        }, false, true);
    }

    public static boolean checkIpFormat(final String ip) {
        if (ip == null) {
            return false;
        }
        final String format = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        return Pattern.matches(format, ip);
    }

    /**
     * Uses the SIM country first, then the IP country, then the default locale's country, which
     * can itself be "".
     */
    public static String getCountryCode() {
        if (!m_simCountryCode.isEmpty()) {
            return m_simCountryCode;
        } else if (!m_ipCountryCode.isEmpty()) {
            return m_ipCountryCode;
        } else {
            return Locale.getDefault().getCountry();
        }
    }

    public static String getIp() {
        return m_ip;
    }

    /**
     * A random UUID is appended, so each call hashes different input and returns a different
     * 32-digit hex MD5 even on the same device.
     */
    public static String getSimpleUniqueId() {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.BOARD);
        builder.append(Build.BRAND);
        builder.append(Build.DEVICE);
        builder.append(Build.DISPLAY);
        builder.append(Build.HOST);
        builder.append(Build.ID);
        builder.append(Build.MANUFACTURER);
        builder.append(Build.MODEL);
        builder.append(Build.PRODUCT);
        builder.append(Build.TAGS);
        builder.append(Build.TYPE);
        builder.append(Build.USER);
        builder.append(UUID.randomUUID().toString());

        return Security.MD5(builder.toString());
    }

    /**
     * Before the ad ID arrives, this gives, for example, "adid=&imei=&androidid=" followed by the
     * Android ID.
     */
    public static String urlComParameters() {
        return String.format("adid=%s&imei=%s&androidid=%s", m_adId, m_imei, m_androidId);
    }

    public static String deviceType() {
        // 设备类别 android ios
        return "android";
    }

    /**
     * A null ConnectivityManager, no active network, or a network that is not fully CONNECTED all
     * give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupportGoogleService(Context context) {
        // Any result other than SERVICE_MISSING counts as support, including versions that need an
        // update or are disabled.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_MISSING;
    }
}
