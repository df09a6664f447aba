/*
 * Holds the state of one job-assignment offer: its countdown, the route-based pickup estimate and
 * the single accept or decline report it sends. One instance at a time is current through a static
 * field that the offer screen reads, and each instance reports at most once because confirmAssign
 * returns early once closed and always closes. execute checks the driver, starts a route lookup
 * and, depending on the driver's route settings, opens the screen and starts the clock at once or
 * waits for the lookup result. A main-looper handler ticks once a second to count down and decline
 * on timeout, while a weakly held listener receives tick, data and close events.
 */
package lct.vdispatch.appBase.ui.activities.tryAssign;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.RouteDistanceService;
import lct.vdispatch.appBase.busServices.SoundService;
import lct.vdispatch.appBase.busServices.plexsuss.JobAssignConfirmManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobAssignConfirmManagers;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.functional.Action;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.StopWatch;
import lct.vdispatch.appBase.utils.Utils;

class TryAssignContext {
    /**
     * The live offer; set by makeAsCurrent and cleared by close only when it still points at the
     * closing instance.
     */
    private static TryAssignContext sCurrent;

    private final MyHandler mHandler = new MyHandler(this);
    private final static int MSG_TIMER = 1000;

    /**
     * Timeout from the job, with 10 used when it is missing or below 1.
     */
    private final int mTotalSeconds;
    private final StopWatch mStopWatch;
    /**
     * Counts down by one per tick from mTotalSeconds; the timeout fires on the tick that finds it
     * at 0.
     */
    private int mCurrentSeconds;
    private boolean mClosed = false;

    public static TryAssignContext getCurrent() {
        return sCurrent;
    }

    private static void setCurrent(TryAssignContext context) {
        sCurrent = context;
    }

    final MessageObject message;

    /**
     * Requires a message with a non-null Job, which the constructor reads.
     */
    TryAssignContext(MessageObject message) {
        this.message = message;

        int timerSecond = message.Job.TryAssignTimeoutSeconds == null ? 10 : message.Job.TryAssignTimeoutSeconds;
        if(timerSecond < 1) {
            timerSecond = 10;
        }
        mTotalSeconds = timerSecond;
        mCurrentSeconds = mTotalSeconds;
        mStopWatch = new StopWatch();
    }

    /**
     * The new context is set current before the old one is closed, so the old close sees it is no
     * longer current and leaves the field pointing here.
     */
    void makeAsCurrent() {
        TryAssignContext last = getCurrent();
        setCurrent(this);
        if (last != null && last != this) {
            last.close();
        }
    }

    /**
     * mEnableSound gates every beep; mStarted makes enableTimer take effect once.
     */
    private boolean mEnableSound = false;
    private boolean mStarted;

    private void enableSound() {
        mEnableSound = true;
    }

