package com.caldefen.keyboard;

import android.widget.TextView;

import kotlin.jvm.functions.Function0;

/**
 * Refreshes a settings row through {@link SettingsActivity}; {@code kind} selects
 * which refresh is run.
 */
public final class SettingsValueSupplier implements Function0<Object> {
    public final int kind;

    public final TextView view;
    public final boolean enabled;
    public final SettingsActivity activity;

    /**
     * View, flag and activity are fixed here, so every invoke refreshes the same row.
     */
    public SettingsValueSupplier(TextView view, boolean enabled, SettingsActivity activity, int kind) {
        this.kind = kind;

        this.view = view;
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 runs onBuyPlusClick. Every other value, not just 1, falls through to
        // onBuyProClick.
        switch (kind) {
            case 0: {
                return SettingsActivity.onBuyPlusClick(view, enabled, activity);
            }
            default: {
                return SettingsActivity.onBuyProClick(view, enabled, activity);
            }
        }
    }
}
