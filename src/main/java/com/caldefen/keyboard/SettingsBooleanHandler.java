package com.caldefen.keyboard;

/**
 * Unboxes a Boolean and passes it to one of seven SettingsActivity handlers. Every kind above 5
 * reaches onAppearanceSwitchChanged, and a non-Boolean argument fails the cast.
 */
public final class SettingsBooleanHandler implements kotlin.jvm.functions.Function1 {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsBooleanHandler(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        boolean value = ((Boolean) obj).booleanValue();
        switch (kind) {
            case 0:
                return SettingsActivity.onAppearanceToggle(this.activity, value);
            case 1:
                return SettingsActivity.onAppearanceChanged(this.activity, value);
            case 2:
                return SettingsActivity.onAppearanceToggle2(this.activity, value);
            case 3:
                return SettingsActivity.onAppearanceFlag(this.activity, value);
            case 4:
                return SettingsActivity.appearanceSection(this.activity, value);
            case 5:
                return SettingsActivity.onSettingToggled(this.activity, value);
            default:
                return SettingsActivity.onAppearanceSwitchChanged(this.activity, value);
        }
    }
}
