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
        // Kinds 0 and 1 unbox a Boolean argument, which throws NullPointerException on null; other
        // kinds expect the restored plans as a List and pass it on unchanged.
        switch (this.kind) {
            case 0:
                boolean checked = ((Boolean) obj).booleanValue();
                return SettingsActivity.aiModeLabel(this.activity, this.flag, checked);
            case 1:
                boolean checked2 = ((Boolean) obj).booleanValue();
                return SettingsActivity.aiSectionTitle(this.activity, this.flag, checked2);
            default:
                boolean z = this.flag;
                List list = (List) obj;
                return SettingsActivity.onRestoredPlans(this.activity, z, list);
        }
    }
}
