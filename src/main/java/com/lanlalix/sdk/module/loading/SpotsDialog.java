/*
 * onCreate builds one circular view and one ValueAnimator per spot, onStart starts all the
 * animators and onStop cancels them, so each showing starts them again. The message lives in
 * mMessage until the title view exists, which lets setMessage work both before and after the
 * dialog is created.
 */
package com.lanlalix.sdk.module.loading;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlalix.harbingers.gp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loading dialog: a message over a row of spots that run across it one after another, slowing in
 * the middle (HesitateInterpolator). The spot count comes from the layout's ProgressLayout, the
 * spot colour from the theme's DialogSpotColor. It cannot be cancelled by the user.
 */
public class SpotsDialog extends Dialog {
    private static final int SPOT_SIZE_DP = 8;
    private static final int DURATION = 1500;
    private static final int DELAY = 150;

    private CharSequence mMessage;
    private TextView mTitle;
    private final List<ValueAnimator> mAnimators = new ArrayList<>();

    public SpotsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // Default text until setMessage replaces it.
        mMessage = context.getString(R.string.loading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spots_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        mTitle = findViewById(R.id.spots_title);
        mTitle.setText(mMessage);

        TypedArray ta = getContext().getTheme().obtainStyledAttributes(R.styleable.Dialog);
        // Falls back to this fixed colour when the theme leaves DialogSpotColor unset.
        int color = ta.getColor(R.styleable.Dialog_DialogSpotColor, 0xFF6A1B9A);
        ta.recycle();

        final ProgressLayout progress = findViewById(R.id.spots_progress);
        // Converts dp to pixels: at density 2.0 an 8 dp spot is 16 px square.
        final int size = (int) (SPOT_SIZE_DP * getContext().getResources().getDisplayMetrics().density);
        for (int i = 0; i < progress.getSpotsCount(); i++) {
            final View spot = new View(getContext());
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            spot.setBackground(dot);
            // Starts one spot width left of the layout's start, where it waits until its animator
            // moves it.
            spot.setTranslationX(-size);
            progress.addView(spot, new FrameLayout.LayoutParams(size, size, Gravity.CENTER_VERTICAL));

            // Each spot crosses the whole width, so the width is read on every frame.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION);
            // Spot i waits i times 150 ms before its first run. The start delay applies only once,
            // and because all spots share the 1500 ms duration, the stagger holds across repeats.
            animator.setStartDelay(i * DELAY);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new HesitateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Traced for a width of 300 px and a size of 16: f = 0 puts the spot at -16,
                    // just left of the start, and f = 1 puts it at 300, just past the right edge.
                    float f = (Float) animation.getAnimatedValue();
                    spot.setTranslationX(-size + f * (progress.getWidth() + size));
                }
            });
            mAnimators.add(animator);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every showing, since onStop cancels the animators.
        for (ValueAnimator animator : mAnimators) {
            animator.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ValueAnimator animator : mAnimators) {
            animator.cancel();
        }
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        // Before onCreate there is no title view; onCreate applies the stored message instead.
        if (mTitle != null) {
            mTitle.setText(message);
        }
    }
}
