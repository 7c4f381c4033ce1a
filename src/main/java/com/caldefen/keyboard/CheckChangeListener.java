/*
 * Forwards a checked-state change to the OCR screen or the settings screen, with target holding
 * whichever object that handler needs.
 */
package com.caldefen.keyboard;

import android.widget.CompoundButton;

/** Checked-state handler for the OCR and settings screens; {@code kind} selects which. */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Kind 0 needs target to be an OcrActivity; every other kind treats target as a Function1
        // and passes it to onSwitchToggled along with the button and the new state.
        switch (this.kind) {
            case 0:
                OcrActivity.onCompressCheckChanged((OcrActivity) this.target, compoundButton, isChecked);
                return;
            default:
                SettingsActivity.onSwitchToggled((kotlin.jvm.functions.Function1) this.target, compoundButton, isChecked);
                return;
        }
    }
}
