package com.caldefen.keyboard;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Dialog click listener that forwards to the matching {@link SettingsActivity} handler by kind. */
public final class SettingsClickListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final Object argument;
    public final int kind;

    public SettingsClickListener(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 needs a Function1 target and a Ref.IntRef argument. Every other kind needs an
        // EditText target and a SettingsActivity argument. Mismatched types throw
        // ClassCastException.
        switch (this.kind) {
        case 0:
        SettingsActivity.onColorPicked((Function1) this.target, (Ref.IntRef) this.argument, dialogInterface, which);
        break;
        default:
        SettingsActivity.onDeleteSnippetConfirm((EditText) this.target, (SettingsActivity) this.argument, dialogInterface, which);
        }
    }
}
