package unnamed;

import android.speech.tts.UtteranceProgressListener;

import com.sytelix.recordingcard.recording_card_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Follows one utterance. Progress arrives on the engine's thread, so each event moves to the main
 * thread before it touches the shared flags or replies, where the delayed checks read them.
 */
public final class TtsUtteranceListener extends UtteranceProgressListener {
    private final String utteranceId;
    private final boolean[] started;
    private final boolean[] finished;
    private final MainActivity activity;
    private final MethodChannel.Result result;

    public TtsUtteranceListener(String utteranceId, boolean[] started, boolean[] finished, MainActivity activity, MethodChannel.Result result) {
        this.utteranceId = utteranceId;
        this.started = started;
        this.finished = finished;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onStart(String id) {
        if (utteranceId.equals(id)) {
            activity.runOnUiThread(() -> started[0] = true);
        }
    }

    @Override
    public void onDone(String id) {
        if (utteranceId.equals(id)) {
            activity.runOnUiThread(() -> MainActivity.speakWithSystemTts$finishSuccess(finished, activity, result));
        }
    }

    /** Also reached through onError(String, int), which hands on to this form. */
    @Override
    public void onError(String id) {
        if (utteranceId.equals(id)) {
            activity.runOnUiThread(() -> MainActivity.speakWithSystemTts$finishFailure(finished, activity, result, "SYSTEM_TTS_SPEAK_FAILED", "system tts playback failed"));
        }
    }
}
