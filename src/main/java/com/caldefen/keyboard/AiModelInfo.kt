/*
 * Holds the display data for one AI model: bilingual titles, quota and summaries, speed and
 * quality ratings, a badge colour, and capability flags.
 */
package com.caldefen.keyboard

data class AiModelInfo(
    val id: String,
    val titleFa: String,
    val titleEn: String,
    val quotaFa: String,
    val quotaEn: String,
    val speedRating: String,
    val qualityRating: String,
    val summaryFa: String,
    val summaryEn: String,
    val badgeColorHex: Int,
    val supportsAudioInput: Boolean = true,
    val supportsVisionOcr: Boolean = true,
    val isLiveWebSocket: Boolean = false
)
