/*
 * Wraps one settings action, together with the screen and a fixed flag, as a Kotlin Function0 for
 * code that expects a no-argument callback. Invoke picks the action by kind and returns its
 * result.
 */
package com.caldefen.keyboard;

/** No-argument settings action with a flag; {@code kind} selects the action. */
public final class SettingsBooleanSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final SettingsActivity activity;
    /**
     * The same value goes to every action, and the called handler decides what it means.
     */
    public final boolean flag;

    public SettingsBooleanSupplier(SettingsActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override // Function0
    public final Object invoke() {
        // Kinds 0 to 7 each have a case; 8 and any other value, negatives included, reach
        // onCardToCardClick.
        switch (this.kind) {
            case 0:
                return SettingsActivity.onSaveSettingsClick(this.activity, this.flag);
            case 1:
                return SettingsActivity.onTestApiClick(this.activity, this.flag);
            case 2:
                return SettingsActivity.onDefaultUrlClick(this.activity, this.flag);
            case 3:
                return SettingsActivity.onRestorePurchasesClick(this.activity, this.flag);
            case 4:
                return SettingsActivity.onClearDictionaryClick(this.activity, this.flag);
            case 5:
                return SettingsActivity.onDefaultPromptClick(this.activity, this.flag);
            case 6:
                return SettingsActivity.onCheckUpdatesClick(this.activity, this.flag);
            case 7:
                return SettingsActivity.onAddSnippetClick(this.activity, this.flag);
            default:
                return SettingsActivity.onCardToCardClick(this.activity, this.flag);
        }
    }
}
