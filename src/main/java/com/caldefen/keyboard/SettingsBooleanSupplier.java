package com.caldefen.keyboard;

/** No-argument settings action with a flag; {@code kind} selects the action. */
public final class SettingsBooleanSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final SettingsActivity activity;
    public final boolean flag;

    public SettingsBooleanSupplier(SettingsActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override // Function0
    public final Object invoke() {
        // Each case passes the captured flag unchanged; kinds 0 to 7 are explicit, and any other
        // value runs the card-to-card toggle, so an out-of-range kind silently ends up there.
        switch (this.kind) {
            case 0:
                return SettingsActivity.applyToggleState(this.activity, this.flag);
            case 1:
                return SettingsActivity.onAiToggle(this.activity, this.flag);
            case 2:
                return SettingsActivity.onAiSwitchChanged(this.activity, this.flag);
            case 3:
                return SettingsActivity.onPlansToggle(this.activity, this.flag);
            case 4:
                return SettingsActivity.refreshToggleState(this.activity, this.flag);
            case 5:
                return SettingsActivity.voiceSection(this.activity, this.flag);
            case 6:
                return SettingsActivity.updateToggleState(this.activity, this.flag);
            case 7:
                return SettingsActivity.onSetupToggle(this.activity, this.flag);
            default:
                return SettingsActivity.onCardToCardToggle(this.activity, this.flag);
        }
    }
}
