/*
 * Pairs a theme configuration with two display-name strings for one preset.
 */
package com.caldefen.keyboard

data class CustomThemePreset(
    val nameFa: String,
    val nameEn: String,
    val config: CustomThemeConfig
)
