/*
 * A FrameLayout that reads one styled integer, the spot count, from its attributes when it is
 * built, and exposes it through a getter. Every constructor ends in init, which resolves the
 * attribute against the given attributes, style attribute and style resource.
 */
package com.lanlalix.sdk.module.loading;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanlalix.harbingers.gp.R;

public class ProgressLayout extends FrameLayout {

    /**
     * Used when neither the layout attributes nor the applied styles set a spot count.
     */
    private static final int DEFAULT_COUNT = 5;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    /**
     * Only usable on API 21 and up, where FrameLayout has the four-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private int spotsCount;

    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        Theme theme = getContext().getTheme();

        // The typed array holds resolved values and must be recycled once the count has been read.
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.Dialog, defStyleAttr, defStyleRes);
        spotsCount = ta.getInt(R.styleable.Dialog_DialogSpotCount, DEFAULT_COUNT);

        ta.recycle();
    }

    public int getSpotsCount() {
        return spotsCount;
    }
}
