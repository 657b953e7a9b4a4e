package com.lanlalix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlalix.lib.GameMiscSingleton;

/**
 * Launcher. It sets the game's helpers going; once a stored hot-patch DLL is preloaded,
 * GameMiscSingleton calls startUnity.
 */
public class MainActivity extends Activity {
    static {
        // The hot-patch preload (LanlalixLib.LoadDll) runs before Unity loads its libraries.
        System.loadLibrary("bootstrap");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameMiscSingleton.getInstance().init(this);
    }

    public void startUnity() {
        startActivity(new Intent(this, UnityPlayerActivity.class));
        finish();
    }
}
