package com.caldefen.keyboard;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

/**
 * Deferred call for either the plans text field (kind 0) or a voice-history retry (kind 1). The
 * constructor chosen fixes kind, so the casts in a() match what was stored.
 */
public final class LazySettingsSupplier implements kotlin.jvm.functions.Function0 {
    public final Object extra;
    public final int kind;
    public final Object input;
    public final KeyEvent.Callback view;
    public final boolean enabled;

    public LazySettingsSupplier(TextInputEditText textInputEditText, TextView textView, boolean enabled, SettingsActivity settingsActivity) {
        this.kind = 0;
        this.input = textInputEditText;
        this.view = textView;
        this.enabled = enabled;
        this.extra = settingsActivity;
    }

    public LazySettingsSupplier(boolean enabled, ArrayList arrayList, VoiceHistoryActivity voiceHistoryActivity, VoiceRecordEntry voiceRecordEntry) {
        this.kind = 1;
        this.enabled = enabled;
        this.input = arrayList;
        this.view = voiceHistoryActivity;
        this.extra = voiceRecordEntry;
    }

    @Override
    public final Object invoke() {
        // The fields are shared between kinds. input, view and extra hold different types
        // depending on kind, and enabled means something different for each.
        switch (this.kind) {
            case 0:
                boolean enabled = this.enabled;
                SettingsActivity settingsActivity = (SettingsActivity) this.extra;
                return SettingsActivity.onPlansTextChanged((TextInputEditText) this.input, (TextView) this.view, enabled, settingsActivity);
            default:
                ArrayList list = (ArrayList) this.input;
                return VoiceHistoryActivity.retryWithSelectedMode(this.enabled, list, (VoiceHistoryActivity) this.view, (VoiceRecordEntry) this.extra);
        }
    }
}
