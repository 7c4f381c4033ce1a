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
    public SettingsValueSupplier(TextView textView, boolean enabled, SettingsActivity settingsActivity, int kind) {
        this.kind = kind;

        this.view = textView;
        this.enabled = enabled;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 runs refreshToggleRow. Every other value, not just 1, falls through to
        // onPlansChanged.
        switch (kind) {
            case 0: {
                boolean enabled = this.enabled;
                SettingsActivity settingsActivity = this.activity;
                return SettingsActivity.refreshToggleRow(view, enabled, settingsActivity);
            }
            default: {
                boolean enabled = this.enabled;
                SettingsActivity settingsActivity = this.activity;
                return SettingsActivity.onPlansChanged(view, enabled, settingsActivity);
            }
        }
    }
}
