/*
 * Stores the keyboard's settings in one private SharedPreferences file and turns some of them into
 * the prompts and sampling temperatures sent to the AI model. Most settings are a getter and
 * setter pair over one key: defaults are applied on read, and trimming, clamping or fallbacks are
 * applied on write. Enum-like settings are stored as their key strings and mapped back through
 * each type's fromKey. Small collections (recent emojis, learned words, bigrams, snippets) are
 * kept as pipe-joined strings, a string set or a JSON array, and each is rewritten whole on every
 * change. The prompt builders combine the stored voice mode, custom prompt and translate target
 * with fixed rule texts from the companion object.
 */
package com.caldefen.keyboard

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import org.json.JSONArray
import org.json.JSONObject

class PrefsManager(context: Context) {

    /**
     * Every PrefsManager opens this same named file from whatever Context it is given, so separate
     * instances read and write the same values. Writes below use apply(), so the in-memory value
     * changes at once and the disk write happens later.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("gemini_keyboard_prefs", Context.MODE_PRIVATE)

    /**
     * کلید API رمزگشایی‌شده را برمی‌گرداند؛ مقدار ذخیره‌شده‌ی رمزنگاری‌نشده را رمزنگاری و بازنویسی می‌کند.
     */
    fun getApiKey(): String {
        // A missing key reads as empty, and an empty value is returned at once, so it never
        // reaches the encryption helper.
        val stored = prefs.getString(KEY_API_KEY, "").orEmpty()
        if (stored.isEmpty()) return ""

        // A stored value that the helper does not recognise as encrypted is taken as plain text.
        // It is encrypted and written back, and the plain value is returned for this call, so the
        // key is converted the first time it is read.
        if (!KeyStoreHelper.INSTANCE.isEncrypted(stored)) {
            val encrypted = KeyStoreHelper.INSTANCE.encrypt(stored)
            // When encrypt hands back its input unchanged, nothing is rewritten, so the plain
            // value stays and this same branch runs again on the next read.
            if (encrypted != stored) {
                prefs.edit().putString(KEY_API_KEY, encrypted).apply()
            }
            return stored
        }

        // Decryption runs on every read; the plain key is not cached in this class.
        return KeyStoreHelper.INSTANCE.decrypt(stored)
    }

    /**
     * مقدار کلید API را پاکسازی و رمزنگاری کرده و در SharedPreferences ذخیره می‌کند.
     */
    fun setApiKey(value: String) {
        // Surrounding whitespace is dropped before encrypting. A blank input clears the key by
        // storing an empty string, which getApiKey then reports as no key.
        val clean = value.trim()
        val toStore = if (clean.isEmpty()) "" else KeyStoreHelper.INSTANCE.encrypt(clean)
        prefs.edit().putString(KEY_API_KEY, toStore).apply()
    }

    /** ارائه‌دهنده AI فعال (پیش‌فرض: Gemini / Google). */
    fun getApiProvider(): ApiProvider =
        ApiProvider.fromKey(prefs.getString(KEY_API_PROVIDER, ApiProvider.GEMINI.key))

    /**
     * Changing the provider also changes the defaults that getModelId and getBaseUrl return while
     * their own keys are absent.
     */
    fun setApiProvider(value: ApiProvider) {
        prefs.edit().putString(KEY_API_PROVIDER, value.key).apply()
    }

    /**
     * The provider's default model applies only while nothing is stored under the model key. Once
     * setModelId has written a value, later provider changes leave that value as it is.
     */
    fun getModelId(): String = prefs.getString(KEY_MODEL_ID, getApiProvider().defaultModel) ?: getApiProvider().defaultModel
    fun setModelId(value: String) {
        val clean = value.trim()
        // A blank input stores the current provider's default rather than removing the key, so
        // that default stays fixed even if the provider changes later.
        prefs.edit().putString(KEY_MODEL_ID, clean.ifEmpty { getApiProvider().defaultModel }).apply()
    }

    /**
     * اگر درخواست به مدل دیگری منتقل شده باشد، پیام اطلاع‌رسانی برمی‌گرداند و در صورت نیاز
     * مدل ذخیره‌شده را به مدل جایگزین تغییر می‌دهد.
     */
    fun applyAutoFailoverIfNeeded(
        result: TranscriptionResult.Success,
        originalModelId: String
    ): String? {
        // Null means there is nothing to tell the user: either no failover happened or the result
        // did not name the model that served the request.
        if (!result.didFailover) return null
        val newModel = result.effectiveModel?.trim().orEmpty()
        if (newModel.isEmpty()) return null
        // A blank or missing requestedModel falls back to originalModelId, so the messages
        // always name a model.
        val used = result.requestedModel?.trim().orEmpty().ifBlank { originalModelId }
        // This branch covers a requested model that differs from the user's chosen model while the
        // chosen one is an audio-only transcription model, so the busy model was a helper.
        // Example: chosen 'a', requested 'b', served by 'c' returns the helper message, and the
        // stored model stays 'a'. The comparison ignores case and trims the chosen id.
        if (!used.equals(originalModelId.trim(), ignoreCase = true) &&
            AiModelCatalog.isAudioOnlyTranscribeModel(originalModelId)
        ) {
            // مدل کمکی جایگزین شده است؛ مدل انتخابی کاربر تغییر نمی‌کند
            return "مدل کمکی $used موقتاً شلوغ بود؛ ویرایش این درخواست خودکار با $newModel انجام شد."
        }
        // In every other case the fallback model becomes the saved model, so later requests go to
        // it directly. newModel is already trimmed and non-blank here.
        setModelId(newModel)
        // A missing failoverReason is replaced by a generic quota or overload reason in the
        // message.
        val reason = result.failoverReason ?: "شلوغی/اتمام سهمیه"
        return "مدل $used به دلیل $reason در دسترس نبود؛ کیبورد خودکار به $newModel سوییچ کرد."
    }

