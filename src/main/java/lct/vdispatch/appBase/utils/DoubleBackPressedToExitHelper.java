/*
 * Tracks the time of the last Back press to tell a first press from a confirming second one.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;

/**
 * The first Back shows a hint; a second Back within EXIT_WINDOW_MILLIS leaves the app.
 */
public class DoubleBackPressedToExitHelper {
    private static final long EXIT_WINDOW_MILLIS = 2000;
    /**
     * 0 means no press is pending, so the very first press can never count as the second.
     */
    private long mLastPressedAt;

    public void onBackPressed(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        // Example: a press at 10000 ms and another at 11500 ms (1500 ≤ 2000) exit. A second press
        // at 12500 ms instead shows the hint again and starts a new window.
        if (mLastPressedAt != 0 && now - mLastPressedAt <= EXIT_WINDOW_MILLIS) {
            mLastPressedAt = 0;
            App.finishAllActivities(activity);
            return;
        }
        mLastPressedAt = now;
        Toast.makeText(activity, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
    }
}
