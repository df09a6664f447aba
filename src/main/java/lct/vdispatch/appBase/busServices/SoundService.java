/*
 * Plays notification sounds and audio from a URL. Event constants are mapped to raw resources by
 * getSoundRes, and playImpl keeps one MediaPlayer per resource so that repeated alerts reuse it.
 * URL playback instead builds a one-off player on a background thread and releases it on a timer.
 * Errors are printed, not thrown to the caller.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import java.util.Locale;
import java.util.concurrent.Callable;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;

public class SoundService {

    public static final int JOB_ASSIGNED = 1;
    public static final int JOB_BROADCAST = 2;
    public static final int JOB_CANCELLED = 3;
    public static final int ALERT = 4;
    public static final int BEEP = 5;



    private static SoundService _instance;

    public static SoundService getInstance() {
        if(_instance == null) {
            synchronized (SoundService.class) {
                if (_instance == null)
                    _instance = new SoundService();
            }
        }
        return _instance;
    }

    private SoundService() {
        mCachePlayers = new SparseArray<>();
    }

    private final Object mCachePlayersLocker = new Object();
    private SparseArray<MediaPlayer> mCachePlayers;

    /**
     * Falls back to the app context, and prints any exception from the lookup or from playback so
     * a failed sound never reaches the caller.
     */
    public void play(final Context context, int id) {
        try {
            playImpl(context != null ? context : App.getAppContext(), getSoundRes(id));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static int getSoundRes(int id) {
        // ALERT and any unknown id leave this at 0, which playImpl treats as nothing to play.
        int result = 0;
        switch (id) {
            case JOB_ASSIGNED: {
                result =  R.raw.job_assign;
                break;
            }

            case JOB_BROADCAST: {
                result =  R.raw.job_broadcast;
                break;
            }

            case JOB_CANCELLED: {
                String language = Locale.getDefault().getLanguage();
                // Picks the Spanish clip for any default language code containing "es", such as
                // "es"; every other language gets the English clip.
                if (language != null && language.toLowerCase().contains("es"))
                    result = R.raw.job_cancelled_es;
                else
                    result = R.raw.job_cancelled_en;
                break;
            }

            case BEEP: {
                result = R.raw.beep;
                break;
            }
        }
        return result;
    }

    private void playImpl(final Context context, int soundId) {
        if(soundId == 0 )
            return;

        MediaPlayer player;
        // The lock keeps two threads from both creating and caching a player for the same
        // resource.
        synchronized (mCachePlayersLocker) {
            player = mCachePlayers.get(soundId);
            if (player == null) {
                player = MediaPlayer.create((context != null ? context : App.getAppContext()).getApplicationContext(), soundId);
                mCachePlayers.put(soundId, player);
            }
        }

        // The cached player is started again on every call rather than being recreated.
        player.start();
    }

    public void play(final String url) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                MediaPlayer mediaPlayer = null;
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(url);
                    // prepare blocks until the source is loaded, which is why this runs through
                    // callInBackground.
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                    // Release the player shortly after playback should have finished
                    final MediaPlayer finalMediaPlayer = mediaPlayer;
                    // For example, a clip lasting 3000 ms is stopped and released 4000 ms after it
                    // starts.
                    Task.delay(mediaPlayer.getDuration() + 1000).continueWith(new Continuation<Void, Object>() {
                        @Override
                        public Object then(Task<Void> task) throws Exception {
                            try {
                                finalMediaPlayer.stop();
                                finalMediaPlayer.release();
                            } catch (Throwable e) {

                            }
                            return null;
                        }
                    });
                } catch (Throwable e) {
                    // A player that was partly set up before the failure is still stopped and
                    // released.
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        } catch (Throwable e2) {

                        }
                    }
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
}
