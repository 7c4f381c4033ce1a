/*
 * Supplies one page per month for the date picker: the count comes from the constraints' g field,
 * and position i stands for the first month advanced by i months, both for its item id and for
 * binding. The constructor validates the month order, precomputes a page height for fullscreen
 * use, and switches on stable ids, which b(int) backs by returning a different time for each
 * month.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.R;

import e0.A_2;
import e0.J_2;
import e0.X_2;

import java.util.Calendar;

public final class s_2 extends A_2 {
    public final b_2 c;
    public final int e;
    public final A0.d_2 d;

    public s_2(ContextThemeWrapper contextThemeWrapper, b_2 calendarConstraints, A0.d_2 dateSelector) {
        o_2 month = calendarConstraints.a;
        o_2 month2 = calendarConstraints.d;
        // Rejects a first month after the current month, and the next check a current month after
        // the last, so the order must be first <= current <= last.
        if (month.a.compareTo(month2.a) > 0) {
            throw new IllegalArgumentException("firstPage cannot be after currentPage");
        }
        if (month2.a.compareTo(calendarConstraints.b.a) > 0) {
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        int maxRows = p_2.d;
        int dimensionPixelSize = contextThemeWrapper.getResources().getDimensionPixelSize(2131100279);
        // Page height is the row dimension times maxRows, plus one more row when the
        // windowFullscreen attribute tests true; with a 48 px row and 6 rows that is 288 px, or
        // 336 px in fullscreen.
        this.e = dimensionPixelSize * maxRows + (m_2.G(contextThemeWrapper, android.R.attr.windowFullscreen) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100279) : 0);
        this.c = calendarConstraints;
        this.d = dateSelector;
        // Stable ids may only be switched on while no observer is registered.
        if (this.a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        this.b = true;
    }

    @Override
    public final int a() {
        return this.c.g;
    }

    @Override
    public final long b(int i) {
        Calendar calendar = w_2.b(this.c.a.a);
        // Position 0 is the first month itself; position 13 lands thirteen months later, with
        // Calendar.add rolling over into the next year.
        calendar.add(Calendar.MONTH, i);
        return new o_2(calendar).a.getTimeInMillis();
    }

    @Override
    public final void c(X_2 viewHolder, int i) {
        r_2 monthViewHolder = (r_2) viewHolder;
        b_2 calendarConstraints = this.c;
        Calendar calendar = w_2.b(calendarConstraints.a.a);
        calendar.add(Calendar.MONTH, i);
        o_2 month = new o_2(calendar);
        monthViewHolder.t.setText(month.c());
        MaterialCalendarGridView materialCalendarGridView = (MaterialCalendarGridView) monthViewHolder.u.findViewById(R.id.month_grid);
        if (materialCalendarGridView.a() != null && month.equals(materialCalendarGridView.a().a)) {
            materialCalendarGridView.invalidate();
            materialCalendarGridView.a().getClass();
            throw null;
        }
        new p_2(month, calendarConstraints);
        throw null;
    }

    @Override
    public final X_2 d(ViewGroup viewGroup) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mtrl_calendar_month_labeled, viewGroup, false);
        if (m_2.G(viewGroup.getContext(), android.R.attr.windowFullscreen)) {
            // Width -1 is MATCH_PARENT and the height is the precomputed e, applied only in
            // fullscreen.
            linearLayout.setLayoutParams(new J_2(-1, this.e));
            return new r_2(linearLayout, true);
        }
        return new r_2(linearLayout, false);
    }
}
