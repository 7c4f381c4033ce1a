/*
 * Checks that the API key and endpoint work by sending a fixed "Reply with OK only." request and
 * returning a TranscriptionResult. A blank key fails at once. For Gemini, live transcribe models
 * are probed over LiveTranscribeWsClient and then with a gemma-4-31b-it text request. Other
 * transcribe models are swapped to gemma-4-31b-it and sent through executeWithGeminiFailover.
 * OpenAI-compatible providers get one chat request.
 */
package com.caldefen.keyboard

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AiApiClient.testConnectionBody(
        apiKey: String,
        provider: ApiProvider,
        modelId: String,
        baseUrl: String,
        licenseHeader: String?
    ): TranscriptionResult {
        if (apiKey.isBlank()) {
            return TranscriptionResult.Error("لطفاً ابتدا کلید API را وارد کنید.")
        }
        return when (provider.protocol) {
            ApiProtocol.GEMINI_NATIVE -> {
                // The live prefix must be tested first, because "gemini-3.5-transcribe-live" also
                // starts with "gemini-3.5-transcribe". For example, "gemini-3.5-transcribe-live-x"
                // is kept as it is, while "gemini-3.5-transcribe-x" becomes "gemma-4-31b-it".
                val modelForTest = modelId.trim().let {
                    if (it.startsWith("gemini-3.5-transcribe-live")) return@let it
                    if (it.startsWith("gemini-3.5-transcribe")) "gemma-4-31b-it" else it
                }
                if (modelForTest.startsWith("gemini-3.5-transcribe-live")) {
                    val liveResult = LiveTranscribeWsClient.testConnection(apiKey, baseUrl, licenseHeader)
                    // A failed live check is returned unchanged, so the Gemma request is only made
                    // after the live socket test succeeds.
                    if (liveResult !is TranscriptionResult.Success) return liveResult
                    val gemmaResult = executeJsonRequest(
                        resolveGeminiEndpoint(baseUrl, "gemma-4-31b-it"),
                        apiKey,
                        buildGeminiGenerateBody(
                            "gemma-4-31b-it",
                            "",
                            JSONArray().put(JSONObject().put("text", "Reply with OK only.")),
                            0.0
                        ),
                        ApiProtocol.GEMINI_NATIVE,
                        licenseHeader
                    )
                    // A Gemma failure still gives Success: the live result text is kept and the
                    // Gemma error message is appended on a new line.
                    return when (gemmaResult) {
                        is TranscriptionResult.Success -> TranscriptionResult.Success(
                            "${liveResult.text}\nGemma 4 31B (gemma-4-31b-it): ${gemmaResult.text}"
                        )
                        is TranscriptionResult.Error -> TranscriptionResult.Success(
                            "${liveResult.text}\n(تایپ صوتی استاندارد آماده است؛ بررسی مدل متنی همراه: ${gemmaResult.message})"
                        )
                    }
                }
                // The lambda is run for each model that executeWithGeminiFailover tries, building
                // the endpoint and body for that model.
                val candidates = AiModelCatalog.failoverTextAndVisionCandidates(modelForTest)
                executeWithGeminiFailover(modelForTest, candidates) { attemptModel ->
                    val endpoint = resolveGeminiEndpoint(baseUrl, attemptModel)
                    val userParts = JSONArray().put(
                        JSONObject().put("text", "Reply with OK only.")
                    )
                    executeJsonRequest(
                        endpoint,
                        apiKey,
                        buildGeminiGenerateBody(attemptModel, "", userParts, 0.0),
                        ApiProtocol.GEMINI_NATIVE,
                        licenseHeader
                    )
                }
            }
            ApiProtocol.OPENAI_COMPATIBLE -> {
                val endpoint = resolveOpenAiChatEndpoint(baseUrl)
                // The model id is sent untrimmed, unlike the Gemini path. max_tokens of 12 keeps
                // the reply short.
                val body = JSONObject()
                    .put("model", modelId)
                    .put(
                        "messages",
                        JSONArray().put(
                            JSONObject()
                                .put("role", "user")
                                .put("content", "Reply with OK only.")
                        )
                    )
                    .put("max_tokens", 12)
                executeJsonRequest(endpoint, apiKey, body, ApiProtocol.OPENAI_COMPATIBLE, licenseHeader)
            }
        }
    }
