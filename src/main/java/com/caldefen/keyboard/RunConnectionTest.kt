/*
 * Sends a minimal zero-temperature Gemini generate request that asks for an OK reply, to show
 * whether the endpoint, key, model and license header work together.
 */
package com.caldefen.keyboard

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun runConnectionTest(
    baseUrl: String,
    apiKey: String,
    modelId: String,
    licenseHeader: String,
): TranscriptionResult {
    val endpoint = AiApiClient.resolveGeminiEndpoint(baseUrl, modelId)
    val parts = JSONArray().put(JSONObject().put("text", "Reply with OK only."))
    val body = AiApiClient.buildGeminiGenerateBody(modelId, "", parts, 0.0)
    return AiApiClient.executeJsonRequest(endpoint, apiKey, body, ApiProtocol.GEMINI_NATIVE, licenseHeader)
}
