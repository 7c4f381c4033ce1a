package com.caldefen.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Clipboard manager screen: every ClipboardStore item (pinned first) with pin, copy, edit and
 * delete, a note button, the all/pinned filter and close. Views are built in code like GuideActivity.
 */
class ClipboardActivity : AppCompatActivity() {
    lateinit var prefs: PrefsManager
    lateinit var store: ClipboardStore
    internal lateinit var list: LinearLayout
    private lateinit var pills: LinearLayout
    private var pinnedOnly = false
    private val isEn get() = prefs.getAppLanguage() == AppLanguage.ENGLISH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsManager(this)
        store = ClipboardStore(this)
        setContentView(buildUi())
        render()
    }

    private fun buildUi(): View {
        val content = screenColumn(isEn)
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(text(AppStrings.clipboardTitle(prefs.getAppLanguage()), 20, INK, true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        header.addView(icon(R.drawable.ic_ui_close, if (isEn) "Close" else "بستن").apply {
            setOnClickListener(ActivityViewClickListener(this@ClipboardActivity, 0))
        })
        content.addView(header)
        pills = LinearLayout(this).apply { setPadding(0, dp(12), 0, dp(8)) }
        content.addView(pills)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        return ScrollView(this).apply { setBackgroundColor(CANVAS); isFillViewport = true; addView(content) }
    }

    /** Rebuilds the pills (the active filter is highlighted) and the item list. */
    fun render() {
        pills.removeAllViews()
        pills.addView(pill(if (isEn) "All" else "همه", !pinnedOnly, ClipboardSupplier(this, false, 2)))
        pills.addView(pill(if (isEn) "Pinned" else "سنجاق‌شده", pinnedOnly, ClipboardSupplier(this, true, 2)))
        pills.addView(pill(if (isEn) "+ Note" else "+ یادداشت", false, ActivityViewSupplier(this, 0)))
        pills.addView(pill(if (isEn) "Clear unpinned" else "پاک‌سازی", false) { store.clearUnpinned(); render() })
        list.removeAllViews()
        val items = store.getAll().filter { !pinnedOnly || it.pinned }
        if (items.isEmpty()) {
            list.addView(ImageView(this).apply { setImageResource(R.drawable.ic_empty_clipboard) },
                LinearLayout.LayoutParams(dp(96), dp(96)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(40) })
            list.addView(text(AppStrings.clipboardEmpty(prefs.getAppLanguage()), 13, MUTED, false).apply { gravity = Gravity.CENTER })
            return
        }
        items.forEach { list.addView(row(it)) }
    }

    private fun row(item: ClipboardItem): View {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(SURFACE, 16, if (item.pinned) ACCENT else BORDER)
            setPadding(dp(14), dp(12), dp(14), dp(8))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
        }
        card.addView(text(item.text, 14, INK, false).apply { maxLines = 4; ellipsize = TextUtils.TruncateAt.END })
        val actions = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6), 0, 0) }
        val time = (if (item.pinned) "📌 " else "") + DateUtils.getRelativeTimeSpanString(item.timestamp)
        actions.addView(text(time, 11, MUTED, false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        actions.addView(smallBtn(R.drawable.ic_ui_pin, if (isEn) "Pin" else "سنجاق", ActivityItemSupplier(this, item, 0)))
        actions.addView(smallBtn(R.drawable.ic_ui_copy, if (isEn) "Copy" else "کپی", SettingsDeferredSupplier(this, item, isEn)))
        actions.addView(smallBtn(R.drawable.ic_ui_edit, if (isEn) "Edit" else "ویرایش", ActivityItemSupplier(this, item, 1)))
        actions.addView(smallBtn(R.drawable.ic_ui_delete, if (isEn) "Delete" else "حذف", ActivityItemSupplier(this, item, 2)))
        card.addView(actions)
        return card
    }

    private fun pill(label: String, active: Boolean, action: Function0<*>): View =
        text(label, 12, if (active) Color.WHITE else ACCENT, true).apply {
            background = rounded(if (active) ACCENT else ACCENT_SOFT, 14, 0)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(6) }
            setOnClickListener(ActivityActionClickListener(action, 0))
        }

    private fun smallBtn(res: Int, label: String, action: Function0<*>): View =
        icon(res, label).apply { setOnClickListener(ActivityActionClickListener(action, 1)) }

    private fun editDialog(title: String, initial: String, onOk: DialogInterface.OnClickListener?, et: EditText) {
        et.setText(initial)
        et.minLines = 3
        AlertDialog.Builder(this).setTitle(title).setView(et)
            .setPositiveButton(if (isEn) "Save" else "ذخیره", onOk)
            .setNegativeButton(if (isEn) "Cancel" else "انصراف", null).show()
    }

    companion object {
        private val ACCENT_SOFT = Color.rgb(235, 238, 255)

        @JvmStatic
        fun addNote(a: ClipboardActivity): Any {
            val et = EditText(a)
            a.editDialog(if (a.isEn) "New note" else "یادداشت تازه", "", { _, _ ->
                // A note is written on purpose, so it is kept pinned (unpinned items are trimmed).
                a.store.addCopy(et.text.toString(), pinned = true)
                a.render()
            }, et)
            return Unit
        }

        @JvmStatic
        fun onFilterToggle(a: ClipboardActivity, pinnedOnly: Boolean): Any {
            a.pinnedOnly = pinnedOnly
            a.render()
            return Unit
        }

        @JvmStatic
        fun togglePinItem(a: ClipboardActivity, item: ClipboardItem): Any {
            a.store.togglePin(item.id)
            a.render()
            return Unit
        }

        @JvmStatic
        fun editItem(a: ClipboardActivity, item: ClipboardItem): Any {
            val et = EditText(a)
            a.editDialog(if (a.isEn) "Edit" else "ویرایش", item.text, EditTextDialogClickListener(et, item, a, 0), et)
            return Unit
        }

        @JvmStatic
        fun deleteItem(a: ClipboardActivity, item: ClipboardItem): Any {
            a.store.delete(item.id)
            a.render()
            return Unit
        }

        @JvmStatic
        fun copyItem(a: ClipboardActivity, item: ClipboardItem, isEn: Boolean): Any {
            val cm = a.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("clipboard", item.text))
            Toast.makeText(a, if (isEn) "Copied" else "کپی شد", Toast.LENGTH_SHORT).show()
            return Unit
        }

        @JvmStatic
        fun saveDialogText(et: EditText, item: ClipboardItem, a: ClipboardActivity, d: DialogInterface, which: Int) {
            a.store.updateText(item.id, et.text.toString())
            a.render()
        }

        @JvmStatic
        fun onPillClick(action: Function0<*>, v: View) {
            action.invoke()
        }

        @JvmStatic
        fun onSmallBtnClick(action: Function0<*>, v: View) {
            action.invoke()
        }

        @JvmStatic
        fun closeActivity(a: ClipboardActivity, v: View) {
            a.finish()
        }
    }
}
