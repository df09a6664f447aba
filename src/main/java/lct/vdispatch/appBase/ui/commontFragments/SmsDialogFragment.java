/*
 * Lets a driver pick a predefined SMS command from a list and send it over the driver's transport
 * connection. openUI reads the stored Sms rows from Realm, filters and copies them, and shows a
 * picker. Picking an item shows this fragment, whose executeAsync builds SmsData and resolves a
 * task with true on success, false on cancellation or after 30 seconds, or the transport error.
 */
package lct.vdispatch.appBase.ui.commontFragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.SmsLoader;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.SmsData;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Sms;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.DialogUtils;

public class SmsDialogFragment extends BaseAsyncDialogFragment {
    /**
     * Set only through create.
     */
    private DriverDetails mDriver;
    private Sms mSms;

    public static SmsDialogFragment create(DriverDetails driver, Sms sms) {
        SmsDialogFragment fragment = new SmsDialogFragment();
        fragment.mDriver = driver;
        fragment.mSms = sms;
        return fragment;
    }

    /**
     * Shows nothing for a null driver or when disconnected; the list comes from whatever Sms rows
     * Realm holds when the query runs after the load request.
     */
    public static void openUI(final FragmentActivity activity, final DriverDetails driver) {
        if (driver == null) {
            return;
        }

        if (DialogUtils.showErrorIfDisconnect(activity)) {
            return;
        }

        SmsLoader.getInstance().load(true);

        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Sms> sms = realm.where(Sms.class).findAll();
            // An empty table shows a toast and no picker; the finally block still closes the
            // realm.
            if (sms.size() <= 0) {
                DialogUtils.showToast(activity, "Sms is not available, Please try again later", Toast.LENGTH_SHORT);
                return;
            }

            // The list is used by the picker callback after the realm closes in finally, so it
            // holds the results of cloneSms rather than the query rows.
            final List<Sms> items = new ArrayList<>(sms.size());
            for (Sms item : sms) {
                // Skip entries without a command and the PK, NC and NG commands
                if (item.getCmd() == null
                        || TextUtils.equals(item.getCmd().toUpperCase(), "PK")
                        || TextUtils.equals(item.getCmd().toUpperCase(), "NC")
                        || TextUtils.equals(item.getCmd().toUpperCase(), "NG")
                ) {
                    continue;
                }
                items.add(item.cloneSms());
            }

            // The picker shows each item's toString text; Cancel is the positive button.
            new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.dlg_sms_title))
                    .items(items)
                    .itemsColor(Color.BLUE)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // Guards against an index past the end of the filtered list.
                            if (i >= items.size()) {
                                return;
                            }

                            Sms sms = items.get(i);
                            // Each pick shows a new sending fragment under the fixed tag send-sms.
                            create(driver, sms).show(activity.getSupportFragmentManager(), "send-sms");
                        }
                    })
                    .positiveText(R.string.btn_cancel)
                    .show();
        } finally {
            realm.close();
        }
    }

    @Override
    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
        super.buildDialog(builder, savedInstanceState);

        // The sending dialog can be closed by back or an outside touch.
        setCancelable(true);
        builder.title(getString(R.string.dlg_sms_status_sending))
                .canceledOnTouchOutside(true)
                .cancelable(true);
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Without an Sms to send, null is returned instead of a task.
        if (mSms == null) {
            return null;
        }

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        // Only the id, command and message text are sent.
        final SmsData data = new SmsData();
        data.SysId = mSms.getSysId();
        data.Cmd = mSms.getCmd();
        data.Message = mSms.getMessage();

        CancellationTokenSource cts = new CancellationTokenSource();
        // The continuation is tied to a token that cancels after 30000 ms, which is 30 s. A send
        // still running then completes with false, since its continuation no longer runs.
        cts.cancelAfter(30000);
        cts.getToken().register(new Runnable() {
            @Override
            public void run() {
                tcs.trySetResult(false);
            }
        });
        // The continuation runs on the UI thread and completes tcs; the trySet calls make the
        // first outcome win over the timeout.
        JobTransportConnections.get(mDriver).sms(data).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled()) {
                    tcs.trySetResult(false);
                    return null;
                }

                // On a fault the error is set first, so the later trySetResult(true) has no effect
                // and the task ends faulted.
                if (task.isFaulted()) {
                    tcs.trySetError(task.getError());
                }

                // Reached on success, giving true.
                tcs.trySetResult(true);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR, cts.getToken());

        return tcs.getTask();
    }
}
