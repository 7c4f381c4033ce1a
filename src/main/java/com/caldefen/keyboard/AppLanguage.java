/*
 * Defines the two interface languages, each with a short key and a display name, and maps a stored
 * key back to a language through Companion.fromKey, which the static fromKey forwards to.
 */
package com.caldefen.keyboard;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.Iterator;

public enum AppLanguage {
    PERSIAN("fa", "\u0641\u0627\u0631\u0633\u06cc"),
    ENGLISH("en", "English");

    public static final Companion Companion = new Companion(null);
    public static AppLanguage fromKey(String key) { return Companion.fromKey(key); }
    private final String displayName;
    private final String key;

    private AppLanguage(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getKey() {
        return this.key;
    }

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Scans entries in declaration order and returns the first whose key equals the argument,
         * so "en" gives ENGLISH and "fa" gives PERSIAN.
         */
        public final AppLanguage fromKey(String key) {
            AppLanguage next;
            Iterator it = AppLanguage.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    next = null;
                    break;
                }
                next = (AppLanguage) it.next();
                if (Intrinsics.areEqual(next.getKey(), key)) {
                    break;
                }
            }
            // Any other key, including null or a different case such as "EN", finds no match and
            // falls back to PERSIAN.
            return next == null ? AppLanguage.PERSIAN : next;
        }
    }
}
