package lct.vdispatch.appBase.busServices.plexsuss;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;

import io.realm.Realm;

import java.util.UUID;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobCompleteData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobSelectData;
import lct.vdispatch.appBase.busServices.plexsussCloud.PlexsussCloudServiceFactory;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobCompleteRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobSelectRequest;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

/**
 * Sends job actions to either the cloud service or the job transport, and records pickup events on
 * local trips.
 */
public class JobManagerHelper {

    /**
     * Trips with a center id go to the cloud service. The rest go over the transport with the
     * company id. Both carry the recalculated pickup distance.
     */
    public static Task<Void> jobSelect(
            @NonNull DriverDetails driver,
            @NonNull final MessageObject messageObject) {
        if (messageObject.Job.Id_On_Center != null) {
            final MbJobSelectRequest request = new MbJobSelectRequest();
            request.job_id = messageObject.Job.Id_On_Center;
            request.meters = messageObject.Job.__app_recalculate_meters;
            request.minutes = messageObject.Job.__app_recalculate_minutes;
            request.byMath = messageObject.Job.__app_recalculated_by_math;
            request.by = messageObject.Job.__app_recalculated_by;
            return PlexsussCloudServiceFactory
                    .create(App.getAppContext(), driver)
                    .jobSelect(request);
        }

        final JobSelectData jobSelectData = new JobSelectData();
        jobSelectData.JobId = messageObject.Job.Id_On_Company;

        jobSelectData.Meters = messageObject.Job.__app_recalculate_meters;
        jobSelectData.Minutes = messageObject.Job.__app_recalculate_minutes;
        jobSelectData.byMath = messageObject.Job.__app_recalculated_by_math;
        jobSelectData.by = messageObject.Job.__app_recalculated_by;

        return JobTransportConnections.get(driver).jobSelect(jobSelectData);
    }

    public static void jobPickup(@NonNull final Trip tripInDriver) {
        // Only the id is captured, because the transaction reloads the trip on its own Realm.
        final String tripId = tripInDriver.getId();

        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Trip>() {
            @Override
            public Trip execute(@NonNull Realm realm) throws Throwable {
                Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();

                if (trip != null) {
                    // Coordinates are stored only when a last location is known. The timestamp is
                    // always set.
                    Location loc = LocationManagerUtils.getInstance().getLastLocation();
                    if (loc != null) {
                        trip.setApp_PickupLat(loc.getLatitude());
                        trip.setApp_PickupLon(loc.getLongitude());
                    }

                    trip.setApp_PickupAt(DateTimeHelper.millisUtcNow());
                    // A fresh notify key tells the update manager that this trip has a change to
                    // report.
                    trip.setApp_NotifyKey(UUID.randomUUID().toString());
                }

                return trip;
            }

            @Override
            public void onSuccess(@NonNull Realm realm, @Nullable Trip trip) {
                // No update is queued when the trip no longer exists or has no driver.
                if (trip != null) {
                    final DriverDetails driver = trip.getApp_Driver();
                    if (driver != null) {
                        final JobNotifyUpdateManager updateManager = JobNotifyUpdateManagers.get(driver);
                        updateManager.enqueue(trip);
                    }
                }
            }
        });
    }

    /**
     * Same pattern as jobPickup, recording arrival at the pickup location.
     */
    public static void jobAtPickupLocation(@NonNull final Trip trip) {
        final String tripId = trip.getId();

        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Trip>() {
            @Override
            public Trip execute(@NonNull Realm realm) throws Throwable {
                Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                if (trip != null) {
                    Location loc = LocationManagerUtils.getInstance().getLastLocation();
                    if (loc != null) {
                        trip.setApp_AtPickupLat(loc.getLatitude());
                        trip.setApp_AtPickupLon(loc.getLongitude());
                    }

                    trip.setApp_AtPickupAt(DateTimeHelper.millisUtcNow());
                    trip.setApp_NotifyKey(UUID.randomUUID().toString());
                }

                return trip;
            }

            @Override
            public void onSuccess(@NonNull Realm realm, @Nullable Trip trip) {
                if (trip != null) {
                    final DriverDetails driver = trip.getApp_Driver();
                    if (driver != null) {
                        final JobNotifyUpdateManager updateManager = JobNotifyUpdateManagers.get(driver);
                        updateManager.enqueue(trip);
                    }
                }
            }
        });
    }

    /**
     * Same pattern as jobPickup, recording the negative-leave time and position.
     */
    public static void jobNegativeLeaveNow(@NonNull final Trip trip) {
        final String tripId = trip.getId();

        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Trip>() {
            @Override
            public Trip execute(@NonNull Realm realm) throws Throwable {
                Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                if (trip != null) {
                    Location loc = LocationManagerUtils.getInstance().getLastLocation();
                    if (loc != null) {
                        trip.setApp_NegativeLeaveLat(loc.getLatitude());
                        trip.setApp_NegativeLeaveLon(loc.getLongitude());
                    }

                    trip.setApp_NegativeLeaveAt(DateTimeHelper.millisUtcNow());
                    trip.setApp_NotifyKey(UUID.randomUUID().toString());
                }

                return trip;
            }

            @Override
            public void onSuccess(@NonNull Realm realm, @Nullable Trip trip) {
                if (trip != null) {
                    final DriverDetails driver = trip.getApp_Driver();
                    if (driver != null) {
                        final JobNotifyUpdateManager updateManager = JobNotifyUpdateManagers.get(driver);
                        updateManager.enqueue(trip);
                    }
                }
            }
        });
    }

    /**
     * Routed by center id like jobSelect. Comment, price and rate are passed on as given and may
     * be null.
     */
    public static Task<Void> jobComplete(
            @NonNull final DriverDetails driver,
            @NonNull final Trip trip,
            @Nullable final String comment,
            final Double price,
            final Integer rate) {
        if (trip.getIdOnCenter() != null) {
            final MbJobCompleteRequest request = new MbJobCompleteRequest();
            request.job_id = trip.getIdOnCenter();
            request.comment = comment;
            request.rate = rate;
            request.price = price;
            return PlexsussCloudServiceFactory.create(App.getAppContext(), driver).jobComplete(request);
        } else {
            final JobCompleteData request = new JobCompleteData();
            request.JobId = trip.getIdOnCompany();
            request.Comment = comment;
            request.Price = price;
            request.Rate = rate;
            return JobTransportConnections.get(driver).jobComplete(request);
        }
    }
}
