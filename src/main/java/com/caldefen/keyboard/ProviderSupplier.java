package com.caldefen.keyboard;

import a1.Function0;

/**
 * No-argument supplier; type selects one of 18 providers covering emoji, dictionaries, gesture
 * buckets and prediction tables.
 */
public final class ProviderSupplier implements Function0 {
    public final int type;

    public ProviderSupplier(int i) {
        this.type = i;
    }

    @Override
    public final Object invoke() {
        // Each invoke calls the provider again. Every type above 16, and any negative, returns
        // createContextMap.
        switch (this.type) {
            case 0:
                return AudioRecorderHelper.noopAction();
            case 1:
                return EmojiData.getCategoryList();
            case 2:
                return EmojiData.getAllItemsList();
            case 3:
                return EmojiData.buildSearchIndex();
            case 4:
                return EnglishDictionary.getWordList();
            case 5:
                return EnglishDictionary.getWordHashSet();
            case 6:
                return EnglishDictionary.getRankHashMap();
            case 7:
                return GestureTypingEngine.sharedPersianBuckets();
            case 8:
                return GestureTypingEngine.sharedEnglishBuckets();
            case 9:
                return PersianDictionary.getWords2();
            case 10:
                return PersianDictionary.getNormalizedNoZwnjSet2();
            case 11:
                return PersianDictionary.getRankMap2();
            case 12:
                return WordPredictionEngine.createLookupTable();
            case 13:
                return WordPredictionEngine.createIndexMap();
            case 14:
                return WordPredictionEngine.createRankTable();
            case 15:
                return WordPredictionEngine.createPrefixIndex();
            case 16:
                return WordPredictionEngine.createFrequencyMap();
            default:
                return WordPredictionEngine.createContextMap();
        }
    }
}