    /**
     * Like getModelId, this falls back to the current provider's default URL only while no URL has
     * been stored.
     */
    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, getApiProvider().defaultBaseUrl) ?: getApiProvider().defaultBaseUrl
    fun setBaseUrl(value: String) {
        val clean = value.trim().trimEnd('/')
        prefs.edit().putString(KEY_BASE_URL, clean.ifEmpty { getApiProvider().defaultBaseUrl }).apply()
    }

    fun getCustomPrompt(): String = prefs.getString(KEY_CUSTOM_PROMPT, DEFAULT_STANDARD_PROMPT) ?: DEFAULT_STANDARD_PROMPT
    fun setCustomPrompt(value: String) {
        // The prompt is trimmed but may be stored empty. An empty string is still a stored value,
        // so getCustomPrompt returns it rather than DEFAULT_STANDARD_PROMPT. The prompt builders
        // then replace a blank prompt with their own defaults.
        prefs.edit().putString(KEY_CUSTOM_PROMPT, value.trim()).apply()
    }

    fun getAppLanguage(): AppLanguage =
        AppLanguage.fromKey(prefs.getString(KEY_APP_LANGUAGE, AppLanguage.PERSIAN.key))

    fun setAppLanguage(value: AppLanguage) {
        prefs.edit().putString(KEY_APP_LANGUAGE, value.key).apply()
    }

    fun getKeyboardTheme(): KeyboardTheme =
        KeyboardTheme.fromKey(prefs.getString(KEY_KEYBOARD_THEME, KeyboardTheme.DARK_SLATE.key))

    fun setKeyboardTheme(value: KeyboardTheme) {
        prefs.edit().putString(KEY_KEYBOARD_THEME, value.key).apply()
    }

    /**
     * اگر چیدمان هنوز تنظیم نشده باشد، آن را بر اساس کیبورد پیش‌فرض یا کیبوردهای فعال دستگاه
     * تشخیص داده و ذخیره می‌کند (در نبود نتیجه: گبورد).
     */
    fun autoDetectInitialLayoutIfUnset(context: Context): KeyboardLayoutStyle {
        // Once any style is stored, by this method or by the user, detection never runs again and
        // the stored style is returned.
        if (prefs.contains(KEY_KEYBOARD_LAYOUT_STYLE)) return getKeyboardLayoutStyle()

        val ownId = context.packageName
        // Any exception from the secure settings lookup becomes null, which is handled the same as
        // having no default keyboard.
        val defaultId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        }.getOrNull()

        // کیبورد پیش‌فرض فعلی، اگر خودِ این کیبورد نباشد
        val detected = if (!defaultId.isNullOrBlank() && !defaultId.startsWith("$ownId/")) {
            KeyboardLayoutStyle.detectFromImeId(defaultId)
        } else null

        // در غیر این صورت، از بین کیبوردهای فعالِ دیگر، اولین چیدمان غیر از گبورد ترجیح داده می‌شود
        val fromEnabledList = detected ?: run {
            // This block runs only when the default keyboard gave no style. A missing or failed
            // InputMethodManager yields an empty list of other keyboards.
            val imm = runCatching {
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            }.getOrNull()
            val others = imm?.enabledInputMethodList
                ?.filter { it.packageName != ownId } ?: emptyList()
            val styled = others.mapNotNull { KeyboardLayoutStyle.detectFromImeId(it.id) }
            // The order of choice is: the first enabled keyboard whose style is not GBOARD, then a
            // GBOARD match, then GBOARD when no enabled keyboard maps to any style. For example,
            // enabled styles [GBOARD, X] pick X.
            styled.firstOrNull { it != KeyboardLayoutStyle.GBOARD }
                ?: styled.firstOrNull()
                ?: KeyboardLayoutStyle.GBOARD
        }

        val styleIfUnset = detected ?: fromEnabledList
        // The chosen style is saved, so the contains check at the top short-circuits every later
        // call.
        setKeyboardLayoutStyle(styleIfUnset)
        return styleIfUnset
    }

    /**
     * GBOARD is only what this getter reports before anything has been stored;
     * autoDetectInitialLayoutIfUnset is what fills the key on first use.
     */
    fun getKeyboardLayoutStyle(): KeyboardLayoutStyle =
        KeyboardLayoutStyle.fromKey(prefs.getString(KEY_KEYBOARD_LAYOUT_STYLE, KeyboardLayoutStyle.GBOARD.key))

    fun setKeyboardLayoutStyle(value: KeyboardLayoutStyle) {
        prefs.edit().putString(KEY_KEYBOARD_LAYOUT_STYLE, value.key).apply()
    }

    fun getKeyboardPersianActive(): Boolean = prefs.getBoolean(KEY_KEYBOARD_PERSIAN_ACTIVE, true)
    fun setKeyboardPersianActive(active: Boolean) {
        prefs.edit().putBoolean(KEY_KEYBOARD_PERSIAN_ACTIVE, active).apply()
    }

    fun getKeyboardHeight(): KeyboardHeight =
        KeyboardHeight.fromKey(prefs.getString(KEY_KEYBOARD_HEIGHT, KeyboardHeight.NORMAL.key))

    fun setKeyboardHeight(value: KeyboardHeight) {
        prefs.edit().putString(KEY_KEYBOARD_HEIGHT, value.key).apply()
    }

    fun getKeyPopupPreviewEnabled(): Boolean = prefs.getBoolean(KEY_KEY_POPUP_PREVIEW, true)
    fun setKeyPopupPreviewEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KEY_POPUP_PREVIEW, enabled).apply()
    }

    fun getEditShortcutsEnabled(): Boolean = prefs.getBoolean(KEY_EDIT_SHORTCUTS, true)
    fun setEditShortcutsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_EDIT_SHORTCUTS, enabled).apply()
    }

    fun getHapticFeedback(): Boolean = prefs.getBoolean(KEY_HAPTIC, true)
    fun setHapticFeedback(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_HAPTIC, enabled).apply()
    }

    fun getVoiceMode(): AiVoiceMode =
        AiVoiceMode.fromKey(prefs.getString(KEY_VOICE_MODE, AiVoiceMode.STANDARD.key))

    fun setVoiceMode(value: AiVoiceMode) {
        prefs.edit().putString(KEY_VOICE_MODE, value.key).apply()
    }

    fun getWordPredictionsEnabled(): Boolean = prefs.getBoolean(KEY_WORD_PREDICTIONS, true)
    fun setWordPredictionsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_WORD_PREDICTIONS, enabled).apply()
    }

    /**
     * هدف ترجمه کیبورد (پیش‌فرض: تشخیص خودکار فا↔en).
     */
    fun getTranslateTargetLanguage(): TranslateTargetLanguage =
        TranslateTargetLanguage.fromKey(
            prefs.getString(KEY_TRANSLATE_TARGET_LANG, TranslateTargetLanguage.AUTO_EN_FA.key)
        )

    fun setTranslateTargetLanguage(value: TranslateTargetLanguage) {
        prefs.edit().putString(KEY_TRANSLATE_TARGET_LANG, value.key).apply()
    }

    fun getGestureTypingEnabled(): Boolean = prefs.getBoolean(KEY_GESTURE_TYPING, true)
    fun setGestureTypingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_GESTURE_TYPING, enabled).apply()
    }

    /**
     * The whole custom theme is kept as one JSON string. What a missing value turns into is
     * decided by CustomThemeConfig.fromJsonString.
     */
    fun getCustomTheme(): CustomThemeConfig =
        CustomThemeConfig.fromJsonString(prefs.getString(KEY_CUSTOM_THEME_JSON, null))

    fun setCustomTheme(value: CustomThemeConfig) {
        prefs.edit().putString(KEY_CUSTOM_THEME_JSON, value.toJsonString()).apply()
    }

    /**
     * The limit is clamped to 3..50 both when read and when written, so even a value stored out of
     * range reads inside it. For example, 0 reads as 3 and 100 as 50.
     */
    fun getClipboardMaxItems(): Int =
        prefs.getInt(KEY_CLIPBOARD_MAX, 10).coerceIn(3, 50)

    fun setClipboardMaxItems(max: Int) {
        prefs.edit().putInt(KEY_CLIPBOARD_MAX, max.coerceIn(3, 50)).apply()
    }

    fun getAutoCopyVoiceToClipboard(): Boolean = prefs.getBoolean(KEY_AUTO_COPY_VOICE, true)
    fun setAutoCopyVoiceToClipboard(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_COPY_VOICE, enabled).apply()
    }

    fun getRecentEmojis(): List<String> {
        val raw = prefs.getString(KEY_RECENT_EMOJIS, "").orEmpty()
        // Entries are stored as one string joined with '|'. Blank pieces, from an empty value or
        // doubled separators, are dropped.
        if (raw.isBlank()) return emptyList()
        return raw.split("|").filter { it.isNotBlank() }
    }

    fun setRecentEmojis(value: List<String>) {
        // Only the first 24 entries are kept. Since addRecentEmoji puts the newest first, the
        // oldest ones fall off.
        prefs.edit().putString(KEY_RECENT_EMOJIS, value.take(24).joinToString("|")).apply()
    }

    fun addRecentEmoji(emoji: String) {
        val list = getRecentEmojis().toMutableList()
        // Removing any earlier copy before inserting at the front keeps each emoji once, ordered
        // most recent first. For example, [a, b, c] plus b becomes [b, a, c].
        list.remove(emoji)
        list.add(0, emoji)
        setRecentEmojis(list)
    }

    fun getDefaultSkinTone(): String = prefs.getString("default_skin_tone", "") ?: ""

    fun setDefaultSkinTone(value: String) {
        prefs.edit().putString("default_skin_tone", value).apply()
    }

    fun getPreferredSkinTone(baseEmoji: String): String {
        // Each base emoji has its own key built from the emoji text. With no stored choice the
        // base emoji itself is returned, so the result can always be inserted.
        return prefs.getString("skin_$baseEmoji", baseEmoji) ?: baseEmoji
    }

    fun setPreferredSkinTone(baseEmoji: String, tonedEmoji: String) {
        prefs.edit().putString("skin_$baseEmoji", tonedEmoji).apply()
    }

    fun getPendingOcrText(): String? = prefs.getString(KEY_PENDING_OCR, null)

    fun setPendingOcrText(value: String?) {
        // Null deletes the key instead of storing an empty value, so the getter returns null again
        // rather than an empty string.
        if (value == null) prefs.edit().remove(KEY_PENDING_OCR).apply()
        else prefs.edit().putString(KEY_PENDING_OCR, value).apply()
    }

    /** متن در انتظارِ آخرین ضبط صوتی. */
    fun getPendingVoiceText(): String? = prefs.getString(KEY_PENDING_VOICE, null)
    fun setPendingVoiceText(value: String?) {
        // As with the OCR text, null removes the key, so getPendingVoiceText goes back to
        // returning null.
        if (value == null) prefs.edit().remove(KEY_PENDING_VOICE).apply()
        else prefs.edit().putString(KEY_PENDING_VOICE, value).apply()
    }

    fun getOcrCompressForDataSavings(): Boolean = prefs.getBoolean(KEY_OCR_COMPRESS_SAVINGS, true)
    fun setOcrCompressForDataSavings(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OCR_COMPRESS_SAVINGS, enabled).apply()
    }

    fun getEnterAlwaysNewlineInChats(): Boolean = prefs.getBoolean(KEY_ENTER_NEWLINE, true)
    fun setEnterAlwaysNewlineInChats(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENTER_NEWLINE, enabled).apply()
    }

    fun getLastSymbolsPageNumeric(): Boolean = prefs.getBoolean(KEY_LAST_SYMBOLS_NUMERIC, false)
    fun setLastSymbolsPageNumeric(numeric: Boolean) {
        prefs.edit().putBoolean(KEY_LAST_SYMBOLS_NUMERIC, numeric).apply()
    }

    /** مجموعه کلمات یاد گرفته شده توسط کاربر. */
    fun getUserLearnedWords(): Set<String> {
        // The set returned by getStringSet must not be modified in place, which is why learnWord
        // copies it before adding.
        return prefs.getStringSet(KEY_LEARNED_WORDS, emptySet()) ?: emptySet()
    }

    /** اضافه کردن کلمه جدید به دیکشنری کاربر */
    fun learnWord(word: String) {
        val cleanWord = word.trim()
        // Words shorter than 2 or longer than 24 characters after trimming are ignored.
        if (cleanWord.length < 2 || cleanWord.length > 24) return
        
        if (PersianDictionary.isStandardWord(cleanWord) || EnglishDictionary.INSTANCE.isStandardWord(cleanWord)) {
            // کلمات استاندارد موجود در دیکشنری‌ها ذخیره نمی‌شوند
            return
        }

        // A new LinkedHashSet is built so that putStringSet receives a fresh instance. Editing the
        // returned set and storing it back is not reliably persisted by SharedPreferences.
        val currentSet = LinkedHashSet(getUserLearnedWords())
        // At 800 stored words nothing more is learned; existing words are never evicted to make
        // room.
        if (currentSet.size >= 800) {
            // محدودیت برای جلوگیری از متورم شدن حافظه
            return
        }
        
        // add returns false for an exact duplicate, and then no write is made. The match is case
        // sensitive, so 'Word' and 'word' are stored separately.
        if (currentSet.add(cleanWord)) {
            prefs.edit().putStringSet(KEY_LEARNED_WORDS, currentSet).apply()
        }
    }

    /**
     * This flag reads false until markDictionaryMigrated has been called once; nothing in this
     * class clears it.
     */
    fun isDictionaryMigrated(): Boolean = prefs.getBoolean(KEY_DICT_MIGRATED, false)
    fun markDictionaryMigrated() {
        prefs.edit().putBoolean(KEY_DICT_MIGRATED, true).apply()
    }

    // ─── دیکشنری N-Gram (Bigram) — جهت پیشنهاد کلمه دوم درست بر اساس ترتیب تایپ ───

    /**
     * یادگیری ترکیب دو کلمه متوالی (مثلاً "کلمه_اولی" -> "کلمه_دومی")
     */
    fun learnBigram(prevWord: String, nextWord: String) {
        // Only the previous word is lowercased. Lookups after 'Hello' and 'hello' therefore share
        // one key, while the suggested next words keep their case.
        val cleanPrev = prevWord.trim().lowercase()
        val cleanNext = nextWord.trim()
        // Both words must be 2 to 24 characters long after trimming, or nothing is learned.
        if (cleanPrev.length < 2 || cleanNext.length < 2 || cleanPrev.length > 24 || cleanNext.length > 24) return

        // Each previous word gets its own preference key with the 'bg_' prefix, in the same file
        // as every other setting. exportLegacyBigrams finds these entries by that prefix alone.
        val key = "bg_$cleanPrev"
        val existingRaw = prefs.getString(key, "") ?: ""
        val existingList = existingRaw.split("|").filter { it.isNotBlank() }.toMutableList()

        // جابجایی کلمه به ابتدای لیست (یا اضافه کردن آن در صورت وجود نداشتن)
        existingList.remove(cleanNext)
        // The list is kept most recent first. For example, stored 'x|y|z' with next word 'z'
        // becomes 'z|x|y'. Only the first five entries are then written back.
        existingList.add(0, cleanNext)

        // ذخیره فقط ۵ کلمه بعدی برتر برای جلوگیری از وزن زیاد فایل شارد پریفرنسز
        val limited = existingList.take(5)
        prefs.edit().putString(key, limited.joinToString("|")).apply()
    }

    /**
     * دریافت پیشنهادهای یادگرفته شده پس از یک کلمه مشخص
     */
    fun getLearnedNextWords(prevWord: String): List<String> {
        // The same trim and lowercase as in learnBigram are applied, so the lookup hits the key
        // that learnBigram wrote.
        val cleanPrev = prevWord.trim().lowercase()
        if (cleanPrev.isEmpty()) return emptyList()

        val key = "bg_$cleanPrev"
        val rawList = prefs.getString(key, "") ?: ""
        if (rawList.isBlank()) return emptyList()

        return rawList.split("|").filter { it.isNotBlank() }
    }

    /**
     * استخراج تمام داده‌های bigram ذخیره‌شده در SharedPreferences
     */
    fun exportLegacyBigrams(): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        // prefs.all returns a snapshot of every entry in the file. Only non-blank string values
        // under 'bg_' keys are kept, and a bare 'bg_' key or a value that splits to nothing is
        // skipped. The entries themselves are not removed.
        for ((key, value) in prefs.all) {
            if (key.startsWith("bg_") && value is String && value.isNotBlank()) {
                val prevWord = key.removePrefix("bg_")
                val list = value.split("|").filter { it.isNotBlank() }
                if (prevWord.isNotEmpty() && list.isNotEmpty()) {
                    result[prevWord] = list
                }
            }
        }
        return result
    }

    // ─── اتوکامپلیت و قطعات متنی شخصی (Snippets) ───

    fun getTextSnippets(): List<TextSnippet> {
        // Snippets are stored as a JSON array of objects with 'trigger' and 'expansion' strings; a
        // missing key starts from an empty array.
        val json = prefs.getString(KEY_TEXT_SNIPPETS, "[]") ?: "[]"
        val list = mutableListOf<TextSnippet>()
        // Entries are added one by one. If parsing fails midway, the snippets read before the bad
        // entry are still returned and the rest are dropped silently; a value that is not a JSON
        // array gives an empty list.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val trigger = obj.optString("trigger", "").trim()
                val expansion = obj.optString("expansion", "")
                // Entries with an empty trimmed trigger or an empty expansion are skipped on read.
                if (trigger.isNotEmpty() && expansion.isNotEmpty()) {
                    list.add(TextSnippet(trigger, expansion))
                }
            }
        } catch (e: Exception) {
            // پارس امن در صورت خطای دیتا
        }
        return list
    }

    fun saveTextSnippets(snippets: List<TextSnippet>) {
        val arr = JSONArray()
        for (s in snippets) {
            // Only the trigger is trimmed here; the expansion is stored as given, whitespace
            // included. Pairs with either part empty are dropped, matching the filter in
            // getTextSnippets.
            val t = s.trigger.trim()
            val e = s.expansion
            if (t.isNotEmpty() && e.isNotEmpty()) {
                val obj = JSONObject()
                obj.put("trigger", t)
                obj.put("expansion", e)
                arr.put(obj)
            }
        }
        // The whole list replaces the stored array, so callers must pass every snippet they want
        // to keep.
        prefs.edit().putString(KEY_TEXT_SNIPPETS, arr.toString()).apply()
    }

    fun addOrUpdateSnippet(trigger: String, expansion: String) {
        val cleanTrigger = trigger.trim()
        val cleanExpansion = expansion.trim()
        // Unlike saveTextSnippets, both parts are trimmed here, and a blank trigger or expansion
        // leaves the list unchanged.
        if (cleanTrigger.isEmpty() || cleanExpansion.isEmpty()) return

        // Triggers are matched ignoring case, so adding 'Hi' replaces an existing 'hi'. The new
        // snippet goes first and at most 30 are kept, so the oldest drop off once the list is
        // full.
        val current = getTextSnippets().toMutableList()
        // حذف اگر تریگر تکراری بود
        current.removeAll { it.trigger.equals(cleanTrigger, ignoreCase = true) }
        // اضافه کردن به ابتدای لیست برای دسترسی راحت‌تر
        current.add(0, TextSnippet(cleanTrigger, cleanExpansion))
        // محدودیت ۳۰ قطعه برای لیست
        saveTextSnippets(current.take(30))
    }

    fun deleteSnippet(trigger: String) {
        val current = getTextSnippets().toMutableList()
        // The argument is compared ignoring case but is not trimmed, while stored triggers are
        // always trimmed. A trigger passed with surrounding spaces therefore matches nothing.
        current.removeAll { it.trigger.equals(trigger, ignoreCase = true) }
        saveTextSnippets(current)
    }

    /**
     * The default argument reads the stored voice mode on each call. The when is an exhaustive
     * expression over AiVoiceMode, so a new mode will not compile until it gets a branch here, in
     * resolveTemperature and in resolveTextTransformPrompt.
     */
    fun resolvePrompt(mode: AiVoiceMode = getVoiceMode()): String {
        val modeInstruction = when (mode) {
            // LIVE and LIVE_PLUS share the standard transcription instruction. Only CUSTOM reads
            // the user's prompt, and it falls back to the standard one when that prompt is blank.
            AiVoiceMode.STANDARD, AiVoiceMode.LIVE, AiVoiceMode.LIVE_PLUS -> DEFAULT_STANDARD_PROMPT
            AiVoiceMode.TYPING_ASSISTANT -> DEFAULT_TYPING_ASSISTANT_PROMPT
            AiVoiceMode.BULLETS -> DEFAULT_BULLETS_PROMPT
            AiVoiceMode.FORMAL -> DEFAULT_FORMAL_PROMPT
            AiVoiceMode.PROMPT_ENGINEER -> DEFAULT_PROMPT_ENGINEER
            AiVoiceMode.TRANSLATE_EN -> resolveTranslateVoicePrompt()
            AiVoiceMode.LINUX_CMD -> DEFAULT_LINUX_CMD_PROMPT
            AiVoiceMode.FUN -> DEFAULT_FUN_PROMPT
            AiVoiceMode.CUSTOM -> getCustomPrompt().ifBlank { DEFAULT_STANDARD_PROMPT }
        }
        // RULE #0 (no-speech) + strict fa/en language lock — always prepended, so a
        // custom prompt cannot remove them; the fa/en language lock is skipped for
        // TRANSLATE_EN because the user's target may be any language.
        val languageRule =
            if (mode == AiVoiceMode.TRANSLATE_EN) ""
            else "\n\n$PERSIAN_ENGLISH_ONLY_RULE"
        // The result is laid out as: no-speech rule, language lock (absent for TRANSLATE_EN), mode
        // instruction, closing reminder, separated by blank lines. The [NO_SPEECH] instruction
        // thus comes both before and after any custom text.
        return "$NO_SPEECH_RULE$languageRule\n\n$modeInstruction\n\nReminder: If there are no clear spoken words in the audio, output ONLY [NO_SPEECH]."
    }

    /**
     * دمای تولید (خلاقیت) متناسب با حالت AI: برای رونویسی/ترجمه/دستور کمتر، برای نگارش
     * رسمی/دستیار/پرامپت متوسط و برای حالت فان و سفارشی کمی بیشتر.
     */
    fun resolveTemperature(mode: AiVoiceMode = getVoiceMode()): Double = when (mode) {
        // There are three tiers: 0.15 for modes that must stay close to the speech or give exact
        // output, 0.30 for rewriting modes, and 0.45 for FUN and CUSTOM. Like resolvePrompt, it
        // defaults to the stored mode.
        AiVoiceMode.LINUX_CMD, AiVoiceMode.TRANSLATE_EN -> 0.15
        AiVoiceMode.STANDARD, AiVoiceMode.LIVE, AiVoiceMode.LIVE_PLUS -> 0.15
        AiVoiceMode.BULLETS -> 0.15
        AiVoiceMode.FORMAL -> 0.30
        AiVoiceMode.TYPING_ASSISTANT -> 0.30
        AiVoiceMode.PROMPT_ENGINEER -> 0.30
        AiVoiceMode.FUN, AiVoiceMode.CUSTOM -> 0.45
    }

    /**
     * ساخت پرامپت پردازش "متن" (Text Transformer) متناسب با حالت کاربر،
     * جهت اعمال روی متن بدون نیاز به صوت.
     */
    fun resolveTextTransformPrompt(mode: AiVoiceMode): String {
        // This is the text-only counterpart of resolvePrompt. No no-speech rule or reminder is
        // added because there is no audio, and most branches state their language limit inline
        // instead of using PERSIAN_ENGLISH_ONLY_RULE.
        return when (mode) {
            AiVoiceMode.STANDARD, AiVoiceMode.LIVE, AiVoiceMode.LIVE_PLUS ->
                "Proofread and polish the following text cleanly: fix spelling, Persian half-spaces (ZWNJ), and punctuation without changing the meaning or tone. " +
                "Keep output strictly in Persian (Farsi) and/or English only. Output ONLY the polished text."
            
            AiVoiceMode.TYPING_ASSISTANT ->
                "You are an active Persian & English drafting and editing assistant — NEVER a literal copy-paste or verbatim transcriber. Accept and output strictly Persian (Farsi) and/or English only. " +
                "If the user's input describes a message to write OR gives inline editing commands (e.g. 'یه پیام محترمانه به دوستم بنویس، بپرس امشب ساعت ۹ بیاد سر قرار و کلمه قرار رو انگلیسی بنویس', 'کلمه X رو انگلیسی بنویس', 'بجای ۵ بذار ۶', 'این بخش رو حذف کن', 'رسمی‌تر بنویس'), " +
                "YOU MUST EXECUTE every instruction and actually COMPOSE the finished message directly for the recipient. " +
                "FORBIDDEN: Never repeat meta-commands ('بنویس', 'بپرس', 'کلمه ... رو انگلیسی بنویس', 'اینو حذف کن') in the output. " +
                "Example: Input 'یه پیام محترمانه به دوستم بنویس، بپرس امشب ساعت ۹ بیاد سر قرار و کلمه قرار رو انگلیسی بنویس' -> Output: سلام وقتت بخیر رفیق، زحمتی نیست امشب ساعت ۹ بیای سر meeting؟ " +
                "Output ONLY the final ready-to-send text in Persian/English with proper half-spaces (ZWNJ) and punctuation."
            
            AiVoiceMode.FORMAL ->
                "Rewrite the following text into a polite, formal, well-structured official/administrative Persian message (با رعایت نیم‌فاصله و ساختار رسمی و محترمانه). Keep output strictly in Persian (preserving English technical terms only if needed). Preserve all facts, names, and dates. Output ONLY the rewritten text."
            
            AiVoiceMode.BULLETS ->
                "Organize the following text into concise, clean bullet points strictly in Persian or English (matching the input language), preserving all key information without repetition and keeping one consistent grammatical perspective (do not mix first-person and third-person). " +
                "Use proper Persian half-spaces (ZWNJ). Output ONLY the bulleted list."
            
            AiVoiceMode.TRANSLATE_EN ->
                resolveTranslateTextPrompt()
            
            AiVoiceMode.LINUX_CMD ->
                "Convert the user's Persian or English request below into the exact, clean, ready-to-run Linux/Bash terminal command(s). " +
                "Preserve exact port numbers, IPs, paths, or service names specified. " +
                "Output ONLY the raw executable command(s) in plain text — ZERO markdown backticks (```), ZERO quotes, and ZERO conversational explanation."
            
            AiVoiceMode.PROMPT_ENGINEER ->
                "Transform the user's rough request below into a clear, structured, high-impact engineered AI prompt (role, objective, constraints, output format) " +
                "strictly in Persian or English matching the input language. Do NOT answer the request. Output ONLY the ready-to-paste prompt."
            
            AiVoiceMode.FUN ->
                "Rewrite the following text with a warm, friendly, cheerful tone by adding well-matched emojis and expressive punctuation based on its meaning, strictly in the user's Persian or English language, without changing the core message. Output ONLY the enhanced text."
            
            // A blank custom prompt falls back to a generic polishing instruction. The
            // Persian/English limit is appended after the user's text, so it applies to any custom
            // instruction.
            AiVoiceMode.CUSTOM -> {
                val customInstruction = getCustomPrompt().ifBlank { "Improve and polish the following text. Output ONLY the result." }
                "$customInstruction Keep output strictly in Persian (Farsi) and/or English."
            }
        }
    }

    /**
     * AUTO_EN_FA picks the direction from the input's language. Any other target inserts its
     * promptName, so the output language is fixed whatever the input is.
     */
    fun resolveTranslateTextPrompt(target: TranslateTargetLanguage = getTranslateTargetLanguage()): String {
        return if (target == TranslateTargetLanguage.AUTO_EN_FA) {
            "Translate the following text accurately and naturally: if the input is Persian, translate into natural, idiomatic English " +
                "(conveying Iranian colloquial expressions by meaning rather than literal translation); if the input is English, translate into fluent, natural Persian with proper " +
                "half-spaces (ZWNJ). Keep personal names, brand names, and technical identifiers intact (transliterate naturally). Output ONLY the final translation."
        } else {
            "Translate the following text accurately and naturally into ${target.promptName}, preserving meaning, register, personal names, brand names, and technical terms cleanly. " +
                "Output ONLY the final translated text in ${target.promptName} with no quotes or notes."
        }
    }

    /**
     * This has the same two branches as resolveTranslateTextPrompt, worded for listening to audio;
     * the default argument reads the stored target on each call.
     */
    fun resolveTranslateVoicePrompt(target: TranslateTargetLanguage = getTranslateTargetLanguage()): String {
        return if (target == TranslateTargetLanguage.AUTO_EN_FA) {
            "You are an expert bilingual Persian (Farsi) <-> English interpreter. Listen carefully to the ENTIRE audio and understand the speaker's " +
                "real meaning, including Iranian colloquial slang/idioms (e.g. 'دمت گرم', 'حله', 'گیر افتادم', 'بی‌خیال'), incomplete starts, and " +
                "self-corrections. If the speaker spoke Persian (or Persian with English words), translate the complete meaning into natural, " +
                "fluent, conversational-or-matching-register English (never stiff word-for-word translation). If the speaker spoke English, translate " +
                "it into natural, fluent Persian with proper half-spaces (ZWNJ). Preserve personal names, brand names, and proper nouns " +
                "(transliterate naturally instead of translating literally). Output ONLY the final translated text with no quotes, notes, or original transcript."
        } else {
            "You are an expert multilingual interpreter. Listen carefully to the ENTIRE audio and understand the speaker's real meaning (including " +
                "colloquial idioms, incomplete starts, and self-corrections). Translate the complete meaning accurately and naturally into ${target.promptName} " +
                "(never stiff word-for-word translation). Preserve personal names, brand names, and proper nouns cleanly. Output ONLY the final translated text in ${target.promptName} with no quotes, explanations, or original transcript."
        }
    }

    companion object {
        /**
         * These strings are the key names on disk. Changing one makes the stored value
         * unreachable, and its getter then falls back to its default.
         */
        private const val KEY_API_KEY = "api_key"
        private const val KEY_API_PROVIDER = "api_provider"
        private const val KEY_MODEL_ID = "model_id"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_CUSTOM_PROMPT = "custom_prompt"
        private const val KEY_APP_LANGUAGE = "app_ui_language"
        private const val KEY_KEYBOARD_THEME = "keyboard_theme"
        private const val KEY_KEYBOARD_PERSIAN_ACTIVE = "keyboard_persian_active"
        private const val KEY_KEYBOARD_LAYOUT_STYLE = "keyboard_layout_style"
        private const val KEY_KEYBOARD_HEIGHT = "keyboard_height"
        private const val KEY_KEY_POPUP_PREVIEW = "key_popup_preview_enabled"
        private const val KEY_EDIT_SHORTCUTS = "edit_shortcuts_enabled"
        private const val KEY_HAPTIC = "haptic_feedback"
        private const val KEY_VOICE_MODE = "voice_mode"
        private const val KEY_WORD_PREDICTIONS = "word_predictions_enabled"
        private const val KEY_TRANSLATE_TARGET_LANG = "translate_target_language"
        private const val KEY_GESTURE_TYPING = "gesture_typing"
        private const val KEY_CUSTOM_THEME_JSON = "custom_theme_json"
        private const val KEY_CLIPBOARD_MAX = "clipboard_max_items"
        private const val KEY_AUTO_COPY_VOICE = "auto_copy_voice_clipboard"
        private const val KEY_RECENT_EMOJIS = "recent_emojis"
        private const val KEY_PENDING_OCR = "pending_ocr_text"
        private const val KEY_PENDING_VOICE = "pending_voice_text"
        private const val KEY_OCR_COMPRESS_SAVINGS = "ocr_compress_savings"
        private const val KEY_ENTER_NEWLINE = "enter_newline_chats"
        private const val KEY_LAST_SYMBOLS_NUMERIC = "last_symbols_page_numeric"
        private const val KEY_LEARNED_WORDS = "learned_words"
        private const val KEY_DICT_MIGRATED = "user_dict_migrated_v1"
        private const val KEY_TEXT_SNIPPETS = "text_snippets_json"

        /** قانون تشخیص نبود گفتار؛ همیشه پیش از دستور حالت قرار می‌گیرد. */
        private const val NO_SPEECH_RULE =
            "RULE #0 (MANDATORY CHECK BEFORE ALL OTHER RULES): First listen strictly to verify whether the audio contains actual, " +
            "clear, intelligible human speech. If the audio contains only silence, breathing, ambient noise, static, mic clicks, " +
            "music, or unclear mumbling with no recognizable spoken words, STOP IMMEDIATELY and output EXACTLY [NO_SPEECH] and nothing else. " +
            "NEVER guess, invent random Persian/English sentences, output greetings ('سلام'), echo instructions, or copy/adapt any example from this prompt when clear speech is absent."
        
        /** قفل زبانی فارسی/انگلیسی. */
        private const val PERSIAN_ENGLISH_ONLY_RULE =
            "STRICT LANGUAGE CONSTRAINT: The speaker ONLY communicates in Persian (Farsi) and/or English. " +
            "Accept and output ONLY Persian (Farsi) and/or English (including mixed Persian-English technical words). " +
            "NEVER output Arabic, Urdu, Tajik, Pashto, or any other language or alphabet."

        /**
         * This text serves three roles: the instruction for STANDARD, LIVE and LIVE_PLUS, the
         * value getCustomPrompt returns while no custom prompt is stored, and the CUSTOM fallback
         * when the stored prompt is blank.
         */
        const val DEFAULT_STANDARD_PROMPT =
            "Transcribe this audio accurately. Support Persian (Farsi) and English seamlessly, including mixed Persian-English technical terms. " +
            "Remove filler words and stutters, fix Persian half-spaces (ZWNJ) and punctuation naturally. " +
            "If the speaker gives an explicit inline typing command or self-correction addressed to the keyboard (such as " +
            "'این کلمه رو انگلیسی تایپ کن' or 'نه ببخشید منظورم X بود'), execute that command on the referenced word/part and omit the spoken command itself from the output. " +
            "Output ONLY the final text with no explanations, quotes, or extra commentary."

        /**
         * Its own no-speech check repeats the rule that resolvePrompt already places before it.
         */
        const val DEFAULT_TYPING_ASSISTANT_PROMPT =
            "CRITICAL ROLE OVERRIDE: You are an active Persian & English command-execution and message-drafting assistant — NEVER a literal transcriber and NEVER a chatbot. " +
            "Only proceed AFTER confirming clear spoken human words exist in the audio (otherwise output ONLY [NO_SPEECH]). " +
            "Listen to the ENTIRE audio before outputting anything. " +
            "FORBIDDEN FAILURE MODE: NEVER copy or echo what the speaker told you to do verbatim (NEVER output phrases like 'یه پیام ... بنویس', 'بپرس ...', 'کلمه ... رو انگلیسی بنویس', 'جمله‌ای که گفتم', 'پاک کن', 'عوض کن'). " +
            "REQUIRED BEHAVIOR: If the user asks you to write/draft a message OR asks to put a specific word in English/Persian OR asks to fix/change part of a text, ACTUALLY WRITE THE FINAL READY-TO-SEND MESSAGE directly with every instruction applied! " +
            "Pattern examples (ONLY apply rules to what the user ACTUALLY speaks):\n" +
            "- Spoken: 'یه پیام محترمانه به دوستم بنویس، بپرس امشب ساعت ۹ بیاد سر قرار و کلمه قرار رو انگلیسی بنویس' -> Output: سلام وقتت بخیر رفیق، زحمتی نیست امشب ساعت ۹ بیای سر meeting؟\n" +
            "- Spoken: 'بنویس فردا جلسه داریم و کلمه میتینگ رو انگلیسی بنویس' -> Output: فردا جلسه meeting داریم.\n" +
            "- Spoken: 'ساعت ۵ میام، نه ببخشید ساعت ۶ بنویس' -> Output: ساعت ۶ میام.\n" +
            "CRITICAL: Output ONLY the final ready-to-paste composed/edited text with proper Persian half-spaces (ZWNJ) and punctuation. Zero conversational replies ('چشم', 'حتما'), zero quotes, zero explanations."


        const val DEFAULT_BULLETS_PROMPT =
            "Listen to the user's spoken thoughts and organize them into concise, non-repetitive bullet points in the same language they spoke (Persian/English), preserving all key points. " +
            "Maintain ONE consistent grammatical point of view across every bullet (never mix first-person and third-person), and use fluent natural Persian with proper half-spaces (ZWNJ). " +
            "Output ONLY the formatted bullet list."

        const val DEFAULT_FORMAL_PROMPT =
            "Listen to the user's casual/colloquial spoken message and rewrite it into a polite, formal, well-structured administrative/official letter or message in standard formal Persian (نگارش رسمی و اداری با رعایت نیم‌فاصله و ساختار محترمانه). " +
            "Preserve all facts, names, dates, and intent accurately. Output ONLY the final formal text."

        const val DEFAULT_PROMPT_ENGINEER =
            "The user is describing a task or request they want to ask an AI assistant. Do NOT answer the request yourself and do NOT transcribe it verbatim. " +
            "Instead, transform their spoken idea into a clear, well-structured, high-impact engineered AI prompt (with role, objective, constraints, and expected output format) " +
            "in the same language they spoke (Persian or English). Output ONLY the ready-to-paste prompt text with no meta-commentary."

        const val DEFAULT_LINUX_CMD_PROMPT =
            "You are an expert Linux/DevOps/Bash terminal command generator. Listen to the user's spoken request in Persian or English " +
            "(for example: checking open ports -> ss -tulpn, opening a port in firewall -> sudo ufw allow 443/tcp, listing iptables rules -> " +
            "sudo iptables -L -n -v --line-numbers, checking systemd service logs -> journalctl -u nginx -f) and output ONLY the exact, modern, safe, " +
            "ready-to-paste Linux shell command(s). Preserve exact port numbers, IP addresses, paths, interfaces, or service names spoken by the user. " +
            "CRITICAL: Output ONLY raw executable command(s) in plain text so they can be run immediately in Termux/SSH. " +
            "ZERO markdown code fences (```), ZERO inline backticks, ZERO quotes, and ZERO conversational text ('این دستور را بزنید')."

        const val DEFAULT_FUN_PROMPT =
            "Transcribe the user's spoken message and enhance it into a warm, cheerful, friendly chat message by adding well-matched emojis " +
            "and expressive punctuation based on the emotional tone and meaning of the sentence. Keep the user's original language (Persian/English) " +
            "and meaning intact without overdoing it. Output ONLY the enhanced message."

        const val DEFAULT_TRANSLATE_EN_PROMPT =
            "You are an expert bilingual Persian (Farsi) <-> English interpreter. Listen carefully to the ENTIRE audio and understand the speaker's " +
            "real meaning, including Iranian colloquial slang/idioms (e.g. 'دمت گرم', 'حله', 'گیر افتادم', 'بی‌خیال'), incomplete starts, and " +
            "self-corrections. If the speaker spoke Persian (or Persian with English words), translate the complete meaning into natural, " +
            "fluent, conversational-or-matching-register English (never stiff word-for-word translation). If the speaker spoke English, translate " +
            "it into natural, fluent Persian with proper half-spaces (ZWNJ). Preserve personal names, brand names, and proper nouns " +
            "(transliterate naturally instead of translating literally). Output ONLY the final translated text with no quotes, notes, or original transcript."

        const val DEFAULT_MODEL = "gemini-3.5-flash-lite"

        /** پرامپت پایه استخراج متن انگلیسی/فارسی از تصویر. */
        const val DEFAULT_OCR_PROMPT =
            "Extract ALL visible text from this image accurately, preserving both Persian (Farsi) and English text, numbers, line breaks, " +
            "and natural reading order. Fix obvious Persian character/half-space continuity where appropriate. " +
            "Output ONLY the extracted text with no commentary or markdown fences."

        const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com"

        /** مدل‌های پیشنهادی ارائه‌دهنده Gemini. */
        val RECOMMENDED_MODELS: List<String> = ApiProvider.GEMINI.getRecommendedModels()
    }
}
