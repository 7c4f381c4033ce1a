/*
 * Streams 16 kHz PCM audio to a live transcription service over a hand-built WebSocket client and
 * turns the reply into a TranscriptionResult. connectAndSetup opens a TCP socket, wrapped in TLS
 * for wss, and performs the HTTP upgrade. It then starts a daemon reader thread that decodes
 * frames and passes JSON messages to handleServerMessage, sends the setup message, and waits for
 * setupComplete. The resulting WsTransport bundles the socket with the latches and atomic
 * references that the reader thread and the sending callers share. One-shot callers go through
 * executeSession, which slices a whole clip. Live callers use a LiveStreamingSession, which
 * buffers PCM until its background connect finishes. Both paths send audioStreamEnd and then let
 * awaitFinalTranscriptAndClose pick the best text and close the socket.
 */
package com.caldefen.keyboard

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no connection state of its own apart from the shared random source; each connection keeps
 * all of its state in its own WsTransport.
 */
object LiveTranscribeWsClient {

    /**
     * Supplies both the random Sec-WebSocket-Key in the handshake and the fresh 4-byte mask
     * written on every outgoing frame.
     */
    private val random = SecureRandom()

    /** Both Persian and English for mixed-language dictation. */
    private val DEFAULT_FA_EN_CODES = listOf("fa-IR", "en-US")

    /**
     * Build the best current preview string from the finalized and the interim segment.
     *
     * Interim text is often a cumulative resend that extends the finalized prefix, so the longer
     * cumulative line is preferred; without a prefix relationship the interim is appended to the
     * final.
     */
    fun buildLivePreview(finalText: String, interimText: String): String {
        // Trimming both sides first means a stray space does not break the prefix checks.
        // Examples: final "hello" with interim "hello world" gives "hello world"; final "hello
        // world" with interim "hello" gives "hello world"; final "hello" with interim "there"
        // gives "hello there".
        val f = finalText.trim()
        val i = interimText.trim()
        if (f.isEmpty()) return i
        if (i.isEmpty()) return f
        if (i == f) return f

        // Interim is a cumulative extension of the finalized segment → prefer the longer text.
        if (i.startsWith(f)) return i
        // Inverse: final is a cumulative superset; keep the fullest known so far.
        if (f.startsWith(i)) return f

        // No prefix relationship: keep the full final as the base and append the interim.
        return "$f $i"
    }

    /**
     * Blocks the calling thread for the whole exchange: up to 15 s to connect, 8 s for setup, the
     * upload, and up to 18 s of waiting for the transcript.
     */
    fun transcribePcmWav(
        apiKey: String,
        baseUrl: String,
        wavBytes: ByteArray,
        licenseHeader: String? = null,
        languageCodes: List<String> = DEFAULT_FA_EN_CODES,
    ): TranscriptionResult {
        return executeSession(
            apiKey, baseUrl, wavBytes, licenseHeader, isTestOnly = false, languageCodes
        )
    }

    /**
     * Returns at once, because startAsync runs the connect on its own thread. The caller feeds
     * audio through enqueuePcmChunk and later passes the session to transcribeViaSession, or calls
     * abort.
     */
    fun openStreamingSession(
        apiKey: String,
        baseUrl: String,
        licenseHeader: String? = null,
        languageCodes: List<String> = DEFAULT_FA_EN_CODES,
        onTranscriptUpdate: ((String) -> Unit)? = null,
    ): LiveStreamingSession {
        return LiveStreamingSession(
            apiKey, baseUrl, licenseHeader, languageCodes, onTranscriptUpdate
        ).apply { startAsync() }
    }

    /**
     * Ends a streaming session and returns its transcript. A session that was aborted or did not
     * connect within 6 s has none: that counts as the live service being unavailable.
     */
    fun transcribeViaSession(session: LiveStreamingSession): TranscriptionResult =
        session.finishAndAwaitTranscript() ?: TranscriptionResult.Error("سرویس Live Gemini در دسترس نیست (unavailable).")

    /**
     * Sends no audio: success means the upgrade and the setupComplete reply both arrived, after
     * which the transport is closed right away.
     */
    fun testConnection(
        apiKey: String,
        baseUrl: String,
        licenseHeader: String? = null,
    ): TranscriptionResult {
        return executeSession(apiKey, baseUrl, ByteArray(0), licenseHeader, isTestOnly = true)
    }

