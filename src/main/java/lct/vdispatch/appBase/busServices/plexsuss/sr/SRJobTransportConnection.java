/*
 * Keeps one SignalR hub connection to the dispatch server for a single driver and offers it as a
 * job transport. start and stop build and tear down the connection, the hub's connection states
 * are mapped onto JobTransportConnectionState, and each move to Connected sends a Login call. The
 * server answers through hub events; a success result stores the server's settings, marks the
 * transport Ready and copies those settings into the driver's Realm record. Outgoing calls pass
 * through invokeIfReady, which refuses them unless the state is Ready, and many of them pick a
 * method name or payload by the ServerVersion reported at login. Work that touches connection
 * state is moved onto the main looper through mHandler, and hub callbacks hold the owner weakly
 * and can be cancelled on stop.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.DispatchMessageProcessor;
import lct.vdispatch.appBase.busServices.plexsuss.DispatchTransportType;
import lct.vdispatch.appBase.busServices.plexsuss.IJobTransportConnection;
import lct.vdispatch.appBase.busServices.plexsuss.IJobTransportConnectionStateListener;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnectionState;
import lct.vdispatch.appBase.busServices.plexsuss.TransportConnectionHelper;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.ChatMessageData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.DriverSessionStateData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobAssignConfirmData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobAtCustomerLocationData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobCompleteData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetails;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetailsData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobNegativeLeaveNowData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobNotifyData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobPickupCustomerData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobSelectData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.KeyUpData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.SRNullable;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.SmsData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.UpdateData;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.messages.TransportConnectionStateMessage;
import lct.vdispatch.appBase.ui.userInteractions.UserInteraction;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DeviceUtils;
import lct.vdispatch.appBase.utils.Encryptor;
import lct.vdispatch.appBase.utils.GsonFactory;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.TaskUtils;

import com.github.signalr4j.client.Connection;
import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.StateChangedCallback;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;

import org.greenrobot.eventbus.EventBus;

/**
 * State normally moves Disconnected, Connecting, Connected, then Ready. AccessDeny is set when
 * Login answers false or null, and it is final for this instance because changeStateQueued refuses
 * to leave it.
 */
public class SRJobTransportConnection implements IJobTransportConnection {
    private static final String TAG = "SR-Connection";

    /**
     * Bound to the main looper. Hub callbacks, login attempts, login retries and reconnects are
     * posted here, so the Queued methods run one after another on that thread.
     */
    private final Handler mHandler;
    private final EventBus mEventBus;
    private final long mDriverId;
    private final String mDriverUnitNumber;
    private final String mDriverTlc;
    private final String mDriverAccessToken;
    /**
     * Reused for every Update call. update() refreshes it from the stored driver record, and
     * loginQueued copies its IsBusy and LineNumber into the login payload.
     */
    private final UpdateData mUpdateData;
    private final DispatchMessageProcessor mMessageProcessor;
    private IJobTransportConnectionStateListener mStateListener;
    /**
     * Read from other threads by getState and the invoke guards; it is written only through
     * changeStateQueued.
     */
    private JobTransportConnectionState mState = JobTransportConnectionState.Disconnected;
    /**
     * Volatile because start and stop may run off the main looper. Posted work checks it so it can
     * drop itself once stop has been requested.
     */
    private volatile boolean mStartRequested;
    private HubConnection mConnection;
    private HubProxy mHudProxy;
    /**
     * Kept so stopQueued can cancel them. After that, late events from the dropped connection are
     * ignored.
     */
    private OnStateChangedCallback mOnStateChangedCallback;
    private OnAuthenticationFailedCallback mOnAuthenticationFailedCallback;
    private OnAuthenticationSuccessWithResultCallback mAuthenticationSuccessWithResultCallback;
    private volatile boolean mIsLoginRunning;
    /**
     * Token source for the current login attempt. Cancelling or replacing it stops that attempt's
     * continuation and any pending 5-second retry.
     */
    private CancellationTokenSource mLoginCts;
    /**
     * Null until the first authentication success. Its ServerVersion selects method names and
     * payload shapes, and a null value is treated like the oldest server.
     */
    private SRAuthenticationSuccessResults mAuthenticationSuccessResults;
    /**
     * Last location handed to the server, guarded by mLocker. It is cleared when a send fails, so
     * the next updateLocation resends even if the position has not changed.
     */
    private LatLng mLastUpdateLocationLatLon;
    private final Object mLocker = new Object();

    public SRJobTransportConnection(DriverDetails driverDetails) {
        mDriverId = driverDetails.getId();
        mDriverUnitNumber = driverDetails.getUnitNumber();
        mDriverTlc = driverDetails.getTlc();
        // The company token is stored encrypted and is decrypted once here, then used in every
        // login.
        mDriverAccessToken = Encryptor.decrypt(driverDetails.getCompanyToken());
        mUpdateData = new UpdateData();
        mEventBus = EventBus.getDefault();
        mHandler = new Handler(Looper.getMainLooper());
        mMessageProcessor = DispatchMessageProcessor.getInstance();
    }

