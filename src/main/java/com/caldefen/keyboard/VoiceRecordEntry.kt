/*
 * Holds one voice recording's read-only record: audio file, timing, mode key, status, transcript
 * or error.
 */
package com.caldefen.keyboard

data class VoiceRecordEntry(
    val id: String,
    val audioFileName: String?,
    val timestamp: Long,
    val durationMs: Long,
    val modeKey: String,
    val status: VoiceRecordStatus,
    val transcript: String?,
    val errorMessage: String?,
)
