package com.caldefen.keyboard

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.math.sin

/** The keyboard service as Android starts it, on a field, for the voice and AI tests (Persian, the default). */
internal fun voiceKeyboard(field: EditText): VKeyKeyboardService = KeyboardDriver(field, persian = true).service

/** Runs the main looper until [done] holds (the AI calls run on real threads). */
internal fun settleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
}

/**
 * The test's own AI server on 127.0.0.1 (Gemini protocol): [reply] answers each request from its
 * path with a status and a body; the requests are kept.
 */
internal class LocalAiServer(val reply: (path: String) -> Pair<Int, String>) {
    val requests = mutableListOf<Pair<String, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(requests) { requests += ex.requestURI.path to JSONObject(body) }
            val (code, text) = reply(ex.requestURI.path)
            val bytes = text.toByteArray()
            ex.responseHeaders.add("X-VKey-Trial-Remaining", "7")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        val app = RuntimeEnvironment.getApplication()
        LicenseManager(app).updateProxyServerUrl("http://127.0.0.1:${server.address.port}/vkey-api/gemini-proxy")
        PrefsManager(app).setApiKey("test-key")
    }

    fun stop() = server.stop(0)

    companion object {
        fun text(t: String) = 200 to JSONObject().put("candidates", org.json.JSONArray().put(JSONObject().put("content",
            JSONObject().put("parts", org.json.JSONArray().put(JSONObject().put("text", t)))))).toString()
        fun systemText(req: JSONObject): String = req.getJSONObject("system_instruction").getJSONArray("parts").getJSONObject(0).getString("text")
    }
}

