/*
 * Finishes a live streaming transcription session and does one of three things with it. It returns
 * the result as is, rewrites it through a Gemini text transform, or falls back to REST
 * transcription of the buffered WAV audio.
 */
package com.caldefen.keyboard

internal suspend fun runStreamedTranscriptionCompletion(
    liveSession: LiveTranscribeWsClient.LiveStreamingSession,
    modelId: String,
    rawTranscriptionOnly: Boolean,
    apiKey: String,
    baseUrl: String,
    prompt: String,
    temperature: Double,
    licenseHeader: String,
    fallbackWavBytes: ByteArray,
    provider: ApiProvider,
): TranscriptionResult {
    val selectedModel = modelId.trim()
    // Waits for the live session's final transcript, and the branches below route by its result
    // type.
    val liveResult = liveSession.finishAndAwaitTranscript()
    when (liveResult) {
        is TranscriptionResult.Success -> {
            if (rawTranscriptionOnly) return liveResult
            // The transform always goes to Gemini. A text-and-vision Gemma selection is kept, and
            // any other model, such as an audio one, is replaced by a fixed Gemma model.
            val transformModelId = if (AiModelCatalog.isTextAndVisionOnlyGemma(selectedModel)) {
                selectedModel
            } else {
                "gemma-4-31b-it"
            }
            return AiApiClient.transformText(
                apiKey = apiKey,
                model = transformModelId,
                baseUrl = baseUrl,
                systemInstruction = prompt,
                text = liveResult.text,
                provider = ApiProvider.GEMINI,
                temperature = temperature,
                license = licenseHeader,
            )
        }
        is TranscriptionResult.Error -> {
            // Auth and billing failures that cannot fail over are returned without a REST retry.
            if (!AiApiClient.isFailoverEligible(liveResult) &&
                liveResult.httpCode in setOf(401, 402, 403)
            ) {
                return liveResult
            }
        }
        else -> Unit
    }
    // This is reached for failover-eligible or non-auth errors and for any other result type. It
    // uses the caller's provider and skips the transform when only raw text is wanted.
    return AiApiClient.transcribeAudio(
        apiKey = apiKey,
        model = modelId,
        baseUrl = baseUrl,
        systemInstruction = prompt,
        audio = fallbackWavBytes,
        provider = provider,
        temperature = temperature,
        license = licenseHeader,
        skipTransform = rawTranscriptionOnly,
    )
}
