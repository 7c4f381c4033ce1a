/*
 * Turns a view click into a call on one stored owner object, routing by type to a close, back,
 * drawer-toggle or hideAnnouncementCard handler across the clipboard, guide, settings and
 * voice-history screens.
 */
package com.caldefen.keyboard;

import android.view.KeyEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public final class ActivityViewClickListener implements View.OnClickListener {
    public final int type;
    public final KeyEvent.Callback owner;

    public ActivityViewClickListener(KeyEvent.Callback owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Owner is cast per branch, so type 2 needs a DrawerLayout, not an activity; codes outside
        // 0 to 3 reach onCloseClicked and require a VoiceHistoryActivity owner.
        switch (this.type) {
            case 0:
                ClipboardActivity.closeActivity((ClipboardActivity) this.owner, view);
                return;
            case 1:
                GuideActivity.onBackClick((GuideActivity) this.owner, view);
                return;
            case 2:
                SettingsActivity.toggleDrawer((DrawerLayout) this.owner, view);
                return;
            case 3:
                SettingsActivity.hideAnnouncementCard((SettingsActivity) this.owner, view);
                return;
            default:
                VoiceHistoryActivity.onCloseClicked((VoiceHistoryActivity) this.owner, view);
                return;
        }
    }
}
