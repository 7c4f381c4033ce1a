/*
 * Names eight keyboard modes: Persian and English, each with a shift variant, two symbol pages,
 * Unicode symbols and a numeric pad.
 */
package com.caldefen.keyboard;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KeyboardMode {
  PERSIAN,
  PERSIAN_SHIFT,
  ENGLISH,
  ENGLISH_SHIFT,
  SYMBOLS_1,
  SYMBOLS_2,
  UNICODE_SYMBOLS,
  NUMERIC_PAD;

  private static final EnumEntries<KeyboardMode> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<KeyboardMode> getEntries() {
    return ENTRIES;
  }
}
