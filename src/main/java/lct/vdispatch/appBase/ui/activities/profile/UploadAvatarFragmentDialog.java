/*
 * Uploads an image file as the multipart field "avatar" through the driver's service and, when the
 * reply carries a non-empty avatar value, stores that value on the saved DriverDetails record with
 * the same id in a queued Realm transaction. The asynchronous network callback and the database
 * callbacks settle a TaskCompletionSource, and executeAsync returns its task. The task yields true
 * after the write succeeds, false when the reply has no avatar, and an error when the call or the
 * transaction fails. Once execution finishes, the hosting activity is told the outcome if it
 * implements Listener. Instances come from create, so init has set the service, driver id and file
 * before executeAsync runs.
 */
package lct.vdispatch.appBase.ui.activities.profile;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import java.io.File;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprProfileUploadAvatarResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <termasdoc>Upload an avatar for the driver.</termasdoc>
 */
public class UploadAvatarFragmentDialog extends BaseAsyncDialogFragment {

    /**
     * Only the id is kept, and the record is looked up again with it inside the transaction's own
     * Realm.
     */
    private long mDriverId;
    private PlexsussService mPlexsussService;
    private File mFile;

    /**
     * Factory that fills the fields through init; a dialog built with the bare constructor has a
     * null service and a null file.
     */
    public static UploadAvatarFragmentDialog create(DriverDetails driverDetails, File file) {
        UploadAvatarFragmentDialog dialog = new UploadAvatarFragmentDialog();
        dialog.init(driverDetails, file);
        return dialog;
    }

    @Override
    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
        super.buildDialog(builder, savedInstanceState);

        builder.title(getString(R.string.dlg_profile_upload_avatar_title));
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // With no file, nothing is sent and no task is returned.
        if (mFile != null) {
            final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

            MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", mFile.getName(),
                    RequestBody.create(MediaType.parse("image/*"), mFile));

            // enqueue returns at once, so the task returned below completes later, from onResponse
            // or onFailure.
            mPlexsussService.profileUploadAvatar(body).enqueue(new Callback<DprProfileUploadAvatarResponseModel>() {
                @Override
                public void onResponse(Call<DprProfileUploadAvatarResponseModel> call, Response<DprProfileUploadAvatarResponseModel> response) {
                    final DprProfileUploadAvatarResponseModel body = response.body();

                    // For an HTTP error status Retrofit gives a null body, so such a reply ends as
                    // false rather than as an error, the same as a reply whose avatar is empty.
                    boolean done = body != null && !TextUtils.isEmpty(body.avatar);

                    if (done) {
                        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                            @Override
                            public Void execute(Realm realm) throws Throwable {
                                DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();

                                // If no stored driver has this id, nothing is written, yet the
                                // transaction still succeeds and the result is true.
                                if (driverDetails != null) {
                                    driverDetails.setAvatar(body.avatar);
                                }

                                return null;
                            }

                            @Override
                            public void onSuccess(Realm realm, Void output) {
                                tcs.trySetResult(true);
                            }

                            @Override
                            public void onError(Realm realm, Void output, Throwable error) {
                                // The transaction error is wrapped so the task faults with its
                                // message and keeps it as the cause.
                                tcs.trySetError(new Exception(error.getMessage(), error));
                            }
                        });
                    } else {
                        tcs.trySetResult(false);
                    }
                }

                @Override
                public void onFailure(Call<DprProfileUploadAvatarResponseModel> call, Throwable t) {
                    tcs.trySetError(new Exception(t.getMessage(), t));
                }
            });

            return tcs.getTask();
        }

        return null;
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        super.onExecuteFinished(task);

        FragmentActivity activity = getActivity();

        // Activities that do not implement Listener are never told the outcome.
        if (activity instanceof Listener) {
            boolean result = BoolUtils.isTrue(task.getResult());
            ((Listener) activity).onUploadAvatarFinished(result);
        }
    }

    private void init(DriverDetails driverDetails, File file) {
        // The service is built for this particular driver, so the upload is made on behalf of that
        // driver.
        mPlexsussService = PlexsussServiceFactory.create(App.getAppContext(), driverDetails);
        mDriverId = driverDetails.getId();
        this.mFile = file;
    }

    public interface Listener {
        void onUploadAvatarFinished(boolean successful);
    }
}
