/*
 * Routes one argument, with the settings screen and a fixed flag, to a card-title builder or to
 * the restored-plans handler, chosen by kind.
 */
package com.caldefen.keyboard;

import java.util.List;

/** One-argument settings callback with a flag; {@code kind} selects the callback. */
public final class SettingsValueFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final SettingsActivity activity;
    public final boolean flag;

    public SettingsValueFunction(SettingsActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 unbox the argument as a Boolean, so null throws there; other kinds
                // cast it to a List, a cast that lets null through.
                return SettingsActivity.providerCardTitle(this.activity, this.flag, ((Boolean) obj).booleanValue());
            case 1:
                return SettingsActivity.modelCardTitle(this.activity, this.flag, ((Boolean) obj).booleanValue());
            default:
                return SettingsActivity.onRestoredPlans(this.activity, this.flag, (List) obj);
        }
    }
}
