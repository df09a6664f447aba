/*
 * Filters dispatch messages for one driver and keeps the list of job offers currently shown, along
 * with offers still waiting for a distance recalculation. processMessage hands add-type and
 * clear-type messages to MyHandler, so list updates, timers and observer callbacks run on the main
 * thread. An add message first has the minutes split out of its short description. A JB broadcast
 * may then get a route-distance recalculation before or after it is shown. Every displayed job
 * schedules an auto-clear after its timeout. start opens mRealm, which checkBeforeProcessMessage
 * uses to load the driver, so start has to run before messages are handled.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.RouteDistanceService;
import lct.vdispatch.appBase.busServices.SoundService;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.JobObject;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MobileObject;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.StopWatch;
import lct.vdispatch.appBase.utils.Utils;

class JobRealTimeManagerImpl implements JobRealTimeManager {

    private final static int MSG_ADD_JOB = 1000;
    private final static int MSG_AUTO_CLEAR_JOB = 1001;
    private final static int MSG_CLEAR_JOB = 1002;

    /**
     * Bound to the main looper, so every posted message is processed on the main thread.
     */
    private final Handler mMainHandler;

    private final AppSettings mAppSettings;
    private final long mDriverId;
    private Realm mRealm;
    /**
     * Jobs in display order. A newer message for the same unique id replaces the older one in
     * place.
     */
    private final ArrayList<MessageObject> mDisplayingMessages;
    /**
     * JB messages held back until their route recalculation finishes, used when route10 is false.
     */
    private final Set<MessageObject> mProcessingMessages;
    private final ArrayList<JobRealTimeManagerObserver> mObservers;

    /**
     * Loaded lazily from mRealm and re-read whenever it is null or no longer valid.
     */
    private DriverDetails mDriver;
    private boolean mStarted;
    private boolean mClosed;

    JobRealTimeManagerImpl(long driverId) {
        mDriverId = driverId;
        mDisplayingMessages = new ArrayList<>();
        mProcessingMessages = new HashSet<>();
        mAppSettings = AppSettings.getInstance();
        // The handler holds only a weak reference, so delayed auto-clear messages do not keep this
        // manager alive.
        mMainHandler = new MyHandler(new WeakReference<JobRealTimeManagerImpl>(this));
        mObservers = new ArrayList<>();
    }

    //<editor-fold desc="lifecyle">
    @Override
    public void start() {
        // start can run only once, and a closed manager cannot be started again.
        if (mStarted || mClosed) {
            return;
        }

        // mRealm belongs to the thread that opens it, and the main-thread handler uses it later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException();
        }

        mStarted = true;
        mRealm = Realm.getDefaultInstance();
    }

    void close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException();
        }

        // Setting mClosed makes handler messages and pending route callbacks that arrive later
        // return early.
        mClosed = true;

        //Release objects
        if (mRealm != null) {
            mRealm.close();
            mRealm = null;
        }

        mObservers.clear();
    }
    //</editor-fold>

    @Override
    public void processMessage(final MessageObject message) {
        // A center-originated broadcast is dropped while the driver has any active trip. A query
        // error also drops it. A separate short-lived Realm is used here instead of mRealm.
        if (TextUtils.equals(message.Type, "JB")) {
            if (message.Job != null && message.Job.Id_On_Center != null) {
                Realm realm = null;
                try {
                    realm = Realm.getDefaultInstance();

                    long activeTripCount = DataHelper.queryActiveTrips(realm, mDriverId).count();
                    if (activeTripCount > 0) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }
        }

        // Only these five types are forwarded, and add types are forwarded only when they carry a
        // job. All other types are ignored.
        switch (message.Type) {
            case "JB":
            case "JNAI":
                if (message.Job != null) {
                    Message msg = Message.obtain(mMainHandler, MSG_ADD_JOB, message);
                    mMainHandler.sendMessage(msg);
                }
                break;
            case "JCB":
            case "JTA":
            case "JTAWA":
                Message msg = Message.obtain(mMainHandler, MSG_CLEAR_JOB, message);
                mMainHandler.sendMessage(msg);
                break;
        }
    }

    //<editor-fold desc="Observers">
    @Override
    public void addObserver(JobRealTimeManagerObserver observer) {
        // Observers may be changed only on the main thread. After close, changes are ignored.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException();
        }

        if (mClosed) {
            return;
        }

        mObservers.add(observer);
    }

    @Override
    public void removeObserver(JobRealTimeManagerObserver observer) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException();
        }

        if (mClosed) {
            return;
        }

        mObservers.remove(observer);
    }

    @Override
    public Iterable<MessageObject> getDisplayingMessages() {
        // Returns the live list rather than a copy, so it reflects later additions and removals.
        return mDisplayingMessages;
    }

    @Override
    public int getDisplayingMessagesCount() {
        return mDisplayingMessages.size();
    }
    //</editor-fold>

    private void processMsgAddJob(final MessageObject message) {
        if (!checkBeforeProcessMessage(message)) return;

        final JobObject job = message.Job;
        Double mins = job.Minutes_to_Pickup;
        String minsStr = null;
        // When there is no short description, the pickup address is used instead.
        String shortDesc = job.ShortDesc;
        if (TextUtils.isEmpty(shortDesc)) {
            shortDesc = job.FromAddress;
        }

        // For "Main St (8 min)", '(' is at index 8, start is 9 and end is 15-5=10, which gives
        // minsStr "8" and shortDesc "Main St ". The minutes are parsed only when the job has none,
        // but the suffix is always stripped.
        if (shortDesc != null
                && shortDesc.endsWith("min)")) {
            //the data can be ShortDesc#1 (??? 8 min) or ShortDesc#2
            //we need to separate ShortDesc out
            int pos = shortDesc.lastIndexOf('(');
            if (pos >= 0) {
                if (mins == null) {
                    int start = pos + 1;
                    int end = shortDesc.length() - 5;
                    if (start < end && end > 0) {
                        minsStr = shortDesc.substring(start, end);
                    }
                }
                shortDesc = shortDesc.substring(0, pos);
            }
        }

        if (minsStr != null) {
            mins = NumberUtils.parseDouble(minsStr);
        }

        job.Minutes_to_Pickup = mins;
        job.ShortDesc = shortDesc;

        // Only JB broadcasts are recalculated. JNAI and other add types are shown as they are.
        if (!TextUtils.equals(message.Type, "JB")) {
            displayJob(message, null);
            return;
        }

        if (BoolUtils.isTrue(message.DisableRecalculateDistance)) {
            displayJob(message, null);
            return;
        }

        // Without pickup coordinates no route can be computed, so the minutes are cleared rather
        // than showing an unchecked estimate.
        final LatLng pickup = Utils.createLatLng(job.FromLat, job.FromLon);
        if (pickup == null) {
            job.Minutes_to_Pickup = null;
            displayJob(message, null);
            return;
        }

        job.__app_recalculating_distance = true;

        // When route10 is true or unset, the job is shown now and refreshed when the route result
        // arrives. When it is false, the job is held until the result decides whether it is shown.
        final boolean route10 = BoolUtils.isTrueOrNull(mDriver.getRoute10());
        if (route10) {
            displayJob(message, null);
        } else {
            mProcessingMessages.add(message);
        }

        // The speed comes from the message first, then from the driver. If neither is set, or the
        // value is 0 or negative, Configs.MILES_PER_HOUR is used.
        double recalculateSpeed = 0;
        if (message.MilesPerHour != null) {
            recalculateSpeed = message.MilesPerHour;
        } else if (mDriver.getMilesPerHours() != null) {
            recalculateSpeed = mDriver.getMilesPerHours();
        }

        if (recalculateSpeed <= 0) {
            recalculateSpeed = Configs.MILES_PER_HOUR;
        }

        LatLng myLatLng = LocationManagerUtils.getInstance().getLastLatLng();

        // Records how long routing takes, so that time is subtracted from the auto-clear window.
        final StopWatch sw = StopWatch.startNew();
        RouteDistanceService.getInstance()
                .getRouteDistanceAsync(recalculateSpeed, myLatLng, pickup, getRouteApiTimeOut())
                .continueWith(new Continuation<RouteDistance, Void>() {
                    @Override
                    public Void then(Task<RouteDistance> task) throws Exception {
                        try {
                            final RouteDistance result = task.getResult();
                            if (result == null) return null;

                            // A math-based estimate does not override minutes already supplied by
                            // the dispatch data.
                            if (result.isMath() && job.Minutes_to_Pickup != null) {
                                return null;
                            }

                            // The route time in milliseconds becomes minutes. For example, 540000
                            // ms gives 9.0.
                            double minutes = (result.getMilliSeconds() / 1000d) / 60d;
                            job.Minutes_to_Pickup = minutes;
                            job.__app_recalculate_minutes = minutes;
                            job.__app_recalculate_meters = result.getMeters();
                            job.__app_recalculated_by_math = result.isMath();
                            return null;
                        } finally {
                            // This runs on the UI thread whether the lookup succeeded, failed or
                            // returned early.
                            job.__app_recalculating_distance = false;
                            if (route10) {
                                // The refresh is sent only if the same job is still displayed. A
                                // job that was auto-cleared or replaced gets no event.
                                if (message.Job == job && mDisplayingMessages.contains(message)) {
                                    raiseDisplayJobEvent(message);
                                }
                            } else {
                                // remove returns false when a clear message already withdrew the
                                // job, and then it is never shown.
                                if (mProcessingMessages.remove(message)) {
                                    // A held job is shown only after a road-based (non-math)
                                    // recalculation succeeds. Otherwise it is dropped silently.
                                    if (job.__app_recalculate_minutes != null
                                            && !job.__app_recalculated_by_math) {

                                        Integer route11 = mDriver.getRoute11();
                                        if (route11 != null) {
                                            // With 12 auto seconds and 4 seconds spent routing, 8
                                            // seconds are left. If route11 is 5, the job shows for
                                            // 8 seconds. If route11 is 10, the job is not shown.
                                            int leftSeconds = getDefaultAutoSeconds() - (int) sw.getTotalSeconds();
                                            if (leftSeconds >= route11) {
                                                displayJob(message, leftSeconds);
                                            }
                                        } else {
                                            displayJob(message, null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    private void displayJob(MessageObject message, Integer autoSeconds) {
        if (mClosed) {
            return;
        }

        // Jobs are matched by unique id, so a repeated offer updates its slot instead of adding a
        // duplicate.
        int size = mDisplayingMessages.size();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            MessageObject data = mDisplayingMessages.get(i);
            if (TextUtils.equals(data.Job.getUniqueId(), message.Job.getUniqueId())) {
                found = true;
                mDisplayingMessages.set(i, message);
                break;
            }
        }
        if (!found) {
            mDisplayingMessages.add(message);
        }

        raiseDisplayJobEvent(message);

        if (autoSeconds == null) {
            autoSeconds = getDefaultAutoSeconds();
        }
        // The timer carries this exact message object, and autoClearJob matches by identity. A
        // timer belonging to a replaced older message therefore finds nothing to remove.
        Message msg = Message.obtain(mMainHandler, MSG_AUTO_CLEAR_JOB, message);
        mMainHandler.sendMessageDelayed(msg, autoSeconds * 1000);

        // A sound plays for every shown job except JNAI ones.
        if (!TextUtils.equals(message.Type, "JNAI")) {
            SoundService.getInstance().play(App.getAppContext(), SoundService.JOB_BROADCAST);
        }

        // Only a JB broadcast that arrives while the app is in the background brings the app
        // forward. If the top activity is a MasterActivity, it is switched to the real-time tab
        // first.
        if (mAppSettings.isAutoResumeEnabled()
                && TextUtils.equals(message.Type, "JB")
                && !App.getAppContext().isForeground()) {

            Activity topActivity = App.getAppContext().getTopActivity();
            if (topActivity instanceof MasterActivity) {
                ((MasterActivity) topActivity).openRealTimeTab();
            }
            App.getAppContext().tryResumeApp();
        }
    }

    @Override
    public void clearJob(final MessageObject message) {
        // Removes the job from both the held set and the display list, so a route result that is
        // still pending cannot show it later.
        if (!checkBeforeProcessMessage(message)) return;

        _clearProcessingJobMessage(message);

        _clearDisplayingJobMessage(message);
    }

    /**
     * Removes at most one held message, the first one whose job has the same unique id.
     */
    private void _clearProcessingJobMessage(MessageObject message) {
        if (mProcessingMessages.isEmpty()) {
            return;
        }

        String uniqueId = message.Job.getUniqueId();
        Iterator<MessageObject> it = mProcessingMessages.iterator();
        while (it.hasNext()) {
            MessageObject processingMessage = it.next();
            if (TextUtils.equals(processingMessage.Job.getUniqueId(), uniqueId)) {
                it.remove();
                break;
            }
        }
    }

    private void _clearDisplayingJobMessage(MessageObject message) {
        String uniqueId = message.Job.getUniqueId();
        int foundIndex = -1;
        MessageObject foundMessage = null;
        int size = mDisplayingMessages.size();
        for (int i = 0; i < size; i++) {
            foundMessage = mDisplayingMessages.get(i);
            if (TextUtils.equals(foundMessage.Job.getUniqueId(), uniqueId)) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex < 0) return;

        // JTA and JTAWA remove a displayed job of any type.
        if (TextUtils.equals(message.Type, "JCB")) {
            //a JCB message only wipes off a JB message.
            if (!TextUtils.equals(foundMessage.Type, "JB")) {
                return;
            }
        }

        foundMessage = mDisplayingMessages.remove(foundIndex);
        if (foundMessage != null && foundMessage.Job != null) {
            raiseClearDisplayJobMessage(foundMessage.Job.getUniqueId());
        }
    }

    /**
     * Matches by identity rather than by unique id, so only the message that scheduled this timer
     * is removed.
     */
    private void autoClearJob(final MessageObject message) {
        int foundIndex = -1;
        int size = mDisplayingMessages.size();
        for (int i = 0; i < size; i++) {
            if (mDisplayingMessages.get(i) == message) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex < 0) return;

        MessageObject foundMessage = mDisplayingMessages.remove(foundIndex);
        if (foundMessage != null && foundMessage.Job != null) {
            raiseClearDisplayJobMessage(foundMessage.Job.getUniqueId());
        }
    }

    private boolean checkBeforeProcessMessage(MessageObject message) {
        if (mClosed) {
            return false;
        }

        if (message == null || message.Job == null) {
            return false;
        }

        // The driver is re-queried when it is missing or invalid, for example after its Realm row
        // was deleted.
        if (mDriver == null || !mDriver.isValid()) {
            mDriver = mRealm
                    .where(DriverDetails.class)
                    .equalTo("id", mDriverId)
                    .findFirst();
        }

        if (mDriver == null || !mDriver.isValid()) {
            return false;
        }

        //a message addressed to a unit must match this driver's unit number
        MobileObject mobileObject = message.Mobile;
        // A message with a mobile id is accepted only when it equals this driver's unit number. A
        // message without one is accepted by any driver.
        if (mobileObject != null && !TextUtils.isEmpty(mobileObject.Id)) {
            return TextUtils.equals(mDriver.getUnitNumber(), mobileObject.Id);
        } else {
            return true;
        }
    }

    private void raiseDisplayJobEvent(MessageObject message) {
        if (mClosed) {
            return;
        }

        for (JobRealTimeManagerObserver observer : mObservers) {
            observer.displayRealTimeJob(this, message);
        }
    }

    private void raiseClearDisplayJobMessage(String jobId) {
        if (mClosed) {
            return;
        }

        for (JobRealTimeManagerObserver observer : mObservers) {
            observer.clearRealTimeJob(this, jobId);
        }
    }

    private void handleMessage(Message message) {
        // After close, timers still queued in the handler do nothing.
        if (mClosed) {
            return;
        }

        switch (message.what) {
            case MSG_ADD_JOB:
                processMsgAddJob((MessageObject) message.obj);
                break;
            case MSG_AUTO_CLEAR_JOB:
                autoClearJob((MessageObject) message.obj);
                break;
            case MSG_CLEAR_JOB:
                clearJob((MessageObject) message.obj);
                break;
        }
    }

    private int getRouteApiTimeOut() {
        // The timeout is at least 120 seconds. For example, 12 auto seconds gives 120000 ms and
        // 200 auto seconds gives 200000 ms.
        return Math.max(getDefaultAutoSeconds(), 120) * 1000;
    }

    /**
     * Falls back to 12 seconds when there is no driver, the driver has no value, or reading the
     * value throws.
     */
    private int getDefaultAutoSeconds() {
        Integer result = null;
        try {
            if (mDriver != null) {
                result = mDriver.getAutoSeconds();
            }
        } catch (Exception e) {
            //ignored
        }

        return result != null ? result : 12;
    }

    //<editor-fold desc="Nested Classes">
    private static class MyHandler extends Handler {

        private WeakReference<JobRealTimeManagerImpl> mWeakOwner;

        MyHandler(WeakReference<JobRealTimeManagerImpl> manager) {
            super(Looper.getMainLooper());
            mWeakOwner = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // If the manager has already been garbage-collected, queued messages are
                // discarded.
                JobRealTimeManagerImpl owner = mWeakOwner.get();
                if (owner == null) return;

                owner.handleMessage(msg);
            } catch (Exception e) {
                //WARNING!!! Don't crash APP while receiving dispatch messages.
                e.printStackTrace();
            }
        }
    }
    //</editor-fold>
}
