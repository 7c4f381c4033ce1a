package com.caldefen.keyboard;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Deferred SettingsActivity call whose argument types depend on kind. Kind 0 lays out the plan
 * sections, 1 binds the appearance spinner, and any other value builds a collapsible card.
 */
public final class LazyCallSupplier implements kotlin.jvm.functions.Function0 {
    public final Object first;
    public final int kind;
    public final Object second;
    public final Object third;

    /**
     * The caller must pass first, second and third in the types that invoke() casts them to for the
     * chosen kind.
     */
    public LazyCallSupplier(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                LinearLayout llPlansLayouts = (LinearLayout)this.second;
                LinearLayout voiceAiContent = (LinearLayout)this.third;
                return SettingsActivity.onPlansLayoutsReady((TextView)this.first, llPlansLayouts, voiceAiContent);
            case 1:
                Spinner spinner = (Spinner)this.second;
                SettingsActivity settingsActivity = (SettingsActivity)this.third;
                return SettingsActivity.bindAppearanceSpinner((kotlin.enums.EnumEntries)this.first, spinner, settingsActivity);
            default:
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1)this.second;
                kotlin.jvm.internal.Ref.BooleanRef booleanHolder = (kotlin.jvm.internal.Ref.BooleanRef)this.third;
                return SettingsActivity.createCollapsibleCardResult((TextView)this.first, callback, booleanHolder);
        }
    }
}
