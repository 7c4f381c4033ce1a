/*
 * Keeps the clipboard history as one JSON array string in private SharedPreferences, with no
 * in-memory cache. Each mutator follows the same read-modify-write path: it loads the whole list
 * through getAll, changes it, then writes it back through saveTrimmed. saveTrimmed enforces the
 * size rule on every write, keeping all pinned entries but only the newest unpinned ones, up to
 * the limit PrefsManager returns. Readers therefore always see pinned items first, each group
 * ordered newest first.
 */
package com.caldefen.keyboard

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ClipboardStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("gemini_clipboard_store", Context.MODE_PRIVATE)
    private val settings = PrefsManager(context)

    fun getAll(): List<ClipboardItem> {
        val raw = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
        val out = mutableListOf<ClipboardItem>()
        // If parsing fails, the entries read before the failure are kept and the rest are dropped.
        // An entry with no stored id gets a new random UUID on each read, so its id is not stable
        // until it is saved again.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    ClipboardItem(
                        id = o.optString("id", UUID.randomUUID().toString()),
                        text = o.optString("text", ""),
                        pinned = o.optBoolean("pinned", false),
                        timestamp = o.optLong("timestamp", 0L)
                    )
                )
            }
        } catch (_: Exception) {
        }
        // Orders pinned before unpinned, then newest first within each group.
        return out.sortedWith(compareByDescending<ClipboardItem> { it.pinned }.thenByDescending { it.timestamp })
    }

    fun addCopy(text: String, pinned: Boolean = false) {
        val clean = text.trim()
        if (clean.isEmpty()) return

        val items = getAll().toMutableList()
        // Matching is by exact trimmed text. Copying "abc" again removes the old "abc" entry and
        // puts a fresh one at the head, with the same id, a new timestamp, and its pin kept even
        // when pinned is false.
        val existing = items.firstOrNull { it.text == clean }
        val shouldPin = pinned || (existing?.pinned == true)

        items.removeAll { it.text == clean }
        items.add(0, ClipboardItem(
            id = existing?.id ?: UUID.randomUUID().toString(),
            text = clean,
            pinned = shouldPin,
            timestamp = System.currentTimeMillis()
        ))
        saveTrimmed(items)
    }

    fun trimToLimit() {
        saveTrimmed(getAll())
    }

    fun togglePin(id: String) {
        val updated = getAll().map {
            // Toggling also refreshes the timestamp, so the entry moves to the front of its new
            // group.
            if (it.id == id) it.copy(pinned = !it.pinned, timestamp = System.currentTimeMillis()) else it
        }
        saveTrimmed(updated)
    }

    fun updateText(id: String, newText: String) {
        val clean = newText.trim()
        // A blank edit is ignored, so an entry's text never becomes empty through this path.
        if (clean.isEmpty()) return
        val updated = getAll().map {
            if (it.id == id) it.copy(text = clean, timestamp = System.currentTimeMillis()) else it
        }
        saveTrimmed(updated)
    }

    fun delete(id: String) {
        val updated = getAll().filterNot { it.id == id }
        saveTrimmed(updated)
    }

    fun clearUnpinned() {
        saveTrimmed(getAll().filter { it.pinned })
    }

    private fun saveTrimmed(items: List<ClipboardItem>) {
        val max = settings.getClipboardMaxItems()
        // Pinned items are never dropped. With max 2 and unpinned timestamps 30, 20, 10, only 30
        // and 20 survive. The saved order is pinned first, then recent, each newest first.
        val pinned = items.filter { it.pinned }.sortedByDescending { it.timestamp }
        val recent = items.filter { !it.pinned }.sortedByDescending { it.timestamp }.take(max)
        val merged = pinned + recent
        val arr = JSONArray()
        merged.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("text", it.text)
                    .put("pinned", it.pinned)
                    .put("timestamp", it.timestamp)
            )
        }
        // apply() writes asynchronously, but later reads through the same prefs object see the new
        // value.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    companion object {
        private const val KEY_ITEMS = "clipboard_items_json"
    }
}
