/*
 * Describes a custom keyboard theme as gradient colors, border and text colors, a text glow, a
 * border width and a style, with a default for every field and a fixed list of named presets. A
 * config is saved as a JSON string by toJsonString and read back by fromJsonString, which use the
 * same key names. On read, any missing key falls back to that field's default. Null, blank or
 * malformed input yields the all-default config, and the border width is clamped to 0.5–3.
 * gradientColors picks two or three colors depending on useThirdColor.
 */
package com.caldefen.keyboard

import android.graphics.Color
import org.json.JSONObject

/**
 * Colors are packed ARGB ints as returned by Color.parseColor. The 0xFFFFFFFF literal is a Long in
 * Kotlin, and toInt() wraps it to -1, which is how a fully opaque ARGB value is stored in an Int.
 */
data class CustomThemeConfig(
    val color1: Int = Color.parseColor("#FF4E50"),
    val color2: Int = Color.parseColor("#FC913A"),
    val color3: Int = Color.parseColor("#00F5D4"),
    val useThirdColor: Boolean = true,
    val borderColor: Int = Color.parseColor("#00F5D4"),
    val textColor: Int = 0xFFFFFFFF.toInt(),
    val textGlowColor: Int = Color.parseColor("#FF9E00"),
    val textGlowEnabled: Boolean = true,
    val borderWidthDp: Float = 1.5f,
    val style: CustomThemeStyle = CustomThemeStyle.GRADIENT_KEYS
) {
    companion object {
        /**
         * Each of the five presets sets every field explicitly rather than relying on constructor
         * defaults, so changing a default never alters a preset.
         */
        val PRESETS: List<CustomThemePreset> = listOf(
            CustomThemePreset(
                nameFa = "فانتزی قرمز-نارنجی-سبز",
                nameEn = "Red-Orange-Green Fantasy",
                config = CustomThemeConfig(
                    color1 = Color.parseColor("#E63946"),
                    color2 = Color.parseColor("#F77F00"),
                    color3 = Color.parseColor("#2EC4B6"),
                    useThirdColor = true,
                    borderColor = Color.parseColor("#80FFDB"),
                    textColor = 0xFFFFFFFF.toInt(),
                    textGlowColor = Color.parseColor("#FFB703"),
                    textGlowEnabled = true,
                    borderWidthDp = 1.5f,
                    style = CustomThemeStyle.GRADIENT_BG_GLASS
                )
            ),
            CustomThemePreset(
                nameFa = "نئون سایبری (صورتی + فیروزه\u200cای)",
                nameEn = "Cyber Neon",
                config = CustomThemeConfig(
                    color1 = Color.parseColor("#FF007F"),
                    color2 = Color.parseColor("#7928CA"),
                    color3 = Color.parseColor("#00F5D4"),
                    useThirdColor = true,
                    borderColor = Color.parseColor("#00F5D4"),
                    textColor = Color.parseColor("#F8FAFC"),
                    textGlowColor = Color.parseColor("#FF2A85"),
                    textGlowEnabled = true,
                    borderWidthDp = 1.8f,
                    style = CustomThemeStyle.NEON_BORDER
                )
            ),
            CustomThemePreset(
                nameFa = "نارنجی آتشین (Sunset)",
                nameEn = "Fiery Orange",
                config = CustomThemeConfig(
                    color1 = Color.parseColor("#FF512F"),
                    color2 = Color.parseColor("#F09819"),
                    color3 = Color.parseColor("#DD2476"),
                    useThirdColor = true,
                    borderColor = Color.parseColor("#FFD166"),
                    textColor = 0xFFFFFFFF.toInt(),
                    textGlowColor = Color.parseColor("#FF7B00"),
                    textGlowEnabled = true,
                    borderWidthDp = 1.5f,
                    style = CustomThemeStyle.GRADIENT_KEYS
                )
            ),
            CustomThemePreset(
                nameFa = "نئون سبز ماتریکس",
                nameEn = "Emerald Neon",
                config = CustomThemeConfig(
                    color1 = Color.parseColor("#00E676"),
                    color2 = Color.parseColor("#00B0FF"),
                    color3 = Color.parseColor("#1DE9B6"),
                    useThirdColor = true,
                    borderColor = Color.parseColor("#00E676"),
                    textColor = Color.parseColor("#E0FFF4"),
                    textGlowColor = Color.parseColor("#00E676"),
                    textGlowEnabled = true,
                    borderWidthDp = 1.6f,
                    style = CustomThemeStyle.NEON_BORDER
                )
            ),
            CustomThemePreset(
                nameFa = "پاستلی بنفش-صورتی",
                nameEn = "Dreamy Pastel",
                config = CustomThemeConfig(
                    color1 = Color.parseColor("#A18CD1"),
                    color2 = Color.parseColor("#FBC2EB"),
                    color3 = Color.parseColor("#8FD3F4"),
                    useThirdColor = true,
                    borderColor = Color.parseColor("#FFFFFF"),
                    textColor = Color.parseColor("#1F1638"),
                    textGlowColor = Color.parseColor("#FFFFFF"),
                    textGlowEnabled = false,
                    borderWidthDp = 1.4f,
                    style = CustomThemeStyle.FANTASY_TRIO
                )
            )
        )

        /**
         * Never throws: every failure path returns a usable config.
         */
        fun fromJsonString(raw: String?): CustomThemeConfig {
            // Null, empty and whitespace-only input all skip parsing and give the defaults.
            if (raw.isNullOrBlank()) return CustomThemeConfig()
            return try {
                // Malformed text makes JSONObject throw here, which the catch below turns into the
                // default config.
                val json = JSONObject(raw)
                // A default instance supplies the fallback for each key that is missing or whose
                // value has the wrong type for its opt* reader.
                val defaults = CustomThemeConfig()
                // The border width is read as a double and then clamped. For example, a stored 5.0
                // becomes 3f and 0.2 becomes 0.5f. The style is stored as its key string and
                // mapped back through CustomThemeStyle.fromKey.
                CustomThemeConfig(
                    color1 = json.optInt("color1", defaults.color1),
                    color2 = json.optInt("color2", defaults.color2),
                    color3 = json.optInt("color3", defaults.color3),
                    useThirdColor = json.optBoolean("useThirdColor", defaults.useThirdColor),
                    borderColor = json.optInt("borderColor", defaults.borderColor),
                    textColor = json.optInt("textColor", defaults.textColor),
                    textGlowColor = json.optInt("textGlowColor", defaults.textGlowColor),
                    textGlowEnabled = json.optBoolean("textGlowEnabled", defaults.textGlowEnabled),
                    borderWidthDp = json.optDouble("borderWidthDp", defaults.borderWidthDp.toDouble()).toFloat().coerceIn(0.5f, 3f),
                    style = CustomThemeStyle.fromKey(json.optString("style", defaults.style.key))
                )
            } catch (e: Exception) {
                // Any exception discards every value read so far and gives the full default
                // config, not a partial mix.
                CustomThemeConfig()
            }
        }
    }

    /**
     * color3 stays in the config even when it is unused, so turning useThirdColor back on restores
     * the same third color.
     */
    fun gradientColors(): IntArray {
        return if (useThirdColor) {
            intArrayOf(color1, color2, color3)
        } else {
            intArrayOf(color1, color2)
        }
    }

    /**
     * Writes every field under the key fromJsonString reads, with the style saved by its key. A
     * round trip keeps all values, except a border width outside 0.5–3, which is clamped on read.
     */
    fun toJsonString(): String {
        return JSONObject()
            .put("color1", color1)
            .put("color2", color2)
            .put("color3", color3)
            .put("useThirdColor", useThirdColor)
            .put("borderColor", borderColor)
            .put("textColor", textColor)
            .put("textGlowColor", textGlowColor)
            .put("textGlowEnabled", textGlowEnabled)
            .put("borderWidthDp", borderWidthDp)
            .put("style", style.key)
            .toString()
    }
}
