/*
 * Builds the guide activity under Robolectric and walks its view tree by position. The ScrollView
 * under the content frame holds one vertical LinearLayout whose children are the header, then a
 * heading block and a card for each section, then the back button. The recursive collect helper
 * gathers every TextView or ImageView below a child in depth-first order, so the test picks texts
 * by their place in that order. Clicking the column's last child must leave the activity
 * finishing.
 */
package com.caldefen.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide screen opens from the manifest, shows all its sections, and its back button closes it. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void guideShowsHeaderSectionsTipAndBackButtonFinishes() {
        // setup() runs create, start and resume, so the layout is built before the decor view is
        // read.
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The content frame's first child is cast to the ScrollView, and its first child to the
        // column. Any other nesting makes these casts throw ClassCastException.
        ScrollView scroll = (ScrollView) ((ViewGroup) decor.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);

        List<TextView> header = textViews(content.getChildAt(0));
        assertEquals("راهنمای جامع کاربری", header.get(0).getText().toString());
        assertTrue(header.get(1).getText().toString().startsWith("آشنایی با مودها"));

        // Header, then a heading block and a card for each of the five sections, then the button.
        assertEquals(1 + 5 * 2 + 1, content.getChildCount());
        // Expected icon count per section, in section order. Each row holds one icon, so these are
        // also the row counts.
        int[] rows = {10, 3, 3, 5, 3};
        String[] headings = {"کاربرد هر مود", "جسچر تایپینگ", "جستجو، رنگ پوست", "نوار ویرایش", "کلیپ‌بورد اختصاصی"};
        for (int s = 0; s < 5; s++) {
            // Section s has its heading at child 1+2s and its card at child 2+2s. For s = 2 that
            // is heading child 5 and card child 6.
            List<TextView> heading = textViews(content.getChildAt(1 + 2 * s));
            // Headings are numbered "01" to "05". The block's second text is skipped and its third
            // carries the title.
            assertEquals("0" + (s + 1), heading.get(0).getText().toString());
            assertTrue(heading.get(2).getText().toString().startsWith(headings[s]));
            List<ImageView> icons = new ArrayList<>();
            collect(content.getChildAt(2 + 2 * s), ImageView.class, icons);
            assertEquals(rows[s], icons.size());
            // getDrawable() is null when the row's image resource did not load, so each missing
            // icon fails here.
            for (ImageView icon : icons) assertNotNull("row icon resource loads", icon.getDrawable());
            // Each row: an icon with its title, then a description (two texts per row).
            int texts = textViews(content.getChildAt(2 + 2 * s)).size();
            // Only the first card holds one extra text, the tip checked below. Its 10 rows give 21
            // texts, while a 3-row card gives 6.
            assertEquals(rows[s] * 2 + (s == 0 ? 1 : 0), texts);
        }
        // Child 2 is the first section's card. In depth-first order, its last text must be the
        // tip.
        List<TextView> first = textViews(content.getChildAt(2));
        assertTrue(first.get(first.size() - 1).getText().toString().startsWith("نکته کاربردی"));

        // After the header and the ten section children, the button is the twelfth child, index
        // 11.
        Button back = (Button) content.getChildAt(content.getChildCount() - 1);
        assertTrue(back.getText().toString().contains("بازگشت به تنظیمات"));
        back.performClick();
        // isFinishing() turns true once finish() has been called on the activity.
        assertTrue(activity.isFinishing());
    }

    private static List<TextView> textViews(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, TextView.class, out);
        return out;
    }

    /**
     * Pre-order walk: a view is tested before its children, so the output follows layout order,
     * and a group of the wanted type comes before its descendants.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}
