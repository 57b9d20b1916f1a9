package com.melleno.selene;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.melleno.selene.annotations.CogFunc;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CogSpeech {

    private static TextToSpeech m_tts;
    private static JSONArray localeList;
    // Counted down when the current engine's initialisation has finished, successfully or not.
    private static CountDownLatch m_ready;

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "locale")
    public static Boolean SetupSpeech(final JSONArray args) throws Exception {
        String localeString = "";
        if (args.length() > 0)
            localeString = args.getString(0);

        // An empty or absent locale falls back to the device default locale string.
        if (localeString.equals("")) {
            localeString = GetDefaultLocale(args);
            CLogger.Log(CLogger.LOG_INFO, 0, "TTS - No Locale Supplied. Using default of " + localeString);
        } else {
            CLogger.Log(CLogger.LOG_INFO, 0, "TTS - Locale Supplied. Using " + localeString);
        }

        final String selectedLocale = localeString;
        final CountDownLatch ready = m_ready = new CountDownLatch(1);

        // An engine from an earlier setup is shut down before it is replaced.
        if (m_tts != null)
            m_tts.shutdown();
        m_tts = new TextToSpeech(CogAndroidHelper.getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                // Initialisation is asynchronous, so m_tts may still be unusable for a short time
                // after SetupSpeech returns true.
                if (m_tts != null && status == TextToSpeech.SUCCESS) {
                    // GetDefaultLocale and GetLocales give Locale.toString() forms such as en_US.
                    int result = m_tts.setLanguage(Locale.forLanguageTag(selectedLocale.replace('_', '-')));
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        CLogger.Log(CLogger.LOG_WARNING, 0, String.format("TTS - Language %s is not supported.", selectedLocale));
                        // Clearing m_tts makes Speak report that speech is not initialised instead
                        // of speaking in the wrong language.
                        m_tts = null;
                    }
                } else {
                    CLogger.Log(CLogger.LOG_WARNING, 0, "TTS - Initialisation failed!");
                }
                ready.countDown();
            }
        });

        return true;
    }

    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static String GetDefaultLocale(final JSONArray args) throws Exception {
        Locale defaultLocale = Locale.getDefault();
        return defaultLocale.toString();
    }

    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static Boolean CancelSpeech(final JSONArray args) throws Exception {
        // The speech in progress is stopped and the engine shut down before the reference goes.
        if (m_tts != null) {
            m_tts.stop();
            m_tts.shutdown();
        }
        m_tts = null;

        CLogger.Log(CLogger.LOG_INFO, 0, "TTS - Speech deactivated!");
        return true;
    }

    @CogFunc(affinity = CogFunc.Affinity.APP, args = "speech")
    public static Boolean Speak(final JSONArray args) throws Exception {
        if (m_tts == null) {
            CLogger.Log(CLogger.LOG_WARNING, 0, "TTS - Speech has not been initialised.");
            return false;
        }

        String speech = args.getString(0);

        if (!speech.isEmpty()) {
            // QUEUE_FLUSH interrupts anything still being spoken.
            m_tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            CLogger.Log(CLogger.LOG_INFO, 0, "TTS - Nothing to say!");
        }

        return true;
    }

    @CogFunc(affinity = CogFunc.Affinity.APP)
    public static JSONArray GetLocales(final JSONArray args) throws Exception {
        // The list is cached after the first non-empty result, so later calls do not re-query the
        // engine.
        if (localeList != null && localeList.length() > 0) {
            return localeList;
        }

        Boolean speechReady = (m_tts == null) ? (SetupSpeech(args)) : true;
        // SetupSpeech always returns true, so this branch never runs.
        if (speechReady == null) {
            CLogger.Log(CLogger.LOG_WARNING, 0, "TTS - Speech has not been initialised.");
            return null;
        }

        // The engine answers only once its initialisation has finished, which onInit reports on
        // the main thread; a call from another thread waits up to 10 s for it. The engine is kept
        // here, as onInit clears m_tts when the setup locale is not supported.
        TextToSpeech tts = m_tts;
        if (Looper.myLooper() != Looper.getMainLooper())
            m_ready.await(10, TimeUnit.SECONDS);

        localeList = new JSONArray();
        for (Locale loc : Locale.getAvailableLocales()) {
            try {
                // Only locales available with both language and country are listed; locales
                // supported only at the language level are skipped.
                if (tts.isLanguageAvailable(loc) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    JSONObject object = new JSONObject();
                    object.put("name", loc.toString());
                    object.put("language", loc.getDisplayName());
                    localeList.put(object);
                }
            } catch (Exception e) {
                CLogger.Log(CLogger.LOG_INFO, 0, "TTS - error checking locale" + loc.toString());
            }

        }
        return localeList;
    }
}
