package com.caldefen.keyboard

/**
 * The AI provider picked in settings. key is the value stored in prefs (api_provider). The two
 * custom providers speak the same protocols as the built-in ones but keep the user's own base URL.
 */
enum class ApiProvider(
    val key: String,
    val defaultBaseUrl: String,
    val defaultModel: String,
    val protocol: ApiProtocol,
) {
    GEMINI("gemini", PrefsManager.DEFAULT_BASE_URL, AiModelCatalog.DEFAULT_GEMINI_MODEL_ID, ApiProtocol.GEMINI_NATIVE),
    OPENAI("openai", OPENAI_BASE_URL, OPENAI_AUDIO_MODEL, ApiProtocol.OPENAI_COMPATIBLE),
    CUSTOM_GEMINI("custom_gemini", PrefsManager.DEFAULT_BASE_URL, AiModelCatalog.DEFAULT_GEMINI_MODEL_ID, ApiProtocol.GEMINI_NATIVE),
    CUSTOM_OPENAI("custom_openai", OPENAI_BASE_URL, OPENAI_AUDIO_MODEL, ApiProtocol.OPENAI_COMPATIBLE);

    /** Gemini-protocol providers offer the catalog's Gemini models; OpenAI ones their default. */
    fun getRecommendedModels(): List<String> =
        if (protocol == ApiProtocol.GEMINI_NATIVE) AiModelCatalog.INSTANCE.geminiModelIds else listOf(defaultModel)

    companion object {
        /** An unknown or missing key reads back as GEMINI. */
        fun fromKey(key: String?): ApiProvider = entries.firstOrNull { it.key == key } ?: GEMINI
    }
}

private const val OPENAI_BASE_URL = "https://api.openai.com"
private const val OPENAI_AUDIO_MODEL = "gpt-4o-audio-preview"
