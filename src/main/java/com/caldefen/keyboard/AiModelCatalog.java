/*
 * Holds a fixed table of model descriptions and helpers that look up, classify, rank and label
 * models by id. The singleton INSTANCE gives the table, its ids, a lookup by trimmed,
 * case-insensitive id, and a spinner label built from that lookup plus a quota tag chosen by id.
 * Static helpers classify ids by prefix or exact match, return ordered failover lists that leave
 * out the failed id, and drop boilerplate lines from transcripts. The table and the id list are
 * built once, during class initialization, in declaration order.
 */
package com.caldefen.keyboard;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AiModelCatalog {

    /**
     * Instance methods are reached through this object, while the classification, failover and
     * cleanup helpers are static and need no instance.
     */
    public static final AiModelCatalog INSTANCE = new AiModelCatalog();

    /**
     * A private constructor leaves INSTANCE as the only instance.
     */
    private AiModelCatalog() {
    }

    /**
     * Entry order matters: it fixes the order of geminiModelIds and the order findInfo scans. Each
     * entry gives an id, a Persian and an English display name, a Persian and an English quota
     * line, speed and quality text, a Persian and an English description, an int and three flags.
     * The first flag is set only on the two transcribe entries, the second only on the two gemma
     * entries, and the third only on the live transcribe entry.
     */
    private static final List<AiModelInfo> geminiModels = CollectionsKt.listOf(new AiModelInfo[] {
        new AiModelInfo(
            "gemini-3.5-transcribe-live",
            "Gemini 3.5 Transcribe Live (نامحدود + ترکیبی هوشمند)",
            "Gemini 3.5 Transcribe Live (Unlimited)",
            "نامحدود RPM و روزانه (TPM 20K)",
            "Unlimited RPM & RPD (20K TPM)",
            "بسیار سریع (WebSocket)",
            "تایپ صوتی هوشمند عالی",
            "بهترین گزینه برای مصرف بی‌دغدغه بدون خطای سهمیه! گفتار فارسی و انگلیسی را زنده و با حذف تپق (Smart) پیاده می‌کند. در مودهای ویرایشی/ترجمه/لینوکس به‌صورت خودکار خروجی را با Gemma 4 (۱۴٬۴۰۰ در روز) پردازش می‌کند.",
            "Unlimited RPM/RPD live speech-to-text over WebSocket with Smart disfluency cleanup; automatically pairs with Gemma 4 (14.4K/day) for edit/assistant/Linux/OCR tasks.",
            0xFF0F9D58, true, false, true),
        new AiModelInfo(
            "gemini-3.5-flash-lite",
            "Gemini 3.5 Flash-Lite (پیشنهاد پیش‌فرض)",
            "Gemini 3.5 Flash-Lite (Recommended Default)",
            "15 RPM | 500 در روز (RPD)",
            "15 RPM | 500 RPD",
            "بسیار سریع",
            "عالی و همه‌کاره",
            "متعادل‌ترین و منطقی‌ترین انتخاب پیش‌فرض (جایگزین رسمی 2.5 Flash). پشتیبانی کامل از صوت، عکس (OCR) و متن با ۵۰۰ درخواست رایگان روزانه و ۱۵ درخواست در دقیقه.",
            "Best all-round default (official replacement for 2.5 Flash). Full native Audio + Vision OCR + Text support with 500 RPD and 15 RPM.",
            0xFF2563EB, false, false, false),
        new AiModelInfo(
            "gemini-3.1-flash-lite",
            "Gemini 3.1 Flash-Lite (سهمیه ۵۰۰/روز دوم)",
            "Gemini 3.1 Flash-Lite (500 RPD Backup)",
            "15 RPM | 500 در روز (RPD)",
            "15 RPM | 500 RPD",
            "سریع",
            "خوب و کم‌مصرف",
            "جایگزین عالی زمانی که ۵۰۰ سهمیه روزانه 3.5 Flash-Lite پر شود! پشتیبانی کامل از صوت و تصویر با ۵۰۰ درخواست اضافه در روز.",
            "Great 500 RPD / 15 RPM second pool with Audio & Image support if you ever fill 3.5 Flash-Lite's daily cap.",
            0xFF2563EB, false, false, false),
        new AiModelInfo(
            "gemma-4-31b-it",
            "Gemma 4 31B Dense (سهمیه روزانه غول‌پیکر)",
            "Gemma 4 31B IT (14,400 RPD)",
            "30 RPM | 14,400 در روز (14.4K)",
            "30 RPM | 14,400 RPD",
            "سریع",
            "بسیار دقیق در متن و دستور",
            "سهمیه روزانه غول‌پیکر ۱۴٬۴۰۰ عدد و ۳۰ درخواست در دقیقه! چون ورودی صوت ندارد، VKey صدا را رایگان با Transcribe Live می‌گیرد و با دقت بالای 31B ویرایش/ترجمه/OCR می‌کند.",
            "Massive 14,400 RPD / 30 RPM quota for text, CLI, translation, and Vision OCR. VKey auto-transcribes voice via Unlimited Transcribe Live and refines it with Gemma 4 31B.",
            0xFF7C3AED, false, true, false),
        new AiModelInfo(
            "gemma-4-26b-a4b-it",
            "Gemma 4 26B MoE (سریع‌ترین با سهمیه ۱۴٬۴۰۰)",
            "Gemma 4 26B A4B MoE (14,400 RPD)",
            "30 RPM | 14,400 در روز (14.4K)",
            "30 RPM | 14,400 RPD",
            "فوق‌سریع (MoE)",
            "بسیار خوب در متن و OCR",
            "معماری سبک MoE با سرعت پاسخ‌دهی بسیار بالا و سهمیه ۱۴٬۴۰۰ در روز. مثل نسخه 31B صوت را خودکار از کانال نامحدود گرفته و روی متن/OCR اجرا می‌شود.",
            "Sparse MoE speed with 14,400 RPD / 30 RPM quota. Auto-bridges voice via Unlimited Transcribe Live; ideal for rapid text rewrites and OCR.",
            0xFF7C3AED, false, true, false),
        new AiModelInfo(
            "gemini-3.8-flash",
            "Gemini 3.8 Flash (قدرتمندترین سری ۳)",
            "Gemini 3.8 Flash (Highest Reasoning)",
            "5 RPM | 20 در روز (RPD)",
            "5 RPM | 20 RPD",
            "متوسط تا سریع",
            "بالاترین هوش تحلیل و لینوکس",
            "باهوش‌ترین مدل Flash سری ۳ برای دستورهای پیچیده دستیار تایپ، اسکریپت لینوکس و ترجمه تخصصی. سهمیه رایگان آن محدودتر است (۲۰ عدد در روز).",
            "Flagship Gemini 3 Flash intelligence for complex CLI/reasoning/translation tasks; free-tier quota is limited to 20 RPD / 5 RPM.",
            0xFFD97706, false, false, false),
        new AiModelInfo(
            "gemini-4-hydrogen",
            "Gemini 4 Hydrogen (نسل ۴ جدید)",
            "Gemini 4 Hydrogen (Gen-4 Fast)",
            "5 RPM | 20 در روز (RPD)",
            "5 RPM | 20 RPD",
            "متوسط تا سریع",
            "کیفیت نسل ۴ عالی",
            "جدیدترین مدل سریع نسل ۴ گوگل در اکانت شما با درک صوتی و متنی سطح بالا؛ در پلن رایگان فعلاً سقف ۲۰ درخواست در روز دارد.",
            "Latest Gemini 4 fast multimodal model available on free tier (20 RPD / 5 RPM).",
            0xFFD97706, false, false, false),
        new AiModelInfo(
            "gemini-3.6-flash",
            "Gemini 3.6 Flash (دقیق و خلاصه‌گو)",
            "Gemini 3.6 Flash (Concise Reasoning)",
            "5 RPM | 20 در روز (RPD)",
            "5 RPM | 20 RPD",
            "سریع",
            "عالی",
            "نسخه بهینه‌شده سری ۳ برای پاسخ‌های جمع‌وجور و دقیق روی صوت و تصویر (سقف رایگان ۲۰ درخواست در روز).",
            "Concise low-latency Gemini 3.6 Flash for audio & OCR (20 RPD / 5 RPM).",
            0xFFD97706, false, false, false),
        new AiModelInfo(
            "gemini-3-flash-preview",
            "Gemini 3 Flash Preview",
            "Gemini 3 Flash Preview",
            "5 RPM | 20 در روز (RPD)",
            "5 RPM | 20 RPD",
            "سریع",
            "خوب",
            "نسخه اولیه سری ۳ Flash با پشتیبانی صوت و تصویر و سهمیه ۲۰ عدد در روز.",
            "Preview Gemini 3 Flash supporting audio and vision (20 RPD / 5 RPM).",
            0xFF64748B, false, false, false),
        new AiModelInfo(
            "gemini-3.5-transcribe",
            "Gemini 3.5 Transcribe (فقط تبدیل صدا)",
            "Gemini 3.5 Transcribe (Unary STT)",
            "3 RPM | 25 در روز (TPM 10K)",
            "3 RPM | 25 RPD",
            "متوسط",
            "تخصصی پیاده‌سازی صدا",
            "مدل تخصصی تبدیل فایل صوتی غیرزنده (۲۵ بار در روز). نسخه Live این مدل نامحدود است و سریع‌تر عمل می‌کند.",
            "Dedicated unary speech-to-text model (25 RPD). Prefer gemini-3.5-transcribe-live for unlimited quota and faster responses.",
            0xFF64748B, true, false, false),
        new AiModelInfo(
            "gemini-2.5-flash-lite",
            "Gemini 2.5 Flash-Lite (نسل قبل)",
            "Gemini 2.5 Flash-Lite (Legacy)",
            "10 RPM | 20 در روز (RPD)",
            "10 RPM | 20 RPD",
            "سریع",
            "متوسط",
            "نسخه سبک نسل ۲.۵؛ تنها ۲۰ درخواست در روز سهمیه دارد (مدل 3.5 Flash-Lite هم سریع‌تر است و هم ۵۰۰ عدد در روز می‌دهد).",
            "Legacy 2.5 Lite (only 20 RPD; 3.5 Flash-Lite gives 500 RPD and better quality).",
            0xFF64748B, false, false, false),
        new AiModelInfo(
            "gemini-2.5-flash",
            "Gemini 2.5 Flash (قدیمی / ریدایرکت گوگل)",
            "Gemini 2.5 Flash (Deprecated)",
            "ریدایرکت خودکار به 3.5 Flash-Lite",
            "Auto-routed to 3.5 Flash-Lite",
            "سریع",
            "خوب",
            "منسوخ‌شده توسط گوگل و جایگزین‌شده با gemini-3.5-flash-lite؛ فقط برای سازگاری تنظیمات قدیمی نگه داشته شده است.",
            "Deprecated by Google (routes to gemini-3.5-flash-lite); kept for backward compatibility.",
            0xFF94A3B8, false, false, false)
    });

    /**
     * Filled by the static block below, which must stay after the geminiModels initializer. Static
     * initializers run in source order, so moving the block above the table would make it read a
     * null list. Ids are kept with their catalog casing, not lowercased.
     */
    private static final List<String> geminiModelIds;

    static {
        // collectionSizeOrDefault returns the real size for a collection, so the capacity here is
        // 12, one per table entry; the 10 applies only to non-collection iterables.
        ArrayList<String> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(geminiModels, 10));
        for (AiModelInfo info : geminiModels) {
            ids.add(info.getId());
        }
        geminiModelIds = ids;
    }

    /**
     * Must equal a table id exactly, because formatSpinnerLabel and the failover lists compare
     * against it with plain string equality.
     */
    public static final String DEFAULT_GEMINI_MODEL_ID = "gemini-3.5-flash-lite";

    /**
     * Used by isAudioOnlyTranscribeModel and formatSpinnerLabel; its exact match gives the 25/day
     * tag.
     */
    public static final String UNARY_TRANSCRIBE_MODEL_ID = "gemini-3.5-transcribe";

    /**
     * Both the audio-only check and the audio failover list depend on this id matching the live
     * table entry.
     */
    public static final String UNLIMITED_LIVE_TRANSCRIBE_ID = "gemini-3.5-transcribe-live";

    public static final String GEMMA_MOE_MODEL_ID = "gemma-4-26b-a4b-it";

    public static final String GEMMA_COMPANION_TEXT_MODEL_ID = "gemma-4-31b-it";

    public final List<AiModelInfo> getGeminiModels() {
        return geminiModels;
    }

    public final List<String> getGeminiModelIds() {
        return geminiModelIds;
    }

    /**
     * Both sides are compared in lowercase with Locale.ROOT, and the argument is trimmed, so "
     * Gemini-3.5-Flash-Lite " finds the 3.5 Flash-Lite entry. A null argument or an id not in the
     * table gives null, and the first matching entry in table order wins.
     */
    public final AiModelInfo findInfo(String modelId) {
        if (modelId == null) {
            return null;
        }
        String target = StringsKt.trim(modelId).toString().toLowerCase(Locale.ROOT);
        for (AiModelInfo info : geminiModels) {
            String id = info.getId().toLowerCase(Locale.ROOT);
            if (id.equals(target)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Matches any id that starts with "gemma-" after trimming and lowercasing, whether or not it
     * is in the table, so "GEMMA-9" also returns true. Unlike findInfo, no null check is made
     * here.
     */
    public static boolean isTextAndVisionOnlyGemma(String modelId) {
        String normalized = StringsKt.trim(modelId).toString().toLowerCase(Locale.ROOT);
        return StringsKt.startsWith(normalized, "gemma-", false);
    }

    /**
     * Only exact matches count, so "gemini-3.5-transcribe-live-x" returns false even though it
     * starts with a transcribe id.
     */
    public static boolean isAudioOnlyTranscribeModel(String modelId) {
        String normalized = StringsKt.trim(modelId).toString().toLowerCase(Locale.ROOT);
        return normalized.equals(UNLIMITED_LIVE_TRANSCRIBE_ID) || normalized.equals(UNARY_TRANSCRIBE_MODEL_ID);
    }

    /**
     * Returns one of two fixed texts and reads nothing from the table; isEnglish picks the English
     * one, otherwise the Persian one.
     */
    public final String buildOtherStudioModelsSummary(boolean isEnglish) {
        return isEnglish ? "Other AI Studio models (not listed as typing defaults):\n• gemini-3.8-live / gemini-4-live (Unlimited): Conversational voice agents that respond with spoken AUDIO rather than silent keyboard text.\n• gemini-3.1-pro, gemini-2.0-flash, gemini-4-argon/carbon/neon: 0/0 free quota in your AI Studio table (paid tier required).\n• TTS, Nano Banana (Image), Omni (Video), Genie 4, Lyria (Music), Embedding: Built for media synthesis or vectors rather than keyboard dictation."
                : "وضعیت سایر مدل‌های لیست AI Studio شما (چرا پیش‌فرض تایپ نیستند):\n• gemini-3.8-live و gemini-4-live (نامحدود): این دو برای مکالمه صوتی دوطرفه (پاسخ به شکل صدای پخش‌شده) ساخته شده‌اند؛ برای پیاده‌سازی بی‌صدا و سریع کیبورد، مدل نامحدود اختصاصی gemini-3.5-transcribe-live فعال شده است.\n• gemini-3.1-pro / gemini-2.0-flash / gemini-4-argon / carbon / neon: در جدول شما سهمیه رایگان 0/0 دارند (فقط برای اکانت پولی کار می‌کنند و در پلن رایگان خطای 429 می‌دهند).\n• مدل‌های TTS، Nano Banana (ساخت عکس)، Omni (ویدئو)، Genie 4، Lyria (موسیقی) و Embedding مخصوص تولید صدا/تصویر/وکتور هستند و برای کیبورد کاربردی ندارند.";
    }

    /**
     * The failed id is trimmed and lowercased before the comparison, but candidates keep their
     * listed casing. For example, "GEMMA-4-31B-IT" yields five ids starting with
     * gemma-4-26b-a4b-it, and an id not in the list yields all six. Each call builds a new list.
     */
    public static List<String> failoverTextAndVisionCandidates(String failedModel) {
        String target = StringsKt.trim(failedModel).toString().toLowerCase(Locale.ROOT);

        // The gemma models come first, then the 500-per-day Flash-Lite pair, then the low-quota
        // Flash models.
        Iterable<String> preferred = CollectionsKt.listOf(new String[] {
            GEMMA_COMPANION_TEXT_MODEL_ID,
            GEMMA_MOE_MODEL_ID,
            DEFAULT_GEMINI_MODEL_ID,
            "gemini-3.1-flash-lite",
            "gemini-3.8-flash",
            "gemini-4-hydrogen"
        });
        List<String> candidates = new ArrayList<>();
        for (String candidate : preferred) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            if (!lower.equals(target)) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    /**
     * Works like the text failover but with an audio-capable order. For "gemini-3.5-flash-lite" it
     * returns five ids, starting with gemini-3.1-flash-lite. The live transcribe id is third,
     * after the two Flash-Lite models.
     */
    public static List<String> failoverAudioCandidates(String failedModel) {
        String target = StringsKt.trim(failedModel).toString().toLowerCase(Locale.ROOT);

        Iterable<String> preferred = CollectionsKt.listOf(new String[] {
            DEFAULT_GEMINI_MODEL_ID,
            "gemini-3.1-flash-lite",
            UNLIMITED_LIVE_TRANSCRIBE_ID,
            "gemini-3.8-flash",
            "gemini-4-hydrogen",
            "gemini-3.6-flash"
        });
        List<String> candidates = new ArrayList<>();
        for (String candidate : preferred) {
            String lower = candidate.toLowerCase(Locale.ROOT);
            if (!lower.equals(target)) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    /**
     * OpenAI models that take audio: the multipart id gpt-4o-audio-preview and the chat-audio
     * models. The OpenAI routes of AiApiClient are taken only for these.
     */
    public static boolean supportsOpenAiAudio(String modelId) {
        // isOpenAiChatAudioModel receives the raw modelId and trims and lowercases it again
        // itself.
        String normalized = StringsKt.trim(modelId).toString().toLowerCase(Locale.ROOT);
        return normalized.equals("gpt-4o-audio-preview") || isOpenAiChatAudioModel(modelId);
    }

    /** Chat-completions models that accept input_audio, e.g. gpt-4o-mini-audio-preview or gpt-audio. */
    public static boolean isOpenAiChatAudioModel(String modelId) {
        String normalized = StringsKt.trim(modelId).toString().toLowerCase(Locale.ROOT);
        // Any "gpt-" id that contains "audio" anywhere passes, so "gpt-audio" and
        // "gpt-4o-audio-preview" return true while "gpt-4o" returns false.
        return normalized.startsWith("gpt-") && normalized.contains("audio");
    }

    /** Lines that speech models invent over silence or at the end of a clip (video outros, subtitle credits). */
    private static final List<String> HALLUCINATED_LINE_STARTS = CollectionsKt.listOf(new String[] {
        "thanks for watching", "thank you for watching", "please subscribe", "subtitles by",
        "زیرنویس", "ممنون که تماشا کردید", "لطفا سابسکرایب کنید"
    });

    /** Drops every line that starts (ignoring case) with a known hallucinated phrase; the rest is kept, trimmed. */
    public static String cleanHallucinatedText(String text) {
        // Lines are split on "\n" only. A "\r" left by "\r\n" endings does not block a match,
        // since the compared copy is trimmed, but kept lines keep their own spacing and any "\r".
        StringBuilder kept = new StringBuilder();
        // String.split drops trailing empty strings, so "Hello\nThanks for watching!\n" gives two
        // lines, and the result is "Hello".
        for (String line : text.split("\n")) {
            String lower = StringsKt.trim(line).toString().toLowerCase(Locale.ROOT);
            boolean hallucinated = false;
            for (String start : HALLUCINATED_LINE_STARTS) {
                // The loop does not stop at the first hit; the flag only ORs every prefix test, so
                // the result is the same as an any-match.
                hallucinated = hallucinated || lower.startsWith(start);
            }
            if (!hallucinated) {
                // No separator is written while the builder is still empty, so blank lines before
                // the first non-empty kept line add nothing. Blank lines later on are kept.
                kept.append(kept.length() > 0 ? "\n" : "").append(line);
            }
        }
        // Only the ends of the joined text are trimmed; a transcript made only of hallucinated
        // lines becomes an empty string.
        return StringsKt.trim(kept.toString()).toString();
    }

    /**
     * The label uses the table's own id casing, not the argument's, with two spaces before the
     * bracket, for example "gemma-4-31b-it  [14.4K/day]".
     */
    public final String formatSpinnerLabel(String modelId, boolean isEnglish) {
        AiModelInfo info = findInfo(modelId);
        if (info == null) {
            // Ids not in the table, and null, are returned as given, so the spinner can still show
            // custom ids.
            return modelId;
        }

        String quotaTag;
        // The live check runs before any id test, so the live entry gets the unlimited tag
        // whatever its id.
        if (info.isLiveWebSocket()) {
            quotaTag = isEnglish ? "Unlimited" : "نامحدود";
        } else {
            String id = info.getId();
            // The "gemma-4" prefix covers both gemma entries with one test.
            if (StringsKt.startsWith(id, "gemma-4", false)) {
                quotaTag = isEnglish ? "14.4K/day" : "۱۴٬۴۰۰/روز";
            } else if (Intrinsics.areEqual(id, DEFAULT_GEMINI_MODEL_ID)
                    || Intrinsics.areEqual(id, "gemini-3.1-flash-lite")) {
                quotaTag = isEnglish ? "500/day" : "۵۰۰/روز";
            } else if (Intrinsics.areEqual(id, UNARY_TRANSCRIBE_MODEL_ID)) {
                quotaTag = isEnglish ? "25/day" : "۲۵/روز";
            } else if (Intrinsics.areEqual(id, "gemini-2.5-flash")) {
                quotaTag = isEnglish ? "Legacy" : "قدیمی";
            } else {
                // Any other non-live table entry, such as gemini-3.8-flash or
                // gemini-2.5-flash-lite, falls through to the 20-per-day tag.
                quotaTag = isEnglish ? "20/day" : "۲۰/روز";
            }
        }

        return info.getId() + "  [" + quotaTag + "]";
    }
}
