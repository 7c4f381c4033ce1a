/*
 * Runs the licence, remote config and AI clients against a local HTTP server, started once for the
 * class from stubs/StubServer.java in a child JVM. The server's first output line gives its port.
 * The rest of its output goes into log, which tests search to see whether a route was called. The
 * server reads a JSON config file that a test rewrites before syncing remote config. Audio comes
 * from halfScaleWav, and HEARD is the text the transcription tests expect back for it.
 */
package com.caldefen.keyboard

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The licence, config and AI clients against the stand-in in stubs/, started on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OutsideServersTest {

    companion object {
        private lateinit var server: Process
        /**
         * Synchronized, because the reader thread appends while test threads read.
         */
        private val log = java.util.Collections.synchronizedList(mutableListOf<String>())
        /**
         * A temp file whose path is given to the server as its config. stopStub deletes it.
         */
        private val config = File.createTempFile("stub-app-config", ".json")
        private var base = ""

        @JvmStatic
        @BeforeClass
        fun startStub() {
            config.writeText("{}")
            // Uses the running JVM's own java binary, which can launch a single source file
            // directly.
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Port 0 lets the system pick a free port. Merging stderr makes a start failure
            // readable from the same first line.
            server = ProcessBuilder(java, "stubs/StubServer.java", "0", config.path)
                .redirectErrorStream(true).start()
            val out = server.inputStream.bufferedReader()
            val first = out.readLine().orEmpty()
            // Fails the class setup when the first line is anything else, such as a compile error.
            check(first.startsWith("StubServer listening")) { "stub did not start: $first" }
            // The port is the text after the last colon of the first line.
            base = "http://127.0.0.1:" + first.substringAfterLast(':')
            // A daemon thread drains the remaining output, so the child never stalls on a full
            // pipe and the test JVM can exit without joining it.
            Thread { out.lineSequence().forEach { log.add(it) } }.apply { isDaemon = true }.start()
        }

        @JvmStatic
        @AfterClass
        fun stopStub() {
            server.destroy()
            config.delete()
        }

        /** 0.5 s of 16 kHz mono PCM16 at half scale, as a 44-byte-header WAV. */
        fun halfScaleWav(): ByteArray {
            // 0.5 s at 16000 Hz is 8000 samples, or 16000 data bytes.
            val samples = 8000
            val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            // RIFF size is 36 plus the data bytes, 16036. Then come fmt length 16, format 1, one
            // channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2 and 16 bits.
            buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            // A 440 Hz sine with amplitude 16383.5, about half of the 32767 maximum, matching the
            // peak in HEARD.
            for (i in 0 until samples) buf.putShort((16383.5 * sin(2 * PI * 440 * i / 16000)).toInt().toShort())
            return buf.array()
        }

        const val HEARD = "audio 0.50 s, peak 0.500"
    }

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Points both the licence URL and the proxy URL at the local server's base.
     */
    private fun licenseManager() = LicenseManager(context).apply {
        setLicenseServerUrl("$base/vkey-api")
        updateProxyServerUrl("$base/vkey-api/gemini-proxy")
    }

    private fun text(result: TranscriptionResult): String = when (result) {
        is TranscriptionResult.Success -> result.text
        is TranscriptionResult.Error -> "Error: " + result.message
    }

    @Test
    fun licenceCodeIsRefusedAndTierStaysFree() = runBlocking {
        val lm = licenseManager()
        // A blank code is refused locally; the log shows no verify request.
        val empty = lm.verifyAndActivate("   ") as LicenseCheckResult.Invalid
        assertEquals("لطفاً کد لایسنس را وارد کنید.", empty.message)
        assertFalse(log.any { it.contains("/v1/license/verify") })

        // The server refuses the code. The tier stays FREE and no licence key is stored.
        val refused = lm.verifyAndActivate("VK-1234-5678") as LicenseCheckResult.Invalid
        assertTrue(refused.message, refused.message.contains("accepts no licence code"))
        assertEquals(PlanTier.FREE, lm.getActiveTier())
        assertEquals("", lm.getLicenseKey())
    }

    @Test
    fun remoteConfigRequiresUpdateAndBlanksScriptUrl() = runBlocking {
        config.writeText(
            """{"min_supported_version_code":9,"update_message":"Please update","update_url":"https://example.org/u",
               "announcement":{"active":true,"id":"a1","title":"T","message":"Hello","url":"javascript:alert(1)"}}"""
        )
        val rc = RemoteConfigManager(context)
        // force = true makes the sync run now. With min_supported_version_code 9 in the config, an
        // update is required, and the announcement's javascript: URL comes back empty.
        assertTrue(rc.syncIfDue(licenseManager(), isInternetUp = true, force = true))
        assertTrue(rc.isUpdateRequired())
        assertEquals("Please update", rc.getUpdateMessage())
        assertTrue(rc.hasActiveAnnouncement)
        assertEquals("", rc.getAnnouncementUrl())
    }

    @Test
    fun aiRoutesReturnWhatTheServerComputed() = runBlocking {
        val wav = halfScaleWav()
        // An all-black 123×45 JPEG encoded in memory. The expected reply names those dimensions.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(123, 45, BufferedImage.TYPE_INT_RGB), "jpg", it) }
            .toByteArray()
        val model = "gemini-3.5-flash-lite"
        // Gemini-native generateContent
        assertEquals("سلام دنیا", text(AiApiClient.transformText("k", model, base, "fix", "سلام دنیا")))
        assertEquals(HEARD, text(AiApiClient.transcribeAudio("k", model, base, "transcribe", wav)))
        assertEquals("image 123x45", text(AiApiClient.extractTextFromImage("k", model, base, jpeg)))
        // a missing key header is refused
        assertEquals("کلید API یا مجوز دسترسی نامعتبر است (401).", (AiApiClient.transformText("", model, base, "fix", "x") as TranscriptionResult.Error).message)
        // OpenAI-compatible: multipart transcription, vision chat, text chat
        val openAi = ApiProvider.OPENAI
        val audioModel = "gpt-4o-audio-preview"
        assertEquals(HEARD, text(AiApiClient.transcribeAudio("k", audioModel, base, "transcribe", wav, openAi)))
        assertEquals("image 123x45", text(AiApiClient.extractTextFromImage("k", audioModel, base, jpeg, provider = openAi)))
        assertEquals("hello", text(AiApiClient.transformTextBody("k", "hello", openAi, "gpt-4o-mini", base, 0.2, "fix", null)))
    }

    @Test
    fun liveSessionReturnsTheStreamedTranscript() {
        // Drops the 44-byte header and keeps 16000 bytes, all 8000 samples.
        val pcm = halfScaleWav().copyOfRange(44, 44 + 16000)
        val updates = mutableListOf<String>()
        val session = LiveTranscribeWsClient.openStreamingSession("k", base, onTranscriptUpdate = { updates.add(it) })
        // 3000-byte chunks: five full ones and a last one of 1000 bytes.
        pcm.toList().chunked(3000).forEach { session.enqueuePcmChunk(it.toByteArray()) }
        // Waits for the final transcript, which must equal HEARD. At least one partial update must
        // have reached the callback.
        assertEquals(HEARD, text(session.finishAndAwaitTranscript()!!))
        assertTrue(updates.isNotEmpty())
    }
}
