/*
 * Sends a click on a text item in a keyboard strip, with its String captured at construction, to
 * the prediction, category, search-result or grid handler chosen by kind.
 */
package com.caldefen.keyboard;

import android.view.View;

/** Click handler for text entries in the keyboard strips; {@code kind} selects the callback. */
public final class WordPredictionClickListener implements View.OnClickListener {
    public final int kind;
    public final VKeyKeyboardService service;
    /**
     * The same String goes unchanged to whichever handler kind selects.
     */
    public final String text;

    public WordPredictionClickListener(VKeyKeyboardService service, String text, int kind) {
        this.kind = kind;
        this.service = service;
        this.text = text;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 goes to the prediction coroutine's companion rather than the service; kinds 1 and
        // 2 go to service methods; 3 and any other value go to EmojiGridAdapter.onEmojiClick.
        switch (this.kind) {
            case 0:
                RenderWordPredictionsCoroutine.Companion.commitVoiceSuggestion(this.service, this.text, view);
                return;
            case 1:
                VKeyKeyboardService.onEmojiCategoryClick(this.service, this.text, view);
                return;
            case 2:
                VKeyKeyboardService.emojiSearchResultClick(this.service, this.text, view);
                return;
            default:
                EmojiGridAdapter.onEmojiClick(this.service, this.text, view);
                return;
        }
    }
}
