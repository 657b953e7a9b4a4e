package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the top snackbar library com.androidadvance.topsnackbar (not served): a bar at the
 * top of the given parent with one line of text (id R.id.snackbar_text), shown for the given
 * duration and then removed.
 */
public class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final int mDuration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new LinearLayout(parent.getContext());
        mView.setBackgroundColor(Color.parseColor("#323232"));
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        mView.setPadding(padding, padding, padding, padding);
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        mView.addView(textView);
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        // The library walks up the view tree to a coordinator layout or the window's content view,
        // while this stub uses the view itself or its direct parent, and it adds and removes the
        // bar without a slide.
        ViewGroup parent = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        return new TSnackbar(parent, text, duration);
    }

    public View getView() {
        return mView;
    }

    public void show() {
        mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (mDuration != LENGTH_INDEFINITE) {
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mParent.removeView(mView);
                }
            }, mDuration == LENGTH_LONG ? 2750 : 1500);
        }
    }
}
