package lct.vdispatch.appBase.busServices.plexsuss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.Utils;

/**
 * Sends one driver's trips to the dispatcher one at a time, in the order they were queued. The
 * pending state lives in the trips themselves: load() watches query() and queues every trip it
 * finds, so trips flagged without enqueue, or left from an earlier run, are sent too. Each trip is
 * synced on the main looper; success drops it and goes on, failure keeps it at the head and
 * retries after 3 s.
 */
public abstract class BaseSyncTripManager {
    private static final String TAG = "SyncTripManager";
    static final int MSG_RETRY = 1000;

    final Object mLocker = new Object();
    final List<String> mTripIds = new ArrayList<>();
    boolean mIsSyncRunning;
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RETRY) {
                syncNext();
            }
        }
    };

    private final long mDriverId;
    private volatile boolean mClosed;
    private Realm mRealm;
    private RealmResults<Trip> mResults;
    /** A trip is being sent; it stays so until its continuation has run on the main looper. */
    private boolean mSending;
    private final RealmChangeListener<RealmResults<Trip>> mResultsListener = new RealmChangeListener<RealmResults<Trip>>() {
        @Override
        public void onChange(RealmResults<Trip> results) {
            enqueueAll(results);
        }
    };

    BaseSyncTripManager(DriverDetails driver) {
        mDriverId = driver.getId();
    }

    /**
     * The trips of this driver that still wait to be sent.
     */
    protected abstract RealmResults<Trip> query(Realm realm, long driverId);

    /**
     * Sends one trip; a faulted or cancelled task keeps it queued.
     */
    protected abstract Task<Void> sync(Realm realm, DriverDetails driver, Trip trip);

    public long getDriverId() {
        return mDriverId;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mClosed || mRealm != null) {
                    return;
                }
                mRealm = Realm.getDefaultInstance();
                mResults = query(mRealm, mDriverId);
                mResults.addChangeListener(mResultsListener);
                if (mResults.isLoaded()) {
                    enqueueAll(mResults);
                }
                mHandler.post(new SyncNextRunnable(BaseSyncTripManager.this));
            }
        });
    }

    /**
     * May be called from any thread. Queued and later sends are dropped.
     */
    void close() {
        mClosed = true;
        synchronized (mLocker) {
            mTripIds.clear();
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResults != null) {
                    mResults.removeAllChangeListeners();
                }
                Utils.closeQuietly(mRealm);
            }
        });
    }

    public void enqueue(Trip trip) {
        enqueue(trip.getId());
    }

    /**
     * Appends the trip unless it already waits behind the head; the head itself may be queued
     * again, since it is being sent with data that may have changed.
     */
    public void enqueue(String tripId) {
        if (mClosed || tripId == null) {
            return;
        }
        synchronized (mLocker) {
            if (mTripIds.lastIndexOf(tripId) > 0) {
                return;
            }
            mTripIds.add(tripId);
            if (mIsSyncRunning) {
                return;
            }
        }
        mHandler.post(new SyncNextRunnable(this));
    }

    public boolean isRunningOrPending() {
        synchronized (mLocker) {
            return mIsSyncRunning || !mTripIds.isEmpty();
        }
    }

    private void enqueueAll(RealmResults<Trip> results) {
        for (Trip trip : results) {
            enqueue(trip.getId());
        }
    }

    private boolean isPending(String tripId) {
        for (Trip trip : mResults) {
            if (tripId.equals(trip.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Syncs the head trip, on the main looper. Trips that no longer match query() are dropped
     * unsent.
     */
    void syncNext() {
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new SyncNextRunnable(this));
            return;
        }
        // A retry and an enqueue may both start a run; only one trip is sent at a time.
        if (mClosed || mRealm == null || mSending) {
            return;
        }
        mHandler.removeMessages(MSG_RETRY);

        final String tripId;
        synchronized (mLocker) {
            while (!mTripIds.isEmpty() && !isPending(mTripIds.get(0))) {
                mTripIds.remove(0);
            }
            if (mTripIds.isEmpty()) {
                mIsSyncRunning = false;
                return;
            }
            tripId = mTripIds.get(0);
            mIsSyncRunning = true;
        }

        Task<Void> task;
        try {
            final DriverDetails driver = mRealm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
            final Trip trip = mRealm.where(Trip.class).equalTo("id", tripId).findFirst();
            task = sync(mRealm, driver, trip);
        } catch (Throwable e) {
            Log.e(TAG, "sync", e);
            task = Task.forError(ExceptionUtils.toException(e));
        }
        mSending = true;
        final SyncTripContinuation continuation = new SyncTripContinuation(this);
        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> sent) throws Exception {
                mSending = false;
                return continuation.then(sent);
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
