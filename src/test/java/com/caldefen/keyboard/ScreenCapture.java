package com.caldefen.keyboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Screen start command, not a test of the suite (its name matches no surefire pattern):
 * {@code mvn -B test -Dtest=ScreenCapture -Dscreen=guide} launches the named screen as Android
 * would (from the manifest), makes it visible, saves its window to target/screens/NAME.png and
 * prints the texts it shows. Add a screen with one more case in {@link #open}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class ScreenCapture {

    /** The root view of the named screen, shown and laid out. */
    private static View open(String name) throws ClassNotFoundException {
        switch (name) {
            case "guide": return launch("GuideActivity");
            case "clipboard": {
                ClipboardStore clips = new ClipboardStore(RuntimeEnvironment.getApplication());
                clips.addCopy("آدرس: تهران، خیابان ولیعصر، پلاک ۱۲", true);
                clips.addCopy("Meeting moved to 10:30 tomorrow", false);
                clips.addCopy("کد تخفیف: SPRING25", false);
                return launch("ClipboardActivity");
            }
            case "ocr": {
                View root = launch("OcrActivity");
                Bitmap sign = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(sign);
                canvas.drawColor(Color.rgb(30, 110, 60));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextSize(110);
                canvas.drawText("EXIT خروج", 90, 260, paint);
                // A picked image in the crop view and the text the extraction gives for it.
                first(root, CropOverlayView.class).setBitmap(sign);
                first(root, EditText.class).setText("EXIT خروج");
                return root;
            }
            case "voice-history": {
                VoiceRecordingStore voice = new VoiceRecordingStore(RuntimeEnvironment.getApplication());
                byte[] wav = new byte[4000];
                VoiceRecordEntry done = voice.createPending(wav, 4200, AiVoiceMode.STANDARD);
                voice.markSuccess(done.getId(), "سلام، فردا ساعت ده جلسه داریم.", null, false);
                VoiceRecordEntry failed = voice.createPending(wav, 2600, AiVoiceMode.FORMAL);
                voice.markFailed(failed.getId(), "خطای اتصال به اینترنت/API: timeout", null);
                return launch("VoiceHistoryActivity");
            }
            case "keyboard": return KeyboardScreen.open(System.getProperty("text", ""));
            default: throw new IllegalArgumentException("unknown screen: " + name);
        }
    }

    /** Starts an activity of the manifest by class name (named, so this compiles before it does). */
    private static View launch(String activity) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName("com.caldefen.keyboard." + activity).asSubclass(Activity.class);
        // setup(): create, start, resume and make visible, as Android starts an activity.
        return Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
    }

    @Test
    public void capture() throws Exception {
        String name = System.getProperty("screen", "guide");
        // The settings screen saves a PNG per drawer section itself (settings-ai.png … settings-about.png).
        if (name.equals("settings")) { SettingsScreen.captureAll(); return; }
        View root = open(name);
        // The window's width, and the full height of its content so a scrolling screen shows whole.
        int width = root.getWidth();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, width, Math.max(root.getMeasuredHeight(), root.getHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + out.getAbsolutePath());
        printTexts(root);
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
