/*
 * Syncs one driver's scheduled trips between the service and the local Realm store, and tracks how
 * many are still open. loadAsync fetches the list for a date, rewrites the local rows and posts
 * the count on the EventBus. confirmWillAcceptAsync and acceptAsync send the driver's answer for
 * one trip, and accept also stores that trip as a Trip. start runs once: it counts stored rows on
 * a pool thread, loads the last date and begins hourly reloads through a main-looper handler.
 * Loads and accepts restart a shared stopwatch that times the next reload, and close stops further
 * ticks.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.SoundService;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripAcceptRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripAcceptResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripConfirmWillAcceptRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripConfirmWillAcceptResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripListResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseCodes;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.messages.JobSchedulesChangedMessage;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.OwnedHandler;
import lct.vdispatch.appBase.utils.StopWatch;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobScheduleManagerImpl implements JobScheduleManager {

    private static final String TAG = "JobScheduleMgr";
    /**
     * Message code of the reload tick; close removes any pending one.
     */
    private static final int MSG_AUTO_LOAD = 1000;
    /**
     * One hour, used both as the reload interval and as the span the stopwatch is measured
     * against.
     */
    private static final long AUTO_LOAD_MILLI_SECONDS = TimeUnit.HOURS.toMillis(1);

    /**
     * Set by the first start() so that later calls return at once.
     */
    private boolean mStarted;
    /**
     * Date of the latest loadAsync call, reused by start and by every reload. A response for any
     * other date object is dropped. It is null until loadAsync is first called, and start passes
     * it on as it stands.
     */
    private LocalDate mDate;
    /**
     * Volatile because it is set inside the response callback and may be read by callers on other
     * threads. Once true it stays true, even if later loads fail.
     */
    private volatile boolean mIsLoaded;
    private final long mDriverId;
    /**
     * -1 means no count yet, and getJobSchedulesCount reports that as 0. It is written from the
     * pool thread in start and from response callbacks, so it is atomic.
     */
    private final AtomicInteger mScheduledTripsCount;
    /**
     * Handler on the main looper that delivers MSG_AUTO_LOAD ticks to autoLoad.
     */
    private final Handler mHandler;
    /**
     * Restarted by loadAsync and acceptAsync; autoLoad reads it to tell how long ago the last load
     * or accept happened.
     */
    private final StopWatch mStopWatch;
    /**
     * Set by close. start, its background task and autoLoad check it, but the callbacks of calls
     * already sent still run.
     */
    private boolean mClosed;

    JobScheduleManagerImpl(long driverId) {
        mDriverId = driverId;
        mScheduledTripsCount = new AtomicInteger(-1);
        // The handler holds this manager only through a WeakReference, so a queued tick does not
        // by itself keep the manager reachable.
        mHandler = new MyHandler(new WeakReference<>(this));
        mStopWatch = StopWatch.startNew();
    }

    @Override
    public void start() {
        if (mStarted || mClosed) {
            return;
        }
        mStarted = true;

        // Realm instances are bound to the thread that opens them, so this task opens and closes
        // its own. It gives a count from stored rows without waiting for the network load.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }

                Realm realm = Realm.getDefaultInstance();
                try {
                    updateScheduledCount(realm);
                } catch (Throwable e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                } finally {
                    realm.close();
                }
            }
        });

        // loadAsync restarts the stopwatch, so the autoLoad that follows finds about an hour left
        // and only schedules the first tick. For example, 3600000 minus 5 ms elapsed gives a delay
        // of 3599995 ms.
        loadAsync(mDate);
        autoLoad();
    }

    /**
     * Counts this driver's rows that are neither deleted nor accepted and whose confirmWillAccept
     * is null or true, then stores and posts that count. The caller supplies a Realm opened on its
     * own thread.
     */
    private void updateScheduledCount(Realm realm) {
        long count = realm.where(ScheduledTrip.class)
                .equalTo("app_Driver.id", mDriverId)
                .equalTo("deleted", false)
                .equalTo("accepted", false)
                .beginGroup()
                .isNull("confirmWillAccept")
                .or()
                .equalTo("confirmWillAccept", true)
                .endGroup()
                .count();
        if (count >= 0) {
            onJobSchedulesCountChanged((int) count);
        }
    }

    /**
     * Only stops the hourly reload; requests already sent still complete and may write rows and
     * post counts.
     */
    public void close() {
        mClosed = true;
        mHandler.removeMessages(MSG_AUTO_LOAD);
    }

    @Override
    public Task<Boolean> loadAsync(final LocalDate date) {
        // Restarting here pushes the next automatic reload to an hour after this call, whether the
        // call came from a reload or from a caller.
        mStopWatch.restart();

        // Recorded before sending, so the response to an earlier call can tell that it was
        // overtaken.
        mDate = date;

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        Call<DrvScheduledTripListResponseModel> call = PlexsussServiceFactory.create(App.getAppContext(), mDriverId).scheduledTripList(date);
        call.enqueue(new Callback<DrvScheduledTripListResponseModel>() {
            @Override
            public void onResponse(Call<DrvScheduledTripListResponseModel> call, final Response<DrvScheduledTripListResponseModel> response) {
                // Compared by reference. If a later loadAsync stored a different LocalDate object,
                // this response is stale, and the task ends false with nothing written.
                if (date != mDate) {
                    tcs.trySetResult(false);
                    return;
                }

                // Opens an instance for the callback's thread; finally closes it on every path.
                Realm realm = Realm.getDefaultInstance();
                try {
                    final DrvScheduledTripListResponseModel body = response.body();
                    // Retrofit gives a null body for an unsuccessful HTTP response, which ends the
                    // task false and leaves the stored rows untouched.
                    if (body != null) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Every row of this driver is first marked deleted, and rows named
                                // again in the response are rewritten below with deleted false.
                                // Trips missing from the list therefore stay in the store, marked
                                // deleted, and are not removed.
                                for (ScheduledTrip scheduledTrip : realm.where(ScheduledTrip.class).equalTo("app_Driver.id", mDriverId).findAll()) {
                                    scheduledTrip.setDeleted(true);
                                }

                                // An empty or null list leaves all of the driver's rows marked
                                // deleted.
                                if (body.trips != null && body.trips.size() > 0) {
                                    DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                                    // Without a stored DriverDetails row no trip is written, yet
                                    // the count below is still taken from the response.
                                    if (driverDetails != null) {
                                        for (DrvScheduledTripResponse t : body.trips) {
                                            ScheduledTrip scheduledTrip = new ScheduledTrip();
                                            scheduledTrip.setId(t.id);
                                            scheduledTrip.setFromAddress(t.from_address);
                                            scheduledTrip.setFromLat(t.from_lat);
                                            scheduledTrip.setFromLon(t.from_lon);
                                            scheduledTrip.setToAddress(t.to_address);
                                            scheduledTrip.setToLat(t.to_lat);
                                            scheduledTrip.setToLon(t.to_lon);
                                            scheduledTrip.setDepartureTime(DateTimeHelper.toMillisUtc(t.departure_time));
                                            scheduledTrip.setAllowGoMinutes(t.allowGoMinutes);
                                            scheduledTrip.setDeleted(false);
                                            // Each listed trip is stored as not accepted, so a
                                            // reload resets an earlier accepted flag on the same
                                            // id.
                                            scheduledTrip.setAccepted(false);
                                            scheduledTrip.setConfirmWillAccept(t.confirm_will_accept);

                                            scheduledTrip.setApp_Driver(driverDetails);

                                            realm.insertOrUpdate(scheduledTrip);
                                        }
                                    }
                                }
                            }
                        });

                        tcs.trySetResult(true);

                        mIsLoaded = true;

                        // The count comes from the response, not from Realm, and uses the same
                        // confirm rule as updateScheduledCount. For example, flags of null, true
                        // and false give a count of 2.
                        int count = 0;
                        if (body.trips != null) {
                            for (DrvScheduledTripResponse t : body.trips) {
                                if (t.confirm_will_accept == null || t.confirm_will_accept) {
                                    count++;
                                }
                            }
                        }
                        onJobSchedulesCountChanged(count);
                    } else {
                        tcs.trySetResult(false);
                    }
                } catch (Throwable e) {
                    // Any failure, including one thrown inside the transaction (which Realm rolls
                    // back), ends the task with an error.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    tcs.trySetError(ExceptionUtils.toException(e));
                } finally {
                    realm.close();
                }
            }

            @Override
            public void onFailure(Call<DrvScheduledTripListResponseModel> call, Throwable t) {
                // A failure with no processed response ends the task with an error, while mDate
                // and the stopwatch keep the values this call set.
                tcs.trySetError(ExceptionUtils.toException(t));
            }
        });
        return tcs.getTask();
    }

    /**
     * Every count change goes through here, so the stored value and the posted
     * JobSchedulesChangedMessage always agree.
     */
    private void onJobSchedulesCountChanged(int count) {
        mScheduledTripsCount.set(count);
        EventBus.getDefault().post(new JobSchedulesChangedMessage(count));
    }

    @Override
    public int getJobSchedulesCount() {
        int count = mScheduledTripsCount.get();
        // -1 means nothing has been counted yet, so callers see 0 instead.
        if (count < 0) {
            return 0;
        }
        return count;
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Sends the driver's yes or no for one scheduled trip and records the answer on the stored
     * row.
     */
    @Override
    public Task<Void> confirmWillAcceptAsync(final String id, final boolean accept) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        DrvScheduledTripConfirmWillAcceptRequestModel request = new DrvScheduledTripConfirmWillAcceptRequestModel();
        request.id = id;
        request.accept = accept;
        Call<DrvScheduledTripConfirmWillAcceptResponseModel> call = PlexsussServiceFactory.create(App.getAppContext(), mDriverId).scheduledTripConfirmWillAccept(request);
        call.enqueue(new Callback<DrvScheduledTripConfirmWillAcceptResponseModel>() {
            @Override
            public void onResponse(Call<DrvScheduledTripConfirmWillAcceptResponseModel> call, final Response<DrvScheduledTripConfirmWillAcceptResponseModel> response) {
                // Declared outside the try so that finally closes it only if getDefaultInstance
                // succeeded.
                Realm realm = null;
                try {
                    realm = Realm.getDefaultInstance();
                    // The stored flag is written before the reply is checked, so it changes even
                    // when the task later ends in error.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            ScheduledTrip scheduledTrip = realm.where(ScheduledTrip.class).equalTo("id", id).findFirst();
                            // A trip that is not stored locally is skipped without error.
                            if (scheduledTrip != null) {
                                scheduledTrip.setConfirmWillAccept(accept);
                            }
                        }
                    });

                    // Only a decline triggers a recount, since false drops the row out of the
                    // counted set. A true answer leaves the count as it was until the next load or
                    // count.
                    if (!accept) {
                        updateScheduledCount(realm);
                    }

                    DrvScheduledTripConfirmWillAcceptResponseModel body = response.body();
                    // A missing body or a code other than OK ends the task with an error that
                    // carries no message.
                    if (body == null || body.code != ResponseCodes.OK) {
                        tcs.trySetError(new Exception());
                    } else {
                        tcs.trySetResult(null);
                    }
                } catch (Throwable e) {
                    tcs.trySetError(ExceptionUtils.toException(e));
                } finally {
                    if (realm != null) {
                        realm.close();
                    }
                }
            }

            @Override
            public void onFailure(Call<DrvScheduledTripConfirmWillAcceptResponseModel> call, Throwable t) {
                tcs.trySetError(ExceptionUtils.toException(t));
            }
        });
        return tcs.getTask();
    }

    /**
     * Accepts a scheduled trip on the service. When the reply carries a trip, it stores that trip
     * as an assigned Trip, marks the scheduled row accepted, recounts and plays the assigned
     * sound. A result of false means the reply had no trip.
     */
    @Override
    public Task<Boolean> acceptAsync(final String scheduledTripId, Double minutesToPickup) {
        // Restarting here also postpones the next automatic reload by an hour.
        mStopWatch.restart();
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        DrvScheduledTripAcceptRequestModel request = new DrvScheduledTripAcceptRequestModel();
        request.id = scheduledTripId;
        request.minutesToPickup = minutesToPickup;

        Call<DrvScheduledTripAcceptResponseModel> call = PlexsussServiceFactory.create(App.getAppContext(), mDriverId).scheduledTripAccept(request);
        call.enqueue(new Callback<DrvScheduledTripAcceptResponseModel>() {
            @Override
            public void onResponse(Call<DrvScheduledTripAcceptResponseModel> call, final Response<DrvScheduledTripAcceptResponseModel> response) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    final DrvScheduledTripAcceptResponseModel body = response.body();
                    // No body, trip or trip id means nothing was assigned: the task ends false,
                    // and finally still closes the Realm.
                    if (body == null || body.trip == null || body.trip.id == null) {
                        tcs.trySetResult(false);
                        return;
                    }

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            DrvScheduledTripResponse t = body.trip;
                            DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                            if (driverDetails == null) {
                                // Throwing aborts the transaction so nothing is written, and the
                                // outer catch turns the exception into an error result.
                                throw new CancellationException();
                            }
                            Trip trip = new Trip();

                            trip.setId(t.id);
                            trip.setIdOnCompany(t.id);
                            trip.setNo(t.no);
                            trip.setFromAddress(t.from_address);
                            trip.setFromLat(t.from_lat);
                            trip.setFromLon(t.from_lon);
                            trip.setToAddress(t.to_address);
                            trip.setToLat(t.to_lat);
                            trip.setToLon(t.to_lon);
                            trip.setNotes(t.notes);
                            trip.setPrice(t.price);
                            trip.setPhone(t.phone);
                            trip.setCompleteScreenRequired(t.complete_screen_required);
                            trip.setTrackingPaymentScreenRequired(t.tracking_payments_screen_required);
                            trip.setApp_Driver(driverDetails);
                            trip.setApp_TryingConfirmAssign(false);
                            trip.setApp_ReceivedAt(DateTimeHelper.millisUtcNow()); //Accept operation.
                            trip.setApp_NotifyKey(UUID.randomUUID().toString());
                            trip.setApp_Cancelled(false);
                            trip.setDeletedAt(null);

                            // The new Trip is stored as Assigned, with a fresh random notify key
                            // and a receive time of now.
                            trip.setStatus(TripStatus.Assigned);
                            trip.setVns(true);

                            realm.insertOrUpdate(trip);

                            Trip lastTrip = driverDetails.getApp_CurrentTrip();
                            // The accepted trip becomes the driver's current trip only when there
                            // is none or the current one reports canServerAssignToDrivers.
                            // Otherwise the current trip is kept and the new trip is only stored.
                            if (lastTrip == null || lastTrip.canServerAssignToDrivers()) {
                                if (lastTrip == null || TextUtils.equals(lastTrip.getId(), trip.getId()) || lastTrip.canServerAssignToDrivers()) {
                                    // insertOrUpdate does not return the stored object, and
                                    // changes to the unmanaged trip would not be saved. The stored
                                    // row is therefore looked up again before its active time is
                                    // set and it is linked to the driver.
                                    trip = realm.where(Trip.class).equalTo("id", trip.getId()).findFirst();
                                    if (trip != null) {
                                        trip.setApp_LastActiveAt(DateTimeHelper.millisUtcNow());

                                        driverDetails.setApp_CurrentTrip(trip);
                                        // The id of the replaced trip is kept as the driver's last
                                        // trip id.
                                        if (lastTrip != null) {
                                            driverDetails.setApp_LastTripId(lastTrip.getId());
                                        }
                                    }
                                }
                            }

                            // The scheduled row is found by the id that was sent in the request,
                            // not by the id in the reply.
                            ScheduledTrip scheduledTrip = realm.where(ScheduledTrip.class).equalTo("id", scheduledTripId).findFirst();
                            if (scheduledTrip != null) {
                                scheduledTrip.setAccepted(true);
                            }
                        }
                    });

                    // Runs after the transaction, so the accepted row is already left out of the
                    // count.
                    updateScheduledCount(realm);

                    // Once set, the result stays true. Failures in the notify enqueue or the sound
                    // below still reach the catch, but trySetError then has no effect.
                    tcs.trySetResult(true);

                    DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                    if (driverDetails != null) {
                        JobNotifyUpdateManager updateManager = JobNotifyUpdateManagers.get(driverDetails);
                        updateManager.enqueue(scheduledTripId);
                    }
                    SoundService.getInstance().play(App.getAppContext(), SoundService.JOB_ASSIGNED);
                } catch (Throwable e) {
                    tcs.trySetError(ExceptionUtils.toException(e));
                } finally {
                    realm.close();
                }
            }

            @Override
            public void onFailure(Call<DrvScheduledTripAcceptResponseModel> call, Throwable t) {
                tcs.trySetError(ExceptionUtils.toException(t));
            }
        });
        return tcs.getTask();
    }

    /**
     * Runs on start() and on each handler tick. It reloads only when the hour, less 10 ms, has
     * passed since the last load or accept. After a reload it sets another tick one hour out,
     * once the reload has finished; otherwise the next tick comes when the hour is up. Example: a
     * load 20 minutes ago gives millis of about 40 minutes, so no reload happens and the next tick
     * comes in 40 minutes.
     */
    private void autoLoad() {
        if (mClosed) {
            return;
        }

        long millis = AUTO_LOAD_MILLI_SECONDS - mStopWatch.getTotalMillis();
        if (millis <= 10) {
            loadAsync(mDate)
                    .continueWith(new Continuation<Boolean, Object>() {
                        @Override
                        public Object then(Task<Boolean> task) throws Exception {
                            // continueWith runs after success, a false result and an error alike,
                            // so reloads keep going. This check stops rescheduling after close,
                            // whose removeMessages cannot cancel a tick that has not been sent
                            // yet.
                            if (!mClosed) {
                                mHandler.sendEmptyMessageDelayed(MSG_AUTO_LOAD, AUTO_LOAD_MILLI_SECONDS);
                            }
                            return null;
                        }
                    });
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_LOAD, millis);
        }
    }

    /**
     * Delivers ticks on the main thread to the owner, which it holds through a WeakReference.
     */
    static class MyHandler extends OwnedHandler<JobScheduleManagerImpl> {

        MyHandler(WeakReference<JobScheduleManagerImpl> owner) {
            super(owner, Looper.getMainLooper());
        }

        @Override
        protected void handleMessage(JobScheduleManagerImpl owner, Message msg) {
            switch (msg.what) {
                case MSG_AUTO_LOAD:
                    owner.autoLoad();
                    break;
            }
        }
    }
}
