/*
 * Reports a trip's recorded job-progress data to a remote service and keeps the trip's
 * pending-notify marker consistent with what was sent. The sync method picks a destination by trip
 * data: if the trip has a center id, sendToCenter posts an MBJobNotifyRequest through
 * PlexsussCloudServiceFactory; otherwise sendToCompany posts a JobNotifyData through
 * JobTransportConnections. Both payloads copy the received, negative-leave, at-pickup and pickup
 * timestamps and coordinates, plus the device's last known location. When the send succeeds, a
 * continuation on DataManager.WRITE_SERIAL_EXECUTOR either clears the trip's notify key or
 * enqueues the trip again. The query method selects this driver's trips whose notify key is still
 * set.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.location.Location;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobNotifyData;
import lct.vdispatch.appBase.busServices.plexsussCloud.PlexsussCloudServiceFactory;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobNotifyRequest;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class JobNotifyUpdateManager extends BaseSyncTripManager {

    JobNotifyUpdateManager(DriverDetails driver) {
        super(driver);
    }

    @Override
    protected Task<Void> sync(Realm realm, DriverDetails driver, Trip trip) {
        // The id and notify key are copied into plain values here because the Realm-backed trip
        // cannot be read from the continuation's thread.
        final String tripId = trip.getId();
        final String notifyKey = trip.getApp_NotifyKey();


        Task<Void> task;
        // A center id decides the route. For example, a trip with idOnCenter "123" goes to the
        // cloud service even if it also has a company id.
        if (trip.getIdOnCenter() != null) {
            task = sendToCenter(driver, trip);
        } else {
            task = sendToCompany(driver, trip);
        }

        // The continuation runs on the serial write executor, so this Realm write is ordered with
        // the other writes that go through that executor.
        return task.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                Realm backgroundRealm = null;
                try {
                    // Rethrowing keeps a failed or cancelled send as a faulted or cancelled
                    // result. The notify key stays set, so the trip is still selected for
                    // notifying.
                    if (task.isFaulted()) {
                        throw task.getError();
                    } else if (task.isCancelled()) {
                        throw new CancellationException();
                    } else {
                        // This Realm instance is opened on the executor thread and is always
                        // closed in the finally block.
                        backgroundRealm = Realm.getDefaultInstance();

                        backgroundRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip currentTrip = realm.where(Trip.class)
                                        .equalTo("id", tripId)
                                        .findFirst();

                                // If the trip was deleted during the send, there is nothing to
                                // update.
                                if (currentTrip != null) {
                                    // The key is cleared only if it is unchanged since the send
                                    // started. If it changed during the send (for example from "A"
                                    // to "B"), newer data exists, so the trip is enqueued again
                                    // instead of being marked as done.
                                    if (TextUtils.equals(currentTrip.getApp_NotifyKey(), notifyKey)) {
                                        currentTrip.setApp_NotifyKey(null);
                                    } else {
                                        enqueue(tripId);
                                    }
                                }
                            }
                        });
                    }
                } finally {
                    Utils.closeQuietly(backgroundRealm);
                }

                return null;
            }
        }, DataManager.WRITE_SERIAL_EXECUTOR);
    }

    @Override
    protected RealmResults<Trip> query(Realm realm, long driverId) {
        // The query is asynchronous and matches only trips that still have a notify key, so trips
        // whose key was cleared after a send drop out of the results.
        return realm.where(Trip.class)
                .equalTo("app_Driver.id", driverId)
                .isNotNull("app_NotifyKey")
                .findAllAsync();
    }

    private Task<Void> sendToCompany(DriverDetails driver, Trip trip) {
        JobNotifyData data = new JobNotifyData();

        data.JobId = trip.getIdOnCompany();
        data.ReceivedAt = DateTimeHelper.fromMillisUtc(trip.getApp_ReceivedAt());
        data.ReceivedLat = trip.getApp_ReceivedLat();
        data.ReceivedLon = trip.getApp_ReceivedLon();
        data.NegativeLeaveAt = DateTimeHelper.fromMillisUtc(trip.getApp_NegativeLeaveAt());
        data.NegativeLeaveLat = trip.getApp_NegativeLeaveLat();
        data.NegativeLeaveLon = trip.getApp_NegativeLeaveLon();
        data.AtPickupAt = DateTimeHelper.fromMillisUtc(trip.getApp_AtPickupAt());
        data.AtPickupLat = trip.getApp_AtPickupLat();
        data.AtPickupLon = trip.getApp_AtPickupLon();
        data.PickupAt = DateTimeHelper.fromMillisUtc(trip.getApp_PickupAt());
        data.PickupLat = trip.getApp_PickupLat();
        data.PickupLon = trip.getApp_PickupLon();
        // The stored pickup distance is in miles and is converted to meters for this payload. The
        // minutes are copied unchanged.
        data.PickupDistanceMeters = GeoMath.mile2Meter(trip.getApp_MilesToPickup());
        data.PickupDistanceMinutes = trip.getApp_MinutesToPickup();
        // The flag is derived from the name of the method that computed the minutes, and that name
        // is sent as well.
        data.PickupDistanceIsByMath = RouteDistance.isByMaybeMath(trip.getApp_MinutesToPickupCalculatedBy());
        data.PickupDistanceBy = trip.getApp_MinutesToPickupCalculatedBy();

        // If no location fix is available, Lat and Lon are left at the payload's default values.
        Location location = LocationManagerUtils.getInstance().getLastLocation();
        if (location != null) {
            data.Lat = location.getLatitude();
            data.Lon = location.getLongitude();
        }

        return JobTransportConnections.get(driver).jobNotify(data);
    }

    private Task<Void> sendToCenter(DriverDetails driver, Trip trip) {
        MBJobNotifyRequest data = new MBJobNotifyRequest();
        // The center payload carries no pickup-distance fields, and it uses lower-case lat/lon for
        // the device position.
        data.job_id = trip.getIdOnCenter();
        data.ReceivedAt = DateTimeHelper.fromMillisUtc(trip.getApp_ReceivedAt());
        data.ReceivedLat = trip.getApp_ReceivedLat();
        data.ReceivedLon = trip.getApp_ReceivedLon();
        data.NegativeLeaveAt = DateTimeHelper.fromMillisUtc(trip.getApp_NegativeLeaveAt());
        data.NegativeLeaveLat = trip.getApp_NegativeLeaveLat();
        data.NegativeLeaveLon = trip.getApp_NegativeLeaveLon();
        data.AtPickupAt = DateTimeHelper.fromMillisUtc(trip.getApp_AtPickupAt());
        data.AtPickupLat = trip.getApp_AtPickupLat();
        data.AtPickupLon = trip.getApp_AtPickupLon();
        data.PickupAt = DateTimeHelper.fromMillisUtc(trip.getApp_PickupAt());
        data.PickupLat = trip.getApp_PickupLat();
        data.PickupLon = trip.getApp_PickupLon();

        Location location = LocationManagerUtils.getInstance().getLastLocation();
        if (location != null) {
            data.lat = location.getLatitude();
            data.lon = location.getLongitude();
        }

        return PlexsussCloudServiceFactory.create(App.getAppContext(), driver)
                .jobNotify(data);
    }
}
