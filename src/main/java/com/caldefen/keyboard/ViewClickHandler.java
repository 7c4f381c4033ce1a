/*
 * Serves as one click listener type for both the settings screen and the keyboard service,
 * choosing the action by kind and forwarding the clicked view. Kinds 0 to 2 treat context as
 * SettingsActivity, while 3, 4, 5 and any other kind treat it as VKeyKeyboardService, with value
 * cast to the item type each handler expects.
 */
package com.caldefen.keyboard;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewClickHandler implements android.view.View.OnClickListener {
    public final int kind;
    public final Object value;
    /**
     * ContextWrapper is a common supertype of Android activities and services, so this one field
     * can hold either.
     */
    public final ContextWrapper context;

    public ViewClickHandler(ContextWrapper context, Object value, int kind) {
        this.kind = kind;
        this.context = context;
        this.value = value;
    }

    /**
     * Fixes kind 1, so this handler always calls onCopyDeviceIdClick.
     */
    public ViewClickHandler(TextView textView, SettingsActivity settingsActivity) {
        this.kind = 1;
        this.value = textView;
        this.context = settingsActivity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (this.kind) {
            case 0:
                SettingsActivity.onDrawerItemClick((SettingsActivity)this.context, (SettingsActivity.NavSection)this.value, view);
                return;
            case 1:
                SettingsActivity.onCopyDeviceIdClick((TextView)this.value, (SettingsActivity)this.context, view);
                return;
            case 2:
                SettingsActivity.openAnnouncement((SettingsActivity)this.context, (LinearLayout)this.value, view);
                return;
            case 3:
                VKeyKeyboardService.onTranslateLanguageClick((VKeyKeyboardService)this.context, (TranslateTargetLanguage)this.value, view);
                return;
            case 4:
                VKeyKeyboardService.onAiVoiceModeClick((VKeyKeyboardService)this.context, (AiVoiceMode)this.value, view);
                return;
            case 5:
                VKeyKeyboardService.onLongPressAltClick((VKeyKeyboardService)this.context, (AltKey)this.value, view);
                return;
            default:
                VKeyKeyboardService.onKeySpecClick((VKeyKeyboardService)this.context, (KeySpec)this.value, view);
        }
    }
}
