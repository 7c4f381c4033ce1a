/*
 * Entry point for turning recorded WAV audio into text. It rejects a blank key or empty audio,
 * then dispatches by protocol. Gemini goes to transcribeAudioGemini, and OpenAI-compatible
 * providers go to a multipart transcription upload or a chat request with audio, chosen by a name
 * check.
 */
package com.caldefen.keyboard

internal suspend fun AiApiClient.transcribeAudioBody(
        apiKey: String,
        wavBytes: ByteArray,
        provider: ApiProvider,
        modelId: String,
        baseUrl: String,
        prompt: String,
        temperature: Double,
        licenseHeader: String?,
        rawTranscriptionOnly: Boolean
    ): TranscriptionResult {
        if (apiKey.isBlank()) {
            return TranscriptionResult.Error("کلید API در تنظیمات وارد نشده است.")
        }
        if (wavBytes.isEmpty()) {
            return TranscriptionResult.Error("صدایی ضبط نشد.")
        }

        return when (provider.protocol) {
            // The prompt is passed as the Gemini system instruction, and rawTranscriptionOnly
            // becomes skipTransform.
            ApiProtocol.GEMINI_NATIVE -> transcribeAudioGemini(
                apiKey = apiKey,
                model = modelId,
                baseUrl = baseUrl,
                systemInstruction = prompt,
                audio = wavBytes,
                temperature = temperature,
                license = licenseHeader,
                skipTransform = rawTranscriptionOnly
            )

            ApiProtocol.OPENAI_COMPATIBLE -> {
                val modelLower = modelId.lowercase()
                val baseLower = baseUrl.lowercase()
                // The check is case-insensitive. "Whisper-1" uses multipart, "gpt-4o-audio" uses
                // chat, and any model whose base URL contains "/audio/transcriptions" uses
                // multipart.
                val looksLikeTranscription = modelLower.contains("whisper") ||
                    modelLower.contains("transcribe") ||
                    baseLower.contains("/audio/transcriptions")
                if (looksLikeTranscription) {
                    // The multipart path receives no temperature.
                    sendOpenAiAudioMultipart(
                        apiKey, modelId, baseUrl, prompt, wavBytes, licenseHeader
                    )
                } else {
                    sendOpenAiChatAudio(
                        apiKey, modelId, baseUrl, prompt, wavBytes, temperature, licenseHeader
                    )
                }
            }
        }
    }
