/*
 * Routes one activity result to a static handler on the OCR screen or the settings screen. The
 * constructor fixes the screen and a kind number, and onActivityResult casts both the stored
 * activity and the raw result to the types that handler expects.
 */
package com.caldefen.keyboard;

import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

/** Activity result callback for the OCR and settings screens; {@code kind} selects the handler. */
public final class ActivityResultHandler implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final AppCompatActivity activity;

    public ActivityResultHandler(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        // Kinds 0 to 2 need an OcrActivity and any other kind a SettingsActivity, so a wrong
        // pairing fails with ClassCastException when the result arrives, not at construction.
        switch (this.kind) {
            case 0:
                OcrActivity.onCameraPermissionResult((OcrActivity) this.activity, (Boolean) result);
                return;
            case 1:
                OcrActivity.onTakePictureResult((OcrActivity) this.activity, (Boolean) result);
                return;
            case 2:
                OcrActivity.onGalleryImagePicked((OcrActivity) this.activity, (Uri) result);
                return;
            default:
                SettingsActivity.onMicPermissionResult((SettingsActivity) this.activity, (Boolean) result);
                return;
        }
    }
}
