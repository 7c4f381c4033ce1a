/*
 * Sends the selected text plus an instruction prompt to the configured provider and returns the
 * rewritten text as a TranscriptionResult. It checks for a blank key or blank text first. Gemini
 * requests go through executeWithGeminiFailover, with audio-only transcribe models replaced by
 * gemma-4-31b-it, since this path sends only text. OpenAI-compatible providers get one chat
 * completion with the prompt as the system message.
 */
package com.caldefen.keyboard

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AiApiClient.transformTextBody(
        apiKey: String,
        inputText: String,
        provider: ApiProvider,
        modelId: String,
        baseUrl: String,
        temperature: Double,
        prompt: String,
        licenseHeader: String?
    ): TranscriptionResult {
        if (apiKey.isBlank()) {
            return TranscriptionResult.Error("کلید API در تنظیمات وارد نشده است.")
        }
        if (inputText.isBlank()) {
            return TranscriptionResult.Error("متنی انتخاب نشده است.")
        }

        return when (provider.protocol) {
            ApiProtocol.GEMINI_NATIVE -> {
                // Gemini text/vision routing – audio-only models are swapped to text models
                val requestModel = if (AiModelCatalog.isAudioOnlyTranscribeModel(modelId)) {
                    "gemma-4-31b-it"
                } else {
                    // Only this branch trims the id; isAudioOnlyTranscribeModel is given the id as
                    // entered.
                    modelId.trim()
                }
                executeWithGeminiFailover(
                    requestModel,
                    AiModelCatalog.failoverTextAndVisionCandidates(requestModel)
                ) { attemptModel ->
                    val endpoint = resolveGeminiEndpoint(baseUrl, attemptModel)
                    // The prompt and temperature go into buildGeminiGenerateBody, and the input
                    // text is the only user part.
                    executeJsonRequest(
                        endpoint,
                        apiKey,
                        buildGeminiGenerateBody(
                            attemptModel,
                            prompt,
                            JSONArray().put(JSONObject().put("text", inputText)),
                            temperature
                        ),
                        ApiProtocol.GEMINI_NATIVE,
                        licenseHeader
                    )
                }
            }

            ApiProtocol.OPENAI_COMPATIBLE -> {
                val endpoint = resolveOpenAiChatEndpoint(baseUrl)
                // Unlike the connection test, this body carries the caller's temperature and no
                // max_tokens. The system message is placed before the user text.
                val body = JSONObject()
                    .put("model", modelId)
                    .put("temperature", temperature)
                    .put(
                        "messages",
                        JSONArray()
                            .put(JSONObject().put("role", "system").put("content", prompt))
                            .put(JSONObject().put("role", "user").put("content", inputText))
                    )
                executeJsonRequest(endpoint, apiKey, body, ApiProtocol.OPENAI_COMPATIBLE, licenseHeader)
            }
        }
    }
