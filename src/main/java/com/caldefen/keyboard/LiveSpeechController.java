/*
 * Runs continuous dictation on top of SpeechRecognizer. start() creates a recognizer and launches
 * a free-form intent. Listener callbacks keep the latest partial in lastPartial, deliver final
 * text, then destroy the recognizer and schedule a restart on the main handler. After no-match,
 * speech timeout or the end-of-speech watchdog, the recognizer is torn down and a daemon thread
 * reads microphone PCM until a chunk is loud enough or 45 s pass, then resumes recognition or
 * auto-stops. Every destroy bumps sessionToken, so listener calls from a replaced recognizer are
 * dropped; the monitor thread shares only the two volatile flags and the record field.
 */
package com.caldefen.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Live dictation helper around {@link SpeechRecognizer}.
 *
 * Recognition is restarted after each result or pause, so listening continues until
 * {@link #stop(boolean)} is called, an unrecoverable error occurs or a long silence ends it.
 */
public final class LiveSpeechController {
  /**
   * Counts consecutive audio, client, busy and startListening failures; the fourth in a row
   * (counter 4 > 3) ends the session. Speech start, non-blank partials, results and start/stop
   * reset it.
   */
  private static final int MAX_FATAL_RETRIES = 3;
  /**
   * If neither results nor an error follow onEndOfSpeech within this delay, the watchdog flushes
   * lastPartial as final text and falls back to the silence wait.
   */
  private static final long END_OF_SPEECH_WATCHDOG_MS = 4_500L;
  private static final long MAX_SILENCE_WAIT_MS = 45_000L;
  /**
   * Compared with computeRms output, whose scale is raw 16-bit sample amplitude (0 to 32768).
   */
  private static final int VOICE_WAKE_RMS = 420;

  public interface Callbacks {
    /**
     * Read at every launch, so a changed language takes effect on the next automatic restart.
     */
    String getLanguageTag();

    void onListeningStateChanged(boolean listening);

    void onStatusChanged(String statusText);

    void onPartialText(String recognizedText);

    void onFinalText(String recognizedText);

    void onAutoStopped(String reason);
  }

  private final Context context;
  private final Handler mainHandler;
  private final Callbacks callbacks;
  private SpeechRecognizer speechRecognizer;
  private final Runnable restartRunnable;
  /**
   * The same instance must be posted and removed, because Handler.removeCallbacks matches by
   * reference.
   */
  final Runnable endOfSpeechWatchdog;

  /**
   * Volatile because the silence monitor thread polls both flags in its loop.
   */
  private volatile boolean isListening;
  private volatile boolean isMonitoringSilence;
  /**
   * Bumped on each destroy; listener callbacks compare it with the value captured when their
   * recognizer was created.
   */
  private int sessionToken;
  private int consecutiveFatalErrors;
  /**
   * Latest non-blank partial, trimmed. It is flushed as final text by the watchdog, recoverable
   * errors, empty results and stop(true), and cleared each time so it is never delivered twice.
   */
  private String lastPartial = "";
  private AudioRecord silenceMonitorRecord;
  private Thread silenceMonitorThread;

  public LiveSpeechController(
      Context context,
      Handler mainHandler,
      Callbacks callbacks) {
    this.context = context;
    this.mainHandler = mainHandler;
    this.callbacks = callbacks;
    // Built once so scheduleRestart and stop can cancel a pending restart by reference.
    restartRunnable = this::restartRecognizer;
    endOfSpeechWatchdog =
        () -> {
          if (!isListening) return;
          String fallbackText = lastPartial.trim();
          lastPartial = "";
          if (fallbackText.length() > 0) {
            callbacks.onFinalText(fallbackText);
          }
          // Destroying first bumps sessionToken, so a late onResults from this recognizer cannot
          // deliver the partial again.
          destroyRecognizerInternal();
          enterSilentSpeechWaiter();
        };
  }

  public LiveSpeechController(Context context, Callbacks callbacks) {
    this(context, new Handler(Looper.getMainLooper()), callbacks);
  }

  public boolean isListening() {
    return isListening;
  }

  public boolean start() {
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
      return false;
    }
    // Clears any previous recognizer, monitor and pending posts; callers see
    // onListeningStateChanged(false) just before the true below.
    stop(false);
    isListening = true;
    consecutiveFatalErrors = 0;
    lastPartial = "";
    callbacks.onListeningStateChanged(true);
    callbacks.onStatusChanged("در حال آماده‌سازی گفتار زنده...");
    createRecognizerInternal();
    launchIntent();
    return true;
  }

  /**
   * Returns the trimmed pending partial whether or not it is emitted; for lastPartial " salam " it
   * returns "salam", and calls onFinalText only when emitFinal is true.
   */
  public String stop(boolean emitFinal) {
    String pending = lastPartial.trim();
    isListening = false;
    consecutiveFatalErrors = 0;
    lastPartial = "";
    mainHandler.removeCallbacks(restartRunnable);
    mainHandler.removeCallbacks(endOfSpeechWatchdog);
    // Clearing isMonitoringSilence ends the monitor loop on its next check, and nulling the thread
    // makes its completion post fail the identity check.
    stopSilenceMonitor();
    destroyRecognizerInternal();
    if (emitFinal && pending.length() > 0) {
      callbacks.onFinalText(pending);
    }
    callbacks.onListeningStateChanged(false);
    return pending;
  }

  public void release() {
    stop(false);
  }

  private void createRecognizerInternal() {
    destroyRecognizerInternal();
    // Callbacks from a recognizer that has since been replaced are ignored.
    final int generationToken = sessionToken;
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
    speechRecognizer.setRecognitionListener(
        new RecognitionListener() {
          @Override
          public void onReadyForSpeech(Bundle params) {
            // Every listener method starts with this guard, so callbacks after stop() or from a
            // replaced recognizer do nothing.
            if (!isListening || generationToken != sessionToken) return;
            callbacks.onStatusChanged("صحبت کنید (زنده)...");
          }

          @Override
          public void onBeginningOfSpeech() {
            if (!isListening || generationToken != sessionToken) return;
            consecutiveFatalErrors = 0;
            mainHandler.removeCallbacks(endOfSpeechWatchdog);
            callbacks.onStatusChanged("در حال دریافت صدا...");
          }

          @Override
          public void onRmsChanged(float rmsdB) {}

          @Override
          public void onBufferReceived(byte[] buffer) {}

          @Override
          public void onEndOfSpeech() {
            if (!isListening || generationToken != sessionToken) return;
            mainHandler.removeCallbacks(endOfSpeechWatchdog);
            // Reposting restarts the 4.5 s countdown rather than adding a second watchdog.
            mainHandler.postDelayed(endOfSpeechWatchdog, END_OF_SPEECH_WATCHDOG_MS);
          }

          @Override
          public void onError(int error) {
            if (!isListening || generationToken != sessionToken) return;
            mainHandler.removeCallbacks(endOfSpeechWatchdog);

            switch (error) {
              case SpeechRecognizer.ERROR_NETWORK:
              case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
              case SpeechRecognizer.ERROR_SERVER:
                // Passing true only when a partial exists makes stop() emit it as final text
                // before the auto-stop reason is reported.
                stop(!lastPartial.isBlank());
                callbacks.onAutoStopped("خطای شبکه در گفتار گوگل (" + error + ")");
                return;

              case SpeechRecognizer.ERROR_AUDIO:
              case SpeechRecognizer.ERROR_CLIENT:
              case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // Backoff grows with the counter: 750, 1500 and 2250 ms; the fourth consecutive
                // error stops the session.
                consecutiveFatalErrors++;
                String recoveredText = lastPartial.trim();
                lastPartial = "";
                if (recoveredText.length() > 0) {
                  callbacks.onFinalText(recoveredText);
                }
                if (consecutiveFatalErrors > MAX_FATAL_RETRIES) {
                  stop(false);
                  callbacks.onAutoStopped("سرویس گفتار گوگل پاسخگو نیست (" + error + ")");
                } else {
                  destroyRecognizerInternal();
                  scheduleRestart(750L * consecutiveFatalErrors);
                }
                return;

              case SpeechRecognizer.ERROR_NO_MATCH:
              case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                String pendingText = lastPartial.trim();
                lastPartial = "";
                if (pendingText.length() > 0) {
                  callbacks.onFinalText(pendingText);
                  // Reset only when text was recovered; a silent no-match leaves the failure count
                  // unchanged.
                  consecutiveFatalErrors = 0;
                }
                // Destroys the recognizer and waits on the microphone instead of restarting at
                // once.
                enterSilentSpeechWaiter();
                return;

              case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                stop(false);
                callbacks.onAutoStopped("مجوز میکروفون فعال نیست");
                return;

              default:
                stop(!lastPartial.isBlank());
                callbacks.onAutoStopped("خطای موتور گفتار گوگل (" + error + ")");
            }
          }

          @Override
          public void onResults(Bundle results) {
            if (!isListening || generationToken != sessionToken) return;
            mainHandler.removeCallbacks(endOfSpeechWatchdog);
            ArrayList<String> matches =
                results != null
                    ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    : null;
            // EXTRA_MAX_RESULTS is 1, so only the first hypothesis is used.
            String firstMatch = matches != null && !matches.isEmpty() ? matches.get(0) : null;
            String text = firstMatch != null ? firstMatch.trim() : "";
            // An empty final result falls back to the last partial, so text shown live is not
            // lost.
            if (text.length() == 0) {
              text = lastPartial.trim();
            }
            lastPartial = "";
            consecutiveFatalErrors = 0;
            if (text.length() > 0) {
              callbacks.onFinalText(text);
              // Rechecked because the onFinalText handler may have called stop().
              if (isListening) {
                destroyRecognizerInternal();
                scheduleRestart(280L);
              }
            } else {
              enterSilentSpeechWaiter();
            }
          }

          @Override
          public void onPartialResults(Bundle partialResults) {
            if (!isListening || generationToken != sessionToken) return;
            ArrayList<String> matches =
                partialResults != null
                    ? partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    : null;
            String firstMatch = matches != null && !matches.isEmpty() ? matches.get(0) : null;
            String text =
                firstMatch != null
                    ? firstMatch.trim()
                    : null;
            // Blank partials are skipped so they cannot overwrite a useful lastPartial.
            if (text == null || text.isEmpty()) return;
            consecutiveFatalErrors = 0;
            lastPartial = text;
            callbacks.onPartialText(text);
          }

          @Override
          public void onEvent(int eventType, Bundle params) {}
        });
  }

  private void enterSilentSpeechWaiter() {
    // Prevents a second monitor thread while one is already waiting.
    if (!isListening || isMonitoringSilence) return;
    destroyRecognizerInternal();
    isMonitoringSilence = true;
    callbacks.onStatusChanged("زنده: منتظر صحبت...");
    silenceMonitorThread = new Thread(this::runSilenceMonitor);
    silenceMonitorThread.setDaemon(true);
    silenceMonitorThread.start();
  }

  /** RMS level of 16-bit little-endian PCM samples. */
  private int computeRms(byte[] data, int count) {
    // Bytes are paired low then high; e.g. 0x10, 0x02 gives sample 0x0210 = 528, and a lone chunk
    // of that level reaches the 420 wake threshold. A trailing odd byte is ignored.
    int samples = count / 2;
    if (samples == 0) return 0;
    double total = 0;
    for (int i = 0; i + 1 < count; i += 2) {
      int sample = (short) ((data[i + 1] << 8) | (data[i] & 0xff));
      total += sample * sample;
    }
    return (int) Math.sqrt(total / samples);
  }

  /**
   * Replaces any pending restart, so only one is queued at a time.
   */
  void scheduleRestart(long delayMs) {
    if (!isListening) return;
    mainHandler.removeCallbacks(restartRunnable);
    mainHandler.postDelayed(restartRunnable, delayMs);
  }

  void restartRecognizer() {
    if (!isListening) return;
    createRecognizerInternal();
    launchIntent();
  }

  /** Waits on the microphone until the user speaks again or the silence limit is reached. */
  @SuppressLint("MissingPermission")
  void runSilenceMonitor() {
    int sampleRate = 16_000;
    int minSize = AudioRecord.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT);
    // getMinBufferSize returns a negative error code for unsupported formats; monitoring is
    // skipped and recognition is retried after 900 ms.
    if (minSize <= 0) {
      isMonitoringSilence = false;
      mainHandler.post(() -> scheduleRestart(900L));
      return;
    }

    // Ensures at least 2048 bytes even when the device minimum is smaller.
    int bufferSize = Math.max(minSize, 2_048);
    AudioRecord recorder = null;
    try {
      recorder = new AudioRecord(
          MediaRecorder.AudioSource.MIC,
          sampleRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSize);
    } catch (Exception ignored) {}
    // The constructor can throw or leave the record uninitialized; either way the mic is freed and
    // recognition is retried after 1.2 s.
    if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      if (recorder != null) {
        try {
          recorder.release();
        } catch (Exception ignored) {}
      }
      isMonitoringSilence = false;
      mainHandler.post(() -> scheduleRestart(1_200L));
      return;
    }

    silenceMonitorRecord = recorder;
    try {
      recorder.startRecording();
      // 1600 bytes is 800 samples, about 50 ms of audio at 16 kHz, so one loud 50 ms chunk wakes
      // recognition.
      byte[] buffer = new byte[1_600];
      long startedAt = System.currentTimeMillis();
      boolean heardSpeech = false;
      // Ends on stop(), stopSilenceMonitor(), 45 s of quiet or a chunk at or above VOICE_WAKE_RMS.
      while (isListening
          && isMonitoringSilence
          && System.currentTimeMillis() - startedAt <= MAX_SILENCE_WAIT_MS) {
        int read = recorder.read(buffer, 0, buffer.length);
        if (read > 0 && computeRms(buffer, read) >= VOICE_WAKE_RMS) {
          heardSpeech = true;
          break;
        }
      }
      try {
        recorder.stop();
      } catch (Exception ignored) {}
      try {
        recorder.release();
      } catch (Exception ignored) {}
      silenceMonitorRecord = null;
      isMonitoringSilence = false;
      final boolean shouldResume = heardSpeech;
      final Thread monitorThread = Thread.currentThread();
      // The microphone is released before this post, so the recognizer restarted on the main
      // thread can open it. A monitor that stop() ended reports nothing, so a session started
      // since then is not auto-stopped.
      mainHandler.post(() -> {
        if (silenceMonitorThread == monitorThread) finishSilenceMonitor(shouldResume);
      });
    } catch (Exception error) {
      try {
        recorder.release();
      } catch (Exception ignored) {}
      silenceMonitorRecord = null;
      isMonitoringSilence = false;
    }
  }

  /**
   * Runs on the main thread. Speech resumes recognition after 120 ms; a timeout ends the session
   * with the long-silence reason.
   */
  void finishSilenceMonitor(boolean shouldResume) {
    if (!isListening) return;
    if (shouldResume) {
      scheduleRestart(120L);
      return;
    }
    stop(false);
    callbacks.onAutoStopped("⏸️ تایپ زنده به‌دلیل سکوت طولانی متوقف شد");
  }

  private void launchIntent() {
    if (!isListening || speechRecognizer == null) return;
    // Each launch starts with an empty partial so text from the previous utterance is not flushed
    // again.
    lastPartial = "";
    String languageTag = callbacks.getLanguageTag();
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    // Passed as a raw extra key; engines that do not know it ignore it.
    intent.putExtra("android.speech.extra.DICTATION_MODE", true);

    try {
      speechRecognizer.startListening(intent);
    } catch (Exception error) {
      // Launch failures share the counter with audio and client errors but always retry after a
      // fixed 700 ms.
      consecutiveFatalErrors++;
      if (consecutiveFatalErrors > MAX_FATAL_RETRIES) {
        stop(false);
        callbacks.onAutoStopped("⚠️ خطا در شروع تایپ زنده");
      } else {
        destroyRecognizerInternal();
        scheduleRestart(700L);
      }
    }
  }

  /**
   * Called from stop() on the main thread while the monitor may be blocked in read(); the record
   * is stopped and released here as well as in the thread.
   */
  private void stopSilenceMonitor() {
    isMonitoringSilence = false;
    try {
      if (silenceMonitorRecord != null) silenceMonitorRecord.stop();
    } catch (Exception ignored) {}
    try {
      if (silenceMonitorRecord != null) silenceMonitorRecord.release();
    } catch (Exception ignored) {}
    silenceMonitorRecord = null;
    if (silenceMonitorThread != null) {
      silenceMonitorThread.interrupt();
    }
    silenceMonitorThread = null;
  }

  private void destroyRecognizerInternal() {
    // Bumped before cancel and destroy, so anything the old recognizer still delivers fails the
    // token check.
    sessionToken++;
    try {
      if (speechRecognizer != null) speechRecognizer.cancel();
    } catch (Exception ignored) {}
    try {
      if (speechRecognizer != null) speechRecognizer.destroy();
    } catch (Exception ignored) {}
    speechRecognizer = null;
  }
}
