package io.github.noodle1983;

import android.util.Log;

/**
 * Stand-in for the engine's hot-patch bootstrap (host): it is told where the app's files are.
 */
public class Boostrap {
    public static void init(String filesDir) {
        Log.i("Boostrap", "init " + filesDir);
    }
}
