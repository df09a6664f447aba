/*
 * Sends a name and phone update for one driver to the service, then copies the new values into the
 * local Realm record. create must be used to build the fragment: init stores a service bound to
 * that driver, the driver's id and the request. executeAsync enqueues the call and returns a task
 * for BaseAsyncDialogFragment. The task gives true only after the server answered OK and the local
 * write succeeded, false when the server rejected the update or sent no body, and an error on
 * network or database failure.
 */
package lct.vdispatch.appBase.ui.activities.profile;

import android.content.Context;
import android.os.Bundle;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileUpdateResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseCodes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateProfileDialogFragment extends BaseAsyncDialogFragment {

    /**
     * Sets the state directly on the new instance's fields rather than through fragment arguments.
     */
    public static UpdateProfileDialogFragment create(DriverDetails driver, DrvProfileUpdateRequestModel request) {
        UpdateProfileDialogFragment fragment = new UpdateProfileDialogFragment();

        fragment.init(driver, request);

        return fragment;
    }

    private PlexsussService mPlexsussService;
    private long mDriverId;
    private DrvProfileUpdateRequestModel mRequestModel;

    @Override
    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
        super.buildDialog(builder, savedInstanceState);
        builder.title(getString(R.string.dlg_profile_update_title));
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Without a request model it returns null instead of a task.
        if (mRequestModel == null) {
            return null;
        }

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        Call<DrvProfileUpdateResponseModel> call = mPlexsussService.profileUpdate(mRequestModel);
        call.enqueue(new Callback<DrvProfileUpdateResponseModel>() {
            @Override
            public void onResponse(Call<DrvProfileUpdateResponseModel> call, Response<DrvProfileUpdateResponseModel> response) {
                DrvProfileUpdateResponseModel result = response.body();
                // No body, or any code other than ResponseCodes.OK, resolves the task to false,
                // and nothing is written locally.
                boolean valid = result != null && result.code == ResponseCodes.OK;
                if (!valid) {
                    // failed at server side
                    tcs.trySetResult(false);
                    return;
                }

                // update to local DB
                DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                    @Override
                    public Void execute(Realm realm) throws Throwable {
                        DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                        if (driver != null) {
                            driver.setName(mRequestModel.name);
                            driver.setPhone(mRequestModel.phone);
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess(Realm realm, Void result) {
                        tcs.trySetResult(true);
                    }

                    @Override
                    public void onError(Realm realm, Void data, Throwable error) {
                        // Database errors are wrapped in an Exception that keeps the original as
                        // its cause, and the task fails with it.
                        tcs.trySetError(new Exception(error.getMessage(), error));
                    }
                });
            }

            @Override
            public void onFailure(Call<DrvProfileUpdateResponseModel> call, Throwable t) {
                // Network or conversion failures fail the task the same way, keeping the cause.
                tcs.trySetError(new Exception(t.getMessage(), t));
            }
        });

        return tcs.getTask();
    }

    private void init(DriverDetails driver, DrvProfileUpdateRequestModel request) {
        Context context = App.getAppContext();
        // The service is created for this driver, using the application context.
        mPlexsussService = PlexsussServiceFactory.create(context, driver);
        mDriverId = driver.getId();
        mRequestModel = request;
    }
}
