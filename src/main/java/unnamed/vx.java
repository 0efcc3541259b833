package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** The API 26 audio focus request. */
public final class vx {
    private vx() {
    }

    /** A builder for transient focus that lets others duck, as the legacy request with gain 3. */
    public static AudioFocusRequest.Builder c() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static AudioFocusRequest.Builder d(AudioFocusRequest.Builder builder) {
        return builder;
    }

    public static int s(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }

    public static int B(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request);
    }
}
