/*
 * Builds each spinner row in code from the label list, with one builder serving both the closed
 * spinner face and the dropdown entries. getView and getDropDownView ignore convertView, so every
 * call creates a new row and nothing is recycled. In the dropdown, the entry at the spinner's
 * current position gets a soft accent background, a violet icon tint and an indigo emphasized
 * label.
 */
package com.caldefen.keyboard

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

// Adapter اسپینر با ردیف‌های تم‌دار و آیکون اختیاری
internal class ThemedSpinnerAdapter(
  private val labels: List<String>,
  private val spinner: Spinner,
  private val activity: SettingsActivity,
  private val layoutDir: Int,
  private val icons: List<Int>? = null
) : BaseAdapter() {

  override fun getCount(): Int = labels.size
  override fun getItem(position: Int): Any = labels[position]
  /**
   * The id is just the position, so an id only matches the same label while the list keeps its
   * order.
   */
  override fun getItemId(position: Int): Long = position.toLong()

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
    buildSpinnerRow(position, isDropDown = false)

  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View =
    buildSpinnerRow(position, isDropDown = true)

  private fun buildSpinnerRow(position: Int, isDropDown: Boolean): View {
    // The closed face is never highlighted, even though it shows the selected item; only the
    // matching dropdown row is.
    val isSelected = isDropDown && position == spinner.selectedItemPosition
    return LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutDirection = layoutDir
      // The closed face uses 11dp vertical padding and dropdown rows use 12dp, so the collapsed
      // spinner is slightly shorter.
      setPadding(activity.dp(12), activity.dp(if (isDropDown) 12 else 11), activity.dp(12), activity.dp(if (isDropDown) 12 else 11))
      setBackgroundColor(if (isSelected) SettingsActivity.ACCENT_SOFT else SettingsActivity.SURFACE)
      // آیکون (فقط وقتی icons داده شده)
      icons?.getOrNull(position)?.let { iconRes ->
        ImageView(activity).apply {
          setImageResource(iconRes)
          setColorFilter(if (isSelected) SettingsActivity.BRAND_VIOLET else SettingsActivity.BRAND_INDIGO)
          // If icons is shorter than labels, getOrNull returns null for the later rows, and those
          // rows get no icon instead of throwing.
          layoutParams = LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)).apply {
            marginEnd = activity.dp(10)
          }
        }.let { addView(it) }
      }
      addView(activity.text(labels[position], 13, if (isSelected) SettingsActivity.BRAND_INDIGO else SettingsActivity.INK, isSelected).apply {
        // Zero width with weight 1 gives the label all the space left after the icon and chevron,
        // which pushes the chevron to the end edge set by layoutDir.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      })
      // فقط آیتم بسته: فلش شورون
      if (!isDropDown) {
        ImageView(activity).apply {
          setImageResource(R.drawable.ic_ui_chevron_down)
          setColorFilter(SettingsActivity.MUTED)
          layoutParams = LinearLayout.LayoutParams(activity.dp(18), activity.dp(18)).apply {
            marginStart = activity.dp(6)
          }
        }.let { addView(it) }
      }
    }
  }
}
