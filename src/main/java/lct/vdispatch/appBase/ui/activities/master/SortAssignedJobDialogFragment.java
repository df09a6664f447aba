/*
 * Shows a progress dialog while it computes, one trip at a time, the route from the driver's last
 * known location to each trip's pickup (before pickup) or drop-off. It then writes the miles,
 * minutes and a display priority back to the stored trips in one database transaction. Each
 * lookup's continuation calls processNext for the next index, so only one lookup runs at a time.
 * Once the transaction reports back, onFinish posts handleFinish to the main thread, and the
 * dialog dismisses once both finished and resumed. Cancelling the dialog sets mClosed, which stops
 * any further steps and the write.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.RouteDistanceService;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class SortAssignedJobDialogFragment extends BaseDialogFragment {

    /**
     * Result for one trip. routeDistance stays null when no target point could be built for the
     * trip.
     */
    private static class ProcessTripResult {
        String tripId;
        boolean referPickup; // use to update pickup or dropoff
        RouteDistance routeDistance;
    }

    private static final String ARG_TRIP_IDS = "tripIds";
    private static final String ARG_MILES_PER_HOUR = "milesPerHour";

    /**
     * Guards against starting the lookup chain a second time.
     */
    private boolean mStarted;
    private boolean mClosed;
    /**
     * Written by onFinish and read by handleFinish, which may run later, from onResume.
     */
    private boolean mIsProcessFinished;
    private Throwable mError;
    /**
     * Position of the next trip to look up; it only moves forward.
     */
    private int mNextIndex;
    private ArrayList<String> mTripIds;
    private double mMilesPerHour;

    /**
     * Filled in trip order. Trips missing from the store or whose lookup failed add nothing.
     */
    private final ArrayList<ProcessTripResult> mResults = new ArrayList<>();

    public static SortAssignedJobDialogFragment create(double milesPerHour, List<Trip> trips) {
        ArrayList<String> tripIds = new ArrayList<>(trips.size());
        for (Trip trip : trips) {
            tripIds.add(trip.getId());
        }
        SortAssignedJobDialogFragment frag = new SortAssignedJobDialogFragment();
        // Kept in the arguments too, which a fragment restored after process death gets back.
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_TRIP_IDS, tripIds);
        args.putDouble(ARG_MILES_PER_HOUR, milesPerHour);
        frag.setArguments(args);
        frag.mTripIds = tripIds;
        frag.mMilesPerHour = milesPerHour;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the fields and the running chain with this same object
        // across configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // A null list means the system built this fragment without create, so the ids and speed
        // come back from the arguments.
        if (mTripIds == null) {
            mTripIds = getArguments().getStringArrayList(ARG_TRIP_IDS);
            mMilesPerHour = getArguments().getDouble(ARG_MILES_PER_HOUR);
        }
        if (!mStarted) {
            startProcess();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finish that arrived while paused returned early in handleFinish, so it is retried
        // here.
        handleFinish();
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        return new MaterialDialog.Builder(context)
                .title(context.getString(R.string.dlg_base_progress_title))
                .content(context.getString(R.string.dlg_base_progress_message))
                .progress(true, 0)
                .cancelable(true)
                .canceledOnTouchOutside(true)
                .show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A lookup already running still completes, but its continuation stops at processNext, and
        // nothing is written.
        mClosed = true;
    }

    private void startProcess() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        processNext();
    }

    private void processNext() {
        if (mClosed) {
            return;
        }
        int index = mNextIndex;
        if (index >= mTripIds.size()) {
            onProcessAllTrips();
            return;
        }
        // Advanced before the async call, so the continuation's processNext moves on to the
        // following trip.
        mNextIndex++;

        // continueWith runs even when the task faulted; a faulted task's result is null, so that
        // trip is skipped and the chain goes on.
        processTripAsync(index).continueWith(new Continuation<ProcessTripResult, Object>() {
            @Override
            public Object then(Task<ProcessTripResult> task) throws Exception {
                if (task.getResult() != null) {
                    mResults.add(task.getResult());
                }
                processNext();
                return null;
            }
        });
    }

    private void onProcessAllTrips() {
        if (mClosed) {
            return;
        }
        // All collected results are written in a single transaction; each trip is looked up again
        // by id inside it.
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                for (ProcessTripResult result : mResults) {
                    Trip trip = realm.where(Trip.class).equalTo("id", result.tripId).findFirst();
                    if (trip == null) {
                        continue;
                    }

                    Double minutes = null;
                    Double miles = null;
                    String calcBy = null;
                    if (result.routeDistance != null) {
                        miles = GeoMath.meter2mile(result.routeDistance.getMeters());
                        // Milliseconds to minutes, e.g. 90000 ms gives 1.5 minutes.
                        minutes = result.routeDistance.getMilliSeconds() / 1000.0 / 60.0;
                        calcBy = result.routeDistance.getBy();
                    }

                    if (result.referPickup) {
                        // With no route, the stored minutes to pickup are reused and miles derived
                        // from the speed: 30 minutes at 40 mph gives 20 miles. calcBy stays null
                        // in this case.
                        if (minutes == null) {
                            minutes = trip.getMinutesToPickup();
                            if (minutes != null) {
                                miles = (minutes / 60) * mMilesPerHour;
                            }
                        }
                        trip.setApp_MinutesToPickup(minutes);
                        trip.setApp_MilesToPickup(miles);
                        trip.setApp_MinutesToPickupCalculatedBy(calcBy);
                    } else {
                        // Drop-off has no fallback, so without a route these fields are set to
                        // null.
                        trip.setApp_MinutesToDropOff(minutes);
                        trip.setApp_MilesToDropOff(miles);
                        trip.setApp_MinutesToDropOffCalculatedBy(calcBy);
                    }
                    // The priority is the miles value, with missing miles counted as 0.
                    if (miles == null) {
                        miles = 0.0;
                    }
                    trip.setApp_displayPriority(miles);
                }
                return null;
            }

            @Override
            public void onSuccess(Realm realm, Void result) {
                onFinish(null);
            }

            @Override
            public void onError(Realm realm, Void result, Throwable error) {
                onFinish(error);
            }
        });
    }

    private void onFinish(Throwable error) {
        mIsProcessFinished = true;
        mError = error;
        // The transaction callbacks may arrive on another thread; dismissing has to happen on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleFinish();
            }
        });
    }

    private void handleFinish() {
        try {
            // Both conditions are needed; whichever of finishing or resuming comes second performs
            // the dismissal.
            if (!mIsProcessFinished || !isResumed()) {
                return;
            }

            if (mError != null) {
                DialogUtils.showShortUnknownError(getActivity(), mError);
            }

            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Task<ProcessTripResult> processTripAsync(final int index) {
        // The Realm is closed before the route task finishes. The continuation therefore uses only
        // result, which holds copied values and not the Trip object.
        Realm realm = Realm.getDefaultInstance();
        try {
            String tripId = mTripIds.get(index);
            Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
            if (trip == null) {
                // A trip no longer in the store yields a null result, which processNext does not
                // record.
                return Task.forResult(null);
            }

            final ProcessTripResult result = new ProcessTripResult();
            result.tripId = trip.getId();

            LocationManagerUtils locManager = LocationManagerUtils.getInstance();
            // This location is passed to the route service as is.
            LatLng drvLoc = locManager.getLastLatLng();
            LatLng tripLoc;

            // not picked up yet: measure to pickup, otherwise to drop-off
            if (trip.getApp_PickupAt() == null) {

                tripLoc = Utils.createLatLng(trip.getFromLat(), trip.getFromLon());
                result.referPickup = true;

            } else {

                tripLoc = Utils.createLatLng(trip.getToLat(), trip.getToLon());
                result.referPickup = false;

            }
            // With no target point the result goes out without a route, so the write step uses its
            // fallbacks.
            if (tripLoc == null) {
                return Task.forResult(result);
            }

            RouteDistanceService service = RouteDistanceService.getInstance();
            Task<RouteDistance> taskDistance = service.getRouteDistanceAsync(mMilesPerHour, drvLoc, tripLoc);
            return taskDistance.continueWith(new Continuation<RouteDistance, ProcessTripResult>() {
                @Override
                public ProcessTripResult then(Task<RouteDistance> task) throws Exception {
                    // Rethrowing faults the returned task, so processNext gets a null result and
                    // this trip is left unchanged.
                    if (task.isFaulted()) {
                        throw task.getError();
                    }
                    if (task.isCancelled()) {
                        throw new CancellationException();
                    }
                    result.routeDistance = task.getResult();
                    return result;
                }
            });
        } finally {
            // Runs on every path, including the early returns, so each call closes the instance it
            // opened.
            Utils.closeQuietly(realm);
        }
    }
}
