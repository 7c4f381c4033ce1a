/*
 * Extracts text from a JPEG image with the configured provider. It returns an error before any
 * request when the key is blank or the image is empty. Gemini calls go through model failover,
 * with the caller's prompt as system instruction. OpenAI-compatible providers get one vision OCR
 * request with the given model.
 */
package com.caldefen.keyboard

internal suspend fun runImageTextExtraction(
    apiKey: String,
    jpegBytes: ByteArray,
    provider: ApiProvider,
    modelId: String,
    baseUrl: String,
    prompt: String,
    licenseHeader: String,
): TranscriptionResult {
    if (apiKey.isBlank()) {
        return TranscriptionResult.Error("کلید API در تنظیمات وارد نشده است.")
    }
    if (jpegBytes.isEmpty()) {
        return TranscriptionResult.Error("تصویری برای استخراج متن انتخاب نشد.")
    }
    return when (provider.protocol) {
        ApiProtocol.GEMINI_NATIVE -> {
            // Audio-only transcription models cannot read images, so such a selection is swapped
            // for a fixed Gemma model before failover candidates are built.
            val effectiveModel = if (AiModelCatalog.isAudioOnlyTranscribeModel(modelId)) {
                "gemma-4-31b-it"
            } else {
                modelId.trim()
            }
            val candidates = AiModelCatalog.failoverTextAndVisionCandidates(effectiveModel)
            // Each candidate receives the same inline image at a low 0.1 temperature.
            AiApiClient.executeWithGeminiFailover(effectiveModel, candidates) { candidate ->
                AiApiClient.sendGeminiInlineMedia(
                    apiKey = apiKey,
                    model = candidate,
                    baseUrl = baseUrl,
                    systemInstruction = prompt,
                    prompt = "Extract all text from this image accurately.",
                    mimeType = "image/jpeg",
                    media = jpegBytes,
                    temperature = 0.1,
                    license = licenseHeader,
                )
            }
        }
        ApiProtocol.OPENAI_COMPATIBLE -> {
            AiApiClient.sendOpenAiVisionOcr(
                apiKey = apiKey,
                model = modelId,
                baseUrl = baseUrl,
                systemInstruction = prompt,
                image = jpegBytes,
                license = licenseHeader,
            )
        }
    }
}
