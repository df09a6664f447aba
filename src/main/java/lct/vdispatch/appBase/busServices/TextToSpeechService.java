/*
 * Wraps one text-to-speech engine, with every access under a single lock. recreateTts builds an
 * engine whose setup finishes asynchronously; tts_OnInit then marks it ready and sets US English,
 * and only after that will speak queue any text. A missing engine or a failed speak triggers a
 * rebuild and returns false, so false means the text was not spoken.
 */
package lct.vdispatch.appBase.busServices;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

import lct.vdispatch.appBase.App;

public class TextToSpeechService {

    private static TextToSpeechService _instance;
    private final Object mLocker = new Object();
    public static TextToSpeechService getInstance() {
        if(_instance == null) {
            _instance = new TextToSpeechService();
        }
        return _instance;
    }

    private TextToSpeech mTts;
    private boolean mReady;
    /**
     * Counter for utterance ids, set back to 0 each time an engine finishes setup.
     */
    private long mSpeakId = 0;

    private TextToSpeechService() {
        recreateTts();
    }

    /**
     * Returns true only when the text was accepted into the engine's queue.
     */
    public boolean speak(String text) {
        synchronized (mLocker) {
            if (mTts == null) {
                // Reports failure even after the rebuild, because the new engine is not ready
                // until its setup callback runs.
                recreateTts();
                return false;
            }

            if (!mReady)
                return false;

            try {
                // Post-increment gives ids "0", "1", "2" and so on for the current engine.
                String uttId = String.valueOf(mSpeakId++);
                int status = 0;
                // Below API 21 the utterance id goes in a params map, and newer versions use the
                // four-argument overload; QUEUE_ADD plays this after any speech already queued.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uttId);
                    status = mTts.speak(text ,TextToSpeech.QUEUE_ADD, params);
                } else {
                    status = mTts.speak(text , TextToSpeech.QUEUE_ADD, null, uttId);
                }
                // A failed speak call usually means the engine is broken, so rebuild it
                if (status != TextToSpeech.SUCCESS) {
                    recreateTts();
                    return false;
                }

                return true;
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void speakAll(String[] texts, double afterPauseSeconds) {

    }

    public void stopAll() {
        synchronized (mLocker) {
            try {
                if(mTts != null)
                    mTts.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void recreateTts() {
        synchronized (mLocker) {
            // The old engine is stopped, shut down and marked not ready before it is replaced, so
            // speak cannot use it while the new one sets up.
            if(mTts != null) {
                try {
                    mTts.stop();
                    mTts.shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mReady = false;
                mTts = null;
            }

            try {
                // Using the app context means the engine is not tied to any single screen.
                mTts = new TextToSpeech(App.getAppContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        tts_OnInit(status);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void tts_OnInit(int status) {
        synchronized (mLocker) {
            // After a failed setup, mReady stays false and speak keeps returning false for this
            // engine.
            if (status != TextToSpeech.SUCCESS)
                return;

            try {
                mReady = true;
                mSpeakId = 0;
                mTts.setLanguage(Locale.US);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
