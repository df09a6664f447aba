/*
 * Shows a progress dialog while it measures a road route distance, then passes the result to a
 * callback supplied by the caller. BaseAsyncDialogFragment runs executeAsync and hands the
 * resulting task to onExecuteFinished. Here the dialog closes itself when the callback returns
 * true and otherwise defers to the base class. The fields are set only through create and the
 * instance is not retained, so a recreated dialog finds null points and dismisses.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;

import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.RouteDistanceService;
import lct.vdispatch.appBase.functional.Function1;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class MeasureRouteDistanceDialog extends BaseAsyncDialogFragment {

    private LatLng mFromLatLon;
    private LatLng mToLatLon;
    private double mMilePerHour;
    private Function1<RouteDistance, Boolean> mCompletion;

    public static MeasureRouteDistanceDialog create(
            LatLng fromLatLon, LatLng toLatLon, double milePerHour,
            Function1<RouteDistance, Boolean> completion) {
        MeasureRouteDistanceDialog dialog = new MeasureRouteDistanceDialog();
        dialog.mFromLatLon = fromLatLon;
        dialog.mToLatLon = toLatLon;
        dialog.mMilePerHour = milePerHour;
        dialog.mCompletion = completion;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so after recreation the points are null and the dialog dismisses.
        setRetainInstance(false);

        if (mFromLatLon == null || mToLatLon == null) {
            dismiss();
        }
    }

    @Override
    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
        super.buildDialog(builder, savedInstanceState);
        builder.title(R.string.dlg_measure_route_title);
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Checked again because the fields are not restored; a false result is returned so the
        // task still completes.
        if (mFromLatLon == null || mToLatLon == null) {
            dismiss();
            return Task.forResult(false);
        }

        // A speed of zero or less falls back to Configs.MILES_PER_HOUR.
        if (mMilePerHour <= 0) {
            mMilePerHour = Configs.MILES_PER_HOUR;
        }

        // The route starts at the driver's last known position; mFromLatLon is only checked for
        // null.
        LatLng currentLatLng = LocationManagerUtils.getInstance().getLastLatLng();
        return RouteDistanceService.getInstance()
                .getRouteDistanceAsync(mMilePerHour, currentLatLng, mToLatLon)
                .continueWith(new Continuation<RouteDistance, Boolean>() {
                    @Override
                    public Boolean then(Task<RouteDistance> task) throws Exception {
                        try {
                            // Runs on the UI thread. A missing callback counts as success, and any
                            // throwable is wrapped so the task faults.
                            return mCompletion != null ? mCompletion.run(task.getResult()) : Boolean.TRUE;
                        } catch (Throwable e) {
                            throw ExceptionUtils.toException(e);
                        }
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        // A true result closes the dialog; false, null or a null task goes to the base handling.
        if (task != null && BoolUtils.isTrue(task.getResult())) {
            dismiss();
            return;
        }

        super.onExecuteFinished(task);
    }
}
