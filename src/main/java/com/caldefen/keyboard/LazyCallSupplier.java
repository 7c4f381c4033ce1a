/*
 * Defers one of three SettingsActivity calls until invoke, holding its arguments as untyped
 * fields. kind 0 calls onPlansLayoutsReady, 1 calls activateCustomTheme, and any other value calls
 * refreshCollapsibleTitle; that call's return value becomes the result of invoke.
 */
package com.caldefen.keyboard;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
        // The casts happen only here, so arguments of the wrong type throw ClassCastException when
        // invoked, not when constructed.
        switch (this.kind) {
            case 0:
                return SettingsActivity.onPlansLayoutsReady((TextView)this.first, (LinearLayout)this.second, (LinearLayout)this.third);
            case 1:
                return SettingsActivity.activateCustomTheme((kotlin.enums.EnumEntries)this.first, (Spinner)this.second, (SettingsActivity)this.third);
            default:
                return SettingsActivity.refreshCollapsibleTitle((TextView)this.first, (kotlin.jvm.functions.Function1)this.second, (kotlin.jvm.internal.Ref.BooleanRef)this.third);
        }
    }
}
