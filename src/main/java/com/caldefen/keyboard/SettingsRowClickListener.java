/*
 * Forwards a click on a settings row to the settings screen's onRemoveWordClick. It passes the
 * key, a Function0, a flag, an edit field, a label, a container and a position, all captured at
 * construction.
 */
package com.caldefen.keyboard;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Click handler for an editable settings row. */
public final class SettingsRowClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final String key;
    /**
     * Not run here; it is passed on, so the handler decides whether and when to call it.
     */
    public final kotlin.jvm.functions.Function0 action;
    public final boolean flag;
    public final EditText editText;
    public final TextView textView;
    public final LinearLayout container;
    /**
     * Fixed at construction, so if rows in the container shift after this listener is built, the
     * handler still receives the original index.
     */
    public final int position;

    public SettingsRowClickListener(SettingsActivity activity, String key, kotlin.jvm.functions.Function0 action, boolean flag, EditText editText, TextView textView, LinearLayout container, int position) {
        this.activity = activity;
        this.key = key;
        this.action = action;
        this.flag = flag;
        this.editText = editText;
        this.textView = textView;
        this.container = container;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsActivity.onRemoveWordClick(this.activity, this.key, this.action, this.flag, this.editText, this.textView, this.container, this.position, view);
    }
}
