/*
 * Forwards a suggestion or AI-mode click to a static handler on VKeyKeyboardService, carrying the
 * service, a text and a payload; the four-argument constructor takes type 0 or 1 for spell or
 * gesture suggestions, and the three-argument one always sets type 2.
 */
package com.caldefen.keyboard;

import android.view.View;

public final class AiModeClickListener implements View.OnClickListener {
    public final int type;
    /**
     * Holds the replacement String for types 0 and 1 and an AiVoiceMode for type 2; onClick casts
     * it by type, so a mismatch throws ClassCastException on click.
     */
    public final Object payload;
    public final String text;
    public final VKeyKeyboardService service;

    public AiModeClickListener(VKeyKeyboardService service, String originalText, String replacement, int type) {
        this.type = type;
        this.service = service;
        this.text = originalText;
        this.payload = replacement;
    }

    public AiModeClickListener(VKeyKeyboardService service, AiVoiceMode mode, String text) {
        this.type = 2;
        this.service = service;
        this.payload = mode;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onSpellSuggestionClick(this.service, this.text, (String) this.payload, view);
                return;
            case 1:
                VKeyKeyboardService.onGestureSuggestionClick(this.service, this.text, (String) this.payload, view);
                return;
            default:
                VKeyKeyboardService.onQuickAiModeClick(this.service, (AiVoiceMode) this.payload, this.text, view);
                return;
        }
    }
}
