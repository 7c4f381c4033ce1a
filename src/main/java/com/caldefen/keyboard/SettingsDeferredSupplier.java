package com.caldefen.keyboard;

/** No-argument action for settings switches or a clipboard item; the constructor used sets {@code kind}. */
public final class SettingsDeferredSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object owner;
    public final boolean flag;
    public final Object target;

    /**
     * The argument order picks kind: (valueRef, flag, activity) gives 0, (activity, flag,
     * valueRef) gives 1, (activity, item, flag) gives 2; swapping the order selects a different
     * handler.
     */
    public SettingsDeferredSupplier(kotlin.jvm.internal.Ref.ObjectRef valueRef, boolean flag, SettingsActivity settingsActivity) {
        this.kind = 0;
        this.owner = valueRef;
        this.flag = flag;
        this.target = settingsActivity;
    }

    @Override // Function0
    public final Object invoke() {
        // Owner and target hold different types for each kind, so each branch casts them to match
        // the constructor that set that kind.
        switch (this.kind) {
            case 0:
                boolean z = this.flag;
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                return SettingsActivity.onAppearanceSwitch((kotlin.jvm.internal.Ref.ObjectRef) this.owner, z, settingsActivity);
            case 1:
                boolean z2 = this.flag;
                return SettingsActivity.onThemeSwitch((kotlin.jvm.internal.Ref.ObjectRef) this.owner, z2, (SettingsActivity) this.target);
            default:
                ClipboardItem clipboardItem = (ClipboardItem) this.target;
                boolean z3 = this.flag;
                return ClipboardActivity.copyItem((ClipboardActivity) this.owner, clipboardItem, z3);
        }
    }

    public SettingsDeferredSupplier(ClipboardActivity clipboardActivity, ClipboardItem clipboardItem, boolean flag) {
        this.kind = 2;
        this.owner = clipboardActivity;
        this.target = clipboardItem;
        this.flag = flag;
    }

    public SettingsDeferredSupplier(SettingsActivity settingsActivity, boolean flag, kotlin.jvm.internal.Ref.ObjectRef valueRef) {
        this.kind = 1;
        this.target = settingsActivity;
        this.flag = flag;
        this.owner = valueRef;
    }
}
