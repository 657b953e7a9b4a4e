/*
 * Singleton wrapper around AppsFlyerLib that starts tracking and sends in-app events. init must
 * run first: it registers a conversion listener, passes the device identifiers from
 * GameMiscSingleton and starts tracking for the activity's application. Each log method builds an
 * event value map and hands it to trackEvent with the given context, and the messaging service
 * calls updateServerUninstallToken whenever the token is refreshed.
 */
package com.lanlalix.plugin;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.lanlalix.lib.GameMiscSingleton;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class PluginAppsFlyer extends PluginBase {
    private static PluginAppsFlyer instance;
    private PluginAppsFlyer() {

    }
    public static synchronized PluginAppsFlyer getInstance() {
        if (instance == null) {
            instance = new PluginAppsFlyer();
        }
        return instance;
    }

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    @Override
    public void init(Activity activity) {
        super.init(activity);
        // All four attribution callbacks are empty, so conversion and attribution results arrive
        // but are ignored.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener);

        String android_id = GameMiscSingleton.getInstance().getAndroidId();
        String imei = GameMiscSingleton.getInstance().getImei();
        // Identifiers are set between the library's init and startTracking.
        AppsFlyerLib.getInstance().setImeiData(imei);
        AppsFlyerLib.getInstance().setAndroidIdData(android_id);
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
    }

    /**
     * keys and values are two lists joined by the separator |#|; e.g. keys "a|#|b" with values
     * "1|#|2" give {a=1, b=2}, sent as strings. split drops trailing empty fields, so "a|#|"
     * counts as one key. When the counts differ, the map stays empty but the event is still sent.
     */
    public void log(Context context, String eventName, String keys, String values) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        String[] keyArray = keys.split("\\|#\\|");
        String[] valueArray = values.split("\\|#\\|");
        if (keyArray.length == valueArray.length) {
            for (int i = 0; i < keyArray.length; i++) {
                eventValue.put(keyArray[i], valueArray[i]);
            }
        }
        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
    }

    public void log_level(Context context, String level) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Integer.valueOf throws NumberFormatException when level is not a plain integer string,
        // and then no event is sent.
        eventValue.put(AFInAppEventParameterName.LEVEL, Integer.valueOf(level));
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
    }

    public void log_purchase(Context context, String product_id, String price, String currencyType)
    {
        // price must be a decimal string such as "4.99", otherwise BigDecimal throws
        // NumberFormatException; the amount is sent as a float revenue.
        BigDecimal bigDecimalPrice = new BigDecimal(price);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, bigDecimalPrice.floatValue());
        // product_id fills both content type and content id, and the quantity is always 1.
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, product_id);
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, product_id);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currencyType);
        eventValue.put(AFInAppEventParameterName.QUANTITY, Integer.valueOf(1));
        AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
    }

    public void updateServerUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }
}
