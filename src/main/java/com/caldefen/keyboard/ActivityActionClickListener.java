/*
 * Routes a view click to one of five static handlers on the clipboard, settings or voice-history
 * screens, choosing by the type code fixed at construction and passing the stored Function0 action
 * along with the clicked view.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function0;
import android.view.View;

public final class ActivityActionClickListener implements View.OnClickListener {
    public final int type;
    public final Function0 action;

    public ActivityActionClickListener(Function0 action, int type) {
        this.type = type;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 3 are explicit; any other value, negatives included, goes to runClickAction.
        switch (this.type) {
            case 0:
                ClipboardActivity.onPillClick(this.action, view);
                return;
            case 1:
                ClipboardActivity.onSmallBtnClick(this.action, view);
                return;
            case 2:
                SettingsActivity.onUnifiedButtonClick(this.action, view);
                return;
            case 3:
                SettingsActivity.onBrandButtonClick(this.action, view);
                return;
            default:
                VoiceHistoryActivity.runClickAction(this.action, view);
                return;
        }
    }
}
