package com.caldefen.keyboard;

/**
 * One callback class that sends an Integer argument to one of six SettingsActivity handlers chosen
 * by selector. Any selector outside 0–4 goes to createCustomTheme, and a non-Integer argument
 * fails the cast.
 */
public final class IntSettingsHandler implements kotlin.jvm.functions.Function1 {
    public final int selector;
    public final kotlin.jvm.internal.Ref.ObjectRef target;

    public IntSettingsHandler(kotlin.jvm.internal.Ref.ObjectRef ref, int selector) {
        this.selector = selector;
        this.target = ref;
    }

    @Override
    public final Object invoke(Object obj) {
        int selector = this.selector;
        int intValue = ((Integer) obj).intValue();
        switch (selector) {
            case 0:
                return SettingsActivity.customThemeFor(this.target, intValue);
            case 1:
                return SettingsActivity.selectIndexForRef(this.target, intValue);
            case 2:
                return SettingsActivity.customThemeAt(this.target, intValue);
            case 3:
                return SettingsActivity.customThemeAt2(this.target, intValue);
            case 4:
                return SettingsActivity.applyValueToRef(this.target, intValue);
            default:
                return SettingsActivity.createCustomTheme(this.target, intValue);
        }
    }
}
