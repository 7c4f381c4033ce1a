/*
 * Gives each clock face value view its accessibility data: traversal follows the views' value
 * index, and each item is made clickable with item info built from its selection state and index.
 * A click action is replayed as a touch on the clock face.
 */
package com.google.android.material.timepicker;

import L.j_2;
import L.k_2;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.R;

public final class c_2 extends K.b_2 {
    public final ClockFaceView d;

    public c_2(ClockFaceView clockFaceView) {
        super();
        this.d = clockFaceView;
    }

    @Override
    public final void d(View view, k_2 nodeInfo) {
        View.AccessibilityDelegate delegate = this.a;
        AccessibilityNodeInfo info = nodeInfo.a;
        delegate.onInitializeAccessibilityNodeInfo(view, info);
        // Every item view must carry an Integer tag under material_value_index; item 0 has no
        // predecessor, so only later items are ordered after the view at index - 1 in B.
        int intValue = ((Integer) view.getTag(R.id.material_value_index)).intValue();
        if (intValue > 0) {
            info.setTraversalAfter((View) this.d.B.get(intValue - 1));
        }
        nodeInfo.i(j_2.a(view.isSelected(), 0, 1, intValue, 1));
        info.setClickable(true);
        nodeInfo.b(L.f.g);
    }

    @Override
    public final boolean g(View view, int i, Bundle bundle) {
        // A click action is turned into a tap at the center of the view.
        if (i == 16) {
            long uptimeMillis = SystemClock.uptimeMillis();
            ClockFaceView clockFaceView = this.d;
            // The hit rect is written into the face's shared y rect, whose center becomes the
            // touch point.
            view.getHitRect(clockFaceView.y);
            float centerX = clockFaceView.y.centerX();
            float centerY = clockFaceView.y.centerY();
            // Action 0 (down) is sent before action 1 (up) with the same time, so the touch
            // handler sees one complete press.
            clockFaceView.x.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, centerX, centerY, 0));
            clockFaceView.x.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 1, centerX, centerY, 0));
            return true;
        }
        return super.g(view, i, bundle);
    }
}
