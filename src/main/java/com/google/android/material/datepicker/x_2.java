/*
 * Wraps a single TextView, passed up as the root view and kept in t for binding.
 */
package com.google.android.material.datepicker;

import android.widget.TextView;

import e0.X_2;

public final class x_2 extends X_2 {
    public final TextView t;

    public x_2(TextView textView) {
        super(textView);
        this.t = textView;
    }
}
