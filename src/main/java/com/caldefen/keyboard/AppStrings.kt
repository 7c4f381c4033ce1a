/*
 * Picks interface text by AppLanguage. Every function here checks only for ENGLISH, so any other
 * value gets the Persian text. The mode label functions are the exception: for non-English they
 * return the labels stored on AiVoiceMode itself. modeBadgeLabel builds on modeShortLabel and adds
 * a translate-target tag. modeIcon maps each mode to a drawable resource no matter the language.
 * The object holds no state, so calls can come in any order.
 */
package com.caldefen.keyboard

// ─────────────────────────────────────────────────────────────────────────────
// Bilingual Interface Strings (Persian / English)
// ─────────────────────────────────────────────────────────────────────────────

object AppStrings {
    /**
     * The navigation titles share one rule: an exact ENGLISH match picks the English text, and
     * every other language falls through to Persian.
     */
    fun navAi(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "AI & Provider" else "اتصال هوش مصنوعی"
    fun navVoice(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Voice & Prompts" else "تایپ صوتی و پرامپت"
    fun navAppearance(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Theme & Typing" else "ظاهر و شخصی‌سازی"
    fun navSetup(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Setup & Tools" else "راه‌اندازی و ابزارها"
    fun navPlans(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Plans & Billing" else "اشتراک و پرداخت"
    fun navAbout(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Support & Privacy" else "پشتیبانی و حریم خصوصی"

    /**
     * The when is an expression over AiVoiceMode with no else branch, so adding a mode to the enum
     * stops compilation until that mode gets a branch here.
     */
    fun modeShortLabel(mode: AiVoiceMode, lang: AppLanguage): String {
        return if (lang == AppLanguage.ENGLISH) {
            when (mode) {
                AiVoiceMode.STANDARD -> "Standard"
                AiVoiceMode.LIVE -> "Live"
                AiVoiceMode.LIVE_PLUS -> "Live+"
                AiVoiceMode.TYPING_ASSISTANT -> "Assistant"
                AiVoiceMode.LINUX_CMD -> "Linux CLI"
                AiVoiceMode.PROMPT_ENGINEER -> "Prompt"
                AiVoiceMode.FORMAL -> "Formal"
                AiVoiceMode.FUN -> "Fun"
                AiVoiceMode.TRANSLATE_EN -> "Translate"
                AiVoiceMode.BULLETS -> "Bullets"
                AiVoiceMode.CUSTOM -> "Custom"
            }
        } else {
            // Short Persian labels are not written in this object; they come from the enum's own
            // shortLabel property.
            mode.shortLabel
        }
    }

    /**
     * The English full labels are longer descriptions of the short ones, and this when must also
     * cover every mode with no else branch.
     */
    fun modeFullLabel(mode: AiVoiceMode, lang: AppLanguage): String {
        return if (lang == AppLanguage.ENGLISH) {
            when (mode) {
                AiVoiceMode.STANDARD -> "Standard AI Voice Typing"
                AiVoiceMode.LIVE -> "Google Live Dictation (Free)"
                AiVoiceMode.LIVE_PLUS -> "Gemini Live+ (Real-Time + Auto-Stop · API & Plus)"
                AiVoiceMode.TYPING_ASSISTANT -> "Smart Typing Assistant (Executes Commands)"
                AiVoiceMode.LINUX_CMD -> "Linux & Terminal Commands (CLI)"
                AiVoiceMode.PROMPT_ENGINEER -> "AI Prompt Engineer"
                AiVoiceMode.FORMAL -> "Formal Official Rewrite"
                AiVoiceMode.FUN -> "Friendly & Emoji Rewrite"
                AiVoiceMode.TRANSLATE_EN -> "Bilingual Translator (Fa <-> En)"
                AiVoiceMode.BULLETS -> "Concise Bullet Points"
                AiVoiceMode.CUSTOM -> "Custom Prompt"
            }
        } else {
            // Full Persian labels likewise come from the enum, from its fullLabel property.
            mode.fullLabel
        }
    }

    /**
     * When a caller leaves out translateTarget, it defaults to AUTO_EN_FA, so the tag always has a
     * target to show.
     */
    fun modeBadgeLabel(
        mode: AiVoiceMode,
        lang: AppLanguage,
        translateTarget: TranslateTargetLanguage = TranslateTargetLanguage.AUTO_EN_FA
    ): String {
        val base = modeShortLabel(mode, lang)
        // Only TRANSLATE_EN gets a target tag; for every other mode the badge is just the short
        // label.
        if (mode != AiVoiceMode.TRANSLATE_EN) return base
        val langTag = if (lang == AppLanguage.ENGLISH) translateTarget.shortTagEn else translateTarget.shortTagFa
        // For TRANSLATE_EN in English, the result is "Translate (" plus translateTarget.shortTagEn
        // plus ")". In Persian, the enum short label is combined with shortTagFa the same way.
        return "$base ($langTag)"
    }

    /**
     * Icons do not depend on language. LIVE and LIVE_PLUS share the bolt icon, so only their
     * labels tell them apart.
     */
    fun modeIcon(mode: AiVoiceMode): Int = when (mode) {
        AiVoiceMode.STANDARD -> R.drawable.ic_ui_mic
        AiVoiceMode.LIVE -> R.drawable.ic_ui_bolt
        AiVoiceMode.LIVE_PLUS -> R.drawable.ic_ui_bolt
        AiVoiceMode.TYPING_ASSISTANT -> R.drawable.ic_ui_bot
        AiVoiceMode.LINUX_CMD -> R.drawable.ic_ui_terminal
        AiVoiceMode.PROMPT_ENGINEER -> R.drawable.ic_ui_sparkles
        AiVoiceMode.FORMAL -> R.drawable.ic_ui_formal
        AiVoiceMode.FUN -> R.drawable.ic_ui_smile
        AiVoiceMode.TRANSLATE_EN -> R.drawable.ic_ui_translate
        AiVoiceMode.BULLETS -> R.drawable.ic_ui_bullets
        AiVoiceMode.CUSTOM -> R.drawable.ic_ui_edit
    }

    // General Utility Strings
    fun clipboardTitle(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Clipboard" else "کلیپ‌بورد اختصاصی"
    /**
     * This is the empty-state text for the clipboard panel, shown when it has no saved entries.
     */
    fun clipboardEmpty(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Clipboard is empty. Copied text appears here." else "کلیپ‌بورد خالی است. هر متنی را کپی کنید اینجا ذخیره می‌شود."
    fun clipboardManage(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Manage" else "مدیریت"

    /**
     * These are the labels for the text-editing actions; select-all is shortened to "All" in
     * English.
     */
    fun selectAll(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "All" else "همه"
    fun copy(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Copy" else "کپی"
    fun paste(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Paste" else "پیست"
    fun cut(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Cut" else "برش"

    /**
     * These are the labels for the quick rewrite actions.
     */
    fun quickFix(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Fix" else "اصلاح"
    fun quickFormal(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Formal" else "رسمی"
    fun quickTranslate(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Translate" else "ترجمه"
    fun quickBullets(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Bullets" else "خلاصه"

    /**
     * These are labels for the settings screen: the language picker, the save button and the API
     * connection test.
     */
    fun appLanguageLabel(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "App Interface Language" else "زبان رابط کاربری برنامه"
    fun saveSettings(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Save Settings" else "ذخیره تنظیمات"
    fun testApi(lang: AppLanguage) = if (lang == AppLanguage.ENGLISH) "Test API Connection" else "تست اتصال به API"
}