    /**
     * Restarts the stopwatch that the elapsed-time getters read, schedules the first tick one
     * second out and beeps if sound is on. A later call, such as from a recreated screen, changes
     * nothing.
     */
    void enableTimer() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mStopWatch.restart();
        mHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);

        playSound();
    }

    private void playSound() {
        if (!mEnableSound) {
            return;
        }
        SoundService.getInstance().play(App.getAppContext(), SoundService.BEEP);
    }


    /**
     * Held weakly so an open context does not keep a finished screen in memory.
     */
    private WeakReference<Listener> mWeakListener;
    void setListener(Listener context) {
        mWeakListener = new WeakReference<>(context);
    }
    /**
     * A null argument clears any listener; otherwise only the screen that registered can remove
     * itself, so an older screen cannot detach a newer one.
     */
    void removeListener(TryAssignActivity context) {
        if (mWeakListener == null) {
            return;
        }
        if (context == null || mWeakListener.get() == context) {
            mWeakListener.clear();
            mWeakListener = null;
        }
    }

    /**
     * The listener is notified at most once because the reference is dropped afterwards. Ticks
     * still queued on the handler arrive later but onTimer ignores them once mClosed is set.
     */
    void close() {
        if (mWeakListener != null) {
            try {
                Listener observer = mWeakListener.get();
                if (observer != null) {
                    observer.onClosed(this);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            mWeakListener = null;
        }

        mClosed = true;
        mStopWatch.stop();

        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    /**
     * With 10 seconds, ticks at about 1 s through 10 s take mCurrentSeconds from 9 down to 0, each
     * queuing the next; the tick at about 11 s finds 0 and declines with "Clock TimeOut".
     */
    private void onTimer() {
        if (mClosed) {
            return;
        }

        if (mCurrentSeconds <= 0) {
            confirmAssign(false, "Clock TimeOut");
            close();
        } else {
            --mCurrentSeconds;
            playSound();

            mHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);

            Listener listener = getListener();
            if (listener != null) {
                listener.onTimerChange(this, mCurrentSeconds);
            }
        }
    }

    private Listener getListener() {
        return mWeakListener == null ? null : mWeakListener.get();
    }

    boolean isClosed() {
        return mClosed;
    }

    long getCurrentMillis() {
        return mStopWatch.getTotalMillis();
    }

    /**
     * Goes below zero once the stopwatch passes the total.
     */
    long getRemainingMillis() {
        return mTotalSeconds * 1000 - mStopWatch.getTotalMillis();
    }

    long getTotalMillis() {
        return mTotalSeconds * 1000;
    }

    int getCurrentSeconds() {
        return mCurrentSeconds;
    }

    /**
     * A closed context returns without reporting; otherwise the answer goes to the current confirm
     * manager if one exists. The finally block closes in every case, so later calls are no-ops.
     */
    void confirmAssign(boolean confirm, String reason) {
        try {
            if (isClosed()) {
                return;
            }

            JobAssignConfirmManager manager = JobAssignConfirmManagers.current();
            if (manager != null) {
                manager.jobConfirmAssign(message, reason, confirm);
            }
        } finally {
            close();
        }
    }

    void execute(Action openActivity) {
        try {
            // Keeps the screen launch to at most once, though it is reachable both here and from
            // onRouteApiFinished.
            Action openActivityOneTime = new Action() {

                boolean canOpen = true;

                @Override
                public void run() {
                    if (canOpen) {
                        canOpen = false;
                        openActivity.run();
                    }
                }
            };

            DriverDetails driver = DataHelper.tryGetCurrentDriver();
            // A missing driver, or one who is no longer the current driver, declines the offer
            // straight away.
            if (driver == null || !App.isCurrentDriver(driver)) {
                confirmAssign(false, "Did Logout");
                close();
                return;
            }

            // A null or true route10 opens the screen and starts the clock with sound before the
            // lookup; otherwise a set route11 starts the clock silently, and with neither the
            // clock waits for the lookup.
            boolean useRouteApi = BoolUtils.isTrueOrNull(driver.getRoute10());
            Integer ignoreRemainSecond = driver.getRoute11();

            // Clearing the minutes and setting the recalculating flag lets the screen show a
            // pending estimate; the old value is kept to restore if the lookup returns nothing.
            Double oldMinuteToPickup = message.Job.Minutes_to_Pickup;
            message.Job.Minutes_to_Pickup = null;
            message.Job.__app_recalculating_distance = true;
            if (useRouteApi) {
                openActivityOneTime.run();
                enableSound();

                enableTimer();
            } else if (ignoreRemainSecond != null) {
                enableTimer();
            }

            LatLng currentLatLng = LocationManagerUtils.getInstance().getLastLatLng();
            LatLng toPosition = Utils.createLatLng(message.Job.FromLat, message.Job.FromLon);
            // Minutes_to_Pickup was just cleared, so the speed comes from the driver setting, with
            // Configs.MILES_PER_HOUR used when that is missing or not positive.
            double milesPerHour = message.Job.Minutes_to_Pickup != null ?
                    message.Job.Minutes_to_Pickup :
                    (driver.getMilesPerHours() != null ? driver.getMilesPerHours() : 0);
            if (milesPerHour <= 0){
                milesPerHour = Configs.MILES_PER_HOUR;
            }
            // The continuation runs on the UI thread, the same looper as the timer ticks, so it
            // does not run alongside them on the job fields.
            RouteDistanceService.getInstance().getRouteDistanceAsync(milesPerHour, currentLatLng, toPosition).continueWith(new Continuation<RouteDistance, Void>() {
                @Override
                public Void then(Task<RouteDistance> task) throws Exception {
                    RouteDistance routeDistance = null;
                    try {
                        routeDistance = task.getResult();
                        if (routeDistance == null) {
                            message.Job.Minutes_to_Pickup = oldMinuteToPickup;
                        } else {
                            // Route time becomes minutes, e.g. 450000 ms / 1000 / 60 = 7.5.
                            double minute = routeDistance.getMilliSeconds() / 1000d / 60d;
                            message.Job.Minutes_to_Pickup = minute;
                            message.Job.__app_recalculate_minutes = minute;
                            message.Job.__app_recalculate_meters = routeDistance.getMeters();
                            message.Job.__app_recalculated_by_math = routeDistance.isMath();
                            message.Job.__app_recalculated_by = routeDistance.getBy();
                        }
                    } finally {
                        // Runs even when reading the result throws, so the flag is cleared and
                        // onRouteApiFinished still settles or updates the offer.
                        message.Job.__app_recalculating_distance = false;
                        onRouteApiFinished(useRouteApi, ignoreRemainSecond, openActivityOneTime, routeDistance);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } catch (Throwable e) {
            confirmAssign(false, "Calculate Route: " + e.getMessage());
            close();
        }
    }

    /**
     * Without route10, the screen opens for AssignType "M" or for a route time not computed by
     * local math, and only while more seconds remain than route11 allows; with route11 at 3 it
     * opens at 5 remaining seconds and declines at 3. If the clock already ran silently,
     * enableTimer does nothing and beeps start on the next tick. Every other outcome declines with
     * the route error text.
     */
    private void onRouteApiFinished(boolean useRouteApi, Integer ignoreRemainSecond, Action openActivity, RouteDistance routeDistance) {
        try {
            if (isClosed()) {
                return;
            }

            if (useRouteApi) {
                refreshUI();
                return;
            }

            boolean canOpenUI = TextUtils.equals(message.Job.AssignType, "M");
            if (!canOpenUI) {
                if (message.Job.__app_recalculate_minutes != null &&
                        !message.Job.__app_recalculated_by_math) {
                    canOpenUI = true;
                }
            }
            if (canOpenUI) {
                if (message.Job.__app_recalculated_by_math) {
                    // 距离由本地计算得出，不显示计算的接客时间。
                    message.Job.Minutes_to_Pickup = null;
                }
                // 只有剩余秒数足够时才打开界面。
                if (ignoreRemainSecond == null || mCurrentSeconds > ignoreRemainSecond) {
                    openActivity.run();

                    enableSound();
                    enableTimer();
                    return;
                }
            }

            String error = routeDistance != null && routeDistance.getError() != null ? String.format("RouteApi Error %s", routeDistance.getError().toString()) : "RouteApi Error";
            confirmAssign(false, error);
            close();
        } catch (Throwable e) {

            confirmAssign(false, "Route Api Finish but: " + e.getMessage());
            close();
        }
    }

    /**
     * Only the route10 path redraws through here; on the other paths new data shows when the
     * screen opens.
     */
    private void refreshUI() {
        if (isClosed()) {
            return;
        }

        TryAssignContext.Listener listener = getListener();
        if (listener != null) {
            listener.onDataChanged(this);
        }
    }

    /**
     * Holds its owner weakly so queued ticks do not keep a dropped context alive; messages other
     * than MSG_TIMER get the default handling.
     */
    private static class MyHandler extends Handler {

        final WeakReference<TryAssignContext> weakOwner;

        /**
         * Runs on the main looper and forwards timer ticks to the owner.
         *
         * @param context The owner notified on each tick.
         */
        MyHandler(TryAssignContext context) {
            super(Looper.getMainLooper());
            weakOwner = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMER) {
                TryAssignContext owner = weakOwner.get();
                if(owner != null) {
                    owner.onTimer();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Every callback passes the context, so the screen can ignore events from a context it no
     * longer holds.
     */
    public interface Listener {
        void onTimerChange(TryAssignContext context, int currentSeconds);

        void onClosed(TryAssignContext context);

        void onDataChanged(TryAssignContext context);
    }
}