/** Voice typing in every mode, behind the licence gate where the code puts it. */
@RunWith(RobolectricTestRunner::class)
class VoiceTypingTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: LocalAiServer? = null

    @After fun tearDown() { server?.stop(); ShadowAudioRecord.clearSource() }

    /** The microphone: a tone (or silence) at 16 kHz, 20 ms per read as a device gives it. */
    private fun microphone(amplitude: Double) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val n = minOf(sizeInBytes, 640)
            for (i in 0 until n / 2) {
                val s = (amplitude * sin(i * 0.2)).toInt()
                audioData[offsetInBytes + 2 * i] = s.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
            }
            // A device's read is not ended by an interrupt.
            runCatching { Thread.sleep(20) }
            return n
        }
    })

    private fun record(service: VKeyKeyboardService, amplitude: Double) {
        microphone(amplitude)
        service.startVoiceRecording(service.prefs.getVoiceMode())
        assertTrue(service.audioRecorder.isRecording)
        Thread.sleep(700)
        service.micButton!!.performClick()
    }

    @Test
    fun liveCommitsTheRecognizersFinalText() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "org.example"; name = "Recognizer" } })
        PrefsManager(app).setVoiceMode(AiVoiceMode.LIVE)
        val field = EditText(app).apply { setText("hi") ; setSelection(2) }
        val service = voiceKeyboard(field)
        service.micButton!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("سلام")) })
        assertEquals("… سلام", service.statusLabel!!.text.toString())
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("سلام دنیا")) })
        assertEquals("hi سلام دنیا", field.text.toString())

        // No match: the controller waits on a silent microphone. A new start then keeps listening.
        microphone(0.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        Thread.sleep(100)
        val controller = service.voice.liveSpeech!!
        assertTrue(controller.start())
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.isListening)
        controller.stop(false)
    }

    @Test
    fun aLiveSessionWhoseConnectionDropsEndsWithAnError() {
        // A server that accepts the session, answers its setup, then drops the connection (a reset).
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            listener.accept().use { s ->
                val input = s.getInputStream()
                var matched = 0
                while (matched < 4) matched = if (input.read() == "\r\n\r\n"[matched].code) matched + 1 else 0
                val setupComplete = "{\"setupComplete\":{}}".toByteArray()
                s.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\n\r\n".toByteArray() + byteArrayOf(0x81.toByte(), setupComplete.size.toByte()) + setupComplete)
                input.read()
                Thread.sleep(300)
                s.setSoLinger(true, 0)
            }
        }.start()
        val session = LiveTranscribeWsClient.openStreamingSession("test-key", "http://127.0.0.1:${listener.localPort}")
        settleUntil { session.hasFailedEarly }
        assertTrue(LiveTranscribeWsClient.transcribeViaSession(session) is TranscriptionResult.Error)
        listener.close()
    }

    @Test
    fun aClipWithAnOddTrailingByteIsStillEncoded() {
        // Robolectric's codec passes the samples through, so the result is the WAV itself, but it comes.
        val wav = "RIFF".toByteArray() + ByteArray(40) + ByteArray(32_001) { (it % 50).toByte() }
        var mime: String? = null
        Thread { mime = AudioCompressor.INSTANCE.compressWavToM4aIfSmaller(wav).second }.apply { isDaemon = true; start() }.join(30_000)
        assertEquals("audio/wav", mime)
    }

    @Test
    fun aLockedModeOnTheFreePlanRecordsNothingAndSaysWhy() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        PrefsManager(app).setVoiceMode(AiVoiceMode.FORMAL)
        val service = voiceKeyboard(EditText(app))
        service.micButton!!.performClick()
        assertFalse(service.audioRecorder.isRecording)
        assertTrue(service.voiceStore.getAll().isEmpty())
        assertTrue(service.statusLabel!!.text.toString(), service.statusLabel!!.text.contains(PlanTier.PLUS_PROXY.titleFa))
        // The mode picker refuses it the same way; Live stays free.
        service.onAiVoiceModeClick(AiVoiceMode.BULLETS)
        assertEquals(AiVoiceMode.FORMAL, service.prefs.getVoiceMode())
        service.onAiVoiceModeClick(AiVoiceMode.LIVE)
        assertEquals(AiVoiceMode.LIVE, service.prefs.getVoiceMode())
    }

    @Test
    fun behindTheGateASilentClipIsRefusedAndASpokenOneIsTranscribedCommittedAndStored() {
        server = LocalAiServer { LocalAiServer.text("سلام از سرور") }
        val field = EditText(app)
        val service = voiceKeyboard(field)
        record(service, 0.0)
        assertEquals("صدایی تشخیص داده نشد.", service.statusLabel!!.text.toString())
        assertTrue(service.voiceStore.getAll().isEmpty())

        record(service, 6000.0)
        settleUntil { field.text.isNotEmpty() }
        assertEquals("سلام از سرور", field.text.toString())
        val (path, req) = server!!.requests.single()
        assertTrue(path, path.endsWith("/gemini-proxy/v1beta/models/gemini-3.5-flash-lite:generateContent"))
        assertEquals(service.prefs.resolvePrompt(AiVoiceMode.STANDARD), LocalAiServer.systemText(req))
        val entry = service.voiceStore.getAll().single()
        assertEquals(VoiceRecordStatus.DONE, entry.status)
        assertEquals("سلام از سرور", entry.transcript)
    }

    @Test
    fun behindTheGateLivePlusStreamsThePreviewThenCommitsTheTransformedTranscript() {
        // The stand-in of stubs/ (its live WebSocket and generateContent routes), on a free port.
        val java = java.io.File(System.getProperty("java.home"), "bin/java").path
        val stub = ProcessBuilder(java, "stubs/StubServer.java", "0", "stubs/app-config.json").redirectErrorStream(true).start()
        try {
            val port = stub.inputStream.bufferedReader().readLine().substringAfterLast(':')
            LicenseManager(app).updateProxyServerUrl("http://127.0.0.1:$port")
            PrefsManager(app).setApiKey("test-key")
            PrefsManager(app).setVoiceMode(AiVoiceMode.LIVE_PLUS)
            val field = EditText(app)
            val service = voiceKeyboard(field)
            microphone(6000.0)
            service.startVoiceRecording(AiVoiceMode.LIVE_PLUS)
            settleUntil { service.statusLabel!!.text.startsWith("… audio") }
            assertTrue(service.statusLabel!!.text.toString(), service.statusLabel!!.text.startsWith("… audio"))
            Thread.sleep(500)
            service.micButton!!.performClick()
            settleUntil { field.text.isNotEmpty() }
            assertTrue(field.text.toString() + " / " + service.statusLabel!!.text, field.text.startsWith("audio "))
            assertEquals(VoiceRecordStatus.DONE, service.voiceStore.getAll().single().status)
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun aQuotaErrorOfTheFirstModelFailsOverAndTheMessageNamesTheNewModel() {
        server = LocalAiServer { path ->
            if ("gemini-3.5-flash-lite" in path) 429 to """{"error":{"message":"quota exceeded"}}""" else LocalAiServer.text("ok")
        }
        val field = EditText(app)
        val service = voiceKeyboard(field)
        record(service, 6000.0)
        settleUntil { field.text.isNotEmpty() }
        assertEquals("ok", field.text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("gemini-3.1-flash-lite"))
        assertEquals("gemini-3.1-flash-lite", service.prefs.getModelId())
    }
}
