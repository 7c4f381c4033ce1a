/*
 * Defers one no-argument action as a Function0: type 0 adds a note in a ClipboardActivity, and
 * every other type clears a TextInputEditText held as owner.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function0;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public final class ActivityViewSupplier implements Function0 {
    public final int type;
    public final KeyEvent.Callback owner;

    public ActivityViewSupplier(KeyEvent.Callback owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Owner must match the branch's type or the cast throws ClassCastException.
        switch (this.type) {
            case 0:
                return ClipboardActivity.addNote((ClipboardActivity) this.owner);
            default:
                return SettingsActivity.clearField((TextInputEditText) this.owner);
        }
    }
}
