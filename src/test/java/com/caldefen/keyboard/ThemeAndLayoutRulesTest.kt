package com.caldefen.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeAndLayoutRulesTest {
    @Test
    fun storedCustomThemeClampsBorderAndKeepsDefaults() {
        val defaults = CustomThemeConfig()
        val loaded = CustomThemeConfig.fromJsonString("""{"color1": 255, "borderWidthDp": 5.0}""")
        assertEquals(255, loaded.color1)
        assertEquals(3f, loaded.borderWidthDp)
        assertEquals(defaults.color2, loaded.color2)
        assertEquals(defaults.style, loaded.style)
        assertEquals(0.5f, CustomThemeConfig.fromJsonString("""{"borderWidthDp": 0.1}""").borderWidthDp)
        assertEquals(defaults.color1, CustomThemeConfig.fromJsonString("{broken").color1)
    }

    @Test
    fun layoutStyleIsDetectedFromTheCurrentInputMethodId() {
        assertEquals(KeyboardLayoutStyle.SAMSUNG, KeyboardLayoutStyle.detectFromImeId("com.samsung.android.honeyboard/.service.HoneyBoardService"))
        assertEquals(KeyboardLayoutStyle.SWIFTKEY, KeyboardLayoutStyle.detectFromImeId("com.touchtype.swiftkey/com.touchtype.KeyboardService"))
        assertEquals(KeyboardLayoutStyle.GBOARD, KeyboardLayoutStyle.detectFromImeId("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME"))
        assertNull(KeyboardLayoutStyle.detectFromImeId("  "))
        assertNull(KeyboardLayoutStyle.detectFromImeId("org.example.ime/.Ime"))
    }
}
