package lct.vdispatch.appBase.ui.activities.master;

import android.app.Dialog;

import bolts.Continuation;
import bolts.Task;

import lct.vdispatch.appBase.busServices.plexsuss.JobScheduleManagers;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;

/**
 * Sends the driver's will-accept answer for one scheduled trip and closes itself on success.
 */
public class ScheduledJobsConfirmWillAcceptDialogFragment extends BaseAsyncDialogFragment {

    private String mTripId;
    private long mDriverId;
    private boolean mAccept;

    public static ScheduledJobsConfirmWillAcceptDialogFragment create(
            DriverDetails driverDetails, ScheduledTrip model, boolean accept) {
        ScheduledJobsConfirmWillAcceptDialogFragment f = new ScheduledJobsConfirmWillAcceptDialogFragment();
        // Keeps only the trip id, driver id and flag, so the async call works from plain values
        // instead of Realm objects.
        f.mTripId = model.getId();
        f.mDriverId = driverDetails.getId();
        f.mAccept = accept;
        return f;
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // With no trip id, no request is sent and the task is cancelled.
        if (mTripId == null) {
            return Task.cancelled();
        }

        return JobScheduleManagers.get(mDriverId)
                .confirmWillAcceptAsync(mTripId, mAccept)
                .continueWithTask(new Continuation<Void, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(Task<Void> task) throws Exception {
                        // Maps the Void result to true so onExecuteFinished can tell success
                        // apart. Cancellation and errors pass through unchanged.
                        if (task.isCancelled()) return Task.cancelled();
                        if (task.isFaulted()) return Task.forError(task.getError());

                        return Task.forResult(true);
                    }
                });
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        // Success dismisses the dialog directly. Every other outcome goes to the base handling.
        if (BoolUtils.isTrue(task.getResult())) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }

        super.onExecuteFinished(task);
    }
}
