package com.caldefen.keyboard;

/**
 * Deferred SettingsActivity action chosen by kind. Every branch receives the same activity.
 */
public final class SettingsSupplier implements kotlin.jvm.functions.Function0 {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsSupplier(SettingsActivity settingsActivity, int kind) {
        this.kind = kind;
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke() {
        SettingsActivity settingsActivity = this.activity;
        // Kinds 0–11 each map to one handler. Any other value, negatives included, runs onUiBuilt.
        // Renumbering changes which action existing callers trigger.
        switch (this.kind) {
            case 0:
                return SettingsActivity.runSettingsAction(settingsActivity);
            case 1:
                return SettingsActivity.setupSectionDefault(settingsActivity);
            case 2:
                return SettingsActivity.onSetupStart(settingsActivity);
            case 3:
                return SettingsActivity.onSetupAction(settingsActivity);
            case 4:
                return SettingsActivity.onSetupStatusChanged(settingsActivity);
            case 5:
                return SettingsActivity.runSectionAction(settingsActivity);
            case 6:
                return SettingsActivity.onSetupReady(settingsActivity);
            case 7:
                return SettingsActivity.setupSection(settingsActivity);
            case 8:
                return SettingsActivity.showCardToCardDialog2(settingsActivity);
            case 9:
                return SettingsActivity.onCardToCardDialogDismiss(settingsActivity);
            case 10:
                return SettingsActivity.supportSection(settingsActivity);
            case 11:
                return SettingsActivity.onSupportClicked(settingsActivity);
            default:
                return SettingsActivity.onUiBuilt(settingsActivity);
        }
    }
}
