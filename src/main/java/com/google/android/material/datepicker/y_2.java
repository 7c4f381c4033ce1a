/*
 * Lists one item per year, counted by a0.f of the held calendar, with position i showing the
 * starting year plus i in locale digits and a content description that differs for the current
 * year.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.R;

import e0.A_2;
import e0.X_2;

import java.util.Locale;

public final class y_2 extends A_2 {
    public final k_2 c;

    public y_2(k_2 calendar) {
        this.c = calendar;
    }

    @Override
    public final int a() {
        return this.c.a0.f;
    }

    @Override
    public final void c(X_2 viewHolder, int i) {
        // Position 0 is the starting year a0.a.c itself and position 4 the year four after it.
        int year = this.c.a0.a.c + i;
        TextView textView = ((x_2) viewHolder).t;
        textView.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(year)));
        Context context = textView.getContext();
        // The year counts as current when it equals field 1 of w_2.c(); the same test picks the
        // style entry below.
        textView.setContentDescription(w_2.c().get(1) == year ? String.format(context.getString(R.string.mtrl_picker_navigate_to_current_year_description), Integer.valueOf(year)) : String.format(context.getString(R.string.mtrl_picker_navigate_to_year_description), Integer.valueOf(year)));
        c_2 styles = this.c.d0;
        if (w_2.c().get(1) == year) {
            H0.e_2 currentYearItem = styles.b;
            throw null;
        }
        H0.e_2 yearItem = styles.a;
        throw null;
    }

    @Override
    public final X_2 d(ViewGroup viewGroup) {
        TextView textView = (TextView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mtrl_calendar_year, viewGroup, false);
        return new x_2(textView);
    }
}
