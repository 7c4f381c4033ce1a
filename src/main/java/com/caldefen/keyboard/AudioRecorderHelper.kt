/*
 * Captures 16 kHz mono 16-bit microphone audio on an IO coroutine, buffering the raw PCM in memory
 * and optionally handing each chunk to a live callback, then wraps the buffer in a 44-byte WAV
 * header when stopped. start launches the read loop, which reports the RMS of each read and, after
 * a short grace period, tracks the peak RMS and a count of loud reads. stopAndGetWav or cancel end
 * the loop and release the recorder. hasValidSpeech combines the duration set by stopAndGetWav
 * with those loop statistics, so it only means something after stopAndGetWav. pcmStream is shared
 * between the loop and the stopping thread and is always accessed under its own lock.
 */
package com.caldefen.keyboard

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sqrt

class AudioRecorderHelper {

    private var audioRecord: AudioRecord? = null

    @Volatile
    var isRecording: Boolean = false
        private set

    private var recordingJob: Job? = null
    private val pcmStream = ByteArrayOutputStream()

    private var startTimeMs: Long = 0L

    @Volatile
    var lastDurationMs: Long = 0L
        private set

    @Volatile
    var lastMaxRms: Int = 0
        private set

    @Volatile
    var voicedFrameCount: Int = 0
        private set

    /**
     * Speech is accepted only if the recording lasted at least 380 ms, the loudest read after the
     * grace period reached MIN_SPEECH_RMS, and at least two reads reached VOICED_FRAME_RMS; for
     * example, a 2 s clip peaking at 500 with only one loud read is rejected.
     */
    fun hasValidSpeech(): Boolean {
        if (lastDurationMs < 380L) return false
        if (lastMaxRms < MIN_SPEECH_RMS) return false
        if (voicedFrameCount < 2) return false
        return true
    }

