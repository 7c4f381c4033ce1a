package com.caldefen.keyboard;

/**
 * One callback class that sends an Integer argument to one of six SettingsActivity handlers chosen
 * by selector. Any selector outside 0–4 goes to withTextGlowColor, and a non-Integer argument
 * fails the cast.
 */
public final class IntSettingsHandler implements kotlin.jvm.functions.Function1 {
    public final int selector;
    public final kotlin.jvm.internal.Ref.ObjectRef target;

    public IntSettingsHandler(kotlin.jvm.internal.Ref.ObjectRef target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        int color = ((Integer) argument).intValue();
        switch (this.selector) {
            case 0:
                return SettingsActivity.withColor1(this.target, color);
            case 1:
                return SettingsActivity.withColor2(this.target, color);
            case 2:
                return SettingsActivity.withColor3(this.target, color);
            case 3:
                return SettingsActivity.withBorderColor(this.target, color);
            case 4:
                return SettingsActivity.withTextColor(this.target, color);
            default:
                return SettingsActivity.withTextGlowColor(this.target, color);
        }
    }
}
