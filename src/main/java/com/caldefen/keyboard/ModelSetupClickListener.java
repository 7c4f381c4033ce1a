/*
 * Captures everything a click on an AI model card needs: the settings screen, the model, its
 * position, shared mutable refs, a spinner, a flag, the card holder and three text views. The
 * click forwards all of it, with the clicked view, to one static handler.
 */
package com.caldefen.keyboard;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/** Click handler for an AI model card in settings. */
public final class ModelSetupClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final AiModelInfo modelInfo;
    public final int position;
    /**
     * The ObjectRef and BooleanRef are shared objects, so any value the handler stores in them is
     * seen by other callbacks built from the same refs; this listener only passes them on.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef valueRef;
    public final Ref.BooleanRef flagRef;
    public final Spinner spinner;
    /**
     * Copied at construction, so a later change to the caller's flag does not reach the handler,
     * unlike values held in the refs.
     */
    public final boolean flag;
    public final SettingsActivity.CollapsibleCardHolder cardHolder;
    public final TextView titleView;
    public final TextView metaView;
    public final TextView descView;

    public ModelSetupClickListener(SettingsActivity activity, AiModelInfo modelInfo, int position, kotlin.jvm.internal.Ref.ObjectRef valueRef, Ref.BooleanRef flagRef, Spinner spinner, boolean flag,
            SettingsActivity.CollapsibleCardHolder cardHolder, TextView titleView, TextView metaView, TextView descView) {
        this.activity = activity;
        this.modelInfo = modelInfo;
        this.position = position;
        this.valueRef = valueRef;
        this.flagRef = flagRef;
        this.spinner = spinner;
        this.flag = flag;
        this.cardHolder = cardHolder;
        this.titleView = titleView;
        this.metaView = metaView;
        this.descView = descView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsActivity.onModelSetupClick(activity, modelInfo, position, valueRef, flagRef, spinner, flag, cardHolder, titleView, metaView, descView, view);
    }
}