    @SuppressLint("MissingPermission")
    fun start(
        scope: CoroutineScope,
        liveChunkCallback: ((ByteArray) -> Unit)? = null,
        onAmplitude: (Int) -> Unit = {},
        onMaxDurationReached: () -> Unit = {},
        onError: (String) -> Unit = {}
    ): Boolean {
        // A second start while recording returns false and leaves the current session untouched.
        if (isRecording) return false

        val minBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT
        )
        if (minBytes == AudioRecord.ERROR || minBytes == AudioRecord.ERROR_BAD_VALUE) {
            onError("میکروفون دستگاه قابل راه‌اندازی نیست.")
            return false
        }
        // The buffer is twice the platform minimum but at least 4096 bytes; a minimum of 1280
        // gives 4096, while a minimum of 3000 gives 6000.
        val bufSize = maxOf(minBytes * 2, 4096)

        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufSize
            )
        } catch (e: Exception) {
            onError("خطا در دسترسی به میکروفون: ${e.localizedMessage}")
            return false
        }

        // A recorder can be constructed yet still be uninitialized, so it is released here before
        // the error is reported.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            onError("مقداردهی میکروفون ناموفق بود. مجوز میکروفون را بررسی کنید.")
            return false
        }

        // The stream, statistics and start time are reset before isRecording becomes true, so the
        // loop never sees values from the previous session.
        synchronized(pcmStream) {
            pcmStream.reset()
        }
        audioRecord = rec
        lastMaxRms = 0
        voicedFrameCount = 0
        lastDurationMs = 0L
        startTimeMs = System.currentTimeMillis()
        isRecording = true
        rec.startRecording()
        recordingJob = scope.launch(Dispatchers.IO) {
            val buffer = ByteArray(bufSize)
            // The loop ends on coroutine cancellation, when isRecording turns false, or at
            // MAX_DURATION_MS; in the last case it only calls onMaxDurationReached and leaves
            // stopping the recorder to the caller.
            while (isActive && isRecording) {
                val elapsed = System.currentTimeMillis() - startTimeMs
                if (elapsed >= MAX_DURATION_MS) {
                    onMaxDurationReached()
                    break
                }
                // Zero or negative results from read are skipped, and the loop tries again.
                val n = rec.read(buffer, 0, buffer.size)
                if (n > 0) {
                    val rms = computeRms(buffer, n)
                    // پیک و فریم‌های صحبتی فقط پس از ۱۲۰ میلی‌ثانیه ابتدای ضبط ثبت می‌شوند
                    if (elapsed >= GRACE_MS_FOR_SPEECH_GATE) {
                        if (rms > lastMaxRms) lastMaxRms = rms
                        if (rms >= VOICED_FRAME_RMS) voicedFrameCount++
                    }
                    onAmplitude(rms)
                    // The chunk is copied because buffer is overwritten by the next read;
                    // exceptions thrown by the live callback are swallowed so they cannot end the
                    // recording.
                    val chunk = if (liveChunkCallback != null) {
                        buffer.copyOf(n)
                    } else {
                        null
                    }
                    synchronized(pcmStream) {
                        pcmStream.write(buffer, 0, n)
                    }
                    if (liveChunkCallback != null && chunk != null) {
                        runCatching {
                            liveChunkCallback(chunk)
                        }
                    }
                }
            }
        }
        return true
    }

    fun stopAndGetWav(): ByteArray {
        isRecording = false
        val elapsed = System.currentTimeMillis() - startTimeMs
        // The duration is clamped at zero in case the wall clock moved backwards.
        lastDurationMs = if (elapsed < 0L) 0L else elapsed
        recordingJob?.cancel()
        recordingJob = null
        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }
        try {
            audioRecord?.release()
        } catch (_: Exception) {
        }
        audioRecord = null
        val pcm: ByteArray
        synchronized(pcmStream) {
            pcm = pcmStream.toByteArray()
            pcmStream.reset()
        }
        // Fewer than 3200 bytes, which is 100 ms at 16000 samples per second and 2 bytes per
        // sample, yields an empty array instead of a WAV.
        if (pcm.size < MIN_PCM_BYTES_FOR_VALID) return ByteArray(0)
        return wrapPcmAsWav(pcm)
    }

    /**
     * Works like stopAndGetWav but discards the audio and leaves lastDurationMs unchanged.
     */
    fun cancel() {
        isRecording = false
        recordingJob?.cancel()
        recordingJob = null
        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }
        try {
            audioRecord?.release()
        } catch (_: Exception) {
        }
        audioRecord = null
        synchronized(pcmStream) {
            pcmStream.reset()
        }
    }

    /**
     * Decodes little-endian signed 16-bit samples, masking the low byte so it is not sign-extended
     * while the high byte keeps its sign; an odd trailing byte is ignored. For example, samples
     * 100 and -100 give sqrt((10000+10000)/2) = 100.
     */
    private fun computeRms(buf: ByteArray, n: Int): Int {
        var sum = 0.0
        var i = 0
        val sampleCount = n / 2
        if (sampleCount == 0) return 0
        while (i + 1 < n) {
            val s = (buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xff)
            val signed = s.toShort().toDouble()
            sum += signed * signed
            i += 2
        }
        return sqrt(sum / sampleCount).toInt()
    }

    /**
     * Builds a 44-byte PCM RIFF header: the RIFF size is the data length plus 36, byteRate is
     * 16000×16×1/8 = 32000, and blockAlign is 2.
     */
    private fun wrapPcmAsWav(pcm: ByteArray): ByteArray {
        val totalDataLen = pcm.size + 36
        val byteRate = SAMPLE_RATE * BITS_PER_SAMPLE * CHANNELS / 8
        val blockAlign = (BITS_PER_SAMPLE * CHANNELS / 8).toShort()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        header.putInt(totalDataLen)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        header.putShort(1.toShort())
        header.putShort(CHANNELS.toShort())
        header.putInt(SAMPLE_RATE)
        header.putInt(byteRate)
        header.putShort(blockAlign)
        header.putShort(BITS_PER_SAMPLE.toShort())
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(pcm.size)
        val out = ByteArray(44 + pcm.size)
        header.array().copyInto(out, 0, 0, 44)
        pcm.copyInto(out, 44)
        return out
    }

    companion object {
        const val MAX_DURATION_MS = 60_000L
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val MIN_PCM_BYTES_FOR_VALID = 3200
        /** صرف‌نظر از پیک/فریم در ۱۲۰ میلی‌ثانیه ابتدای ضبط. */
        private const val GRACE_MS_FOR_SPEECH_GATE = 120L
        /** حداقل پیک RMS برای معتبر شمردن صحبت. */
        private const val MIN_SPEECH_RMS = 420
        /** حداقل RMS برای حساب‌کردن یک فریم «حاوی صحبت» برای شمارش فریم‌های صحبتی. */
        private const val VOICED_FRAME_RMS = 340
    }
}
