/*
 * Keeps one shared registry of plugin singletons and forwards activity lifecycle calls to each of
 * them. The registry is filled once, when the manager is first created through getInstance. After
 * that, init, setActivity and onActivityResult each loop over every registered plugin.
 */
package com.lanlalix.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    private static PluginManager instance;
    /**
     * Keyed by plugin class name, so registering the same class twice replaces the earlier entry;
     * iteration follows HashMap order, not registration order.
     */
    private Map<String, PluginBase> mPlugins;

    private PluginManager() {
        mPlugins = new HashMap<>();
    }

    synchronized public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
            instance.registPlugin();
        }
        return instance;
    }

    private void registPlugin() {
        mPlugins.put(PluginAppsFlyer.class.getName(), PluginAppsFlyer.getInstance());
        mPlugins.put(PluginFirebase.class.getName(), PluginFirebase.getInstance());
        mPlugins.put(PluginFacebook.class.getName(), PluginFacebook.getInstance());
    }

    public void init(Activity activity) {
        for (PluginBase pb : mPlugins.values()) {
            pb.init(activity);
        }
    }

    public void setActivity(Activity activity) {
        for (PluginBase pb : mPlugins.values()) {
            pb.setActivity(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginBase pb : mPlugins.values()) {
            pb.onActivityResult(requestCode, resultCode, data);
        }
    }
}
