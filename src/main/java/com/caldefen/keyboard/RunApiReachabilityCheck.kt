/*
 * Checks whether an API provider answers an authenticated model-list request. It returns true only
 * for a 2xx status, and false for a blank key or URL, a timeout or any thrown exception.
 */
package com.caldefen.keyboard

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun runApiReachabilityCheck(
    apiKey: String,
    baseUrl: String,
    provider: ApiProvider,
): Boolean {
    if (apiKey.isBlank() || baseUrl.isBlank()) return false
    return try {
        val endpoint = when (provider.protocol) {
            ApiProtocol.GEMINI_NATIVE -> AiApiClient.stripGeminiPath(baseUrl) + "/v1beta/models?pageSize=1"
            ApiProtocol.OPENAI_COMPATIBLE -> {
                val base = AiApiClient.stripOpenAiEndpointSuffix(baseUrl)
                // A base already ending in /v1 gets only /models appended, so the path never
                // becomes /v1/v1/models.
                if (base.endsWith("/v1")) {
                    base + "/models"
                } else {
                    base + "/v1/models"
                }
            }
        }
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 3500
            readTimeout = 3500
            // Gemini takes the key in its own header, and every other protocol sends a Bearer
            // token.
            if (provider.protocol == ApiProtocol.GEMINI_NATIVE) {
                setRequestProperty("x-goog-api-key", apiKey)
            } else {
                setRequestProperty("Authorization", "Bearer $apiKey")
            }
        }
        try {
            val code = connection.responseCode
            code in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    } catch (_: Exception) {
        false
    }
}
