/*
 * A synchronized stopwatch that works in whole milliseconds of SystemClock.elapsedRealtime, so
 * changes to the wall clock do not affect it.
 */
package lct.vdispatch.appBase.utils;

import android.os.SystemClock;

/**
 * Measures elapsed time. A watch that was never started reads 0; stop freezes the reading.
 */
public class StopWatch {
    private long mStartedAt;
    private long mElapsed;
    private boolean mRunning;

    public static StopWatch startNew() {
        StopWatch sw = new StopWatch();
        sw.restart();
        return sw;
    }

    /**
     * Restarting also clears any stopped reading, so the count begins again from 0.
     */
    public synchronized void restart() {
        mElapsed = 0;
        mStartedAt = SystemClock.elapsedRealtime();
        mRunning = true;
    }

    public synchronized void stop() {
        // A second stop keeps the reading frozen by the first one.
        if (mRunning) {
            mElapsed = SystemClock.elapsedRealtime() - mStartedAt;
            mRunning = false;
        }
    }

    public synchronized long getTotalMillis() {
        // While running, the reading is live; after stop it is the frozen value.
        return mRunning ? SystemClock.elapsedRealtime() - mStartedAt : mElapsed;
    }

    public long getTotalSeconds() {
        // Integer division truncates: 1999 ms reads as 1 second.
        return getTotalMillis() / 1000;
    }
}
