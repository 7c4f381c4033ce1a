/*
 * Runs one no-argument callback built from an owner and a fixed flag, and returns whatever the
 * chosen static handler returns.
 */
package com.caldefen.keyboard;

import android.view.KeyEvent;
import android.widget.TextView;

/** No-argument action with a flag for settings labels or the clipboard screen; {@code kind} selects which. */
public final class ClipboardSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback so one field can hold a TextView for kinds 0 and 1 or a
     * ClipboardActivity for other kinds; the wrong type fails at the cast in invoke.
     */
    public final KeyEvent.Callback owner;
    public final boolean flag;

    public ClipboardSupplier(KeyEvent.Callback owner, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SettingsActivity.onPlusPurchaseCancelled((TextView) this.owner, this.flag);
            case 1:
                return SettingsActivity.onProPurchaseCancelled((TextView) this.owner, this.flag);
            default:
                return ClipboardActivity.onFilterToggle((ClipboardActivity) this.owner, this.flag);
        }
    }
}
