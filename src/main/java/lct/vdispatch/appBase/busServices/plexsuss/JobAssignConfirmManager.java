package lct.vdispatch.appBase.busServices.plexsuss;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.UUID;
import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.RouteDistanceService;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobAssignConfirmData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;
import lct.vdispatch.appBase.busServices.plexsussCloud.PlexsussCloudServiceFactory;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobConfirmAssignRequest;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.CommonSpeak;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.TaskUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Keeps one driver's pending job-assignment answers in sync with the dispatch server. Trips
 * flagged for confirmation are picked up by query() and answered in sync().
 */
public class JobAssignConfirmManager extends BaseSyncTripManager {
    JobAssignConfirmManager(@NonNull final DriverDetails driver) {
        super(driver);
    }

    /**
     * A decline is sent at once and never touches the local database. An accept first marks the
     * local trip, and the background sync then sends the answer.
     */
    public void jobConfirmAssign(
            @NonNull final MessageObject messageObject,
            @Nullable final String reason,
            final boolean isAccepted) {

        if (!isAccepted) {
            send(
                    messageObject.Job.Id_On_Company,
                    messageObject.Job.Id_On_Center,
                    null, null, null, false, reason);
            return;
        }

        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Trip>() {

            @Override
            public Trip execute(@NonNull Realm realm) throws Throwable {
                Trip trip = realm.where(Trip.class)
                        .equalTo("id", messageObject.Job.getUniqueId()).findFirst();

                final DriverDetails driver = realm.where(DriverDetails.class)
                        .equalTo("id", getDriverId())
                        .findFirst();

                // The trip must already be stored locally and have a company id. Otherwise the
                // accept falls back to sending a decline from onSuccess.
                if (trip != null && driver != null && !TextUtils.isEmpty(trip.getIdOnCompany())) {
                    trip.setApp_Driver(driver);

                    trip.setApp_TryingConfirmAssign(true);
                    trip.setApp_TryingConfirmAssignReason(reason);

                    trip.setApp_ReceivedAt(null);
                    trip.setApp_AtPickupAt(null);
                    trip.setApp_NegativeLeaveAt(null);
                    trip.setApp_PickupAt(null);

                    trip.setApp_NotifyKey(null);
                    trip.setApp_Cancelled(false);

                    trip.setMinutesToPickup(messageObject.Job.Minutes_to_Pickup);
                    trip.setApp_MinutesToPickup(messageObject.Job.__app_recalculate_minutes);
                    trip.setApp_MinutesToPickupCalculatedBy(messageObject.Job.__app_recalculated_by);
                    trip.setApp_MilesToPickup(GeoMath.meter2mile(messageObject.Job.__app_recalculate_meters));

                    // Status 3 marks the confirmation as pending. sync() later sets 4 when the
                    // server accepts or 0 when it refuses.
                    trip.setStatus(TripStatus.Assigning);
                    return trip;
                }

                return null;
            }

            @Override
            public void onSuccess(@NonNull final Realm realm, @Nullable Trip trip) {
                if (trip != null) {
                    enqueue(trip);
                } else {
                    send(messageObject.Job.Id_On_Company, messageObject.Job.Id_On_Center,
                            null, null, null, false, reason);
                }
            }
        });
    }

    @NonNull
    @Override
    protected RealmResults<Trip> query(@NonNull final Realm realm, final long driverId) {
        // Only flagged trips of this driver are returned, leaving out cancelled ones and statuses
        // 11 and 12. The results load asynchronously.
        return realm.where(Trip.class)
                .equalTo("app_TryingConfirmAssign", true)
                .equalTo("app_Driver.id", driverId)
                .notEqualTo("app_Cancelled", true)
                .notEqualTo("status", TripStatus.Cancelled_By_System)
                .notEqualTo("status", TripStatus.Cancelled_By_Passenger)
                .findAllAsync();
    }

    @Override
    @NonNull
    protected Task<Void> sync(@NonNull final Realm realm, @NonNull final DriverDetails driver, @NonNull final Trip trip) {
        // A trip with a center id is declined while the driver still has active trips, and the
        // accept is not sent. Once the decline is sent the trip goes back to status 0 without a
        // driver; a failed decline keeps it queued.
        if (trip.getIdOnCenter() != null) {
            if (DataHelper.queryActiveTrips(realm, getDriverId()).count() > 0) {
                final String declinedTripId = trip.getId();
                return send(
                        trip.getIdOnCompany(), trip.getIdOnCenter(),
                        null, null, null, false,
                        "Decline cloud trip, because is having active trips").continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) throws Exception {
                        if (task.isCancelled()) {
                            throw new CancellationException();
                        }

                        if (task.isFaulted()) {
                            throw task.getError();
                        }

                        Realm realm = Realm.getDefaultInstance();
                        try {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    final Trip trip = realm.where(Trip.class).equalTo("id", declinedTripId)
                                            .findFirst();

                                    if (trip != null) {
                                        trip.setApp_TryingConfirmAssign(false);
                                        trip.setStatus(TripStatus.Unknown);
                                        trip.setApp_Driver(null);
                                    }
                                }
                            });
                        } finally {
                            Utils.closeQuietly(realm);
                        }
                        return null;
                    }
                }, DataManager.WRITE_SERIAL_EXECUTOR);
            }
        }

        // Fields are copied into locals here because the continuations below run on another
        // executor, where this managed trip must not be read.
        final JobNotifyUpdateManager jobNotifyUpdateManager = JobNotifyUpdateManagers.get(driver);
        final String tripId = trip.getId();
        final Double tripMinutesToPickup = trip.getMinutesToPickup();
        final String from = trip.getFromAddress();
        final String to = trip.getToAddress();
        final String reason = trip.getApp_TryingConfirmAssignReason();

        final Task<Boolean> responseTask = send(
                trip.getIdOnCompany(), trip.getIdOnCenter(),
                trip.getApp_MinutesToPickup(), trip.getApp_MilesToPickup(), trip.getApp_MinutesToPickupCalculatedBy(),
                true, reason).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                Realm realm = null;
                try {
                    // Cancellation and faults are rethrown, so the returned task fails and no
                    // local state is changed.
                    if (task.isCancelled()) {
                        throw new CancellationException();
                    }

                    if (task.isFaulted()) {
                        throw task.getError();
                    }

                    final MutableBoolean hasMadeAsCurrentTrip = new MutableBoolean();
                    // This continuation runs on WRITE_SERIAL_EXECUTOR, so it opens its own Realm,
                    // and the finally block closes it.
                    realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            final Trip trip = realm.where(Trip.class).equalTo("id", tripId)
                                    .findFirst();

                            if (trip == null) {
                                return;
                            }

                            trip.setApp_TryingConfirmAssign(false);

                            // A null or false result means the server refused. The trip goes back
                            // to status 0 without a driver.
                            if (BoolUtils.isFalseOrNull(task.getResult())) {
                                trip.setStatus(TripStatus.Unknown);
                                trip.setApp_Driver(null);

                            } else {
                                trip.setApp_ReceivedAt(DateTimeHelper.millisUtcNow());
                                trip.setApp_NotifyKey(UUID.randomUUID().toString());
                                trip.setStatus(TripStatus.Assigned);

                                // Drivers starting on the assigned tab keep the trip in the list only
                                final DriverDetails driver = trip.getApp_Driver();
                                if (driver != null && !InitialTabs.ASSIGNED.equalsIgnoreCase(driver.getInitialTab())) {
                                    final Trip currentTrip = driver.getApp_CurrentTrip();
                                    // The accepted trip becomes current only when there is no
                                    // current trip or the current one can still be reassigned. The
                                    // replaced trip's id is kept as the last trip id.
                                    if ((currentTrip == null || currentTrip.canServerAssignToDrivers()) && (
                                            currentTrip==null || TextUtils.equals(currentTrip.getId(), tripId) || currentTrip.canServerAssignToDrivers())) {
                                        trip.setApp_LastActiveAt(DateTimeHelper.millisUtcNow());
                                        driver.setApp_CurrentTrip(trip);
                                        if (currentTrip != null) {
                                            driver.setApp_LastTripId(currentTrip.getId());
                                        }

                                        hasMadeAsCurrentTrip.setTrue();
                                    }
                                }
                            }
                        }
                    });

                    if (BoolUtils.isTrue(task.getResult())) {
                        // The toast only appears when the trip was added to the list without
                        // becoming the current trip.
                        if (!hasMadeAsCurrentTrip.booleanValue()) {
                            showToastTripAddedToList();
                        }

                        App.getAppContext().tryResumeApp();

                        jobNotifyUpdateManager.enqueue(tripId);

                        CommonSpeak.speakNewTrip(from, to);
                    }
                    return task.getResult();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                } finally {
                    Utils.closeQuietly(realm);
                }
            }
        }, DataManager.WRITE_SERIAL_EXECUTOR);


        final LatLng driverLatLng = LocationManagerUtils.getInstance().getLastLatLng();
        final LatLng pickupLatLng = Utils.createLatLng(trip.getFromLat(), trip.getFromLon());

        // The estimate is refined by route lookup only when both positions are known and the sent
        // estimate may have come from straight-line math.
        if (driverLatLng != null && pickupLatLng != null && RouteDistance.isByMaybeMath(trip.getApp_MinutesToPickupCalculatedBy())) {
            final Double milesPerHour;
            if (driver.getMilesPerHours() != null) {
                milesPerHour = driver.getMilesPerHours();
            } else {
                // When the driver has no speed set, 10 mph is used.
                milesPerHour = Configs.MILES_PER_HOUR;
            }

            // The lookup starts once the confirm response arrives, whatever its outcome.
            responseTask.continueWith(new Continuation<Boolean, Object>() {
                @Override
                public Object then(Task<Boolean> confirmTask) throws Exception {
                    RouteDistanceService.getInstance().getRouteDistanceAsync(milesPerHour, driverLatLng, pickupLatLng)
                            .continueWith(new Continuation<RouteDistance, Object>() {
                                @Override
                                public Object then(Task<RouteDistance> routeTask) throws Exception {
                                    final RouteDistance routeDistance = routeTask.getResult();
                                    if (routeDistance == null) {
                                        return null;
                                    }

                                    if (routeDistance.isMath()) {
                                        // A math-only result does not replace minutes the trip
                                        // already had.
                                        if (tripMinutesToPickup != null) {
                                          return null;
                                        }
                                    }

                                    DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Boolean>() {
                                        @Override
                                        public Boolean execute(@NonNull Realm realm) throws Throwable {
                                            Trip trip = realm.where(Trip.class)
                                                    .equalTo("id", tripId)
                                                    .findFirst();

                                            if (trip != null) {
                                                // Milliseconds to minutes, e.g. 450000 ms gives 7.5
                                                // minutes.
                                                double minutesToPickup = routeDistance.getMilliSeconds() / 1000.0 / 60.0;
                                                trip.setMinutesToPickup(minutesToPickup);
                                                trip.setApp_MinutesToPickup(minutesToPickup);
                                                trip.setApp_MinutesToPickupCalculatedBy(routeDistance.getBy());
                                                trip.setApp_MilesToPickup(GeoMath.meter2mile(routeDistance.getMeters()));
                                                trip.setApp_NotifyKey(UUID.randomUUID().toString());
                                            }

                                            // The result is true even when the trip is gone, so a
                                            // notify update is queued after every successful
                                            // transaction.
                                            return true;
                                        }

                                        @Override
                                        public void onSuccess(@NonNull Realm realm, Boolean result) {
                                            super.onSuccess(realm, result);

                                            if (result) {
                                                jobNotifyUpdateManager.enqueue(tripId);
                                            }
                                        }
                                    });

                                    return null;
                                }
                            }, DataManager.WRITE_SERIAL_EXECUTOR);
                    return null;
                }
            });
        }

        // The caller's task completes with the confirm response and does not wait for the route
        // refinement.
        return TaskUtils.toVoidTask(responseTask);
    }

    private void showToastTripAddedToList() {
        // Posted to the main looper because the caller runs on a background executor. With no top
        // activity, the application context shows the toast.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContextWrapper activity = App.getAppContext().getTopActivity();
                            Toast.makeText(
                                    activity == null ? App.getAppContext() : activity,
                                    R.string.trip_added_to_assigned_list,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * A non-null center id sends through the cloud service. Otherwise the request goes over the
     * driver's job transport with the company id. Miles are converted back to meters, and the last
     * location is attached when known.
     */
    private Task<Boolean> send(
            final String jobIdOnCompany,
            final String Id_On_Center,
            final Double minutesToPickup,
            final Double milesToPickup,
            @Nullable
            final String calculatedBy,
            final boolean isAccepted,
            @Nullable final String reason) {

        final LatLng loc = LocationManagerUtils.getInstance().getLastLatLng();
        final boolean byMath = RouteDistance.isByMaybeMath(calculatedBy);

        if (Id_On_Center != null) {
            final MBJobConfirmAssignRequest request = new MBJobConfirmAssignRequest();
            request.job_id = Id_On_Center;
            request.is_accepted = isAccepted;
            request.reason = reason;
            request.Minutes = minutesToPickup;
            if (milesToPickup != null) {
                request.Meters = GeoMath.mile2Meter(milesToPickup);
            }

            request.ByMath = byMath;
            request.By = calculatedBy;

            if (loc != null) {
                request.lat = loc.latitude;
                request.lon = loc.longitude;
            }

            return PlexsussCloudServiceFactory.create(App.getAppContext(), getDriverId()).jobConfirmAssign(request);
        }

        final JobAssignConfirmData request = new JobAssignConfirmData();
        request.JobId = jobIdOnCompany;
        request.Accept = isAccepted;
        request.Reason = reason;
        request.PickupDistanceMinutes = minutesToPickup;
        if (milesToPickup != null) {
            request.PickupDistanceMeters = GeoMath.mile2Meter(milesToPickup);
        }

        request.PickupDistanceIsByMath = byMath;
        request.PickupDistanceBy = calculatedBy;

        if (loc != null) {
            request.Lat = loc.latitude;
            request.Lon = loc.longitude;
        }

        return JobTransportConnections.get(getDriverId())
                .jobAssignConfirm(request);
    }
}
