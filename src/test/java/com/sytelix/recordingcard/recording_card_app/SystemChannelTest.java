/*
 * Drives the system channel through ChannelTest and checks its device profile, settings screens,
 * speech and recording-service calls against the phone. The speech tests rely on tick order: the
 * first tick after speakText initialises the engine, the next lets it speak, and longer runs of
 * ticks reach the app's delayed timeouts.
 */
package com.sytelix.recordingcard.recording_card_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SystemChannelTest extends ChannelTest {
    /**
     * The same engine service that Phone installs; removing it leaves no speech engine.
     */
    private static final ComponentName ENGINE = new ComponentName(Phone.SPEECH_ENGINE, Phone.SPEECH_ENGINE + ".Engine");

    private ShadowPackageManager packages() {
        return shadowOf(activity.getPackageManager());
    }

    private ShadowApplication app() {
        return shadowOf(activity.getApplication());
    }

    @Test
    public void getDeviceAudioProfileReportsTheDeviceAndHuaweiByManufacturerOrBrand() {
        // The profile repeats the Build fields, so each is checked against Build directly.
        Map<?, ?> profile = (Map<?, ?>) send(SYSTEM, "getDeviceAudioProfile").value;
        assertEquals(Build.MANUFACTURER, profile.get("manufacturer"));
        assertEquals(Build.BRAND, profile.get("brand"));
        assertEquals(Build.MODEL, profile.get("model"));
        assertEquals(Build.VERSION.RELEASE, profile.get("androidVersion"));
        assertEquals(false, profile.get("isHuaweiHarmony"));
        // The flag is set when either the manufacturer or, below, the brand matches, and the brand
        // matches in lower case too.
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals(true, ((Map<?, ?>) send(SYSTEM, "getDeviceAudioProfile").value).get("isHuaweiHarmony"));
        ShadowBuild.setManufacturer("other");
        ShadowBuild.setBrand("huawei");
        assertEquals(true, ((Map<?, ?>) send(SYSTEM, "getDeviceAudioProfile").value).get("isHuaweiHarmony"));
    }

    @Test
    public void settingsScreensAreStartedAndAMissingOneIsReported() {
        assertEquals("success", send(SYSTEM, "openTtsDataSettings").kind);
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", app().getNextStartedActivity().getAction());
        assertEquals("success", send(SYSTEM, "openBluetoothSettings").kind);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", app().getNextStartedActivity().getAction());
        assertEquals("success", send(SYSTEM, "openLocationSettings").kind);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", app().getNextStartedActivity().getAction());
        // The name follows Phone.addActivity: package plus the action's last segment.
        packages().removeActivity(new ComponentName(Phone.SPEECH_ENGINE, Phone.SPEECH_ENGINE + ".INSTALL_TTS_DATA"));
        assertEquals("TTS_SETTINGS_UNAVAILABLE", send(SYSTEM, "openTtsDataSettings").kind);
    }

    @Test
    public void speakTextSpeaksThroughTheEngineAndRepliesWhenDone() {
        Reply reply = send(SYSTEM, "speakText", "text", "hello", "language", "en_US");
        // Two ticks: the first initialises the engine, the second plays the utterance and delivers
        // onDone.
        tick(2);
        assertEquals(true, reply.value);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("hello", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
        // Blank text replies false rather than an error and starts no speech.
        assertEquals(false, send(SYSTEM, "speakText", "text", " ").value);
    }

    @Test
    public void speakTextFailsWhenPlaybackNeverEndsOrNeverStartsOrNoEngine() {
        Reply endless = send(SYSTEM, "speakText", "text", "你好");
        tick(1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        UtteranceProgressListener listener = shadowOf(engine).getUtteranceProgressListener();
        // This listener forwards only onStart, so playback starts but never reports done or error.
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                listener.onStart(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        tick(5);
        // Six seconds after the call there is still no reply.
        assertNull(endless.kind);
        tick(5);
        // By eleven seconds the missing onDone has turned into a timeout error.
        assertEquals("SYSTEM_TTS_TIMEOUT", endless.kind);

        Reply silent = send(SYSTEM, "speakText", "text", "你好");
        tick(1);
        // With no listener even onStart never arrives.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null);
        tick(2);
        // Three seconds in there is still no reply.
        assertNull(silent.kind);
        tick(20);
        // By twenty-three seconds a start that never came is reported as no audio, a separate
        // error from the timeout.
        assertEquals("SYSTEM_TTS_NO_AUDIO", silent.kind);
        packages().removeService(ENGINE);
        // With no engine service installed the call fails at once, without ticking.
        assertEquals("SYSTEM_TTS_UNAVAILABLE", send(SYSTEM, "speakText", "text", "你好").kind);
    }

    @Test
    public void speakTextShutsDownAnEngineThatFailsOrIsOvertaken() {
        Reply refused = send(SYSTEM, "speakText", "text", "hello");
        TextToSpeech broken = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed init errors the call and shuts that engine down.
        shadowOf(broken).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("SYSTEM_TTS_INIT_FAILED", refused.kind);
        assertTrue(shadowOf(broken).isShutdown());

        send(SYSTEM, "speakText", "text", "one");
        TextToSpeech earlier = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Reply second = send(SYSTEM, "speakText", "text", "two");
        // The first engine finishes init only after a second call has begun, so it is shut down
        // and only the second call speaks and completes.
        shadowOf(earlier).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tick(2);
        assertEquals(true, second.value);
        assertTrue(shadowOf(earlier).isShutdown());
    }

    /** An engine with exactly the voices the phone lists, so plain "en" is refused. */
    @Implements(TextToSpeech.class)
    public static class ExactVoices extends ShadowTextToSpeech {
        @Implementation
        protected int setLanguage(Locale locale) {
            // Only the two locales Phone adds are accepted; every other locale, even plain
            // English, is refused.
            return locale.equals(Locale.US) || locale.equals(Locale.SIMPLIFIED_CHINESE) ? super.setLanguage(locale) : TextToSpeech.LANG_NOT_SUPPORTED;
        }
    }

    @Test
    @Config(shadows = ExactVoices.class)
    public void speakTextFallsBackFromEnglishToUsEnglishOnly() {
        // Plain en is refused, so the app falls back to US English, which the current language
        // confirms.
        Reply english = send(SYSTEM, "speakText", "text", "hello", "language", "en");
        tick(2);
        assertEquals(true, english.value);
        assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
        Reply french = send(SYSTEM, "speakText", "text", "bonjour", "language", "fr-FR");
        tick(1);
        // French has no such fallback and fails with a language error after the engine
        // initialises.
        assertEquals("SYSTEM_TTS_LANGUAGE_UNSUPPORTED", french.kind);
    }

    @Test
    public void getSystemTtsStatusPrefersTheInstalledDefaultEngine() {
        ComponentName voice = new ComponentName("org.example.voice", "org.example.voice.Engine");
        packages().addServiceIfNotPresent(voice);
        packages().addIntentFilterForService(voice, new IntentFilter("android.intent.action.TTS_SERVICE"));
        // The default-engine setting is used when it names an installed engine service.
        Settings.Secure.putString(activity.getContentResolver(), "tts_default_synth", "org.example.voice");
        assertEquals("org.example.voice", ((Map<?, ?>) send(SYSTEM, "getSystemTtsStatus").value).get("engine"));
        Settings.Secure.putString(activity.getContentResolver(), "tts_default_synth", "not.installed");
        // A default naming an engine that is not installed falls back to the installed
        // SPEECH_ENGINE.
        assertEquals(Phone.SPEECH_ENGINE, ((Map<?, ?>) send(SYSTEM, "getSystemTtsStatus").value).get("engine"));
        packages().removeService(voice);
        packages().removeService(ENGINE);
        Map<String, Object> none = new HashMap<>();
        none.put("available", false);
        none.put("engine", null);
        // With no engine at all the status is unavailable with a null engine, and map equality
        // checks that the key is present.
        assertEquals(none, send(SYSTEM, "getSystemTtsStatus").value);
    }

    @Test
    public void recordingForegroundServiceRunsInTheForegroundUntilStopped() {
        assertEquals(true, send(SYSTEM, "startRecordingForegroundService").value);
        Intent start = app().getNextStartedService();
        assertEquals("microphone", start.getStringExtra("mode"));
        // No tick runs here, so the test starts the service itself with the intent the app sent.
        ServiceController<RecordingForegroundService> service = Robolectric.buildService(RecordingForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification is marked ongoing so the user cannot swipe it away while recording.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("success", send(SYSTEM, "stopRecordingForegroundService").kind);
        assertEquals(start.getComponent(), app().getNextStoppedService().getComponent());
        service.destroy();
        // Destroying the service is what takes it out of the foreground; the stop request alone
        // does not.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
