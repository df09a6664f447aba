/*
 * Wraps one SRJobTransportConnection for a driver and keeps it alive. start builds the inner
 * connection on demand, starts it and arms a repeating update timer, while a one-minute watchdog
 * and the state listener swap in a fresh connection when it stalls or drops. Every other public
 * operation forwards to the current inner connection, or, when there is none, does nothing or
 * returns a not-ready task. mStartRequested gates the timer, watchdog and reconnect paths, so
 * after stop they all return early. The handler and watchdog runnables run on the main looper.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Task;

import io.realm.Realm;

import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.plexsuss.sr.SRJobTransportConnection;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.ChatMessageData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobAssignConfirmData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobCompleteData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetails;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetailsData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobNotifyData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobSelectData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.KeyUpData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.SmsData;
import lct.vdispatch.appBase.dtos.DriverDetails;

public class AutoJobTransportConnection implements IJobTransportConnection, IJobTransportConnectionStateListener {
    /**
     * What code of the repeating update timer message that MyHandler dispatches.
     */
    private static final int MSG_UPDATE_LOCATION = 100;

    private final long mDriverId;
    private final AppSettings mAppSettings;

    /**
     * Main-looper handler that holds this object only through a weak reference, so a queued timer
     * message does not keep it reachable.
     */
    private final Handler mHandler;

    /**
     * Guards reading, creating and clearing mConnection.
     */
    private final Object mLocker = new Object();

    private IJobTransportConnection mConnection;
    /**
     * Each watchdog captures this source's current token; replaceConnection cancels the source and
     * makes a new one, so watchdogs posted before a replacement do nothing.
     */
    private CancellationTokenSource mWatchConnectionCancellationTokenSource = new CancellationTokenSource();

    /**
     * Set by start and cleared by stop; timer ticks, watchdog checks, state callbacks and
     * reconnects all return early while it is false.
     */
    private boolean mStartRequested;

    /**
     * Only records the driver id; the driver lookup and inner connection are deferred to the first
     * start.
     */
    AutoJobTransportConnection(long driverId) {
        mDriverId = driverId;
        mHandler = new MyHandler(new WeakReference<>(this));
        mAppSettings = AppSettings.getInstance();
    }

    @Override
    public void start() {
        mStartRequested = true;

        try {
            // A connection stuck in AccessDeny is discarded so a new one is built from a fresh
            // driver lookup before starting.
            if (getConnection(true).getState() == JobTransportConnectionState.AccessDeny) {
                cleanConnection(true);
            }
            // getConnection(true) is called again because cleanConnection may have just cleared
            // the field.
            getConnection(true).start();
            // Removing any pending tick before queuing one keeps a single timer chain even when
            // start runs repeatedly.
            mHandler.removeMessages(MSG_UPDATE_LOCATION);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOCATION, mAppSettings.getUpdateLocationDuration());
        }
        catch (Throwable e) {
            e.printStackTrace();
        } finally {
            watchConnection();
        }
    }

    // Replaces the connection if it is still not connected after one minute
    private void watchConnection() {
        final CancellationToken cancellationToken = mWatchConnectionCancellationTokenSource.getToken();

        // Posted on the main looper with a delay of 1 * 60 * 1000 = 60 000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mStartRequested) {
                    return;
                }
                if (cancellationToken.isCancellationRequested()) {
                    return;
                }

                IJobTransportConnection connection = getConnection(false);
                // No connection means it was cleared or never built, so replacing rebuilds it.
                if (connection == null) {
                    replaceConnection();
                    return;
                }

                // Only Connecting and Disconnected count as stalled; any other state is left alone
                // by the watchdog.
                switch (connection.getState()) {
                    case Connecting:
                    case Disconnected:
                        replaceConnection();
                        break;

                    default:
                        break;
                }
            }
        }, 1 * 60 * 1000);
    }

    @Override
    public void stop(boolean force) {
        // Clearing the flag first makes any pending timer tick, watchdog or state callback return
        // early instead of reconnecting while the connection is torn down.
        mStartRequested = false;

        cleanConnection(force);
    }

    /**
     * Detaches the listener before stopping, so the inner connection's own state changes during
     * stop never reach onStateChanged and cannot trigger a reconnect.
     */
    private void cleanConnection(boolean force) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            connection.setStateListener(null);

            synchronized (mLocker) {
                // The field is cleared only if it still holds this same instance, so a connection
                // created by another caller in the meantime is kept; stop then runs outside the
                // lock.
                if (mConnection == connection) {
                    mConnection = null;
                }
            }

            connection.stop(force);
        }

    }

    @Override
    public JobTransportConnectionState getState() {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.getState();
        }

        // With no inner connection the wrapper reports Disconnected.
        return JobTransportConnectionState.Disconnected;
    }

    @Override
    public void update() {
        // The forwarding methods never create a connection; before start or after stop they do
        // nothing.
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            connection.update();
        }
    }

    @Override
    public void updatePushToken() {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            connection.updatePushToken();
        }
    }

    @Override
    public void updateLocation() {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            connection.updateLocation();
        }
    }

    @Override
    public void requestDriverDetails() {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            connection.requestDriverDetails();
        }
    }

    @Override
    public void setStateListener(IJobTransportConnectionStateListener listener) {
        // This wrapper is itself the listener of its inner connection and exposes no state events,
        // so registering a listener here throws.
        throw new RuntimeException("Not Support");
    }

    @Override
    public Task<Void> keyUp(KeyUpData data) {
        // Task operations forward to the current connection without creating one; with none they
        // return the not-ready task from TransportConnectionHelper.
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.keyUp(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<Void> sms(final SmsData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.sms(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<Void> jobSelect(final JobSelectData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.jobSelect(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<Boolean> jobAssignConfirm(final JobAssignConfirmData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.jobAssignConfirm(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<Void> jobNotify(final JobNotifyData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.jobNotify(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<Void> jobComplete(final JobCompleteData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.jobComplete(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<JobDetails> jobDetails(JobDetailsData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.jobDetails(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    @Override
    public Task<Void> chatPost(ChatMessageData data) {
        IJobTransportConnection connection = getConnection(false);
        if (connection != null) {
            return connection.chatPost(data);
        }

        return TransportConnectionHelper.createConnectionNotReadyTask();
    }

    /**
     * Returns the current inner connection, building one only when createIfNeed is true and none
     * exists. Creation looks up the driver by id in the default Realm, registers this object as
     * the state listener and publishes the result, all inside the lock so concurrent callers
     * cannot build two.
     */
    private IJobTransportConnection getConnection(boolean createIfNeed) {
        synchronized (mLocker) {
            IJobTransportConnection connection = mConnection;
            if (connection == null && createIfNeed) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    DriverDetails driver = realm.where(DriverDetails.class)
                            .equalTo("id", mDriverId)
                            .findFirst();

                    connection = new SRJobTransportConnection(driver);
                } finally {
                    realm.close();
                }
                connection.setStateListener(this);

                mConnection = connection;
            }
            return connection;
        }

    }

    private void onTimer_UpdateLocation() {
        // Each tick forwards update to the inner connection and re-queues itself with the
        // configured duration, so the chain ends at the first tick after stop.
        if (!mStartRequested) {
            return;
        }

        update();

        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_LOCATION, mAppSettings.getUpdateLocationDuration());
    }

    @Override
    public void onStateChanged(Object sender, JobTransportConnectionState state) {
        if (!mStartRequested) {
            return;
        }

        // Callbacks from a connection that has already been replaced are dropped by comparing the
        // sender with the current one.
        if (sender != getConnection(false)) {
            return;
        }

        switch (state) {
            // Connecting arms another one-minute watchdog, while Disconnected replaces the
            // connection at once.
            case Connecting:
                watchConnection();
                break;

            case Disconnected:
                replaceConnection();
                break;

            default:
                break;
        }
    }

    /**
     * Tears down the current connection, invalidates pending watchdogs, then calls start
     * immediately and again 3 000 ms later if start is still requested.
     */
    private void replaceConnection() {
        if (!mStartRequested) {
            return;
        }

        cleanConnection(true);

        // The source must be swapped before start runs, because start posts a new watchdog that
        // has to capture the new, uncancelled token.
        mWatchConnectionCancellationTokenSource.cancel();
        mWatchConnectionCancellationTokenSource = new CancellationTokenSource();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mStartRequested) {
                    start();
                }
            }
        }, 3 * 1000);

        start();
    }

    /**
     * Static so it keeps no implicit reference to the outer object; messages reach the owner
     * through the weak reference and are ignored once it is collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AutoJobTransportConnection> mWeakOwner;

        MyHandler(WeakReference<AutoJobTransportConnection> weakOwner) {
            super(Looper.getMainLooper());

            mWeakOwner = weakOwner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_LOCATION: {
                    AutoJobTransportConnection owner = getOwner();
                    if (owner != null) {
                        owner.onTimer_UpdateLocation();
                    }
                    break;
                }
            }
        }

        public AutoJobTransportConnection getOwner() {
            return mWeakOwner.get();
        }
    }
}
