/*
 * Names the three states of a voice record with string keys and maps a key back to its state,
 * returning FAILED for any key that matches none, null included.
 */
package com.caldefen.keyboard;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.Iterator;

public enum VoiceRecordStatus {
    PENDING("pending"),
    FAILED("failed"),
    DONE("done");

    /**
     * The string form compared by fromKey; the three keys are distinct and lowercase, and matching
     * is case-sensitive.
     */
    private final String key;

    private VoiceRecordStatus(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Scans entries in declaration order; e.g. fromKey("done") gives DONE, while
         * fromKey("DONE") or an unknown key falls through to FAILED, so a bad key reads as failure
         * rather than pending.
         */
        public final VoiceRecordStatus fromKey(String key) {
            VoiceRecordStatus entry;
            Iterator it = VoiceRecordStatus.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    entry = null;
                    break;
                }
                entry = (VoiceRecordStatus) it.next();
                if (Intrinsics.areEqual(entry.getKey(), key)) {
                    break;
                }
            }
            return entry == null ? VoiceRecordStatus.FAILED : entry;
        }
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    public static VoiceRecordStatus fromKey(String key) { return Companion.fromKey(key); }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
