/*
 * Wraps a no-argument getter as a Function0 chosen by an int code, so emoji tables, English and
 * Persian dictionary views, gesture-typing buckets and word-prediction indexes can be passed
 * around as suppliers. Type 0 yields kotlin.Unit instead of data.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function0;

public final class ProviderSupplier implements Function0 {
    /**
     * Fixed code selecting the getter: 1 to 3 emoji, 4 to 6 EnglishDictionary, 7 and 8 gesture
     * buckets, 9 to 11 PersianDictionary, 12 onward WordPredictionEngine.
     */
    public final int type;

    public ProviderSupplier(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        // Each invoke calls the provider again. Every type above 16, and any negative, returns
        // englishPrefixBuckets.
        switch (this.type) {
            case 0:
                return kotlin.Unit.INSTANCE;
            case 1:
                return EmojiData.INSTANCE.getCategories();
            case 2:
                return EmojiData.INSTANCE.getAllItems();
            case 3:
                return EmojiData.INSTANCE.getSearchIndex();
            case 4:
                return EnglishDictionary.getWordList();
            case 5:
                return EnglishDictionary.getWordHashSet();
            case 6:
                return EnglishDictionary.getRankHashMap();
            case 7:
                return GestureTypingEngine.INSTANCE.getPersianBuckets();
            case 8:
                return GestureTypingEngine.INSTANCE.getEnglishBuckets();
            case 9:
                return PersianDictionary.INSTANCE.getWords();
            case 10:
                return PersianDictionary.INSTANCE.getNormalizedNoZwnjSet();
            case 11:
                return PersianDictionary.INSTANCE.getRankMap();
            case 12:
                return WordPredictionEngine.INSTANCE.getPersianIndexed();
            case 13:
                return WordPredictionEngine.INSTANCE.getPersianNoZwnjSet();
            case 14:
                return WordPredictionEngine.INSTANCE.getPersianPrefixBuckets();
            case 15:
                return WordPredictionEngine.INSTANCE.getEnglishIndexed();
            case 16:
                return WordPredictionEngine.INSTANCE.getEnglishNoZwnjSet();
            default:
                return WordPredictionEngine.INSTANCE.getEnglishPrefixBuckets();
        }
    }
}
