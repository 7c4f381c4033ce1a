/*
 * Holds three shapes of no-argument callback in one class: two settings handlers that take a value
 * ref, a flag and the screen, and a clipboard copy that takes the screen, an item and a flag. Each
 * constructor sets kind itself and fills owner and target with matching types, so the casts in
 * invoke line up.
 */
package com.caldefen.keyboard;

/** No-argument action for settings switches or a clipboard item; the constructor used sets {@code kind}. */
public final class SettingsDeferredSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    /**
     * An ObjectRef for kinds 0 and 1 and a ClipboardActivity for kind 2.
     */
    public final Object owner;
    public final boolean flag;
    /**
     * A SettingsActivity for kinds 0 and 1 and a ClipboardItem for kind 2.
     */
    public final Object target;

    public SettingsDeferredSupplier(kotlin.jvm.internal.Ref.ObjectRef valueRef, boolean flag, SettingsActivity settingsActivity) {
        this.kind = 0;
        this.owner = valueRef;
        this.flag = flag;
        this.target = settingsActivity;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SettingsActivity.onSendVoteClick((kotlin.jvm.internal.Ref.ObjectRef) this.owner, this.flag, (SettingsActivity) this.target);
            case 1:
                return SettingsActivity.onResetStudioClick((kotlin.jvm.internal.Ref.ObjectRef) this.owner, this.flag, (SettingsActivity) this.target);
            default:
                return ClipboardActivity.copyItem((ClipboardActivity) this.owner, (ClipboardItem) this.target, this.flag);
        }
    }

    public SettingsDeferredSupplier(ClipboardActivity clipboardActivity, ClipboardItem clipboardItem, boolean flag) {
        this.kind = 2;
        this.owner = clipboardActivity;
        this.target = clipboardItem;
        this.flag = flag;
    }

    /**
     * Takes the same parameter types as the kind 0 constructor in another order; that order alone
     * selects onResetStudioClick over onSendVoteClick.
     */
    public SettingsDeferredSupplier(SettingsActivity settingsActivity, boolean flag, kotlin.jvm.internal.Ref.ObjectRef valueRef) {
        this.kind = 1;
        this.target = settingsActivity;
        this.flag = flag;
        this.owner = valueRef;
    }
}
