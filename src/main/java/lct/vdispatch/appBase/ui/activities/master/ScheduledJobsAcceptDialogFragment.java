/*
 * Accepts a scheduled trip for a driver in the background and closes the dialog when acceptance
 * reports true. When both the pickup point and the device's last known location are available, it
 * first asks the route distance service for the travel time at the driver's speed and passes the
 * result in minutes to the schedule manager; otherwise it accepts with no estimate. The factory
 * copies the values it needs from the driver and the trip into plain fields.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.app.Dialog;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.RouteDistanceService;
import lct.vdispatch.appBase.busServices.plexsuss.JobScheduleManagers;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class ScheduledJobsAcceptDialogFragment extends BaseAsyncDialogFragment {
    private String mTripId;
    private long mDriverId;
    private LatLng mPickupLatLon;
    private double mMilesPerHour;

    public static ScheduledJobsAcceptDialogFragment create(DriverDetails driver, ScheduledTrip trip) {
        ScheduledJobsAcceptDialogFragment fragment = new ScheduledJobsAcceptDialogFragment();
        fragment.mTripId = trip.getId();
        fragment.mDriverId = driver.getId();
        // Falls back to 12 when the driver has no speed set.
        Double milesPerHours = driver.getMilesPerHours();
        if (milesPerHours != null) {
            fragment.mMilesPerHour = milesPerHours;
        } else {
            fragment.mMilesPerHour = 12;
        }

        Double fromLat = trip.getFromLat();
        Double fromLon = trip.getFromLon();
        // Without both coordinates there is no pickup point, and no travel time is estimated.
        if (fromLat != null && fromLon != null) {
            fragment.mPickupLatLon = new LatLng(fromLat, fromLon);
        }
        return fragment;
    }


    @Override
    protected Task<Boolean> executeAsync() {


        // Without a trip id nothing is sent and the task ends cancelled.
        if (mTripId == null) {
            return Task.cancelled();
        }

        LocationManagerUtils locationManager = LocationManagerUtils.getInstance();
        LatLng currentLatLon = locationManager.getLastLatLng();
        if (mPickupLatLon != null && currentLatLon != null) {
            return RouteDistanceService.getInstance()
                    .getRouteDistanceAsync(mMilesPerHour, currentLatLon, mPickupLatLon)
                    .continueWithTask(new Continuation<RouteDistance, Task<Boolean>>() {
                        @Override
                        public Task<Boolean> then(Task<RouteDistance> task) throws Exception {
                            // Converts route time from milliseconds to minutes, e.g. 90000 ms
                            // gives 1.5; a missing route result sends null.
                            Double minutesToPickup = task.getResult() != null ? task.getResult().getMilliSeconds() / 1000.0 / 60.0 : null;
                            return JobScheduleManagers.get(mDriverId)
                                    .acceptAsync(mTripId, minutesToPickup);
                        }
                    });
        }
        return JobScheduleManagers.get(mDriverId)
                .acceptAsync(mTripId, null);
    }


    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        // Only a true result closes the dialog; any other outcome is left to the base class.
        if (BoolUtils.isTrue(task.getResult())) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        } else {
            super.onExecuteFinished(task);
        }
    }
}
