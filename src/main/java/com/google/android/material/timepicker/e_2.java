/*
 * Builds a rounded, white-filled layout base: the constructor inflates its content, installs a
 * shape drawable as background, reads a pixel size into v and creates the refresh task u. Adding
 * or removing a child reposts u on the view's handler, and subclasses supply f, which runs once
 * inflation finishes.
 */
package com.google.android.material.timepicker;

import H0.j_2;

import K.X_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.WeakHashMap;

public abstract class e_2 extends ConstraintLayout {
    public final H0.g w;
    public int v;
    public final I0.e_2 u;

    public e_2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 2130903751);
        LayoutInflater.from(context).inflate(2131427386, this);
        H0.g drawable = new H0.g();
        this.w = drawable;
        // Corners sized at half of the bounds, giving a fully rounded shape.
        H0.h_2 cornerSize = new H0.h_2(0.5f);
        j_2 builder = drawable.f.a.e();
        builder.e = cornerSize;
        builder.f = cornerSize;
        builder.g = cornerSize;
        builder.h = cornerSize;
        drawable.setShapeAppearanceModel(builder.a());
        // -1 is the ARGB int for opaque white, the initial fill.
        drawable.m(ColorStateList.valueOf(-1));
        WeakHashMap viewMap = X_2.a;
        setBackground(drawable);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, l0.a_2.w, 2130903751, 0);
        // Attribute index 0 in pixels, or 0 when absent; it is read before recycle, as the
        // TypedArray must not be used afterwards.
        this.v = obtainStyledAttributes.getDimensionPixelSize(0, 0);
        this.u = new I0.e_2(12, this);
        obtainStyledAttributes.recycle();
    }

    @Override
    public final void addView(View view, int i, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, i, layoutParams);
        // -1 is View.NO_ID, so only children without an id get a freshly generated one.
        if (view.getId() == -1) {
            WeakHashMap viewMap = X_2.a;
            view.setId(View.generateViewId());
        }
        Handler handler = getHandler();
        if (handler != null) {
            I0.e_2 refreshRunnable = this.u;
            // Removing before posting leaves at most one pending run, so several child changes in
            // a row refresh once; with no handler, nothing is posted.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    public abstract void f();

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        f();
    }

    @Override
    public final void onViewRemoved(View view) {
        super.onViewRemoved(view);
        Handler handler = getHandler();
        if (handler != null) {
            I0.e_2 refreshRunnable = this.u;
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public final void setBackgroundColor(int i) {
        // Retints the existing shape drawable instead of replacing the background, so the rounded
        // corners stay.
        this.w.m(ColorStateList.valueOf(i));
    }
}
