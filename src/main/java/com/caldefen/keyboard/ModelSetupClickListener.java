package com.caldefen.keyboard;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/** Click handler for an AI model card in settings. */
public final class ModelSetupClickListener implements View.OnClickListener {
    /**
     * These hold everything onModelSetupClick needs for one card; position and flag are fixed at
     * construction, while the other fields are references, so the handler sees their state at
     * click time.
     */
    public final SettingsActivity activity;
    public final AiModelInfo modelInfo;
    public final int position;
    public final kotlin.jvm.internal.Ref.ObjectRef valueRef;
    public final Ref.BooleanRef flagRef;
    public final Spinner spinner;
    public final boolean flag;
    public final SettingsActivity.CollapsibleCardHolder cardHolder;
    public final TextView textView;
    public final TextView textView2;
    public final TextView textView3;

    public ModelSetupClickListener(SettingsActivity activity, AiModelInfo modelInfo, int position, kotlin.jvm.internal.Ref.ObjectRef valueRef, Ref.BooleanRef flagRef, Spinner spinner, boolean flag,
            SettingsActivity.CollapsibleCardHolder cardHolder, TextView textView, TextView textView2, TextView textView3) {
        this.activity = activity;
        this.modelInfo = modelInfo;
        this.position = position;
        this.valueRef = valueRef;
        this.flagRef = flagRef;
        this.spinner = spinner;
        this.flag = flag;
        this.cardHolder = cardHolder;
        this.textView = textView;
        this.textView2 = textView2;
        this.textView3 = textView3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TextView textView2 = this.textView2;
        TextView textView3 = this.textView3;
        SettingsActivity.onModelSetupClick(activity, modelInfo, position, valueRef, flagRef, spinner, flag, cardHolder, textView, textView2, textView3, view);
    }
}
