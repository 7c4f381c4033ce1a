/*
 * Forwards a click on a collapsible settings header to one of three static handlers. Each handler
 * gets the same shared BooleanRef, the section container, its label and a fixed flag.
 */
package com.caldefen.keyboard;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/** Click handler for collapsible settings sections; {@code kind} selects the section. */
public final class SettingsToggleClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Passed as a Ref, so any value the handler stores in it lasts across clicks and is shared
     * with other holders of the same ref.
     */
    public final Ref.BooleanRef flagRef;
    public final LinearLayout container;
    public final TextView label;
    public final boolean flag;

    public SettingsToggleClickListener(Ref.BooleanRef flagRef, LinearLayout container, TextView label, boolean flag, int kind) {
        this.kind = kind;
        this.flagRef = flagRef;
        this.container = container;
        this.label = label;
        this.flag = flag;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kinds 0 and 1 name their handlers; 2 and every other value reach onSetupHelpClick.
        switch (this.kind) {
            case 0:
                SettingsActivity.onColoursLabelClick(this.flagRef, this.container, this.label, this.flag, view);
                return;
            case 1:
                SettingsActivity.onExpandableSectionClick(this.flagRef, this.container, this.label, this.flag, view);
                return;
            default:
                SettingsActivity.onSetupHelpClick(this.flagRef, this.container, this.label, this.flag, view);
                return;
        }
    }
}
