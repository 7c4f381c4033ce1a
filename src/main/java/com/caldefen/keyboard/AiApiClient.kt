/*
 * Sends speech audio and images to Gemini-native or OpenAI-compatible HTTP APIs and turns each
 * reply into a TranscriptionResult. The public entry points (transcribeAudio,
 * completeStreamedTranscription, extractTextFromImage, transformText and testConnection) choose a
 * transport from the provider and the model id, then build a JSON or multipart body. JSON requests
 * all pass through executeJsonRequest, which sets the auth and license headers, reports
 * trial-count headers, maps HTTP failures to readable errors and pulls the text out of the reply.
 * For Gemini audio, an attempt that fails with a transient error is retried on at most two catalog
 * fallback models, and transcribe-only models have their text rewritten by a follow-up
 * transformText call. The only mutable shared state is the volatile onTrialRemainingUpdated
 * callback, and the endpoint resolvers at the end turn user-entered base URLs into full request
 * URLs.
 */
package com.caldefen.keyboard

import android.util.Base64
import java.io.DataOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gemini/OpenAI-compatible client: text+audio (IME) and text+image (OCR).
 */
object AiApiClient {

    @Volatile
    var onTrialRemainingUpdated: ((Int) -> Unit)? = null

    /**
     * Both timeouts apply to executeJsonRequest and to the multipart upload. The read timeout
     * bounds the wait for the whole reply, and that wait includes the model's processing of the
     * uploaded clip or image.
     */
    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 45_000

    /** Default universal OCR prompt (Persian/English, preserves reading order). */
    const val OCR_DEFAULT_PROMPT =
        "Extract ALL visible text from this image accurately, preserving both Persian (Farsi) and English text, numbers, line breaks, and natural reading order. " +
            "Fix obvious Persian character/half-space continuity where appropriate. " +
            "Output ONLY the extracted text with no commentary or markdown fences."