    /**
     * Turns a server call that answers with a Boolean into a Void task. True completes normally.
     * False fails with a not-ready exception if the state has left Ready in the meantime, or with
     * a generic error otherwise. Cancellation and faults pass straight through.
     */
    private Task<Void> toVoidIfTrueOrErrorIfFalseTask(Task<Boolean> task) {
        final TaskCompletionSource tcs = new TaskCompletionSource<>();
        task.continueWith(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) throws Exception {
                try {
                    if (task.isCancelled()) {
                        tcs.trySetCancelled();
                    } else if (task.isFaulted()) {
                        tcs.trySetError(task.getError());
                    } else {
                        if (BoolUtils.isTrue(task.getResult())) {
                            tcs.trySetResult(null);
                        } else {
                            if (mState != JobTransportConnectionState.Ready) {
                                tcs.trySetError(TransportConnectionHelper.createConnectionNotReadyException());
                            } else {
                                tcs.trySetError(new Exception("Something is wrong, Please try again later"));
                            }
                        }
                    }
                } finally {
                    // trySetResult does nothing if a branch above already completed the task; it
                    // only makes sure the returned task finishes if reading the result throws.
                    tcs.trySetResult(null);
                }

                return null;
            }
        });
        return tcs.getTask();
    }

    @Override
    public void start() {
        // A repeated start while a connection already exists is ignored. A start after stop, or
        // one made before the first connection has been built, goes on.
        if (mStartRequested && mConnection != null) return;
        mStartRequested = true;
        // Connecting is announced at once, before the connection is built.
        changeStateQueued(JobTransportConnectionState.Connecting);
        // startQueued must run on the main looper, so it runs inline when already there and is
        // posted otherwise.
        if (mHandler.getLooper() == Looper.myLooper()) {
            startQueued();
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startQueued();
                }
            });
        }
    }

    private void startQueued() {
        // Skips when a connection already exists or when stop ran between the post and this call.
        if (mConnection == null && mStartRequested) {
            HubConnection connection = null;
            try {
                connection = new HubConnection(Configs.URL_COMPANY_SIGNAL);
                connection.setGson(GsonFactory.create());
                // Every hub handler is attached to the JobHud proxy before connection.start()
                // below.
                final HubProxy proxy = connection.createHubProxy("JobHud");

                // Callbacks hold this object only weakly, so a handler the library keeps alive
                // does not keep this transport alive.
                final WeakReference<SRJobTransportConnection> weakThis = new WeakReference<SRJobTransportConnection>(this);
                final OnStateChangedCallback onStateChangedCallback = new OnStateChangedCallback(weakThis);
                final OnAuthenticationSuccessWithResultCallback authenticationSuccessWithResultCallback = new OnAuthenticationSuccessWithResultCallback(weakThis);
                final OnAuthenticationFailedCallback authenticationFailedCallback = new OnAuthenticationFailedCallback(weakThis);
                final OnAuthenticationFailedWithResultCallback authenticationFailedWithResultCallback = new OnAuthenticationFailedWithResultCallback(weakThis);

                proxy.on(
                        "OnAuthenticationSuccessWithResult",
                        authenticationSuccessWithResultCallback,
                        SRAuthenticationSuccessResults.class);

                proxy.on("OnAuthenticationFailed", authenticationFailedCallback);

                proxy.on(
                        "OnAuthenticationFailedWithResult",
                        authenticationFailedWithResultCallback,
                        SRAuthenticationErrorResults.class);

                // Raw dispatch JSON, chat messages and driver-detail changes go straight to their
                // handlers on the library's thread. They skip the main-looper hop and the
                // cancellation check that the authentication callbacks use.
                proxy.on(
                        "HandleRawJsonMessage",
                        new SubscriptionHandler1<String>() {
                            @Override
                            public void run(String rawJsonMessage) {
                                hudProxy_HandleRawJsonMessage(rawJsonMessage);
                            }
                        },
                        String.class);

                proxy.on(
                        "OnReceiveDispatcherChatMessage",
                        new SubscriptionHandler1<ChatMessageData>() {
                            @Override
                            public void run(ChatMessageData chatMessage) {
                                hudProxy_OnReceiveDispatcherChatMessage(chatMessage);
                            }
                        },
                        ChatMessageData.class);

                proxy.on(
                        "OnDriverDetailsChange",
                        new SubscriptionHandler1<SRDriverDetails>() {
                            @Override
                            public void run(SRDriverDetails driverDetails) {
                                hudProxy_OnDriverDetailsChange(driverDetails);
                            }
                        },
                        SRDriverDetails.class);

                connection.stateChanged(onStateChangedCallback);
                connection.start();

                // These fields are set only after start() returns. The state callback posts to the
                // main looper, and this method already runs there, so
                // connection_stateChangedQueued never runs before these fields are set.
                mConnection = connection;
                mHudProxy = proxy;
                mOnStateChangedCallback = onStateChangedCallback;
                mOnAuthenticationFailedCallback = authenticationFailedCallback;
                mAuthenticationSuccessWithResultCallback = authenticationSuccessWithResultCallback;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                if (connection != null) {
                    final HubConnection finalConnection = connection;
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            try {
                                finalConnection.stop();
                            } catch (Exception ignore) {
                            }

                            try {
                                finalConnection.disconnect();
                            } catch (Exception ignore) {
                            }

                            return null;
                        }
                    });
                }
                changeStateQueued(JobTransportConnectionState.Disconnected);
            }
        }
    }

    @Override
    public void stop(boolean willDisconnectAll) {
        // Cleared first, on the caller's thread, so posted login retries, reconnects and
        // authentication-failure handlers see it and stop.
        mStartRequested = false;

        // Teardown runs inline on the main looper; from any other thread it is posted there.
        if (mHandler.getLooper() == Looper.myLooper()) {
            stopQueued(willDisconnectAll);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopQueued(true);
                }
            });
        }
    }

    private void stopQueued(final boolean willDisconnectAll) {
        // Cancelling the login token makes the running login's continuation and any scheduled
        // retry return without acting.
        if (mLoginCts != null) {
            mLoginCts.cancel();
            mLoginCts = null;
        }

        mIsLoginRunning = false;

        // Cancelled callbacks drop events that the old connection may still deliver after this
        // point.
        if (mOnStateChangedCallback != null) {
            mOnStateChangedCallback.cancel();
            mOnStateChangedCallback = null;
        }

        if (mAuthenticationSuccessWithResultCallback != null) {
            mAuthenticationSuccessWithResultCallback.cancel();
            mAuthenticationSuccessWithResultCallback = null;
        }

        if (mOnAuthenticationFailedCallback != null) {
            mOnAuthenticationFailedCallback.cancel();
            mOnAuthenticationFailedCallback = null;
        }

        // If start never built a connection, there is nothing to tear down, and the state is left
        // as it is.
        final Connection connection = mConnection;
        if (connection == null) return;

        mConnection = null;

        // stop and disconnect off the main thread
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    Log.i(TAG, "BEGIN STOP CONNECTION");
                    connection.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Log.i(TAG, "END STOP CONNECTION");
                }

                try {
                    Log.i(TAG, "BEGIN DISCONNECT CONNECTION");
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Log.i(TAG, "END DISCONNECT CONNECTION");
                }
                return null;
            }
        });

        mConnection = null;
        mHudProxy = null;
        // mConnection is already null here, so this Disconnected change only notifies listeners
        // and schedules no reconnect.
        changeStateQueued(JobTransportConnectionState.Disconnected);
    }

    @Override
    public JobTransportConnectionState getState() {
        return mState;
    }

    @Override
    public void update() {
        // The Realm instance is closed in finally, which also covers the early return when the
        // driver row is missing.
        final Realm realm = Realm.getDefaultInstance();
        try {
            final DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
            if (driver == null) {
                return;
            }

            // UpdateData is refreshed from the stored driver before it is sent. When the state is
            // not Ready, the send is refused, and the continuation below clears the cached
            // location.
            mUpdateData.update(driver);
            this.invokeIfReady("Update", mUpdateData)
                    .continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // A failed or refused send forgets the last location, so
                            // updateLocation will not skip the next identical position.
                            if (task.isFaulted() || task.isCancelled()) {
                                synchronized (mLocker) {
                                    mLastUpdateLocationLatLon = null;
                                }
                            }
                            return null;
                        }
                    });
        } finally {
            realm.close();
        }
    }

    @Override
    public void updatePushToken() {
        // Servers at version 12 or later receive the push token through the general Update call.
        // Older ones need the separate PNRegister call, which is skipped when no token is
        // available yet.
        if (mAuthenticationSuccessResults != null && mAuthenticationSuccessResults.ServerVersion >= 12) {
            this.update();
        } else {
            final String pushToken = CloudMessagingHelper.getInstance().getToken(App.getAppContext());
            if (TextUtils.isEmpty(pushToken)) {
                return;
            }
            this.invokeIfReady("PNRegister", "A", pushToken);
        }
    }

    @Override
    public void updateLocation() {
        // Nothing is sent or cached unless the transport is Ready.
        if (mState != JobTransportConnectionState.Ready) {
            return;
        }

        final LatLng latLng = LocationManagerUtils.getInstance().getLastLatLng();
        // The duplicate check and the store happen under one lock, so two concurrent callers
        // cannot both pass with the same position. For example, a second call with an equal LatLng
        // returns here.
        synchronized (mLocker) {
            if (mLastUpdateLocationLatLon != null && mLastUpdateLocationLatLon.equals(latLng)) {
                return;
            }
            mLastUpdateLocationLatLon = latLng;
        }

        // From version 11 the location travels in the general Update. Before that, a dedicated
        // UpdateLocation call carries latitude and longitude, and a null position sends nothing.
        if (mAuthenticationSuccessResults != null &&
                mAuthenticationSuccessResults.ServerVersion >= 11) {
            this.update();
        } else {
            if (null != latLng)
                this.invokeIfReady("UpdateLocation", latLng.latitude, latLng.longitude)
                        .continueWith(new Continuation<Void, Void>() {
                            @Override
                            public Void then(Task<Void> task) throws Exception {
                                if (task.isFaulted() || task.isCancelled()) {
                                    synchronized (mLocker) {
                                        mLastUpdateLocationLatLon = null;
                                    }
                                }
                                return null;
                            }
                        });
        }
    }

    @Override
    public Task<Void> keyUp(KeyUpData keyUpData) {
        // Sends the company format with the key-up position. The call is refused with a not-ready
        // task unless the state is Ready.
        return this.invokeIfReady(
                "KeyUp",
                keyUpData.CompanyFormat,
                new SRNullable(keyUpData.Lat),
                new SRNullable(keyUpData.Lon));
    }

    @Override
    public void requestDriverDetails() {
        // Only servers reporting version 16 or later accept RequestDriverDetails. For older
        // servers, or before any authentication result, this does nothing, and the returned task
        // is ignored either way.
        if (mAuthenticationSuccessResults != null &&
                mAuthenticationSuccessResults.ServerVersion >= 16) {
            this.invokeIfReady("RequestDriverDetails");
        }
    }

    @Override
    public Task<Void> sms(SmsData smsData) {
        return invokeIfReady("Sms", smsData);
    }

    @Override
    public Task<Void> jobSelect(JobSelectData jobSelectData) {
        return invokeIfReady("JobSelect3", jobSelectData);
    }

    @Override
    public Task<Boolean> jobAssignConfirm(JobAssignConfirmData jobAssignConfirmData) {
        // From version 18 the whole confirm object is sent to jobAssignConfirm2; older servers
        // take the job id and the accept flag as two separate arguments. The Boolean answer is
        // passed back unchanged.
        if (mAuthenticationSuccessResults != null &&
                mAuthenticationSuccessResults.ServerVersion >= 18) {
            return invokeIfReady(Boolean.class, "jobAssignConfirm2", jobAssignConfirmData);
        } else {
            return invokeIfReady(
                    Boolean.class,
                    "jobAssignConfirm",
                    jobAssignConfirmData.JobId,
                    jobAssignConfirmData.Accept);
        }
    }

    @Override
    public Task<Void> jobNotify(JobNotifyData notifyData) {
        // Checked here as well because the fallback at the end completes successfully without
        // touching the connection.
        if (mState != JobTransportConnectionState.Ready)
            return TransportConnectionHelper.createConnectionNotReadyTask();

        // Version 12 and later take the full notify object in one call, and its Boolean answer
        // becomes success or an error.
        if (mAuthenticationSuccessResults != null &&
                mAuthenticationSuccessResults.ServerVersion >= 12) {
            return toVoidIfTrueOrErrorIfFalseTask(
                    this.<Boolean>invokeIfReady(Boolean.class, "JobNotify4", notifyData));
        }

        // Older servers have one call per event. The first non-null timestamp in the order
        // NegativeLeaveAt, PickupAt, AtPickupAt wins, so a notify with both PickupAt and
        // AtPickupAt set sends only JobPickupCustomer2.
        if (notifyData.NegativeLeaveAt != null) {
            final JobNegativeLeaveNowData data = new JobNegativeLeaveNowData();
            data.JobId = notifyData.JobId;
            data.Lat = notifyData.Lat;
            data.Lon = notifyData.Lon;
            return invokeIfReady("JobNegativeLeaveNow2", data);
        }

        if (notifyData.PickupAt != null) {
            final JobPickupCustomerData data = new JobPickupCustomerData();
            data.JobId = notifyData.JobId;
            data.Lat = notifyData.Lat;
            data.Lon = notifyData.Lon;
            return invokeIfReady("JobPickupCustomer2", data);
        }

        if (notifyData.AtPickupAt != null) {
            final JobAtCustomerLocationData data = new JobAtCustomerLocationData();
            data.JobId = notifyData.JobId;
            data.Lat = notifyData.Lat;
            data.Lon = notifyData.Lon;
            return invokeIfReady("JobAtCustomerLocation2", data);
        }

        // With none of the three set, there is nothing an older server accepts, and the task
        // succeeds without any call.
        return Task.forResult(null);
    }

    @Override
    public Task<Void> chatPost(ChatMessageData chatMessageData) {
        // Version 12 and later answer ChatPostMessage4 with a Boolean, and a false answer becomes
        // an error. Older servers use ChatPostMessage, which has no result. Readiness is checked
        // inside invokeIfReady.
        if (mAuthenticationSuccessResults != null &&
                mAuthenticationSuccessResults.ServerVersion >= 12) {
            return toVoidIfTrueOrErrorIfFalseTask(
                    this.<Boolean>invokeIfReady(Boolean.class, "ChatPostMessage4", chatMessageData));
        }
        return invokeIfReady("ChatPostMessage", chatMessageData);
    }

    @Override
    public Task<Void> jobComplete(JobCompleteData jobCompleteData) {
        if (mState != JobTransportConnectionState.Ready)
            return TransportConnectionHelper.createConnectionNotReadyTask();

        // Servers below version 17, or the case with no authentication result yet, get the price
        // rounded to two decimals through NumberUtils.round, and the caller's object is changed in
        // place. For example, version 16 rounds and sends JobComplete4, version 17 sends the price
        // as given, and no result rounds and sends JobComplete.
        if ((mAuthenticationSuccessResults == null ||
                mAuthenticationSuccessResults.ServerVersion < 17) &&
                jobCompleteData.Price != null) {
            jobCompleteData.Price = NumberUtils.round(jobCompleteData.Price, 2);
        }
        if (mAuthenticationSuccessResults != null &&
                mAuthenticationSuccessResults.ServerVersion >= 12) {
            return toVoidIfTrueOrErrorIfFalseTask(
                    this.<Boolean>invokeIfReady(Boolean.class, "JobComplete4", jobCompleteData));
        }
        return invokeIfReady("JobComplete", jobCompleteData);
    }

    @Override
    public Task<JobDetails> jobDetails(JobDetailsData jobDetailsData) {
        if (mState != JobTransportConnectionState.Ready)
            return TransportConnectionHelper.createConnectionNotReadyTask();

        // The hub proxy deserializes the server's reply into JobDetails.
        return this.invokeIfReady(JobDetails.class, "JobDetails", jobDetailsData.JobId);
    }

    /**
     * Every outgoing call goes through one of these two guards, so nothing reaches mHudProxy
     * unless the state is Ready. Ready is set only after an authentication success.
     */
    private Task<Void> invokeIfReady(String method, Object... args) {
        if (mState != JobTransportConnectionState.Ready) {
            return TransportConnectionHelper.createConnectionNotReadyTask();
        }

        return this.invoke(method, args);
    }

    private <T> Task<T> invokeIfReady(Class<T> valueType, String method, Object... args) {
        if (mState != JobTransportConnectionState.Ready) {
            return TransportConnectionHelper.createConnectionNotReadyTask();
        }

        return this.invoke(valueType, method, args);
    }

    /**
     * TaskUtils.toTask adapts the SignalR future returned by the proxy into a bolts Task.
     */
    private Task<Void> invoke(String method, Object... args) {
        return TaskUtils.toTask(mHudProxy.invoke(method, args));
    }

    private <T> Task<T> invoke(Class<T> valueType, String method, Object... args) {
        return TaskUtils.toTask(mHudProxy.invoke(valueType, method, args));
    }

    /**
     * Runs on the main looper after a successful authentication. The results are stored first, so
     * the Update sent by update() and every later call see the right ServerVersion. Ready is
     * announced before that Update because invokeIfReady refuses calls in any other state.
     */
    private void hudProxy_OnAuthenticationSuccessWithResultQueued(final SRAuthenticationSuccessResults results) {
        mAuthenticationSuccessResults = results;
        changeStateQueued(JobTransportConnectionState.Ready);
        update();
        // The server's settings are copied onto this driver's stored record inside a transaction
        // handed to DataManager; a missing record is skipped.
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                final DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                if (driver != null) {
                    // Stores the SignalR connection id as the company session id. The center
                    // access token is stored encrypted, and so is the center address when one is
                    // present.
                    driver.setCompanySessionId(mConnection.getConnectionId());
                    driver.setCenterToken(Encryptor.encrypt(results.CenterAccessToken));
                    if (!TextUtils.isEmpty(results.CenterAddress)) {
                        driver.setCenterAddress(Encryptor.encrypt(results.CenterAddress));
                    }

                    driver.setSubSystemID(results.SubSystemId);

                    driver.setServerVersion(results.ServerVersion);

                    driver.setUpdateLocationSeconds(results.UpdateLocationSeconds);
                    driver.setUpdateLocationThresholdMeters(results.UpdateLocationThresholdMeters);

                    driver.setCanDeleteTripsAfterHours(results.CanDeleteTripsAfterHours);

                    driver.setChangePriceDisabled(results.ChangePriceDisabled);

                    driver.setSupportPsgApp2016(results.IsSupportPsgApp2016);

                    driver.setBroadcastItemStyle(results.BroadcastItemStyle);

                    driver.setCanAutoSignIn(results.CanAutoLogin);

                    driver.setCanRate(results.CanRate);

                    driver.setMinTripPrice(results.MinTripPrice);

                    driver.setCanEndJobMinutes(results.CanEndJobMinutes);

                    driver.setCallAssignedTimeoutSeconds(results.CallAssignedTimeoutSeconds);

                    driver.setMilesPerHours(results.MilesPerHours);

                    // On every server, Name and AutoSecs are written only when the server sends a
                    // value, so a missing one keeps what was stored. Below version 12 the same
                    // holds for Signature; from version 12 Signature is always copied, so a null
                    // clears it.
                    if (results.Name != null) {
                        driver.setName(results.Name);
                    }
                    driver.setBaseFeeType(results.BaseFeeType);
                    driver.setAmount(results.Amount);
                    driver.setPhone(results.Phone);
                    driver.setAvatar(results.Avatar);
                    driver.setEnableAskForEndTrip(BoolUtils.isTrue(results.EnableAskForEndTrip));

                    driver.setAudioRecorderStopDelays(results.AudioRecorderStopDelays);

                    driver.setSupportPhone(results.SupportPhone);

                    driver.setMaxActiveTrips(results.MaxActiveTrips);

                    driver.setShowConfirmWillAcceptVns(results.ShowConfirmWillAcceptVns);

                    driver.setRoute0(results.route_0);
                    driver.setRoute1(results.route_1);
                    driver.setRoute2(results.route_2);
                    driver.setRoute10(results.route_10);
                    driver.setRoute11(results.route_11);

                    driver.setAllowNoShow(results.AllowNoShow);
                    driver.setAllowCalculatePrice(results.AllowCalculatePrice);
                    driver.setWorkAmt(results.WorkAmt);
                    driver.setCurrencySymbol(results.Currency_Symbol);
                    driver.setMustCompleteTripsBeforeLogout(results.isMustCompleteTripsBeforeLogout);
                    driver.setInitialTab(results.CarPool_InitialTab);
                    if (results.Signature != null || results.ServerVersion >= 12) {
                        driver.setSignature(results.Signature);
                    }
                    if (results.AutoSecs != null) {
                        driver.setAutoSeconds(results.AutoSecs);
                    }

                    // Settings are reloaded only when this record belongs to the driver currently
                    // using the app.
                    if (App.isCurrentDriver(driver)) {
                        AppSettings.getInstance().loadFromDriver(driver);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Runs on the main looper when the server rejects authentication without a message. It is
     * ignored after stop and in AccessDeny or Disconnected. Otherwise the state steps to
     * Connecting and back to Connected. changeStateQueued ignores a change to the current state,
     * so going straight to Connected from Connected would not log in again; the two steps always
     * end in performLogin.
     */
    private void hudProxy_OnAuthenticationFailedQueue() {
        if (!mStartRequested) {
            return;
        }

        switch (mState) {
            case AccessDeny:
            case Disconnected:
                break;

            default:
                changeStateQueued(JobTransportConnectionState.Connecting);
                changeStateQueued(JobTransportConnectionState.Connected);
                break;
        }
    }

    /**
     * A result carrying a message ends this session: the driver is marked logged out, and the
     * message is shown in an alert one second after the app is in the foreground. The transport
     * state is left unchanged. A missing result or an empty message falls back to the plain
     * failure path, which logs in again.
     */
    private void hudProxy_OnAuthenticationFailedWithResultQueue(final SRAuthenticationErrorResults results) {
        if (results == null || TextUtils.isEmpty(results.Message)) {
            hudProxy_OnAuthenticationFailedQueue();
            return;
        }

        DataHelper.markAsLogout(mDriverId);
        App.getAppContext().runOnForeground(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserInteraction.getInstance().alert(
                                App.getAppContext().getString(R.string.app_name),
                                results.Message,
                                null);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Raw JSON pushed by the server is handed to the shared processor, tagged as arriving over
     * SignalR, on the library's callback thread.
     */
    private void hudProxy_HandleRawJsonMessage(String rawJsonMessage) {
        mMessageProcessor.processRawJson(mDriverId, rawJsonMessage, DispatchTransportType.signalR);
    }

    private void hudProxy_OnReceiveDispatcherChatMessage(ChatMessageData chatMessage) {
        mMessageProcessor.processChatMessage(chatMessage);
    }

    /**
     * Applies a server push of changed profile fields to the stored driver record. Unlike the
     * authentication path, a null Name here is written as it is.
     */
    private void hudProxy_OnDriverDetailsChange(final SRDriverDetails driverDetails) {
        if (driverDetails == null) return;
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                final DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                if (driver != null) {
                    driver.setName(driverDetails.Name);
                    driver.setAmount(driverDetails.Amount);
                    driver.setBaseFeeType(driverDetails.BaseFeeType);
                    driver.setPhone(driverDetails.Phone);
                    driver.setAvatar(driverDetails.Avatar);
                    driver.setWorkAmt(driverDetails.WorkAmt);
                }
                return null;
            }
        });
    }

    /**
     * Maps the library's connection state onto the transport state. Connected becomes Connected,
     * which starts a login. Connecting and Reconnecting become Connecting unless access was
     * denied. Every other state becomes Disconnected, which may schedule a reconnect.
     */
    private void connection_stateChangedQueued(ConnectionState oldState, ConnectionState newState) {
        JobTransportConnectionState state = mState;
        switch (newState) {
            case Connected:
                state = JobTransportConnectionState.Connected;
                break;

            case Connecting:
            case Reconnecting:
                if (state != JobTransportConnectionState.AccessDeny) {
                    state = JobTransportConnectionState.Connecting;
                }
                break;

            default:
                state = JobTransportConnectionState.Disconnected;
                break;
        }

        changeStateQueued(state);
    }

    /**
     * Starts a fresh login attempt. The previous attempt's token is cancelled, so its continuation
     * or pending retry does nothing. The new attempt is posted rather than run inline, so it
     * happens after the current state change has finished notifying listeners.
     */
    private void performLogin() {
        //cancel old login process
        if (!mStartRequested) return;
        if (mLoginCts != null) {
            mLoginCts.cancel();
            mLoginCts = null;
        }
        mIsLoginRunning = false;

        mLoginCts = new CancellationTokenSource();
        final CancellationToken cancelToken = mLoginCts.getToken();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loginQueued(cancelToken);
            }
        });
    }

    private void loginQueued(final CancellationToken cancelToken) {
        // The token check makes a superseded attempt, or one retried after stop, return without
        // calling the server.
        if (!mStartRequested || cancelToken.isCancellationRequested())
            return;

        final DriverSessionStateData loginData = new DriverSessionStateData();
        loginData.AccessToken = mDriverAccessToken;
        loginData.InstallId = DeviceUtils.getInstallID(App.getAppContext());
        loginData.DeviceId = DeviceUtils.getDeviceID(App.getAppContext());
        loginData.ClientVersion = Configs.SR_CLIENT_VERSION;
        loginData.ClientPackageBundle = Configs.getPackageBundle();
        loginData.IsTablet = false;
        loginData.Platform = "A";
        loginData.OS = "Android";
        // Formatted as the OS release string, then " - SDK: ", then the numeric API level.
        loginData.OperatingSystem = String.format(
                "%s - SDK: %s",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT);
        loginData.DriverNo = mDriverUnitNumber;
        loginData.Tlc = mDriverTlc;
        loginData.PNDeviceToken = CloudMessagingHelper.getInstance().getToken(App.getAppContext());
        if (mUpdateData != null) {
            loginData.IsBusy = BoolUtils.isTrue(mUpdateData.IsBusy);
            loginData.LineNumber = mUpdateData.LineNumber;
        } else {
            loginData.IsBusy = false;
            loginData.LineNumber = null;
        }

        mIsLoginRunning = true;
        TaskUtils.toTask(mHudProxy.invoke(Boolean.class, "Login", loginData))
                .continueWith(new Continuation<Boolean, Object>() {
                                  @Override
                                  public Object then(Task<Boolean> task) throws Exception {
                                      // The continuation of a cancelled attempt returns before
                                      // touching any state.
                                      if (cancelToken.isCancellationRequested()) {
                                          return null;
                                      }

                                      mIsLoginRunning = false;
                                      // A failed call retries the same attempt after 5 seconds on
                                      // the main looper, as long as stop or a newer login has not
                                      // cancelled the token in the meantime.
                                      if (task.isFaulted()) {
                                          if (!cancelToken.isCancellationRequested()) {
                                              mHandler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      if (!cancelToken.isCancellationRequested()) {
                                                          loginQueued(cancelToken);
                                                      }
                                                  }
                                              }, 5000);
                                          }
                                          return null;
                                      }
                                      // A false or null answer sets AccessDeny, which
                                      // changeStateQueued never leaves, and marks the driver
                                      // logged out. A true answer changes nothing here; Ready
                                      // follows only the server's
                                      // OnAuthenticationSuccessWithResult event.
                                      if (BoolUtils.isFalseOrNull(task.getResult())) {
                                          changeStateQueued(JobTransportConnectionState.AccessDeny);
                                          DataHelper.markAsLogout(mDriverId);
                                      }
                                      return null;
                                  }
                              },
                        Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The single place where the state changes. It returns early when the state is unchanged or
     * AccessDeny has been reached, but the finally still posts the current state to the event bus
     * and to the listener, so they may receive the same state more than once.
     */
    private void changeStateQueued(JobTransportConnectionState state) {
        try {
            if (state == mState)
                return;

            if (mState == JobTransportConnectionState.AccessDeny)
                return;

            mState = state;

            switch (state) {
                case Disconnected:
                    // Reconnects after 3 seconds only when start is still requested, the library
                    // connection exists, and that connection reports Disconnected. A stop clears
                    // mConnection first, so a stop never reaches this.
                    if (mStartRequested && mConnection != null && mConnection.getState() == ConnectionState.Disconnected) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnectQueued();
                            }
                        }, 3000);
                    }
                    break;

                case Connected:
                    performLogin();
                    break;
            }
        } finally {
            mEventBus.post(new TransportConnectionStateMessage(DispatchTransportType.signalR, mState));
            if (mStateListener != null) {
                mStateListener.onStateChanged(this, mState);
            }
        }
    }

    /**
     * Re-checks the flags because up to 3 seconds may have passed since this was scheduled.
     * stopQueued runs first to cancel the old callbacks and clear mConnection, so startQueued
     * builds a brand-new connection. The Disconnected change inside stopQueued schedules no
     * further reconnect because mConnection is already null at that point.
     */
    private void reconnectQueued() {
        try {
            if (!mStartRequested || mState == JobTransportConnectionState.AccessDeny)
                return;

            stopQueued(true);
            startQueued();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setStateListener(IJobTransportConnectionStateListener listener) {
        // Only one listener is kept; a later call replaces it, and null stops the direct
        // notifications.
        mStateListener = listener;
    }

    /**
     * Base for the hub callbacks. The owner is held weakly so a dropped transport can be collected
     * while the library still holds the handler. The volatile cancelled flag is set by stopQueued
     * on the main looper and read by subclasses on whichever thread they run.
     */
    private static abstract class Callback {
        private final WeakReference<SRJobTransportConnection> mWeakOwner;
        private volatile boolean mCancelled;

        public Callback(WeakReference<SRJobTransportConnection> weakOwner) {
            mWeakOwner = weakOwner;
        }

        SRJobTransportConnection getOwner() {
            return mWeakOwner.get();
        }

        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }
    }

    //region OnAuthenticationSuccessWithResultCallback
    private static class OnAuthenticationSuccessWithResultCallback
            extends Callback
            implements SubscriptionHandler1<SRAuthenticationSuccessResults> {
        OnAuthenticationSuccessWithResultCallback(WeakReference<SRJobTransportConnection> weakOwner) {
            super(weakOwner);
        }

        @Override
        public void run(final SRAuthenticationSuccessResults results) {
            // Returns quietly once the owner has been collected; otherwise the result moves to the
            // main looper before any owner state is touched.
            final SRJobTransportConnection owner = getOwner();
            if (owner == null) {
                return;
            }

            owner.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A success from a connection that stop or a reconnect has dropped is ignored.
                    if (isCancelled()) {
                        return;
                    }
                    owner.hudProxy_OnAuthenticationSuccessWithResultQueued(results);
                }
            });
        }
    }
    //endregion OnAuthenticationSuccessWithResultCallback

    //region OnAuthenticationFailedCallback
    private static class OnAuthenticationFailedCallback
            extends Callback
            implements SubscriptionHandler {
        OnAuthenticationFailedCallback(WeakReference<SRJobTransportConnection> weakOwner) {
            super(weakOwner);
        }

        @Override
        public void run() {
            // Forwards to the main looper, where the owner's checks of mStartRequested and the
            // state decide whether to log in again.
            final SRJobTransportConnection owner = getOwner();
            if (owner == null) {
                return;
            }

            owner.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    owner.hudProxy_OnAuthenticationFailedQueue();
                }
            });
        }
    }
    //endregion OnAuthenticationFailedCallback

    //region OnAuthenticationFailedWithResultCallback
    private static class OnAuthenticationFailedWithResultCallback
            extends Callback
            implements SubscriptionHandler1<SRAuthenticationErrorResults> {
        OnAuthenticationFailedWithResultCallback(WeakReference<SRJobTransportConnection> weakOwner) {
            super(weakOwner);
        }

        @Override
        public void run(final SRAuthenticationErrorResults results) {
            // Forwards the error result to the main looper, where a missing or empty message is
            // treated like a plain failure.
            final SRJobTransportConnection owner = getOwner();
            if (owner == null) {
                return;
            }

            owner.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    owner.hudProxy_OnAuthenticationFailedWithResultQueue(results);
                }
            });
        }
    }
    //endregion OnAuthenticationFailedWithResultCallback

    //region OnStateChangedCallback
    private static class OnStateChangedCallback
            extends Callback
            implements StateChangedCallback {
        OnStateChangedCallback(WeakReference<SRJobTransportConnection> weakOwner) {
            super(weakOwner);
        }

        @Override
        public void stateChanged(final ConnectionState oldState, final ConnectionState newState) {
            // Checked before posting, so a cancelled callback drops state changes from the old
            // connection; a collected owner also ends delivery.
            if (isCancelled()) {
                return;
            }

            final SRJobTransportConnection owner = getOwner();
            if (owner == null) {
                return;
            }

            owner.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    owner.connection_stateChangedQueued(oldState, newState);
                }
            });
        }
    }
    //endregion
}
