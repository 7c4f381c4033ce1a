/*
 * Holds an owner and an item so a clipboard-item action (pin toggle, edit, delete) or a
 * settings-field paste can run later as a Function0, with type choosing the target.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function0;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public final class ActivityItemSupplier implements Function0 {
    public final int type;
    public final KeyEvent.Callback owner;
    public final Object item;

    public ActivityItemSupplier(KeyEvent.Callback owner, Object item, int type) {
        this.type = type;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // Casts run only on invoke, so mismatched objects fail with ClassCastException then, not
        // at construction; for any type other than 0 to 2 the roles flip, owner being the field
        // and item the activity.
        switch (this.type) {
            case 0:
                return ClipboardActivity.togglePinItem((ClipboardActivity) this.owner, (ClipboardItem) this.item);
            case 1:
                return ClipboardActivity.editItem((ClipboardActivity) this.owner, (ClipboardItem) this.item);
            case 2:
                return ClipboardActivity.deleteItem((ClipboardActivity) this.owner, (ClipboardItem) this.item);
            default:
                return SettingsActivity.pasteIntoField((TextInputEditText) this.owner, (SettingsActivity) this.item);
        }
    }
}
