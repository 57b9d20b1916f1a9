/*
 * Calls the audio and speech platform methods by name through the helper, against Robolectric's
 * media player and text-to-speech shadows, and checks both what each call answers and the state
 * the shadows are left in. Before each test, the core's record is cleared and the platform methods
 * are registered again on the application. In the speech tests the test plays the engine's part:
 * after each SetupSpeech it fires the newest engine's init listener with SUCCESS, and only then
 * does it speak or read the locale list.
 */
package com.melleno.selene;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static com.melleno.selene.AppRun.await;
import static com.melleno.selene.AppRun.call;
import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.initPlatformMethods;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioSpeechTest {

    private Application m_app;

    @Before
    public void setUp() {
        clearNativeCore();
        m_app = initPlatformMethods();
    }

    @Test
    public void playsAndStopsASoundFile() throws Exception {
        File sound = new File(m_app.getFilesDir(), "chime.mp3");
        // The shadow player can only prepare a data source it has media info for, here 1000 ms
        // long with no preparation delay; the file itself is never written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_app, Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        assertEquals(true, call("PlatformPlayAudio", sound.getPath()));
        // The player is read from CogAudio's static field so that its shadow's state can be
        // checked after the stop.
        MediaPlayer player = CogAudio.mediaPlayer;
        assertTrue(player.isPlaying());
        assertEquals(true, call("PlatformStopAudio"));
        // END is the state a released player reaches, so stopping releases the player rather than
        // only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // No media info is registered for this path, and the call answers false.
        assertEquals(false, call("PlatformPlayAudio", new File(m_app.getFilesDir(), "missing.mp3").getPath()));
    }

    // the engine's part: it reports that it is ready.
    private static TextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void speaksInTheDefaultLocale() throws Exception {
        // US English is made available before the default locale is asked for, so that SetupSpeech
        // can find it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        String locale = (String) call("GetDefaultLocale");
        assertEquals(true, call("SetupSpeech", locale));
        // This fires the init listener of the engine that SetupSpeech has just created.
        TextToSpeech tts = engineReady();
        assertEquals(true, call("Speak", "hello"));
        assertEquals("hello", shadowOf(tts).getLastSpokenText());

        assertEquals(true, call("CancelSpeech"));
        // CancelSpeech both stops and shuts down the engine, so a later Speak has nothing to speak
        // with.
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(false, call("Speak", "hello"));
        // with no engine left, cancelling again still answers true.
        assertEquals(true, call("CancelSpeech"));
    }

    @Test
    public void listsAndChecksLocales() throws Exception {
        // the core asks from its own thread before speech is set up; the engine knows its
        // languages only once it is ready.
        FutureTask<Object> asked = new FutureTask<>(() -> call("GetLocales"));
        // The call runs on its own thread because GetLocales blocks until the engine is ready,
        // which this thread must bring about.
        Thread core = new Thread(asked);
        core.start();
        // TIMED_WAITING shows that the call is waiting with a timeout for the engine; the variant
        // is only added after this point.
        await(() -> asked.isDone() || core.getState() == Thread.State.TIMED_WAITING);
        // the engine has a British voice variant: en_GB is then available by language and country.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB", "scotland"));
        engineReady();
        // The 20 s bound keeps a call that never returns from hanging the test.
        JSONArray locales = (JSONArray) asked.get(20, TimeUnit.SECONDS);
        // Only the language and country of the added variant are listed, so exactly one locale
        // comes back.
        assertEquals(1, locales.length());
        assertEquals("en_GB", locales.getJSONObject(0).getString("name"));
        call("SetupSpeech", locales.getJSONObject(0).getString("name"));
        TextToSpeech tts = engineReady();
        assertEquals(true, call("Speak", "hello"));
        // The language set is Locale.UK, which has no variant, not the Scottish variant that was
        // added.
        assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());

        // a locale the engine lacks leaves speech off.
        call("SetupSpeech", "fr_FR");
        // The new engine must still be made ready, so that Speak answers false because of the
        // locale and not because the engine was never set up.
        engineReady();
        assertEquals(false, call("Speak", "bonjour"));
    }
}