    private fun executeSession(
        apiKey: String,
        baseUrl: String,
        pcmWav: ByteArray,
        licenseHeader: String?,
        isTestOnly: Boolean,
        languageCodes: List<String> = DEFAULT_FA_EN_CODES,
    ): TranscriptionResult {
        // A Failed outcome is returned unchanged; connectAndSetup has already closed any socket it
        // opened on every failure path.
        val transport = when (val connected = connectAndSetup(apiKey, baseUrl, licenseHeader, languageCodes)) {
            is ConnectOutcome.Failed -> return connected.error
            is ConnectOutcome.Ready -> connected.transport
        }

        return try {
            if (isTestOnly) {
                // The test path closes here itself because it returns before the streaming and
                // awaiting steps, which are what normally close the transport.
                closeTransportQuietly(transport)
                return TranscriptionResult.Success(
                    "OK (WebSocket Live: gemini-3.5-transcribe-live)"
                )
            }
            // Skip a 44-byte WAV header and stream the PCM in 4 KB slices.
            var offset = if (pcmWav.hasRiffWavHeader()) 44 else 0
            val chunkBytes = 4096
            // Stops early once the reader thread has recorded a close or error, so no further
            // writes go to a dead connection.
            while (offset < pcmWav.size && transport.closedOrError.get() == null) {
                val len = minOf(chunkBytes, pcmWav.size - offset)
                sendPcmSlice(transport, pcmWav, offset, len)
                offset += len
            }
            // The end-of-audio marker is sent only while the connection is still healthy; either
            // way the wait below runs and collects whatever text arrived.
            if (transport.closedOrError.get() == null) {
                sendAudioStreamEnd(transport)
            }
            awaitFinalTranscriptAndClose(transport)
        } catch (e: Exception) {
            closeTransportQuietly(transport)
            TranscriptionResult.Error(
                "خطای اتصال Live WebSocket: ${e.localizedMessage ?: "نامشخص"}"
            )
        }
    }

    private fun awaitFinalTranscriptAndClose(transport: WsTransport): TranscriptionResult {
        // Hard upper bound of 18 s on the wait, measured from the moment the audio has been sent.
        val deadline = System.currentTimeMillis() + 18_000L

        while (System.currentTimeMillis() < deadline) {
            // Polls in 200 ms steps so the loop can also notice a recorded error and the idle rule
            // below. The reader thread also releases turnDone when it exits, so a dropped
            // connection ends the wait as well.
            if (transport.turnDone.await(200, TimeUnit.MILLISECONDS)) {
                // Give a late final a moment when only interim text has arrived.
                if (transport.latestFinal.get().isBlank() && transport.latestInterim.get().isNotBlank()) {
                    // A short grace period lets a final segment that trails the turn-complete
                    // message still be picked up.
                    Thread.sleep(250)
                }
                break
            }

            // A recorded close reason or error means no more text will come, so waiting longer has
            // no use.
            if (transport.closedOrError.get() != null) break

            val finalResult = transport.latestFinal.get()
            val lastAt = transport.lastTranscriptAt.get()
            // Idle rule: once a final segment exists and nothing new has come for 6 s, the turn
            // counts as done. Example: the last message arrives at 3 s, so the loop ends at about
            // 9 s instead of 18 s.
            if (finalResult.isNotBlank() && lastAt > 0 && System.currentTimeMillis() - lastAt >= 6_000) {
                break
            }
        }

        // Closing first stops the reader thread (joined for up to 350 ms), so the values read
        // below are unlikely to change underneath.
        closeTransportQuietly(transport)

        // Fallback order: the finalized transcript, then the last interim text, then any
        // model-turn text.
        val text = transport.latestFinal.get()
            .ifBlank { transport.latestInterim.get() }
            .ifBlank { transport.latestModelText.get() }
            .trim()

        // With no text at all, a recorded server close or error, with its numeric code, is more
        // useful than the generic no-speech message.
        if (text.isBlank()) {
            val closedMsg = transport.closedOrError.get()
            if (!closedMsg.isNullOrBlank()) {
                return TranscriptionResult.Error(
                    "خطای سرویس Live Gemini: $closedMsg",
                    httpCode = transport.closedErrorCode.get()
                )
            }
            return TranscriptionResult.Error("صدایی تشخیص داده نشد.")
        }
        // Text that AiApiClient.isNoSpeechPublic accepts is reported the same way as an empty
        // transcript.
        return if (AiApiClient.isNoSpeechPublic(text)) {
            TranscriptionResult.Error("صدایی تشخیص داده نشد.")
        } else {
            TranscriptionResult.Success(text)
        }
    }

