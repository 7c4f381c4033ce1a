/*
 * Builds the emoji grid's cells from the service's displayed item list, each cell a frame holding
 * the emoji text and a small corner badge. Every bind resets the text, listeners and accessibility
 * description, so a reused cell never keeps another item's skin-tone handlers. A tap commits the
 * emoji and records it as recent. The badge, or a long press on items that support skin tones,
 * opens the picker through the companion functions.
 */
package com.caldefen.keyboard

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Emoji grid cells; the badge tap or a long-press on skin-tone variants opens [showSkinTonePicker].
 */
internal class EmojiGridAdapter(private val service: VKeyKeyboardService) : BaseAdapter() {

    override fun getCount(): Int = service.displayedEmojiItems.size

    override fun getItem(position: Int): EmojiItem = service.displayedEmojiItems[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused only if it has both children, because the binding below casts
        // child 0 and child 1 to TextView.
        val cell = if (convertView is FrameLayout && convertView.childCount >= 2) {
            convertView
        } else {
            FrameLayout(service).apply {
                // A fixed 44 dp height keeps every row of the grid the same size.
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    service.dp(44),
                )
                val tv = TextView(service).apply {
                    textSize = 23f
                    gravity = Gravity.CENTER
                    setPadding(service.dp(2), service.dp(4), service.dp(2), service.dp(4))
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                }
                val badge = TextView(service).apply {
                    text = "⌄"
                    textSize = 11f
                    setTextColor(Color.parseColor("#AEBBFF"))
                    gravity = Gravity.CENTER
                    contentDescription = "انتخاب رنگ پوست"
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#263653"))
                        cornerRadius = service.dp(7).toFloat()
                    }
                    layoutParams = FrameLayout.LayoutParams(
                        service.dp(16),
                        service.dp(16),
                        Gravity.TOP or Gravity.END,
                    ).apply {
                        topMargin = service.dp(1)
                        marginEnd = service.dp(1)
                    }
                }
                addView(tv)
                addView(badge)
            }
        }
        val tv = cell.getChildAt(0) as TextView
        val badge = cell.getChildAt(1) as TextView
        val item = service.displayedEmojiItems[position]
        // The string shown and committed comes from resolveDisplayEmoji, while the picker is
        // opened with the base item.emoji.
        val e = service.resolveDisplayEmoji(item)
        tv.text = e
        tv.setOnClickListener { v -> onEmojiClick(service, e, v) }
        if (item.supportsSkinTone) {
            badge.visibility = View.VISIBLE
            badge.setOnClickListener { v -> onSkinToneClick(service, item, v) }
            cell.setOnLongClickListener { v -> onSkinToneLongClick(service, item, v) }
            cell.contentDescription = "$e، دارای انتخاب رنگ پوست"
        } else {
            badge.visibility = View.GONE
            badge.setOnClickListener(null)
            cell.setOnLongClickListener(null)
            // Clearing the listener does not undo the long-clickable flag that
            // setOnLongClickListener turned on, so without this a reused cell would still consume
            // long presses.
            cell.isLongClickable = false
            cell.contentDescription = e
        }
        return cell
    }

    /** The cell listeners' bodies; the Java listener classes call them too. */
    companion object {
        @JvmStatic
        fun onEmojiClick(service: VKeyKeyboardService, emoji: String, @Suppress("UNUSED_PARAMETER") v: View?) {
            service.performHaptic()
            service.currentInputConnection?.commitText(emoji, 1)
            service.prefs.addRecentEmoji(emoji)
            // Hides the skin-tone bar after any emoji commit, so an open picker closes once an
            // emoji is inserted.
            service.skinToneBar?.visibility = View.GONE
        }

        @JvmStatic
        fun onSkinToneClick(service: VKeyKeyboardService, item: EmojiItem, @Suppress("UNUSED_PARAMETER") v: View?) {
            service.performHaptic()
            service.showSkinTonePicker(item.emoji)
        }

        @JvmStatic
        fun onSkinToneLongClick(service: VKeyKeyboardService, item: EmojiItem, v: View?): Boolean {
            onSkinToneClick(service, item, v)
            // Returning true marks the long press as consumed, so no click follows it.
            return true
        }
    }
}
