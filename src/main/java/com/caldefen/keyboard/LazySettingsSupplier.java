/*
 * Wraps one deferred call as a Kotlin Function0, packing the arguments of two unrelated calls into
 * the same fields. input holds the code field or the mode list, view holds the result label or the
 * VoiceHistoryActivity, and extra holds the SettingsActivity or the record entry; enabled is
 * passed straight through in both cases.
 */
package com.caldefen.keyboard;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Deferred call for either the plans text field (kind 0) or a voice-history retry (kind 1). The
 * constructor chosen fixes kind, so the casts in invoke() match what was stored.
 */
public final class LazySettingsSupplier implements kotlin.jvm.functions.Function0 {
    public final Object extra;
    public final int kind;
    public final Object input;
    /**
     * Typed as KeyEvent.Callback because both TextView and an activity implement it, so one field
     * can hold either.
     */
    public final KeyEvent.Callback view;
    public final boolean enabled;

    public LazySettingsSupplier(TextInputEditText codeInput, TextView resultLabel, boolean enabled, SettingsActivity activity) {
        this.kind = 0;
        this.input = codeInput;
        this.view = resultLabel;
        this.enabled = enabled;
        this.extra = activity;
    }

    public LazySettingsSupplier(boolean enabled, ArrayList modes, VoiceHistoryActivity activity, VoiceRecordEntry entry) {
        this.kind = 1;
        this.enabled = enabled;
        this.input = modes;
        this.view = activity;
        this.extra = entry;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SettingsActivity.onActivateCodeClick((TextInputEditText) this.input, (TextView) this.view, this.enabled, (SettingsActivity) this.extra);
            default:
                return VoiceHistoryActivity.retryWithSelectedMode(this.enabled, (ArrayList) this.input, (VoiceHistoryActivity) this.view, (VoiceRecordEntry) this.extra);
        }
    }
}