    /**
     * Returns Ready only after the server has acknowledged setup. Every failure path closes the
     * socket it opened and returns Failed instead of throwing.
     */
    private fun connectAndSetup(
        apiKey: String,
        baseUrl: String,
        licenseHeader: String?,
        languageCodes: List<String> = DEFAULT_FA_EN_CODES,
        onTranscriptUpdate: ((String) -> Unit)? = null,
    ): ConnectOutcome {
        var socket: Socket? = null
        return try {
            // The resolved URL can carry the key as a query parameter, so both path and query are
            // kept for the request line.
            val wsUrl = resolveWebSocketUrl(baseUrl, apiKey)
            val uri = URI(wsUrl)
            val secure = uri.scheme.equals("wss", ignoreCase = true)
            val host = uri.host
                ?: return ConnectOutcome.Failed(
                    TranscriptionResult.Error("آدرس سرور WebSocket نامعتبر است.")
                )
            // A URL without an explicit port falls back to 443 for wss and 80 for ws.
            val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
            val path = buildString {
                append(uri.rawPath?.ifEmpty { "/" } ?: "/")
                val q = uri.rawQuery
                if (!q.isNullOrBlank()) {
                    append('?')
                    append(q)
                }
            }

            // 15 s connect timeout. The 45 s read timeout makes a silent server raise an exception
            // on the reader thread. tcpNoDelay stops the small JSON frames from being held back.
            val plain = Socket().apply {
                connect(InetSocketAddress(host, port), 15_000)
                tcpNoDelay = true
                soTimeout = 45_000
            }
            socket = if (secure) {
                val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
                // TLS is layered over the already connected socket. autoClose is true, so closing
                // the SSL socket also closes the plain one.
                factory.createSocket(plain, host, port, true).also { ssl ->
                    (ssl as SSLSocket).startHandshake()
                    // A raw SSLSocket does not check the host name by itself.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                        runCatching { ssl.close() }
                        throw SSLPeerUnverifiedException("Host name not verified: $host")
                    }
                }
            } else {
                plain
            }

            val input = BufferedInputStream(socket.getInputStream(), 16 * 1024)
            val output = socket.getOutputStream()

            // 16 random bytes, base64-encoded, as RFC 6455 requires for Sec-WebSocket-Key.
            val keyBytes = ByteArray(16).also { random.nextBytes(it) }
            val secKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP)
            // The port is left out of the Host header only when it is the default for the scheme,
            // e.g. host:8443 for wss but a bare host for 443.
            val hostHeader = if ((secure && port == 443) || (!secure && port == 80)) host else "$host:$port"
            val handshake = buildString {
                append("GET $path HTTP/1.1\r\n")
                append("Host: $hostHeader\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: $secKey\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                // The key is sent as a header on every connection, including proxy URLs that carry
                // no key in the query.
                append("x-goog-api-key: ${apiKey.trim()}\r\n")
                if (!licenseHeader.isNullOrBlank()) {
                    append("X-VKey-License: ${licenseHeader.trim()}\r\n")
                }
                append("\r\n")
            }
            // HTTP header bytes are written as ISO-8859-1 so each char maps to exactly one byte.
            output.write(handshake.toByteArray(Charsets.ISO_8859_1))
            output.flush()

            // The reader stops right after the blank line, so any frame bytes that follow stay in
            // the buffered input for readWsFrame.
            val response = readHttpHandshake(input)
            // The remaining-trial header is passed to the callback whatever the status code is,
            // including on a successful upgrade.
            response.headers["x-vkey-trial-remaining"]?.toIntOrNull()?.let {
                AiApiClient.onTrialRemainingUpdated?.invoke(it)
            }
            // A 402 response reports zero remaining trial even when the header is missing.
            if (response.statusCode == 402) {
                AiApiClient.onTrialRemainingUpdated?.invoke(0)
            }
            // Anything other than 101 Switching Protocols is a failure. Up to 4096 body bytes are
            // read only when Content-Length is present, to build the error text.
            if (response.statusCode != 101) {
                val detail = readFixedOrAvailable(input, response.headers["content-length"]?.toIntOrNull())
                runCatching { socket.close() }
                val msg = AiApiClient.formatHttpErrorPublic(response.statusCode, detail)
                return ConnectOutcome.Failed(
                    TranscriptionResult.Error(msg, httpCode = response.statusCode)
                )
            }

            // These objects are shared between the reader thread started below and whoever holds
            // the returned WsTransport.
            val setupReady = CountDownLatch(1)
            val turnDone = CountDownLatch(1)
            val closedOrError = AtomicReference<String?>(null)
            val closedErrorCode = AtomicReference<Int>(0)
            val latestFinal = AtomicReference("")
            val latestInterim = AtomicReference("")
            val latestModelText = AtomicReference("")
            val lastTranscriptAt = AtomicLong(0L)
            val stopRequested = AtomicBoolean(false)

            // Serialises writes, because the reader thread answers pings while callers send audio;
            // two interleaved frames would corrupt the stream.
            val writeLock = Any()
            val reader = Thread({
                try {
                    val assembling = ByteArrayOutputStream()
                    var pendingOpcode = -1
                    // The loop ends on a stop request, on end of stream (a null frame), on a close
                    // frame, or through an exception.
                    while (!stopRequested.get()) {
                        val frame = readWsFrame(input) ?: break
                        when (frame.opcode) {
                            // Ping is answered with a pong that echoes at most 125 bytes, the
                            // control-frame payload limit.
                            0x9 -> synchronized(writeLock) {
                                writeWsFrame(
                                    output,
                                    0xA,
                                    frame.payload.copyOf(minOf(frame.payload.size, 125)),
                                )
                            }
                            // A normal close (code 1000) yields an empty reason and is not
                            // recorded as an error; any other code becomes the close reason.
                            0x8 -> {
                                val reason = parseCloseReason(frame.payload)
                                if (reason.isNotBlank()) {
                                    closedOrError.compareAndSet(null, reason)
                                }
                                break
                            }
                            // Fragmented messages: the first fragment (FIN clear, text or binary
                            // opcode) resets the buffer, and continuations are appended. The final
                            // continuation completes the message. Unfragmented frames are decoded
                            // directly, and binary payloads are decoded as UTF-8 too.
                            0x1, 0x2, 0x0 -> {
                                val text = if (!frame.fin) {
                                    if (frame.opcode != 0x0) {
                                        pendingOpcode = frame.opcode
                                        assembling.reset()
                                    }
                                    assembling.write(frame.payload)
                                    // No message is handled until its final fragment has arrived.
                                    continue
                                } else if (frame.opcode == 0x0 && pendingOpcode != -1) {
                                    assembling.write(frame.payload)
                                    val full = assembling.toString("UTF-8")
                                    assembling.reset()
                                    pendingOpcode = -1
                                    full
                                } else {
                                    String(frame.payload, Charsets.UTF_8)
                                }
                                if (text.isNotBlank()) {
                                    handleServerMessage(
                                        text, setupReady, turnDone, closedOrError,
                                        closedErrorCode, latestFinal, latestInterim,
                                        latestModelText, lastTranscriptAt, onTranscriptUpdate
                                    )
                                }
                            }
                            else -> {}
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions after a stop request come from closing the socket and are
                    // ignored. A failure is recorded only when no transcript exists yet, so a late
                    // read timeout does not turn collected text into an error.
                    if (!stopRequested.get() && closedOrError.get() == null) {
                        val message = e.localizedMessage?.takeIf { it.isNotBlank() }
                        val hasTranscript = latestFinal.get().isNotBlank()
                            || latestInterim.get().isNotBlank()
                        if (message != null && !hasTranscript) {
                            closedOrError.compareAndSet(null, message)
                        }
                    }
                } finally {
                    // Releasing both latches on every exit wakes any thread still waiting for
                    // setup or for the turn to end.
                    setupReady.countDown()
                    turnDone.countDown()
                }
            }, "vkey-live-ws-reader").apply { isDaemon = true }
            // Started before the setup message is written, so the setupComplete reply is consumed
            // and setupReady can be released.
            reader.start()

            // The configured codes go into inputAudioTranscription; the default asks for both
            // Persian and English.
            val languageArray = JSONArray().apply {
                languageCodes.forEach(::put)
            }
            val setup = JSONObject().put(
                "setup",
                JSONObject()
                    .put("model", "models/gemini-3.5-transcribe-live")
                    .put(
                        "generationConfig",
                        JSONObject().put(
                            "responseModalities",
                            JSONArray().put("TEXT"),
                        ),
                    )
                    .put(
                        "inputAudioTranscription",
                        JSONObject()
                            .put("mode", "SMART")
                            .put("languageCodes", languageArray),
                    )
            )
            synchronized(writeLock) {
                writeTextFrame(output, setup.toString())
            }

            // The latch also opens on an error message or when the reader exits, so the recorded
            // error is checked before the timeout result.
            val gotSetup = setupReady.await(8, TimeUnit.SECONDS)
            val setupError = closedOrError.get()
            if (setupError != null) {
                stopRequested.set(true)
                runCatching { socket.close() }
                return ConnectOutcome.Failed(
                    TranscriptionResult.Error(
                        "خطای اتصال Live API: $setupError",
                        httpCode = closedErrorCode.get(),
                    )
                )
            }
            // No setupComplete within 8 s: the reader is told to stop and the socket is closed.
            if (!gotSetup) {
                stopRequested.set(true)
                runCatching { socket.close() }
                return ConnectOutcome.Failed(
                    TranscriptionResult.Error("پاسخ اولیه سرویس Live Gemini دریافت نشد (Timeout).")
                )
            }

            ConnectOutcome.Ready(
                WsTransport(
                    socket,
                    input,
                    output,
                    writeLock,
                    setupReady,
                    turnDone,
                    closedOrError,
                    closedErrorCode,
                    latestFinal,
                    latestInterim,
                    latestModelText,
                    lastTranscriptAt,
                    stopRequested,
                    reader,
                )
            )
        } catch (e: Exception) {
            // Covers DNS failures, connect timeouts, TLS errors and the hostname check; the socket
            // is closed if it was already assigned.
            socket?.let { runCatching { it.close() } }
            ConnectOutcome.Failed(
                TranscriptionResult.Error(
                    "خطای اتصال Live WebSocket: ${e.localizedMessage ?: "نامشخص"}"
                )
            )
        }
    }

    /**
     * The stop flag is set first so the reader treats the exception caused by closing as expected.
     * Then come the close frame, a join of up to 350 ms and the socket close. Each step swallows
     * its own failure, so calling this twice or on a broken transport is harmless.
     */
    private fun closeTransportQuietly(transport: WsTransport) {
        transport.stopRequested.set(true)
        sendNormalClose(transport.output, transport.writeLock)
        runCatching { transport.readerThread.join(350) }
        runCatching { transport.socket.close() }
    }

    private fun sendNormalClose(output: OutputStream, writeLock: Any) {
        runCatching {
            synchronized(writeLock) {
                // Close code 1000 (normal closure) as two big-endian bytes, 0x03E8.
                writeWsFrame(output, 0x8, byteArrayOf(0x03.toByte(), 0xE8.toByte()))
            }
        }
    }

    /**
     * Connects in the background and streams buffered PCM once the transport is ready.
     */
    class LiveStreamingSession(
        private val apiKey: String,
        private val baseUrl: String,
        private val licenseHeader: String?,
        private val languageCodes: List<String> = DEFAULT_FA_EN_CODES,
        private val onTranscriptUpdate: ((String) -> Unit)? = null,
    ) {
        /**
         * Released once the background connect has ended, whether it succeeded or failed.
         */
        private val connectDone = CountDownLatch(1)

        /**
         * Written by the connect thread and read by the callers' threads, hence volatile.
         */
        @Volatile
        private var transport: WsTransport? = null

        @Volatile
        private var startupError: TranscriptionResult.Error? = null

        private val aborted = AtomicBoolean(false)
        private val pendingPcmLock = Any()
        /**
         * Holds PCM that arrived before the transport was ready or below one slice. It is capped
         * at 4 MB by enqueuePcmChunk.
         */
        private val pendingPcm = ByteArrayOutputStream(16 * 1024)

        companion object {
            /** Starts the session's background connect; Java tasks (SessionOrSettingsTask kind 0) call this. */
            @JvmStatic
            fun runStartAsync(session: LiveStreamingSession) = session.startAsync()
        }

        /**
         * openStreamingSession already calls this. It spawns one daemon thread that runs
         * connectAndSetup and publishes either the transport or the startup error.
         */
        internal fun startAsync() {
            Thread({
                val outcome = connectAndSetup(
                    apiKey, baseUrl, licenseHeader, languageCodes, onTranscriptUpdate
                )
                when (outcome) {
                    is ConnectOutcome.Failed -> {
                        startupError = outcome.error
                        connectDone.countDown()
                    }
                    is ConnectOutcome.Ready -> {
                        // If abort ran while the connect was in progress, the new transport is
                        // closed instead of being published.
                        if (aborted.get()) {
                            closeTransportQuietly(outcome.transport)
                            connectDone.countDown()
                            return@Thread
                        }
                        // The transport is published before the latch opens, so
                        // finishAndAwaitTranscript sees it right after its await returns.
                        transport = outcome.transport
                        connectDone.countDown()
                        // A threshold of 1 drains everything buffered during the connect, however
                        // small.
                        flushBufferedPcm(minChunkBytes = 1)
                    }
                }
            }, "vkey-live-ws-connect").apply { isDaemon = true }.start()
        }

        /**
         * Stops the session, closes any open transport and drops buffered PCM.
         */
        fun abort() {
            // The flag is set first so that enqueue and flush calls racing with this one stop
            // sending.
            aborted.set(true)
            transport?.let { closeTransportQuietly(it) }
            transport = null
            synchronized(pendingPcmLock) { pendingPcm.reset() }
        }

        /** Buffers PCM until the transport is ready, then streams it in 4 KB slices. */
        fun enqueuePcmChunk(pcmBytes: ByteArray) {
            if (aborted.get() || pcmBytes.isEmpty()) return
            var shouldFlushNow = false
            synchronized(pendingPcmLock) {
                // Once 4 MB is buffered, each further chunk is dropped whole; nothing older is
                // evicted.
                if (pendingPcm.size() >= 4 * 1024 * 1024) return
                pendingPcm.write(pcmBytes)
                // Before the transport exists, data only accumulates. The flush runs outside
                // pendingPcmLock because it does network writes.
                if (transport != null && pendingPcm.size() >= 4096) {
                    shouldFlushNow = true
                }
            }
            if (shouldFlushNow) {
                flushBufferedPcm(minChunkBytes = 4096)
            }
        }

        /**
         * Waits for setup, streams the buffered PCM, ends the audio stream and awaits the transcript.
         */
        fun finishAndAwaitTranscript(): TranscriptionResult? {
            // A null result means the service counts as unavailable: the session was aborted, or
            // the connect did not finish within 6 s (which also aborts it).
            if (aborted.get()) return null
            if (!connectDone.await(6, TimeUnit.SECONDS)) {
                abort()
                return null
            }
            // No transport after the latch means the connect failed, so the recorded startup error
            // is returned.
            val t = transport ?: return startupError
            if (startupError != null) {
                abort()
                return startupError
            }
            // A threshold of 1 sends the tail that is smaller than one 4 KB slice.
            flushBufferedPcm(minChunkBytes = 1)
            // A failed write is recorded like a failed flush, so the wait below ends at once and
            // still closes the transport.
            runCatching { sendAudioStreamEnd(t) }
                .onFailure { t.closedOrError.compareAndSet(null, it.localizedMessage ?: "Stream write failed") }
            return awaitFinalTranscriptAndClose(t)
        }

        /**
         * Lets the caller detect a failed connect or a broken stream without blocking, before
         * finishing the session.
         */
        val hasFailedEarly: Boolean
            get() = startupError != null || transport?.closedOrError?.get() != null

        @Synchronized // one flush at a time, so the stream end never overtakes slices still being sent
        private fun flushBufferedPcm(minChunkBytes: Int) {
            // With no transport yet the data simply stays buffered; the post-connect flush in
            // startAsync picks it up.
            val t = transport ?: return
            if (aborted.get() || t.closedOrError.get() != null) return
            val chunk: ByteArray? = synchronized(pendingPcmLock) {
                // The threshold is 4096 on the enqueue path, to avoid tiny frames, and 1 on the
                // draining paths. Example: 6,000 buffered bytes go out as slices of 4,096 and
                // 1,904.
                if (pendingPcm.size() < minChunkBytes) return
                pendingPcm.toByteArray().also { pendingPcm.reset() }
            }
            if (chunk == null || chunk.isEmpty()) return
            try {
                var offset = 0
                val maxFrame = 4096
                // Stops mid-chunk on abort or error; bytes not yet sent are lost, because the
                // buffer was already reset.
                while (offset < chunk.size && !aborted.get() && t.closedOrError.get() == null) {
                    val len = minOf(maxFrame, chunk.size - offset)
                    sendPcmSlice(t, chunk, offset, len)
                    offset += len
                }
            } catch (e: Throwable) {
                // Recording the failure makes the later wait end at once instead of running to its
                // deadline.
                t.closedOrError.compareAndSet(null, e.localizedMessage ?: "Stream write failed")
            }
        }
    }

    /**
     * The result of connectAndSetup: either a ready transport or the error to hand back to the
     * caller.
     */
    sealed class ConnectOutcome {
        data class Ready(val transport: WsTransport) : ConnectOutcome()
        data class Failed(val error: TranscriptionResult.Error) : ConnectOutcome()
    }

    /**
     * Carries one connection's socket, streams, lock and shared state. connectAndSetup always
     * passes its own shared objects rather than relying on the defaults.
     */
    class WsTransport(
        val socket: Socket,
        val input: BufferedInputStream,
        val output: OutputStream,
        val writeLock: Any = Any(),
        val setupReady: CountDownLatch = CountDownLatch(1),
        val turnDone: CountDownLatch = CountDownLatch(1),
        val closedOrError: AtomicReference<String?> = AtomicReference(null),
        val closedErrorCode: AtomicReference<Int> = AtomicReference(0),
        val latestFinal: AtomicReference<String> = AtomicReference(""),
        val latestInterim: AtomicReference<String> = AtomicReference(""),
        val latestModelText: AtomicReference<String> = AtomicReference(""),
        val lastTranscriptAt: AtomicLong = AtomicLong(0L),
        val stopRequested: AtomicBoolean = AtomicBoolean(false),
        val readerThread: Thread,
    )

    /**
     * Examples: an empty payload or a 1-byte payload gives "", because code 1000 is assumed; code
     * 1000 gives ""; code 1011 with text "Internal" gives "Internal (1011)"; code 1011 with no
     * text gives "WebSocket closed (1011)".
     */
    private fun parseCloseReason(payload: ByteArray): String {
        if (payload.isEmpty()) return ""
        val code = if (payload.size >= 2) {
            ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        } else {
            1000
        }
        val rest = if (payload.size > 2) {
            String(payload, 2, payload.size - 2, Charsets.UTF_8).trim()
        } else {
            ""
        }
        if (code == 1000) return ""
        return if (rest.isNotBlank()) "$rest ($code)" else "WebSocket closed ($code)"
    }

    /**
     * Runs on the reader thread, so onTranscriptUpdate is invoked on that thread too. It can
     * handle several parts of a single message in order: setup, error, final, interim, model text,
     * turn end.
     */
    private fun handleServerMessage(
        raw: String,
        setupReady: CountDownLatch,
        turnDone: CountDownLatch,
        closedOrError: AtomicReference<String?>,
        closedErrorCode: AtomicReference<Int>,
        latestFinal: AtomicReference<String>,
        latestInterim: AtomicReference<String>,
        latestModelText: AtomicReference<String>,
        lastTranscriptAt: AtomicLong,
        onTranscriptUpdate: ((String) -> Unit)? = null,
    ) {
        // Payloads that are not JSON are ignored.
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (msg.has("setupComplete")) {
            setupReady.countDown()
        }
        // The first error wins. Releasing both latches ends the setup wait and the transcript wait
        // alike. The raw message, cut to 180 chars, is used when there is no message text.
        msg.optJSONObject("error")?.let { err ->
            val text = err.optString("message").ifBlank { raw.take(180) }
            val code = err.optInt("code", 0)
            if (code != 0) closedErrorCode.compareAndSet(0, code)
            closedOrError.compareAndSet(null, text)
            setupReady.countDown()
            turnDone.countDown()
            return
        }
        // Only serverContent messages carry transcript data; anything else stops here.
        val serverContent = msg.optJSONObject("serverContent") ?: return

        // Finalized segment for the current thought group.
        serverContent.optJSONObject("inputTranscription")?.let { t ->
            val text = t.optString("text", "").takeIf { it.isNotBlank() }
            if (text != null) {
                val previous = latestFinal.get()
                // Examples: "good" then "good morning" gives "good morning"; "good morning" then
                // "good" keeps "good morning"; "good morning" then "everyone" gives "good morning
                // everyone".
                val merged = when {
                    previous.isBlank() || text.startsWith(previous) -> text
                    previous.startsWith(text) -> previous
                    else -> "$previous $text"
                }
                latestFinal.set(merged)
                latestInterim.set("")  // clear stale interim once final absorbs it
                lastTranscriptAt.set(System.currentTimeMillis())
                // Fire immediate live update for the absorbed final
                val preview = buildLivePreview(merged, "")
                if (preview.isNotBlank()) {
                    onTranscriptUpdate?.invoke(preview)
                }
            }
        }
        // Interim / in-progress segment.
        serverContent.optJSONObject("interimInputTranscription")?.let { t ->
            val text = t.optString("text", "").takeIf { it.isNotBlank() }
            if (text != null) {
                // Interim text replaces the previous interim rather than merging with it; the
                // preview combines it with the finalized text.
                latestInterim.set(text)
                lastTranscriptAt.set(System.currentTimeMillis())
                val preview = buildLivePreview(latestFinal.get(), text)
                if (preview.isNotBlank()) {
                    onTranscriptUpdate?.invoke(preview)
                }
            }
        }
        // Non-thought text parts are joined and replace the earlier model text, which is only the
        // last fallback for the transcript.
        serverContent.optJSONObject("modelTurn")?.optJSONArray("parts")?.let { parts ->
            val sb = StringBuilder()
            for (i in 0 until parts.length()) {
                val part = parts.optJSONObject(i) ?: continue
                if (part.optBoolean("thought", false)) continue
                part.optString("text", "").takeIf { it.isNotEmpty() }?.let { sb.append(it) }
            }
            if (sb.isNotEmpty()) {
                latestModelText.set(sb.toString())
                lastTranscriptAt.set(System.currentTimeMillis())
            }
        }
        // Either flag ends the turn and releases the awaiting caller.
        val done = serverContent.optBoolean("turnComplete", false) ||
            serverContent.optBoolean("generationComplete", false)
        if (done) {
            turnDone.countDown()
        }
    }

    /**
     * Each slice becomes one JSON text frame holding base64 audio. A 4,096-byte slice becomes
     * 5,464 base64 chars, so the frame uses the 16-bit length form.
     */
    private fun sendPcmSlice(
        transport: WsTransport,
        pcm: ByteArray,
        offset: Int,
        length: Int,
    ) {
        val b64 = Base64.encodeToString(pcm, offset, length, Base64.NO_WRAP)
        val msg = JSONObject().put(
            "realtimeInput",
            JSONObject().put(
                "audio",
                JSONObject()
                    .put("data", b64)
                    .put("mimeType", "audio/pcm;rate=16000"),
            ),
        )
        synchronized(transport.writeLock) {
            writeTextFrame(transport.output, msg.toString())
        }
    }

    /**
     * Tells the server that no more audio will follow, which prompts it to finish the turn.
     */
    private fun sendAudioStreamEnd(transport: WsTransport) {
        val msg = JSONObject().put(
            "realtimeInput",
            JSONObject().put("audioStreamEnd", true),
        )
        synchronized(transport.writeLock) {
            writeTextFrame(transport.output, msg.toString())
        }
    }

    /**
     * A base containing /gemini-proxy becomes its origin with /gemini-ws appended, and the key
     * travels only in the header. Otherwise anything from /v1beta on is cut off, the scheme is
     * mapped, and the BidiGenerateContent path is appended with the URL-encoded key.
     */
    fun resolveWebSocketUrl(baseUrl: String, apiKey: String): String {
        var trimmed = baseUrl.trim().trimEnd('/')
        val proxyMarker = "/gemini-proxy"
        val proxyIdx = trimmed.indexOf(proxyMarker, ignoreCase = true)
        if (proxyIdx >= 0) {
            val origin = trimmed.substring(0, proxyIdx).toWsScheme()
            return "$origin/gemini-ws"
        }
        val versionIdx = trimmed.indexOf("/v1beta", ignoreCase = true)
        if (versionIdx > 0) {
            trimmed = trimmed.substring(0, versionIdx)
        }
        val wsBase = trimmed.toWsScheme()
        val key = URLEncoder.encode(apiKey.trim(), "UTF-8")
        return "$wsBase/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=$key"
    }

    /**
     * https maps to wss and http to ws; an existing ws scheme is kept, and a bare host gets wss.
     */
    private fun String.toWsScheme(): String = when {
        startsWith("https://", ignoreCase = true) -> "wss://${substring(8)}"
        startsWith("http://", ignoreCase = true) -> "ws://${substring(7)}"
        startsWith("wss://", ignoreCase = true) || startsWith("ws://", ignoreCase = true) -> this
        else -> "wss://$this"
    }

    /**
     * Only the "RIFF" tag is checked, and only on inputs longer than 44 bytes, so a header-only
     * file is streamed as raw bytes.
     */
    private fun ByteArray.hasRiffWavHeader(): Boolean {
        return size > 44 &&
            this[0] == 'R'.code.toByte() &&
            this[1] == 'I'.code.toByte() &&
            this[2] == 'F'.code.toByte() &&
            this[3] == 'F'.code.toByte()
    }

    data class HandshakeResponse(
        val statusCode: Int,
        val headers: Map<String, String>,
    )

    /**
     * Reads byte by byte so nothing past the header block is consumed. The states track CR, CRLF
     * and CRLFCR, and an LF in state 3 ends the block. The block is capped at 16 KB.
     */
    private fun readHttpHandshake(input: InputStream): HandshakeResponse {
        val headerBytes = ByteArrayOutputStream()
        var state = 0
        val maxHeader = 16 * 1024
        while (headerBytes.size() < maxHeader) {
            val b = input.read()
            if (b == -1) break
            headerBytes.write(b)
            state = when (state) {
                0 -> if (b == '\r'.code) 1 else 0
                1 -> when (b) {
                    '\n'.code -> 2
                    '\r'.code -> 1
                    else -> 0
                }
                2 -> if (b == '\r'.code) 3 else 0
                3 -> if (b == '\n'.code) break else if (b == '\r'.code) 1 else 0
                else -> 0
            }
        }
        val text = headerBytes.toString("ISO-8859-1")
        val lines = text.split("\r\n")
        val statusLine = lines.firstOrNull().orEmpty()
        /**
         * A missing or unparseable status code becomes 502, so it fails the 101 check.
         */
        val statusCode = statusLine.split(" ").getOrNull(1)?.toIntOrNull() ?: 502
        val headers = mutableMapOf<String, String>()
        lines.drop(1).forEach { line ->
            val idx = line.indexOf(':')
            if (idx > 0) {
                // Header names are lowercased for lookup; if a name repeats, the last value wins.
                headers[line.substring(0, idx).trim().lowercase()] =
                    line.substring(idx + 1).trim()
            }
        }
        return HandshakeResponse(statusCode, headers)
    }

    /**
     * Reads exactly min(Content-Length, 4096) bytes. It blocks until they arrive, and end of
     * stream or a timeout yields "". A null or non-positive length also yields "".
     */
    private fun readFixedOrAvailable(input: InputStream, maxBytes: Int?): String {
        if (maxBytes == null) return ""
        return try {
            if (maxBytes <= 0) return ""
            val buf = ByteArray(minOf(maxBytes, 4096))
            readFully(input, buf, 0, buf.size)
            String(buf, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * One decoded frame; its payload is already unmasked.
     */
    data class WsFrame(val fin: Boolean, val opcode: Int, val payload: ByteArray)

    /**
     * Returns null only when the stream ends before a frame starts; an end of stream inside a
     * frame throws from readFully. The length uses 7 bits, or a 16-bit field after 126, or a
     * 64-bit field after 127.
     */
    private fun readWsFrame(input: InputStream): WsFrame? {
        val b0 = input.read()
        if (b0 == -1) return null
        val b1 = input.read()
        if (b1 == -1) return null
        val fin = (b0 and 0x80) != 0
        val opcode = b0 and 0x0F
        val masked = (b1 and 0x80) != 0
        var length = (b1 and 0x7F).toLong()
        if (length == 126L) {
            val ext = ByteArray(2)
            readFully(input, ext, 0, 2)
            // Example: extension bytes 0x01 0x00 give a length of 256.
            length = ((ext[0].toInt() and 0xFF) shl 8 or (ext[1].toInt() and 0xFF)).toLong()
        } else if (length == 127L) {
            val ext = ByteArray(8)
            readFully(input, ext, 0, 8)
            length = ByteBuffer.wrap(ext).long
        }
        /**
         * Frames over 4 MB are rejected, as are 64-bit lengths with the top bit set, which read as
         * negative.
         */
        if (length < 0 || length > 4 * 1024 * 1024) {
            throw IllegalStateException("WebSocket frame too large: $length")
        }
        val mask = if (masked) {
            ByteArray(4).also { readFully(input, it, 0, 4) }
        } else {
            null
        }
        val payload = ByteArray(length.toInt())
        val len = payload.size
        if (len > 0) {
            readFully(input, payload, 0, len)
            // Server frames are normally unmasked, but a masked frame is still decoded with its
            // 4-byte key.
            if (mask != null) {
                for (i in payload.indices) {
                    payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                }
            }
        }
        return WsFrame(fin, opcode, payload)
    }

    /**
     * Text payloads are sent as UTF-8.
     */
    private fun writeTextFrame(output: OutputStream, text: String) {
        writeWsFrame(output, 0x1, text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Writes one unfragmented frame with FIN set, masked as client frames must be, then flushes.
     * It does no locking itself, so callers hold writeLock. Example: a 5,464-byte payload gets
     * marker 126 and the length bytes 0x15 0x58.
     */
    private fun writeWsFrame(output: OutputStream, opcode: Int, payload: ByteArray) {
        val frame = ByteArrayOutputStream(14)
        frame.write(0x80 or (opcode and 0x0F))
        val len = payload.size
        when {
            len < 126 -> frame.write(0x80 or len)
            len <= 65535 -> {
                frame.write(0x80 or 126)
                frame.write((len ushr 8) and 0xFF)
                frame.write(len and 0xFF)
            }
            else -> {
                frame.write(0x80 or 127)
                frame.write(ByteBuffer.allocate(8).putLong(len.toLong()).array())
            }
        }
        val mask = ByteArray(4).also { random.nextBytes(it) }
        frame.write(mask)
        output.write(frame.toByteArray())
        // Each payload byte is XORed with the mask byte at the same index modulo 4.
        val masked = ByteArray(len) { i -> (payload[i].toInt() xor mask[i % 4].toInt()).toByte() }
        output.write(masked)
        output.flush()
    }

    /**
     * A single read may return fewer bytes than asked for, so it loops until the range is full; an
     * early end of stream throws EOFException.
     */
    private fun readFully(input: InputStream, buffer: ByteArray, offset: Int, length: Int) {
        var read = 0
        while (read < length) {
            val n = input.read(buffer, offset + read, length - read)
            if (n < 0) {
                throw EOFException("Unexpected EOF reading WebSocket frame")
            }
            read += n
        }
    }
}