    /** Gemini-compatible GeminiGenerateContentRequest body.
     *
     * Default: system_instruction + simple contents parts. Text-and-vision-only Gemma models
     * get the instructions prepended to the user parts instead.
     */
    internal fun buildGeminiGenerateBody(
        model: String,
        systemInstruction: String,
        userParts: JSONArray,
        temperature: Double
    ): JSONObject {
        // Text-and-vision Gemma models receive the instructions as a leading user text part rather
        // than a system_instruction field. For example, the instruction "Fix punctuation" with
        // user parts [audio] becomes the parts [{"text":"[Instructions]\nFix punctuation\n\n[User
        // Input / Request]"}, audio], with no system_instruction key in the body.
        val textAndVisionGemma = AiModelCatalog.isTextAndVisionOnlyGemma(model)
        val mergedUserParts = JSONArray()
        if (textAndVisionGemma && systemInstruction.isNotBlank()) {
            mergedUserParts.put(
                JSONObject().put(
                    "text",
                    "[Instructions]\n$systemInstruction\n\n[User Input / Request]"
                )
            )
        }
        // The caller's parts are copied after the optional instruction header, so the model reads
        // the instructions before the input, and the userParts array passed in is left unmodified.
        for (i in 0 until userParts.length()) {
            mergedUserParts.put(userParts.get(i))
        }

        return JSONObject().apply {
            // At most one of the two instruction placements is used: non-Gemma models get a
            // top-level system_instruction, and a blank instruction produces neither placement.
            if (!textAndVisionGemma && systemInstruction.isNotBlank()) {
                put(
                    "system_instruction",
                    JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemInstruction)))
                )
            }
            put(
                "contents",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("parts", mergedUserParts)
                )
            )
            put(
                "generationConfig",
                JSONObject().apply {
                    put("temperature", temperature)
                    // thinkingConfig is added only when the model id maps to a fast-thinking
                    // setting. For example, gemini-2.5-flash adds {"thinkingBudget":0}, while
                    // Gemma and unlisted ids add no key at all.
                    resolveFastThinkingConfig(model)?.let { put("thinkingConfig", it) }
                }
            )
        }
    }

    /**
     * Performs a blocking POST, so callers run it inside Dispatchers.IO. It returns Success with
     * the trimmed reply text, an Error carrying httpCode for a non-2xx status, the no-speech Error
     * for an empty reply, or a connection Error for any thrown exception, including a JSON parse
     * failure on a 2xx body.
     */
    internal fun executeJsonRequest(
        url: String,
        apiKey: String,
        body: JSONObject,
        protocol: ApiProtocol,
        license: String? = null
    ): TranscriptionResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // Gemini native sends the key in x-goog-api-key, and OpenAI-compatible servers
                // receive it as a Bearer token. Both ApiProtocol values are covered, so no request
                // goes out without a key header.
                when (protocol) {
                    ApiProtocol.GEMINI_NATIVE -> setRequestProperty("x-goog-api-key", apiKey)
                    ApiProtocol.OPENAI_COMPATIBLE -> setRequestProperty("Authorization", "Bearer $apiKey")
                }
                // The license header is sent only when a non-blank license is supplied.
                if (!license.isNullOrBlank()) {
                    setRequestProperty("X-VKey-License", license)
                }
            }

            // use closes the writer and, with it, the connection's output stream, so the body is
            // complete before responseCode is read and the response is awaited.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val code = connection.responseCode
            // The trial header is read before the status check, so error responses also update the
            // count. A missing or non-numeric value is ignored through toIntOrNull.
            connection.getHeaderField("X-VKey-Trial-Remaining")?.toIntOrNull()?.let {
                onTrialRemainingUpdated?.invoke(it)
            }
            // A 402 status forces the count to 0 after any header value. For example, a header of
            // "3" on a 402 response invokes the callback with 3 and then with 0, so the listener
            // ends at 0.
            if (code == 402) {
                onTrialRemainingUpdated?.invoke(0)
            }
            // errorStream can be null when the server sends no error body. The safe calls and
            // orEmpty then turn responseText into an empty string instead of throwing.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // This path is the only one in executeJsonRequest that fills httpCode, which
            // isFailoverEligible checks before it looks at the message.
            if (code !in 200..299) {
                return TranscriptionResult.Error(
                    formatHttpError(code, responseText),
                    httpCode = code
                )
            }

            // A 2xx body that is not valid JSON throws here, and the catch block reports it as a
            // connection error.
            val resultText = when (protocol) {
                ApiProtocol.GEMINI_NATIVE -> extractGeminiText(responseText).trim()
                ApiProtocol.OPENAI_COMPATIBLE -> extractOpenAiText(responseText).trim()
            }
            // A blank reply or a no-speech marker becomes an Error with a fixed Persian message.
            // isFailoverEligible compares against this exact string so that failover stops for it.
            if (isNoSpeechOutput(resultText)) {
                TranscriptionResult.Error("صدایی تشخیص داده نشد.")
            } else {
                TranscriptionResult.Success(resultText)
            }
        } catch (e: Exception) {
            // These errors carry no httpCode, so failover decisions about them depend on the
            // message text alone. A null localizedMessage is replaced with a Persian fallback
            // word.
            TranscriptionResult.Error("خطای اتصال به اینترنت/API: ${e.localizedMessage ?: "نامشخص"}")
        } finally {
            // finally also runs on the early return for HTTP errors, so the connection is released
            // on every path.
            connection?.disconnect()
        }
    }

    /** Returns true for errors (HTTP code or message) where trying the next model can help. */
    internal fun isFailoverEligible(err: TranscriptionResult.Error): Boolean {
        // 401, 402 and 403 end failover at once, before any message matching is done.
        if (err.httpCode == 401 || err.httpCode == 402 || err.httpCode == 403) return false
        // Rate-limit and gateway or server statuses always qualify. Errors without one of these
        // codes fall through to the text checks below.
        if (err.httpCode in listOf(429, 500, 502, 503, 504)) return true
        val msg = err.message.lowercase()
        // This compares the original message, not the lowercased copy, against the exact no-speech
        // text that executeJsonRequest and the multipart upload produce.
        if (err.message == "صدایی تشخیص داده نشد.") return false
        // Blocks failover for errors whose text mentions 402, which covers errors that carry the
        // status only in their message.
        if (msg.contains("402")) return false
        // This is a substring match on the lowercased message. For example, "The model is
        // overloaded. Please try again later." returns true.
        return msg.contains("high demand") ||
            msg.contains("overloaded") ||
            msg.contains("unavailable") ||
            msg.contains("resource exhausted") ||
            msg.contains("quota") ||
            msg.contains("rate limit") ||
            msg.contains("try again later")
    }

    /**
     * Produces the Persian label stored as failoverReason on a fallback Success. The branches are
     * checked in order, so a 503 whose message mentions quota gets the quota label. Text matching
     * is case-insensitive, and the first branch also matches a Persian word for "limit".
     */
    private fun failoverReasonLabel(err: TranscriptionResult.Error): String = when {
        err.httpCode == 429 || err.message.contains("quota", true) || err.message.contains("محدودیت", true) ->
            "تکمیل سهمیه"
        err.httpCode == 503 || err.message.contains("high demand", true) || err.message.contains("overloaded", true) ->
            "شلوغی بالای سرور"
        else -> "اختلال موقت"
    }

    /**
     * Runs [attempt] on [primaryModel]; on failover-eligible errors tries up to two of [candidates].
     */
    internal suspend fun executeWithGeminiFailover(
        primaryModel: String,
        candidates: List<String>,
        attempt: suspend (model: String) -> TranscriptionResult,
    ): TranscriptionResult {
        // A successful primary result is returned unchanged, with no requested or effective model
        // filled in by this method.
        val primary = attempt(primaryModel)
        if (primary is TranscriptionResult.Success) return primary

        val err = primary as TranscriptionResult.Error
        // The primary error is returned as it is when it is not transient, and no fallback is
        // attempted.
        if (!isFailoverEligible(err)) return err

        val reason = failoverReasonLabel(err)
        // take(2) caps the work at three attempts in total. A fallback that fails with a
        // non-eligible error is returned immediately, replacing the primary error. If both
        // fallbacks fail with eligible errors, the primary error is returned at the end.
        for (fallbackModel in candidates.take(2)) {
            when (val result = attempt(fallbackModel)) {
                is TranscriptionResult.Success -> {
                    // The text comes from the fallback, while requestedModel, effectiveModel and
                    // the reason label record that a substitution happened.
                    return TranscriptionResult.Success(
                        text = result.text,
                        requestedModel = primaryModel,
                        effectiveModel = fallbackModel,
                        failoverReason = reason,
                    )
                }
                is TranscriptionResult.Error -> {
                    if (!isFailoverEligible(result)) return result
                }
            }
        }
        return err
    }

    /**
     * Reads three reply shapes: generateContent candidates, a top-level output_text, or an outputs
     * array. Only the first candidate is used, and parts flagged thought=true are skipped so
     * reasoning text is not returned. For example, parts
     * [{"thought":true,"text":"plan"},{"text":"Hello"}] give "Hello".
     */
    private fun extractGeminiText(responseBody: String): String {
        val json = JSONObject(responseBody)
        val candidates = json.optJSONArray("candidates")
        if (candidates != null && candidates.length() > 0) {
            // When candidates exist but lack content or parts, the result is "" and the other
            // shapes are not tried. The caller then reports an empty string as no speech.
            val content = candidates.getJSONObject(0).optJSONObject("content") ?: return ""
            val parts = content.optJSONArray("parts") ?: return ""
            val sb = StringBuilder()
            for (i in 0 until parts.length()) {
                val part = parts.getJSONObject(i)
                if (part.optBoolean("thought", false)) continue
                val text = part.optString("text", "")
                if (text.isNotEmpty()) sb.append(text)
            }
            return sb.toString()
        }

        val outputText = json.optString("output_text", "")
        if (outputText.isNotBlank()) return outputText

        // In the outputs shape, entries that are not objects and entries typed "thought" are
        // skipped, and the remaining texts are joined without separators.
        val outputs = json.optJSONArray("outputs") ?: return ""
        val sb = StringBuilder()
        for (i in 0 until outputs.length()) {
            val out = outputs.optJSONObject(i) ?: continue
            if (out.optString("type") == "thought") continue
            val text = out.optString("text", "")
            if (text.isNotEmpty()) sb.append(text)
        }
        return sb.toString()
    }

    /**
     * Reads choices[0].message.content either as a plain string or as an array of parts whose text
     * fields are joined. Otherwise it uses a top-level "text" field. A reply with none of these
     * yields "", which the caller treats as no speech.
     */
    private fun extractOpenAiText(responseBody: String): String {
        val json = JSONObject(responseBody)
        val choices = json.optJSONArray("choices")
        if (choices != null && choices.length() > 0) {
            val message = choices.getJSONObject(0).optJSONObject("message")
            if (message != null) {
                val content = message.opt("content")
                if (content is String) return content
                if (content is JSONArray) {
                    val sb = StringBuilder()
                    for (i in 0 until content.length()) {
                        val part = content.optJSONObject(i) ?: continue
                        val text = part.optString("text", "")
                        if (text.isNotEmpty()) sb.append(text)
                    }
                    return sb.toString()
                }
            }
        }
        return json.optString("text", "")
    }


    /**
     * Extracts text from an image (OCR / multimodal) using the Gemini- or OpenAI-compatible protocol.
     */
    suspend fun extractTextFromImage(
        apiKey: String,
        model: String,
        baseUrl: String,
        image: ByteArray,
        prompt: String = OCR_DEFAULT_PROMPT,
        provider: ApiProvider = ApiProvider.GEMINI,
        license: String? = null,
    ): TranscriptionResult = withContext(Dispatchers.IO) {
        // The OpenAI vision path is used only when the provider is OPENAI and the catalog check
        // accepts the model. Every other combination goes to Gemini, even when the OpenAI provider
        // is selected. On OpenAI the prompt becomes the system message, while Gemini receives it
        // as user text with an empty system instruction.
        val useOpenAi = provider == ApiProvider.OPENAI && AiModelCatalog.supportsOpenAiAudio(model)
        if (useOpenAi) {
            return@withContext sendOpenAiVisionOcr(
                apiKey = apiKey,
                model = model.trim(),
                baseUrl = resolveOpenAiChatEndpoint(baseUrl),
                systemInstruction = prompt,
                image = image,
                license = license,
            )
        }
        // The image is always declared as image/jpeg, and it is sent with a low temperature of
        // 0.1.
        sendGeminiInlineMedia(
            apiKey = apiKey,
            model = model.trim(),
            baseUrl = baseUrl,
            systemInstruction = "",
            prompt = prompt,
            mimeType = "image/jpeg",
            media = image,
            temperature = 0.1,
            license = license,
        )
    }

    internal fun sendGeminiInlineMedia(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        prompt: String,
        mimeType: String,
        media: ByteArray,
        temperature: Double,
        license: String?
    ): TranscriptionResult {
        val effectiveMedia: ByteArray
        val effectiveMime: String
        // Only WAV input goes through the compressor, which returns both the bytes and the MIME
        // type to send. The declared mime_type therefore follows whatever format the compressor
        // returned.
        if (mimeType == "audio/wav") {
            val (bytes, mime) = AudioCompressor.INSTANCE.compressWavToM4aIfSmaller(media)
            effectiveMedia = bytes
            effectiveMime = mime
        } else {
            effectiveMedia = media
            effectiveMime = mimeType
        }
        // NO_WRAP keeps the base64 text on a single line. Android's default flags insert line
        // breaks into the output.
        val base64Data = Base64.encodeToString(effectiveMedia, Base64.NO_WRAP)
        val endpoint = resolveGeminiEndpoint(baseUrl, model)

        val userParts = JSONArray()
        // A blank prompt adds no text part, so the request can contain only the media part. When a
        // prompt is given, the text part comes before the media.
        if (prompt.isNotBlank()) {
            userParts.put(JSONObject().put("text", prompt))
        }
        userParts.put(
            JSONObject().put(
                "inline_data",
                JSONObject().apply {
                    put("mime_type", effectiveMime)
                    put("data", base64Data)
                }
            )
        )

        val body = buildGeminiGenerateBody(model, systemInstruction, userParts, temperature)
        return executeJsonRequest(endpoint, apiKey, body, ApiProtocol.GEMINI_NATIVE, license)
    }

    /**
     * Multipart/form-data POST to the OpenAI-compatible audio transcriptions endpoint.
     */
    internal fun sendOpenAiAudioMultipart(
        apiKey: String,
        model: String,
        baseUrl: String,
        prompt: String,
        audio: ByteArray,
        license: String?
    ): TranscriptionResult {
        // The boundary is unique per request because it includes the clock value. It has to match
        // the Content-Type header and every delimiter written below.
        val boundary = "----GeminiKeyboardBoundary${System.currentTimeMillis()}"
        var connection: HttpURLConnection? = null
        return try {
            val endpoint = resolveOpenAiAudioEndpoint(baseUrl)
            connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer $apiKey")
                if (!license.isNullOrBlank()) {
                    setRequestProperty("X-VKey-License", license)
                }
            }

            // Each field is written as the delimiter, a Content-Disposition line, a blank line,
            // the value and a closing CRLF. writeBytes keeps only the low byte of each char, so it
            // is used only for ASCII framing, while values go through UTF-8 encoding.
            fun writeField(stream: DataOutputStream, name: String, value: String) {
                stream.writeBytes("--$boundary\r\n")
                stream.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                stream.write(value.toByteArray(Charsets.UTF_8))
                stream.writeBytes("\r\n")
            }

            DataOutputStream(connection.outputStream).use { stream ->
                writeField(stream, "model", model)
                if (prompt.isNotBlank()) {
                    // The prompt form field is cut to its first 300 characters.
                    writeField(stream, "prompt", prompt.take(300))
                }
                // The file part is always named audio.wav with type audio/wav, and the final
                // delimiter ends with "--" to close the multipart body.
                stream.writeBytes("--$boundary\r\n")
                stream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n")
                stream.writeBytes("Content-Type: audio/wav\r\n\r\n")
                stream.write(audio)
                stream.writeBytes("\r\n--$boundary--\r\n")
                stream.flush()
            }

            val code = connection.responseCode
            connection.getHeaderField("X-VKey-Trial-Remaining")?.toIntOrNull()?.let {
                onTrialRemainingUpdated?.invoke(it)
            }
            if (code == 402) {
                onTrialRemainingUpdated?.invoke(0)
            }
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // These errors carry no httpCode, so isFailoverEligible judges them by the formatted
            // message text.
            if (code !in 200..299) {
                return TranscriptionResult.Error(formatHttpError(code, responseText))
            }

            // A JSON reply contributes its "text" field. A body that is not JSON is used as it is,
            // after trimming.
            val text = try {
                JSONObject(responseText).optString("text", "").trim()
            } catch (_: Exception) {
                responseText.trim()
            }
            if (isNoSpeechOutput(text)) {
                TranscriptionResult.Error("صدایی تشخیص داده نشد.")
            } else {
                TranscriptionResult.Success(text)
            }
        } catch (e: Exception) {
            TranscriptionResult.Error("خطای اتصال به اینترنت/API: ${e.localizedMessage ?: "نامشخص"}")
        } finally {
            connection?.disconnect()
        }
    }

    /** Single-shot audio via the OpenAI-compatible chat completions endpoint with input_audio. */
    internal fun sendOpenAiChatAudio(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        audio: ByteArray,
        temperature: Double,
        license: String?
    ): TranscriptionResult {
        // Unlike the Gemini path, the WAV bytes are sent here without compression, as base64
        // input_audio in wav format.
        val base64Data = Base64.encodeToString(audio, Base64.NO_WRAP)
        val endpoint = resolveOpenAiChatEndpoint(baseUrl)
        val userContent = JSONArray()
            .put(
                JSONObject().apply {
                    put("type", "text")
                    // A fixed user text part comes before the audio, and the caller's instructions
                    // travel only in the system message.
                    put("text", "Process the attached audio strictly following the system instructions.")
                }
            )
            .put(
                JSONObject().apply {
                    put("type", "input_audio")
                    put(
                        "input_audio",
                        JSONObject().apply {
                            put("data", base64Data)
                            put("format", "wav")
                        }
                    )
                }
            )

        val body = JSONObject().apply {
            put("model", model)
            put("temperature", temperature)
            put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemInstruction))
                    .put(JSONObject().put("role", "user").put("content", userContent))
            )
        }
        return executeJsonRequest(endpoint, apiKey, body, ApiProtocol.OPENAI_COMPATIBLE, license)
    }

    /**
     * Sends the image as a JPEG data URL in a chat completion, with the OCR prompt as the system
     * message and a fixed temperature of 0.1.
     */
    internal fun sendOpenAiVisionOcr(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        image: ByteArray,
        license: String?
    ): TranscriptionResult {
        val base64Data = Base64.encodeToString(image, Base64.NO_WRAP)
        val endpoint = resolveOpenAiChatEndpoint(baseUrl)
        val userContent = JSONArray()
            .put(JSONObject().put("type", "text").put("text", "Extract all text from this image accurately."))
            .put(
                JSONObject().apply {
                    put("type", "image_url")
                    put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$base64Data"))
                }
            )
        val body = JSONObject().apply {
            put("model", model)
            put("temperature", 0.1)
            put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemInstruction))
                    .put(JSONObject().put("role", "user").put("content", userContent))
            )
        }
        return executeJsonRequest(endpoint, apiKey, body, ApiProtocol.OPENAI_COMPATIBLE, license)
    }

    /**
     * Cuts everything from the first "/v1beta" onward. For example,
     * "host/v1beta/models/x:generateContent/" becomes "host". Because the test is idx > 0, a
     * string that begins with "/v1beta" is kept whole, and a "/v1" path is not cut.
     */
    internal fun stripGeminiPath(url: String): String {
        var base = url.trim().trimEnd('/')
        val idx = base.indexOf("/v1beta")
        if (idx > 0) base = base.substring(0, idx)
        return base
    }

    /**
     * Each known suffix is checked once, in the order listed, and a trailing slash left behind is
     * trimmed. For example, "base/v1/chat/completions/" becomes "base/v1".
     */
    internal fun stripOpenAiEndpointSuffix(url: String): String {
        var base = url.trim().trimEnd('/')
        listOf("/chat/completions", "/audio/transcriptions", "/responses").forEach { suffix ->
            if (base.endsWith(suffix, ignoreCase = true)) {
                base = base.dropLast(suffix.length).trimEnd('/')
            }
        }
        return base
    }

    /**
     * Tests API key on the active provider/model.
     */
    suspend fun testConnection(
        apiKey: String,
        model: String,
        baseUrl: String,
        provider: ApiProvider = ApiProvider.GEMINI,
        license: String? = null
    ): TranscriptionResult = withContext(Dispatchers.IO) {
        // The send helpers catch their own exceptions, so this catch only handles failures outside
        // them, and it reports those with a generic Persian prefix.
        try {
            // A small fixed WAV buffer, so the key test needs no microphone: 16-bit mono at
            // 31,250 Hz, with 0.1 s (6,250 bytes) of silence in its data chunk.
            val testAudio = java.io.ByteArrayOutputStream()
            testAudio.write(
                byteArrayOf(
                    'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
                    0x8E.toByte(), 0x18, 0, 0,
                    'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
                    'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
                    16, 0, 0, 0,
                    1, 0, 1, 0,
                    0x12, 0x7A, 0, 0,
                    0x24, 0xF4.toByte(), 0, 0,
                    2, 0, 16, 0,
                    'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
                    0x6A, 0x18, 0, 0
                )
            )
            testAudio.write(ByteArray(6250))

            val useOpenAi = provider == ApiProvider.OPENAI &&
                AiModelCatalog.supportsOpenAiAudio(model)
            return@withContext when {
                // The routing mirrors transcribeAudio, but the Gemini branch calls
                // sendGeminiInlineMedia directly. It therefore skips the live and unary transcribe
                // transports, the transform step and failover, and it sends the model id to
                // generateContent as it was given.
                useOpenAi && model.trim() == "gpt-4o-audio-preview" ->
                    sendOpenAiAudioMultipart(apiKey, model.trim(), baseUrl, "حالت تست کلید API", testAudio.toByteArray(), license)
                useOpenAi && AiModelCatalog.isOpenAiChatAudioModel(model) ->
                    sendOpenAiChatAudio(
                        apiKey = apiKey,
                        model = model.trim(),
                        baseUrl = baseUrl,
                        systemInstruction = "You are a concise test assistant. Reply with exactly: OK",
                        audio = testAudio.toByteArray(),
                        temperature = 0.0,
                        license = license
                    )
                else ->
                    sendGeminiInlineMedia(apiKey, model, baseUrl, "حالت تست کلید API", "Say OK", "audio/wav", testAudio.toByteArray(), 0.0, license)
            }
        } catch (e: Exception) {
            TranscriptionResult.Error("خطا: ${e.localizedMessage}")
        }
    }

    /**
     * Note: If the user says nothing, [NO_SPEECH] is command to discard.
     */
    suspend fun transcribeAudio(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        audio: ByteArray,
        provider: ApiProvider = ApiProvider.GEMINI,
        temperature: Double = 0.2,
        license: String? = null,
        skipTransform: Boolean = false,
    ): TranscriptionResult = withContext(Dispatchers.IO) {
        // The exact id gpt-4o-audio-preview uses the multipart transcription endpoint, and other
        // chat-audio models use chat completions. Everything else goes to the Gemini path,
        // including the OpenAI provider with a model the catalog does not accept.
        val useOpenAi = provider == ApiProvider.OPENAI && AiModelCatalog.supportsOpenAiAudio(model)
        val baseResult = when {
            useOpenAi && model.trim() == "gpt-4o-audio-preview" ->
                sendOpenAiAudioMultipart(apiKey, model.trim(), baseUrl, systemInstruction, audio, license)
            useOpenAi && AiModelCatalog.isOpenAiChatAudioModel(model) ->
                sendOpenAiChatAudio(apiKey, model.trim(), baseUrl, systemInstruction, audio, temperature, license)
            else ->
                transcribeAudioGemini(
                    apiKey = apiKey,
                    model = model,
                    baseUrl = baseUrl,
                    systemInstruction = systemInstruction,
                    audio = audio,
                    temperature = temperature,
                    license = license,
                    skipTransform = skipTransform,
                )
        }
        // With skipTransform the raw transport result is returned. Otherwise successful text is
        // run through cleanHallucinatedText while the model and failover metadata are kept, and
        // errors pass through unchanged.
        if (skipTransform) return@withContext baseResult
        when (baseResult) {
            is TranscriptionResult.Success -> {
                val cleanText = AiModelCatalog.cleanHallucinatedText(baseResult.text)
                TranscriptionResult.Success(
                    text = cleanText,
                    requestedModel = baseResult.requestedModel,
                    effectiveModel = baseResult.effectiveModel,
                    failoverReason = baseResult.failoverReason,
                )
            }
            else -> baseResult
        }
    }

    /**
     * Ordinary generateContent models go through executeWithGeminiFailover. The live,
     * text-and-vision Gemma and unary transcribe models use the inline loop below, which follows
     * the same rules: one primary attempt, at most two fallbacks, and the same reason label.
     */
    internal suspend fun transcribeAudioGemini(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        audio: ByteArray,
        temperature: Double,
        license: String?,
        skipTransform: Boolean
    ): TranscriptionResult {
        val trimmed = model.trim()
        if (trimmed != "gemini-3.5-transcribe-live" &&
            !AiModelCatalog.isTextAndVisionOnlyGemma(trimmed) &&
            trimmed != "gemini-3.5-transcribe"
        ) {
            return executeWithGeminiFailover(trimmed, AiModelCatalog.failoverAudioCandidates(trimmed)) { candidate ->
                runSingleGeminiAudioPass(apiKey, candidate, baseUrl, systemInstruction, audio, temperature, license, skipTransform)
            }
        }

        // For these models each pass includes the follow-up transform, so a failure during the
        // transform can also trigger a fallback model.
        val first = runSingleGeminiAudioPass(apiKey, trimmed, baseUrl, systemInstruction, audio, temperature, license, skipTransform)
        if (first is TranscriptionResult.Success) return first
        val err = first as TranscriptionResult.Error
        if (!isFailoverEligible(err)) return err
        val reason = failoverReasonLabel(err)
        for (fallbackModel in AiModelCatalog.failoverAudioCandidates(trimmed).take(2)) {
            when (val result = runSingleGeminiAudioPass(apiKey, fallbackModel, baseUrl, systemInstruction, audio, temperature, license, skipTransform)) {
                is TranscriptionResult.Success -> {
                    return TranscriptionResult.Success(
                        text = result.text,
                        requestedModel = trimmed,
                        effectiveModel = fallbackModel,
                        failoverReason = reason,
                    )
                }
                is TranscriptionResult.Error -> {
                    if (!isFailoverEligible(result)) return result
                }
            }
        }
        return err
    }

    internal suspend fun runSingleGeminiAudioPass(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        audio: ByteArray,
        temperature: Double,
        license: String?,
        skipTransform: Boolean
    ): TranscriptionResult {
        val trimmed = model.trim()
        
        // The live model and text-and-vision Gemma models use the WebSocket client, and the unary
        // transcribe model uses the interactions endpoint. Every other model returns directly from
        // the generateContent call inside the when, so it never reaches the transform step.
        val apiResult = when {
            trimmed == "gemini-3.5-transcribe-live" || AiModelCatalog.isTextAndVisionOnlyGemma(trimmed) ->
                LiveTranscribeWsClient.transcribePcmWav(apiKey, baseUrl, audio, license)
            trimmed == "gemini-3.5-transcribe" ->
                sendGeminiUnaryTranscribe(apiKey, baseUrl, audio, license)
            else ->
                return sendGeminiInlineMedia(
                    apiKey = apiKey,
                    model = trimmed,
                    baseUrl = baseUrl,
                    systemInstruction = systemInstruction,
                    prompt = "Listen to the audio and strictly execute the task in system instructions. NEVER output meta-commentary.",
                    mimeType = "audio/wav",
                    media = audio,
                    temperature = temperature,
                    license = license,
                )
        }

        // Once transcription succeeds, the transform's result replaces it, and that includes a
        // transform error, which discards the transcript.
        if (apiResult is TranscriptionResult.Success && !skipTransform) {
            // Transcribe-only models cannot rewrite text, so the follow-up transform runs on a Gemma text model.
            val transformModel = if (!AiModelCatalog.isTextAndVisionOnlyGemma(trimmed)) "gemma-4-31b-it" else trimmed
            return transformText(
                apiKey = apiKey,
                model = transformModel,
                baseUrl = baseUrl,
                systemInstruction = systemInstruction,
                text = apiResult.text,
                provider = ApiProvider.GEMINI,
                temperature = temperature,
                license = license
            )
        }
        return apiResult
    }

    /**
     * Always names the gemini-3.5-transcribe model, whatever id the caller used. It sends an empty
     * language_codes list and uploads the WAV without compression.
     */
    private fun sendGeminiUnaryTranscribe(
        apiKey: String,
        baseUrl: String,
        audio: ByteArray,
        license: String?
    ): TranscriptionResult {
        val endpoint = resolveGeminiInteractionsEndpoint(baseUrl)
        val base64Data = Base64.encodeToString(audio, Base64.NO_WRAP)
        val body = JSONObject()
            .put("model", "gemini-3.5-transcribe")
            .put(
                "input",
                JSONArray().put(
                    JSONObject()
                        .put("type", "audio")
                        .put("data", base64Data)
                        .put("mime_type", "audio/wav"),
                ),
            )
            .put(
                "generation_config",
                JSONObject().put(
                    "transcription_config",
                    JSONObject().put("language_codes", JSONArray()),
                ),
            )
        return executeJsonRequest(endpoint, apiKey, body, ApiProtocol.GEMINI_NATIVE, license)
    }

    /**
     * Always uses the Gemini native protocol. The user parts are a Persian label followed by the
     * instruction, and then the text to rewrite, so the input comes last. buildGeminiGenerateBody
     * also places the same instruction as a system instruction, or as a merged header for Gemma.
     */
    suspend fun transformText(
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        text: String,
        provider: ApiProvider = ApiProvider.GEMINI,
        temperature: Double = 0.25,
        license: String? = null
    ): TranscriptionResult = withContext(Dispatchers.IO) {
        val endpoint = resolveGeminiEndpoint(baseUrl, model)
        val userText = "دستورالعمل تبدیل: $systemInstruction"
        val userParts = JSONArray()
            .put(JSONObject().put("text", userText))
            .put(JSONObject().put("text", text))
        val body = buildGeminiGenerateBody(model, systemInstruction, userParts, temperature)
        executeJsonRequest(endpoint, apiKey, body, ApiProtocol.GEMINI_NATIVE, license)
    }

    /**
     * parseErrorMessage supplies at most 160 characters of the server's message. 429 and 402
     * prefer the server text and fall back to a fixed Persian message. 400 and other codes append
     * the server text, while 401, 403 and 404 ignore it.
     */
    private fun formatHttpError(httpCode: Int, responseText: String): String {
        val apiError = parseErrorMessage(responseText)
        return when (httpCode) {
            429 -> if (apiError.isNotBlank()) apiError else "محدودیت تعداد درخواست API (429). کمی بعد تلاش کنید."
            400 -> "درخواست نامعتبر (400): $apiError"
            401, 403 -> "کلید API یا مجوز دسترسی نامعتبر است ($httpCode)."
            402 -> {
                if (apiError.isNotBlank()) apiError
                else "استفاده از قابلیت‌های هوشمند VKey نیازمند اشتراک فعال پلاس است. از بخش اشتراک در تنظیمات، پلاس را فعال کنید."
            }
            404 -> "مدل یا آدرس Endpoint یافت نشد (404). آدرس و نام مدل را بررسی کنید."
            else -> "خطای سرور ($httpCode): $apiError"
        }
    }

    /**
     * Exposes formatHttpError to other classes in the module without changing its behaviour.
     */
    internal fun formatHttpErrorPublic(httpCode: Int, responseText: String): String {
        return formatHttpError(httpCode, responseText)
    }

    private fun isNoSpeechOutput(text: String): Boolean {
        // Surrounding quotes, backticks, periods and spaces are stripped from both ends. For
        // example, "\"NO_SPEECH.\"" reduces to NO_SPEECH and matches, and an empty reply also
        // counts as no speech.
        val cleaned = text.trim().trim('"', '\'', '`', '.', ' ')
        return cleaned.isBlank() ||
            cleaned.contains("[NO_SPEECH]", ignoreCase = true) ||
            cleaned.equals("NO_SPEECH", ignoreCase = true) ||
            cleaned.contains("[NO SPEECH]", ignoreCase = true) ||
            cleaned.contains("<no_speech>", ignoreCase = true)
    }

    /**
     * Exposes the no-speech check so callers outside this object apply the same rules.
     */
    internal fun isNoSpeechPublic(rawText: String): Boolean {
        return isNoSpeechOutput(rawText)
    }

    /**
     * Prefers error.message. Because org.json's optString returns "" for a missing key, an error
     * object without a message yields "". A body that is not JSON, or one without an error object,
     * falls back to a top-level message or to the first 160 characters of the raw body.
     */
    private fun parseErrorMessage(responseText: String): String {
        return try {
            val json = JSONObject(responseText)
            val errorObj = json.optJSONObject("error")
            val errorMessage = errorObj?.optString("message")
            if (errorMessage != null) {
                errorMessage.take(160)
            } else {
                json.optString("message", "").ifBlank { responseText.take(160) }
            }
        } catch (_: Exception) {
            responseText.take(160)
        }
    }

    /**
     * Sends a GET to the models listing under the trimmed base URL, with 5-second timeouts. It
     * returns true only for a 2xx status, any exception gives false, and the key is always sent as
     * x-goog-api-key.
     */
    suspend fun checkApiReachable(apiKey: String, baseUrl: String, provider: ApiProvider = ApiProvider.GEMINI): Boolean =
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val normalizedBase = baseUrl.trim().trimEnd('/')
                connection = URL("$normalizedBase/models").openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 5000
                    setRequestProperty("x-goog-api-key", apiKey)
                }
                val code = connection.responseCode
                code in 200..299
            } catch (_: Exception) {
                false
            } finally {
                connection?.disconnect()
            }
        }

    /** Best-effort reachability probe (TCP connect to google.com:443). */
    suspend fun checkGoogleServerReachable(): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("google.com", 443), 5000)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Finishes an already-open live session and cleans the text it returns. On a transient
     * WebSocket error, the buffered full clip is sent once through runSingleGeminiAudioPass with
     * the same model and no catalog fallbacks. If that HTTP attempt also fails, the original
     * WebSocket error is returned.
     */
    suspend fun completeStreamedTranscription(
        session: LiveTranscribeWsClient.LiveStreamingSession,
        apiKey: String,
        model: String,
        baseUrl: String,
        systemInstruction: String,
        audio: ByteArray,
        provider: ApiProvider = ApiProvider.GEMINI,
        temperature: Double = 0.2,
        license: String? = null,
        skipTransform: Boolean = false,
    ): TranscriptionResult = withContext(Dispatchers.IO) {
        val effectiveModel = model.trim()
        val baseResult = when (val wsResult = LiveTranscribeWsClient.transcribeViaSession(session)) {
            is TranscriptionResult.Success -> {
                TranscriptionResult.Success(
                    text = AiModelCatalog.cleanHallucinatedText(wsResult.text),
                    requestedModel = effectiveModel,
                    effectiveModel = effectiveModel,
                )
            }
            is TranscriptionResult.Error -> {
                if (isFailoverEligible(wsResult)) {
                    val httpResult = runSingleGeminiAudioPass(
                        apiKey = apiKey,
                        model = effectiveModel,
                        baseUrl = baseUrl,
                        systemInstruction = systemInstruction,
                        audio = audio,
                        temperature = temperature,
                        license = license,
                        skipTransform = skipTransform,
                    )
                    // A successful HTTP fallback is labelled with a fixed reason so callers can
                    // tell it came from the HTTP retry and not from the stream.
                    if (httpResult is TranscriptionResult.Success) {
                        TranscriptionResult.Success(
                            text = httpResult.text,
                            requestedModel = effectiveModel,
                            effectiveModel = httpResult.effectiveModel,
                            failoverReason = "WebSocket — backup HTTP",
                        )
                    } else {
                        wsResult
                    }
                } else {
                    wsResult
                }
            }
        }
        // Results for the live model are returned after the single clean above. Other models,
        // unless skipTransform is set, get a second cleanHallucinatedText pass below.
        if (skipTransform || effectiveModel == "gemini-3.5-transcribe-live") {
            return@withContext baseResult
        }
        when (baseResult) {
            is TranscriptionResult.Success -> {
                val cleanText = AiModelCatalog.cleanHallucinatedText(baseResult.text)
                TranscriptionResult.Success(
                    text = cleanText,
                    requestedModel = baseResult.requestedModel,
                    effectiveModel = baseResult.effectiveModel,
                    failoverReason = baseResult.failoverReason,
                )
            }
            else -> baseResult
        }
    }

    /**
     * A base URL that already contains ":generateContent" is treated as a template, and {model} in
     * it is filled in. Otherwise, "base/v1beta" plus gemini-2.5-flash gives
     * "base/v1beta/models/gemini-2.5-flash:generateContent", and a bare "base" gains "/v1beta"
     * first.
     */
    fun resolveGeminiEndpoint(baseUrl: String, modelId: String): String {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        if (normalizedBase.contains(":generateContent", ignoreCase = true)) {
            return normalizedBase.replace("{model}", modelId)
        }
        return if (normalizedBase.endsWith("/v1beta") || normalizedBase.endsWith("/v1")) {
            "$normalizedBase/models/$modelId:generateContent"
        } else {
            "$normalizedBase/v1beta/models/$modelId:generateContent"
        }
    }

    fun resolveGeminiInteractionsEndpoint(baseUrl: String): String {
        // Any path from "/v1beta" onward is removed first, so "base/v1beta/models" becomes
        // "base/v1beta/interactions". A base ending in "/v1" keeps that version.
        val normalized = stripGeminiPath(baseUrl).trimEnd('/')
        return if (normalized.endsWith("/v1beta") || normalized.endsWith("/v1")) {
            "$normalized/interactions"
        } else {
            "$normalized/v1beta/interactions"
        }
    }

    fun resolveOpenAiChatEndpoint(baseUrl: String): String {
        var normalized = baseUrl.trim().trimEnd('/')
        // URLs that already end in a chat or responses endpoint are returned unchanged. For
        // example, "base/v1" becomes "base/v1/chat/completions", and "base" becomes
        // "base/v1/chat/completions".
        if (normalized.endsWith("/chat/completions", ignoreCase = true) ||
            normalized.endsWith("/responses", ignoreCase = true)
        ) {
            return normalized
        }
        normalized = when {
            normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/chat/completions"
            else -> "$normalized/v1/chat/completions"
        }
        return normalized
    }

    fun resolveOpenAiAudioEndpoint(baseUrl: String): String {
        var normalized = baseUrl.trim().trimEnd('/')
        if (normalized.endsWith("/audio/transcriptions", ignoreCase = true)) {
            return normalized
        }
        // Known endpoint suffixes are removed first, so a chat URL can be reused. For example,
        // "base/v1/chat/completions" becomes "base/v1/audio/transcriptions".
        normalized = stripOpenAiEndpointSuffix(normalized)
        normalized = when {
            normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/audio/transcriptions"
            else -> "$normalized/v1/audio/transcriptions"
        }
        return normalized
    }

    internal fun resolveFastThinkingConfig(modelId: String): JSONObject? {
        val param = resolveFastThinkingParam(modelId) ?: return null
        // Wraps the chosen parameter in a one-key JSON object, or returns null when the model has
        // no fast-thinking setting.
        return JSONObject().put(param.first, param.second)
    }

    internal fun resolveFastThinkingParam(modelId: String): Pair<String, Any>? {
        // Matching is a case-insensitive prefix test after trimming, and the first match wins.
        // Gemma ids return null before any Gemini check. For example, " Gemini-2.5-Flash-Lite"
        // matches "gemini-2.5-flash" and yields thinkingBudget 0, while unlisted ids return null.
        val id = modelId.trim().lowercase()
        return when {
            id.startsWith("gemma-") -> null
            id.startsWith("gemini-3.5-flash-lite") ||
                id.startsWith("gemini-3.1-flash-lite") ||
                id.startsWith("gemini-3.6-flash") ||
                id.startsWith("gemini-3-flash") -> "thinkingLevel" to "minimal"
            id.startsWith("gemini-3.8-flash") ||
                id.startsWith("gemini-4-hydrogen") -> "thinkingLevel" to "low"
            id.startsWith("gemini-2.5-flash") -> "thinkingBudget" to 0
            else -> null
        }
    }
}
