package com.caldefen.keyboard;

import android.widget.TextView;

import kotlin.jvm.functions.Function1;

/**
 * Forwards a boolean result for a settings row to {@link SettingsActivity}.
 */
public final class SettingsToggleCallback implements Function1<Object, Object> {
    public final SettingsActivity activity;
    public final TextView view;
    public final boolean enabled;

    public SettingsToggleCallback(TextView view, boolean enabled, SettingsActivity activity) {

        this.activity = activity;
        this.view = view;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object ready) {
        // The result is unboxed here, so anything but a Boolean, including null, throws.
        // The row view and flag captured at construction are passed along with the result.
        return SettingsActivity.onPlansStatusChanged(this.view, this.enabled, ((Boolean) ready).booleanValue(), this.activity);
    }
}
