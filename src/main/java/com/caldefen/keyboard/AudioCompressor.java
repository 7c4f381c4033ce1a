package com.caldefen.keyboard;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.annotation.NonNull;

import java.io.File;
import java.nio.ByteBuffer;

import kotlin.Pair;
import kotlin.io.FilesKt;

/**
 * Compresses 16 kHz mono PCM WAV audio into a much smaller m4a (AAC in MP4)
 * container, entirely on-device with the platform MediaCodec/MediaMuxer.
 *
 * Size win: 16 kHz 16-bit mono = 256 kbps raw; AAC at 32 kbps is 8x smaller.
 *
 * The compressor never makes things bigger: any failure, a tiny input, or an
 * output that isn't at least 30% smaller all fall back to the original WAV bytes.
 */
public final class AudioCompressor {

    private static final int BIT_RATE = 32_000;
    private static final int SAMPLE_RATE = 16_000;
    // Recordings with less PCM than this are returned as the original WAV.
    private static final int MIN_COMPRESS_PCM_BYTES = 25_600; // ~0.8 s @ 16 kHz 16-bit

    public static final AudioCompressor INSTANCE = new AudioCompressor();

    private AudioCompressor() {}

    /**
     * @param wavBytes 16 kHz mono 16-bit PCM, optionally preceded by a 44-byte
     *                 RIFF/WAVE header.
     * @return the compressed m4a bytes plus their MIME, or the original WAV bytes
     *         (as audio/wav) when compression isn't a win or fails.
     */
    @NonNull
    public Pair<byte[], String> compressWavToM4aIfSmaller(@NonNull byte[] wavBytes) {
        // Only the "RIFF" tag is checked, so any header is taken to be the canonical 44 bytes.
        // Without the tag, the whole array is fed as raw PCM.
        final int dataOffset = hasRiffHeader(wavBytes) ? 44 : 0;
        final int pcmLength = wavBytes.length - dataOffset;
        // 25,600 bytes is 12,800 samples, 0.8 s at 16 kHz. This check runs before any codec or
        // temp file is created.
        if (pcmLength < MIN_COMPRESS_PCM_BYTES) {
            return new Pair<>(wavBytes, "audio/wav");
        }
        File temp;
        try {
            temp = File.createTempFile("vkey_rec_", ".m4a");
        } catch (Throwable t) {
            temp = null;
        }
        // Without a temp file the muxer has nowhere to write, so the WAV is returned unchanged.
        if (temp == null) {
            return new Pair<>(wavBytes, "audio/wav");
        }
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1 /*mono*/);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            // 16 KiB per input buffer holds at most 8,192 samples, about 0.51 s of audio.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(temp.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackIndex = -1;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int readPos = dataOffset;
            int sampleBytesFed = 0; // PCM16 mono => 2 bytes per sample
            boolean inputEos = false, outputEos = false;

            while (!outputEos) {
                if (!inputEos) {
                    int index = codec.dequeueInputBuffer(10_000L);
                    if (index >= 0) {
                        ByteBuffer in = codec.getInputBuffer(index);
                        if (in == null) continue;
                        in.clear();
                        int remaining = wavBytes.length - readPos;
                        // A lone trailing byte is no whole sample, so it ends the stream too.
                        if (remaining < 2) {
                            // Timestamps come from samples fed, not buffers: 32,000 bytes fed is
                            // 16,000 samples, giving 1,000,000 µs. The end-of-stream buffer
                            // carries the time just past the last sample.
                            long pts = (1_000_000L * (sampleBytesFed / 2)) / SAMPLE_RATE;
                            codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        } else {
                            int toWrite = Math.min(remaining, in.capacity());
                            // An odd byte split across buffers would shift every later sample by
                            // one byte.
                            toWrite -= toWrite % 2; // keep sample alignment
                            if (toWrite > 0) {
                                in.put(wavBytes, readPos, toWrite);
                                long pts = (1_000_000L * (sampleBytesFed / 2)) / SAMPLE_RATE;
                                codec.queueInputBuffer(index, 0, toWrite, pts, 0);
                                readPos += toWrite;
                                sampleBytesFed += toWrite;
                            }
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10_000L);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can take a track and start only after the encoder reports its
                    // output format. A later format change is ignored because a started muxer
                    // cannot add tracks.
                    if (!muxerStarted) {
                        trackIndex = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Codec-config buffers are skipped because that data already travels in the
                    // format given to addTrack. Output arriving before the muxer starts is
                    // dropped.
                    if (out != null && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            && info.size > 0 && muxerStarted) {
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, out, info);
                    }
                    // The end-of-stream flag is read before the buffer is released, since info is
                    // reused by the next dequeue.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputEos = true;
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }
            // The muxer is stopped and released before the file is read, so the MP4 is complete on
            // disk. Nulling both handles keeps the finally block from stopping or releasing them
            // twice.
            if (muxerStarted) muxer.stop();
            muxerStarted = false;
            muxer.release();
            muxer = null;
            codec.stop();
            codec.release();
            codec = null;

            byte[] compressed = FilesKt.readBytes(temp);
            // Keep the m4a only if it is at least 30% smaller than the WAV.
            if (compressed.length > 512 && compressed.length < wavBytes.length * 7 / 10) {
                return new Pair<>(compressed, "audio/mp4");
            }
            return new Pair<>(wavBytes, "audio/wav");
        } catch (Throwable t) {
            return new Pair<>(wavBytes, "audio/wav");
        } finally {
            try {
                // These steps only act when the try block exited early, since the success path has
                // already nulled muxer and codec.
                if (muxerStarted && muxer != null) muxer.stop();
            } catch (Throwable t) {
                // best-effort cleanup
            }
            try {
                if (muxer != null) muxer.release();
            } catch (Throwable t) {
                // best-effort cleanup
            }
            try {
                if (codec != null) codec.stop();
            } catch (Throwable t) {
                // best-effort cleanup
            }
            try {
                if (codec != null) codec.release();
            } catch (Throwable t) {
                // best-effort cleanup
            }
            try {
                // The temp file is removed on every path, including success, because its bytes are
                // already in memory.
                temp.delete(); // clean up temp file.
            } catch (Throwable t) {
                // best-effort cleanup
            }
        }
    }

    private boolean hasRiffHeader(@NonNull byte[] wavBytes) {
        // Requiring more than 44 bytes means a matched header leaves at least one data byte.
        return wavBytes.length > 44
                && wavBytes[0] == 'R' && wavBytes[1] == 'I'
                && wavBytes[2] == 'F' && wavBytes[3] == 'F';
    }
}
