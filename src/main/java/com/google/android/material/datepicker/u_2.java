/*
 * Computes d as 100 divided by the display's dpi, e.g. 0.625 at 160 dpi.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.util.DisplayMetrics;

public final class u_2 extends e0.v_2 {
    @Override
    public final float d(DisplayMetrics displayMetrics) {
        return 100.0f / displayMetrics.densityDpi;
    }

    public u_2(Context context) {
        super(context);
    }
}
