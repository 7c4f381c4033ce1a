/*
 * Maps each OCR screen button to its static handler by the kind fixed at construction: camera,
 * gallery, full-image selection, zoom reset, OCR run and text insertion.
 */
package com.caldefen.keyboard;

import android.view.View;

/** Click handler for the OCR screen buttons; {@code kind} selects the button. */
public final class OcrButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final OcrActivity activity;

    public OcrButtonClickListener(OcrActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kinds 0 to 4 each name one button; any other value, negatives included, falls to
        // onInsertTextClick, so a new button needs its own case before default or it will insert
        // text.
        switch (this.kind) {
            case 0:
                OcrActivity.onCameraClick(this.activity, view);
                return;
            case 1:
                OcrActivity.onGalleryClick(this.activity, view);
                return;
            case 2:
                OcrActivity.onSelectFullImageClick(this.activity, view);
                return;
            case 3:
                OcrActivity.onResetZoomClick(this.activity, view);
                return;
            case 4:
                OcrActivity.onRunOcrClick(this.activity, view);
                return;
            default:
                OcrActivity.onInsertTextClick(this.activity, view);
                return;
        }
    }
}
