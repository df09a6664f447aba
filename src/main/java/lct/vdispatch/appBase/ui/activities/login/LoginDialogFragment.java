/*
 * A progress dialog that sends the code to the company service. It turns the reply into one of
 * three outcomes: stored driver, server refusal, or failure. The Boolean task from executeAsync
 * reaches onExecuteFinished, and mRefusal, which is set only by the continuation, picks between
 * the refusal message and the base class's failure handling.
 */
package lct.vdispatch.appBase.ui.activities.login;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseCodes;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.Encryptor;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;
import lct.vdispatch.appBase.utils.TaskUtils;

/**
 * Progress dialog that signs the driver in. On success the driver is stored as the current one
 * and the host opens MasterActivity; a refused code shows the server's message.
 */
public class LoginDialogFragment extends BaseAsyncDialogFragment {

    /**
     * The code is kept only in a field, not in the fragment arguments. An instance the system
     * rebuilds therefore has mCode null, and executeAsync turns that into a cancelled task.
     */
    public static LoginDialogFragment create(String code) {
        LoginDialogFragment dlg = new LoginDialogFragment();
        dlg.mCode = code;
        return dlg;
    }

    private String mCode;
    /**
     * Non-null only when the server answered with a code other than OK. It lets onExecuteFinished
     * show that text instead of the generic failure.
     */
    private String mRefusal;

    @Override
    protected void buildDialog(MaterialDialog.Builder dlgBuilder, Bundle savedInstanceState) {
        super.buildDialog(dlgBuilder, savedInstanceState);
        dlgBuilder.title(getString(R.string.dlg_login_title));
    }

    @Override
    protected Task<Boolean> executeAsync() {
        if (mCode == null) {
            return Task.cancelled();
        }
        DrvProfileLoginRequestModel request = new DrvProfileLoginRequestModel();
        request.init(App.getAppContext());
        request.code = mCode;
        // No driver is passed to the service factory because nobody is signed in yet.
        return TaskUtils.enqueueAsTask(PlexsussServiceFactory.create(App.getAppContext(), (DriverDetails) null).profileLogin(request))
                .continueWithTask(new Continuation<DrvProfileLoginResponseModel, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(Task<DrvProfileLoginResponseModel> task) throws Exception {
                        DrvProfileLoginResponseModel body = task.getResult();
                        // Transport failures, cancellation and an empty body all give false while
                        // leaving mRefusal null, so the base class handles them as ordinary
                        // failures.
                        if (task.isFaulted() || task.isCancelled() || body == null) {
                            return Task.forResult(false);
                        }
                        if (body.code != ResponseCodes.OK) {
                            // If the server sends no message, the localized invalid-code text is
                            // shown instead.
                            mRefusal = body.message != null ? body.message : getString(R.string.dlg_login_invalid_code);
                            return Task.forResult(false);
                        }
                        // The continuation runs on the UI thread executor because it reads
                        // fragment strings and writes mRefusal, which onExecuteFinished reads
                        // later.
                        return saveDriver(body);
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Stores the driver, reusing the row of the same unit number so its trips stay linked.
     */
    private static Task<Boolean> saveDriver(final DrvProfileLoginResponseModel body) {
        // The completion source turns DataManager's callback-style transaction into a Task that
        // the continuation can return.
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Long>() {
            @Override
            public Long execute(@NonNull Realm realm) {
                // The lookup is by unit number, not by id. Signing in again with the same unit
                // number therefore updates the existing row and keeps its primary key.
                DriverDetails driver = realm.where(DriverDetails.class).equalTo("unitNumber", body.driver_no).findFirst();
                if (driver == null) {
                    // Only a unit number not seen before gets a new row, with a key taken from
                    // PrimaryKeyFactory.
                    driver = realm.createObject(DriverDetails.class, PrimaryKeyFactory.getInstance().nextKey(DriverDetails.class));
                }
                driver.setUnitNumber(body.driver_no);
                driver.setTlc(body.tlc);
                driver.setName(body.name);
                driver.setPhone(body.phone);
                driver.setBaseLic(body.base_lic);
                driver.setAvatar(body.avatar);
                driver.setSignature(body.signature);
                driver.setCompanyFormat(body.company_format);
                // The access token is stored only after Encryptor.encrypt, never as received.
                driver.setCompanyToken(Encryptor.encrypt(body.access_token));
                driver.setApp_ReSignCode(body.rs_code);
                driver.setApp_CanReSign(true);
                driver.setApp_SignedIn(true);
                // The new or reused id passes through the transaction result into onSuccess.
                return driver.getId();
            }

            @Override
            public void onSuccess(@NonNull Realm realm, Long driverId) {
                // The current driver id is written only after the transaction succeeds.
                // LoginActivity.onResume reads it, so it never points at a row that failed to
                // commit.
                AppSettings.getInstance().setCurrentDriverId(driverId);
                tcs.trySetResult(true);
            }

            @Override
            public void onError(@NonNull Realm realm, Long data, @NonNull Throwable throwable) {
                // A failed write faults the task; mRefusal stays null, so the user sees the base
                // class's failure handling.
                tcs.trySetError(ExceptionUtils.toException(throwable));
            }
        });
        return tcs.getTask();
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        FragmentActivity activity = getActivity();
        // Success opens the master screen only when the host is LoginActivity. A true result under
        // any other host, with no refusal, goes to the base class.
        if (BoolUtils.isTrue(task.getResult()) && activity instanceof LoginActivity) {
            dismiss();
            ((LoginActivity) activity).openMasterScreen();
        } else if (mRefusal != null) {
            setMessageAndDismiss(mRefusal);
        } else {
            super.onExecuteFinished(task);
        }
    }
}
