/*
 * Routes a no-argument callback to one of thirteen SettingsActivity actions chosen by kind,
 * passing the bound activity to each. Kinds 0 to 11 map to setup, tool, dialog, support and update
 * actions in order. Every other kind, negative ones included, reaches onUiBuilt.
 */
package com.caldefen.keyboard;

public final class SettingsSupplier implements kotlin.jvm.functions.Function0 {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsSupplier(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // The chosen handler's result is returned as it is. A new action needs a kind value not
        // listed here, because every unlisted value already falls through to onUiBuilt.
        switch (this.kind) {
            case 0:
                return SettingsActivity.onEnableImeClick(this.activity);
            case 1:
                return SettingsActivity.onChooseImeClick(this.activity);
            case 2:
                return SettingsActivity.onAllowMicClick(this.activity);
            case 3:
                return SettingsActivity.onGuideClick(this.activity);
            case 4:
                return SettingsActivity.onCheckSetupClick(this.activity);
            case 5:
                return SettingsActivity.onVoiceHistoryClick(this.activity);
            case 6:
                return SettingsActivity.onClipboardManagerClick(this.activity);
            case 7:
                return SettingsActivity.onOcrClick(this.activity);
            case 8:
                return SettingsActivity.openCardToCardDialog(this.activity);
            case 9:
                return SettingsActivity.onCardToCardDialogDismiss(this.activity);
            case 10:
                return SettingsActivity.onContactSupportClick(this.activity);
            case 11:
                return SettingsActivity.onUpdateClick(this.activity);
            default:
                return SettingsActivity.onUiBuilt(this.activity);
        }
    }
}
