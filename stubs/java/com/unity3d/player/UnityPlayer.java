package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.InputEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Unity engine's player view (host). It renders no game: it shows its state
 * (running or paused, focus, input events received) so that the activity's forwarding can be seen.
 */
public class UnityPlayer extends FrameLayout {
    private final TextView mStatus;
    private boolean mRunning = false;
    private boolean mFocused = false;
    private int mEvents = 0;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        mStatus = new TextView(context);
        mStatus.setTextColor(Color.WHITE);
        mStatus.setGravity(Gravity.CENTER);
        addView(mStatus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    private void update() {
        mStatus.setText("Unity player: " + (mRunning ? "running" : "paused") + (mFocused ? ", focused" : "")
                + ", " + mEvents + " input events");
    }

    public void resume() {
        mRunning = true;
        update();
    }

    public void pause() {
        mRunning = false;
        update();
    }

    public void quit() {
        mRunning = false;
        removeAllViews();
    }

    /**
     * This method and configurationChanged do nothing here, while Unity's player passes low memory
     * and configuration changes on to the running game.
     */
    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
        mFocused = hasFocus;
        update();
    }

    public boolean injectEvent(InputEvent event) {
        mEvents++;
        update();
        return true;
    }
}
