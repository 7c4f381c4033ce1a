/*
 * Maps a view click to one of seven static VKeyKeyboardService handlers, covering the mic, the
 * voice-mode and translate-target pickers, emoji search and backspace, the keyboard action and the
 * status label; the service and the clicked view are its only inputs.
 */
package com.caldefen.keyboard;

import android.view.View;

public final class ServiceClickListener implements View.OnClickListener {
    public final int type;
    /**
     * Handed to every handler as its first argument, since the handlers are static.
     */
    public final VKeyKeyboardService service;

    public ServiceClickListener(VKeyKeyboardService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        // Values 0 to 5 map to named handlers; any other value, negatives included, falls to
        // onStatusLabelClick.
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onMicClick(this.service, view);
                return;
            case 1:
                VKeyKeyboardService.showVoiceModePicker(this.service, view);
                return;
            case 2:
                VKeyKeyboardService.showTranslateTargetPicker(this.service, view);
                return;
            case 3:
                VKeyKeyboardService.openEmojiSearch(this.service, view);
                return;
            case 4:
                VKeyKeyboardService.onEmojiBackspaceClick(this.service, view);
                return;
            case 5:
                VKeyKeyboardService.onKeyboardActionClick(this.service, view);
                return;
            default:
                VKeyKeyboardService.onStatusLabelClick(this.service, view);
                return;
        }
    }
}
