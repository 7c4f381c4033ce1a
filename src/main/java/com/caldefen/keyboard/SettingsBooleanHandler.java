/*
 * Lets one class act as the checked-state callback for several settings switches, with each
 * instance bound to one SettingsActivity and one kind. Whatever the chosen handler returns is
 * passed back as the result of invoke.
 */
package com.caldefen.keyboard;

/**
 * Unboxes a Boolean and passes it to one of seven SettingsActivity handlers. Every kind above 5
 * reaches onAutoCopyVoiceSwitch, and a non-Boolean argument fails the cast.
 */
public final class SettingsBooleanHandler implements kotlin.jvm.functions.Function1 {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsBooleanHandler(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object checked) {
        // Unboxing happens before the switch, so a null argument throws NullPointerException
        // whatever the kind.
        boolean value = ((Boolean) checked).booleanValue();
        switch (this.kind) {
            case 0:
                return SettingsActivity.onKeyPopupPreviewSwitch(this.activity, value);
            case 1:
                return SettingsActivity.onEditShortcutsSwitch(this.activity, value);
            case 2:
                return SettingsActivity.onHapticFeedbackSwitch(this.activity, value);
            case 3:
                return SettingsActivity.onWordPredictionsSwitch(this.activity, value);
            case 4:
                return SettingsActivity.onGestureTypingSwitch(this.activity, value);
            case 5:
                return SettingsActivity.onEnterNewlineSwitch(this.activity, value);
            default:
                return SettingsActivity.onAutoCopyVoiceSwitch(this.activity, value);
        }
    }
}
