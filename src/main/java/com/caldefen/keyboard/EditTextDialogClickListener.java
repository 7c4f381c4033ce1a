/*
 * Handles a dialog button press by passing the text field, a second object, the owning activity,
 * the dialog and the pressed button to a save handler on the clipboard screen or the settings
 * screen.
 */
package com.caldefen.keyboard;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/** Dialog button handler shared by the clipboard and settings screens; {@code kind} selects the target. */
public final class EditTextDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditText editText;
    /**
     * Holds a ClipboardItem when kind is 0 and an EditText otherwise; onClick casts it to that
     * type.
     */
    public final Object target;
    public final AppCompatActivity activity;

    public EditTextDialogClickListener(EditText editText, Object target, AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.editText = editText;
        this.target = target;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which index is passed through unchanged, so the called handler decides which buttons
        // it acts on.
        switch (this.kind) {
            case 0:
                ClipboardActivity.saveDialogText(this.editText, (ClipboardItem) this.target, (ClipboardActivity) this.activity, dialogInterface, which);
                return;
            default:
                SettingsActivity.onSnippetSaved(this.editText, (EditText) this.target, (SettingsActivity) this.activity, dialogInterface, which);
                return;
        }
    }
}
