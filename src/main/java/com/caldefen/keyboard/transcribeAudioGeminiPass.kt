/*
 * Forwards a single Gemini audio pass to runSingleGeminiAudioPass, passing apiKey before model,
 * and adds no checks or retries of its own.
 */
package com.caldefen.keyboard

internal suspend fun AiApiClient.transcribeAudioGeminiPass(
        model: String,
        apiKey: String,
        baseUrl: String,
        prompt: String,
        wavBytes: ByteArray,
        temperature: Double,
        licenseHeader: String?,
        rawTranscriptionOnly: Boolean
    ): TranscriptionResult {
        return runSingleGeminiAudioPass(
            apiKey,
            model,
            baseUrl,
            prompt,
            wavBytes,
            temperature,
            licenseHeader,
            rawTranscriptionOnly
        )
    }
