/*
 * Provides an English word list, a lowercase lookup set and a word-to-rank map, with the list read
 * from the classpath resource dict/en_words.txt and a built-in fallback list appended.
 * createWordSet and createRankMap both build from the cached getWords list. The static
 * getWordList, getWordHashSet and getRankHashMap call the builders directly instead of the lazy
 * delegates, so each call builds a new result, and getWordList re-reads the resource every time.
 */
package com.caldefen.keyboard;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class EnglishDictionary {
    public static final EnglishDictionary INSTANCE = new EnglishDictionary();
    /**
     * Each delegate computes its value once, on first getValue, under kotlin's default
     * synchronized lazy mode, and returns that same object afterwards.
     */
    private static final kotlin.Lazy wordsDelegate;
    private static final kotlin.Lazy wordSetDelegate;
    private static final kotlin.Lazy rankMapDelegate;
    /**
     * Always appended after the resource words, so these remain available when the resource is
     * missing or empty.
     */
    private static final List<String> FALLBACK_WORDS;

    private EnglishDictionary() {
    }

    public static List getWordList() {
        return createWords();
    }

    public static HashSet getWordHashSet() {
        return createWordSet();
    }

    public static HashMap getRankHashMap() {
        return createRankMap();
    }

    static {
        wordsDelegate = kotlin.LazyKt.lazy(new ProviderSupplier(4));

        wordSetDelegate = kotlin.LazyKt.lazy(new ProviderSupplier(5));

        rankMapDelegate = kotlin.LazyKt.lazy(new ProviderSupplier(6));
        FALLBACK_WORDS = kotlin.collections.CollectionsKt.listOf(new String[]{
            "hello", "hi", "hey", "thanks", "thank", "please", "sorry", "yes", "no", "ok", "okay", "sure", "great", "good",
            "morning", "afternoon", "evening", "night", "today", "tomorrow", "yesterday", "now", "later", "soon", "always",
            "the", "and", "for", "that", "this", "with", "from", "have", "are", "was", "were", "will", "would", "could", "should",
            "can", "cannot", "want", "need", "like", "love", "know", "think", "make", "take", "give", "come", "going",
            "done", "what", "when", "where", "why", "how", "who", "which", "about", "after", "before", "because",
            "between", "under", "message", "text", "voice", "audio", "photo", "image", "camera", "keyboard", "phone",
            "laptop", "computer", "screen", "google", "gemini", "studio", "model", "prompt", "email", "letter", "formal",
            "emoji", "telegram", "github", "build", "project", "code", "file", "link", "send", "check", "update", "version",
            "install", "download", "upload", "settings", "work", "time", "day", "week", "month", "year", "meeting", "call",
            "friend", "family", "home", "office", "university", "very", "really", "just", "only", "also", "still", "already",
            "never", "maybe", "probably", "actually", "perfect", "awesome", "nice", "cool", "best", "better", "fast", "quick",
            "easy", "hard", "important", "help", "welcome"
        });
    }

    private final List<String> loadWords() {
        try {
            // A LinkedHashSet drops repeated words while keeping the order of first appearance,
            // and that order later becomes each word's rank; 12500 is only an initial capacity.
            LinkedHashSet words = new LinkedHashSet(12500);

            ClassLoader cl = EnglishDictionary.class.getClassLoader();
            // A null class loader or a missing resource leaves input null, and the result then
            // holds only the fallback words.
            InputStream input = cl != null ? cl.getResourceAsStream("dict/en_words.txt") : null;
            if (input != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(input, kotlin.text.Charsets.UTF_8));
                try {
                    Iterator it = kotlin.io.TextStreamsKt.lineSequence(br).iterator();
                    while (it.hasNext()) {
                        String word = kotlin.text.StringsKt.trim((CharSequence) it.next()).toString();
                        // Locale.US keeps lowercasing the same on every device, avoiding for
                        // example the dotless i a Turkish locale makes from "I".
                        word = word.toLowerCase(Locale.US);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(word, "toLowerCase(...)");
                        // Lines shorter than two characters after trimming, such as blank lines or
                        // "a", are dropped; the fallback words do not pass through this filter.
                        if (word.length() >= 2) {
                            words.add(word);
                        }
                    }
                } catch (Throwable throwable) {
                    // Reached only when reading fails; the normal path closes the reader after the
                    // loop instead.
                    try {
                        throw throwable;
                    } finally {
                        // Closes the reader and attaches any close failure to the original error
                        kotlin.io.CloseableKt.closeFinally(br, throwable);
                    }
                }
                br.close();
            }

            // Fallback words already read from the file keep their earlier position, and new ones
            // go to the end in list order, ranking after every file word.
            for (String fallbackWord : FALLBACK_WORDS) {
                words.add(fallbackWord);
            }
            return kotlin.collections.CollectionsKt.toList(words);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static final HashMap createRankMap() {
        // Rank is the zero-based position in getWords: if the file starts with "the" and then
        // "and", "the" maps to 0 and "and" to 1. The capacity of twice the word count keeps the
        // map below its resize threshold.
        HashMap ranks = new HashMap(INSTANCE.getWords().size() * 2);
        int index = 0;
        for (String word : INSTANCE.getWords()) {
            int nextIndex = index + 1;
            // index only goes negative after int overflow, and that throws instead of storing a
            // negative rank.
            if (index < 0) {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String lower = word.toLowerCase(Locale.US);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            // putIfAbsent keeps the first, lowest rank when two entries lowercase to the same key.
            ranks.putIfAbsent(lower, index);
            index = nextIndex;
        }
        return ranks;
    }

    private static final HashSet createWordSet() {
        Iterable words = INSTANCE.getWords();
        HashSet<String> set = new HashSet<>(INSTANCE.getWords().size() * 2);
        Iterator iterator = words.iterator();
        while (iterator.hasNext()) {
            String word = (String) iterator.next();
            String lower = word.toLowerCase(Locale.US);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
            set.add(lower);
        }
        return set;
    }

    private static final List createWords() {
        return INSTANCE.loadWords();
    }

    public final Map<String, Integer> getRankMap() {
        return (Map)rankMapDelegate.getValue();
    }

    public final Set<String> getWordSet() {
        return (Set)wordSetDelegate.getValue();
    }

    public final List<String> getWords() {
        return (List)wordsDelegate.getValue();
    }

    public final boolean isStandardWord(String candidate) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(candidate, "word");
        // Trimming and lowercasing match how the set was built: "  Hello " becomes "hello" and is
        // found if loaded, while an all-blank input becomes empty and returns false without a
        // lookup.
        String word = kotlin.text.StringsKt.trim(candidate).toString();
        word = word.toLowerCase(Locale.US);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(word, "toLowerCase(...)");
        return word.length() > 0 && this.getWordSet().contains(word);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
