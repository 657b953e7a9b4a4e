/*
 * Eases through two square-root halves meeting at 0.5: a fast start, slowest at the middle, a fast
 * finish; input 0.125 gives 0.25.
 */
package com.lanlalix.sdk.module.loading;

import android.view.animation.Interpolator;

public class HesitateInterpolator implements Interpolator {

    private static double POW = 0.5;

    @Override
    public float getInterpolation(float input) {

        if (input < 0.5f) {
            return 0.5f * (float) Math.pow((input * 2.0f), POW);
        } else {
            return -0.5f * (float) Math.pow((1.0f - input) * 2.0f, POW) + 1.0f;

        }
    }
}
