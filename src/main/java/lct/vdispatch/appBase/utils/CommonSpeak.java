/*
 * Announces trip events by speech and sound: a new trip is read out when speech is enabled and
 * always plays the job-assigned sound, and an update for the same addresses that arrives soon
 * after is not spoken again. Both methods share the static sIgnoreTrip, which speakNewTrip sets
 * and a main-looper task clears after 5000 ms.
 */
package lct.vdispatch.appBase.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.SoundService;
import lct.vdispatch.appBase.busServices.TextToSpeechService;

public class CommonSpeak {
    private static LastSpeakTrip sIgnoreTrip;

    public static void speakNewTrip(String fromAddr, String toAddr) {
        String msg = String.format("New Trip, \nFrom address: %s, \nTo address: %s", fromAddr, toAddr);
        if (AppSettings.getInstance().isSpeakTextMessageEnabled()) {
            TextToSpeechService.getInstance().stopAll();
            TextToSpeechService.getInstance().speak(msg);
            sIgnoreTrip = new LastSpeakTrip(fromAddr, toAddr);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sIgnoreTrip = null;
                }
            }, 5000);
        }
        SoundService.getInstance().play(App.getAppContext(), SoundService.JOB_ASSIGNED);
    }

    public static void speakTripUpdated(String fromAddr, String toAddr) {
        // With speech off nothing is suppressed, so the marker is dropped, and the else-if below
        // also stays silent.
        if (!AppSettings.getInstance().isSpeakTextMessageEnabled()) {
            sIgnoreTrip = null;
        }

        if (sIgnoreTrip != null) {
            // Changed addresses inside the window are treated as a fresh trip: they are announced
            // again and stored as the new marker.
            if (!TextUtils.equals(sIgnoreTrip.fromAddress, fromAddr) || !TextUtils.equals(sIgnoreTrip.toAddress, toAddr))
                speakNewTrip(fromAddr, toAddr);
        } else if (AppSettings.getInstance().isSpeakTextMessageEnabled()) {
            String updateJobAlert = "Your job is updated";
            TextToSpeechService.getInstance().speak(updateJobAlert);
        }
    }

    private static class LastSpeakTrip {
        public final String fromAddress;
        public final String toAddress;

        private LastSpeakTrip(String fromAddress, String toAddress) {
            this.fromAddress = fromAddress;
            this.toAddress = toAddress;
        }
    }
}
