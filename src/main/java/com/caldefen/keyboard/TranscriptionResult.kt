package com.caldefen.keyboard

/**
 * Result of a transcription.
 *
 * Success carries the transcript [text] plus optional fallback metadata
 * ([requestedModel]/[effectiveModel]/[failoverReason]) kept separate from the text.
 *
 * Error carries the human-readable [message] plus an optional HTTP status [httpCode] (defaults to 0).
 */
sealed class TranscriptionResult {
    /**
     * A non-blank effectiveModel with a null requestedModel still counts as a failover, since
     * equals against null is false. Data-class equality also compares the fallback metadata, not
     * only text.
     */
    data class Success(
        val text: String,
        val requestedModel: String? = null,
        val effectiveModel: String? = null,
        val failoverReason: String? = null,
    ) : TranscriptionResult() {
        // A failover happened when a non-blank target model differs (ignoring case) from the source model.
        val didFailover: Boolean
            get() = !effectiveModel.isNullOrBlank() && !effectiveModel.equals(requestedModel, ignoreCase = true)
    }
    data class Error(val message: String, val httpCode: Int = 0) : TranscriptionResult()
}
