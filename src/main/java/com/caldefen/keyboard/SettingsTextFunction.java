/*
 * Receives one String and routes it, with a context and a second object, to a purchase-success
 * handler on the settings screen or to a live-session text handler on the keyboard service.
 */
package com.caldefen.keyboard;

import android.content.ContextWrapper;
import android.widget.TextView;

/** One-argument text callback for settings and live transcription; {@code kind} selects which. */
public final class SettingsTextFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    /**
     * Typed as ContextWrapper so it can hold a SettingsActivity for kinds 0 and 1 or the keyboard
     * service for other kinds.
     */
    public final ContextWrapper context;
    /**
     * A TextView for kinds 0 and 1 and a live streaming session otherwise.
     */
    public final Object target;

    public SettingsTextFunction(ContextWrapper context, Object target, int kind) {
        this.kind = kind;
        this.context = context;
        this.target = target;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                return SettingsActivity.onPlusPurchased((SettingsActivity) this.context, (TextView) this.target, (String) arg);
            case 1:
                return SettingsActivity.onProPurchased((SettingsActivity) this.context, (TextView) this.target, (String) arg);
            default:
                return VKeyKeyboardService.onLiveSessionText((VKeyKeyboardService) this.context, (LiveTranscribeWsClient.LiveStreamingSession) this.target, (String) arg);
        }
    }
}
