/*
 * Base for the plugin singletons: holds the activity set by init or setActivity, and provides an
 * onActivityResult that subclasses override when they need results.
 */
package com.lanlalix.plugin;

import android.app.Activity;
import android.content.Intent;

public class PluginBase {
    private Activity activity = null;

    protected Activity getActivity() {
        return activity;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing
    }
}
