/*
 * Uploads a saved signature image to the server inside a progress dialog titled "Uploading", then
 * records the result in Realm. create captures the driver id, an optional trip id, the file, and a
 * service client built for that driver. executeAsync picks the profile upload when there is no
 * trip id and the trip upload otherwise. Each path returns a Bolts task that resolves false when
 * the server reply is empty or unsuccessful, fails when the call fails, and resolves true after
 * the local Realm update has run. A true result is passed on to the hosting activity through the
 * Listener interface.
 */
package lct.vdispatch.appBase.ui.activities.signature;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import io.realm.Realm;

import java.io.File;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprProfileUploadSignatureResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprTripUploadSignatureResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadSignatureDialogFragment extends BaseAsyncDialogFragment {
    public static UploadSignatureDialogFragment create(DriverDetails driver, Trip trip, File file) {
        UploadSignatureDialogFragment dialog = new UploadSignatureDialogFragment();
        dialog.init(driver, trip, file);
        return dialog;
    }

    private long mDriverId;
    /**
     * Null means the driver's own signature; it is set only when create receives a trip.
     */
    private String mTripId;
    /**
     * Built in init from the driver passed to create; both upload paths send their requests
     * through it.
     */
    private PlexsussService mPlexsussService;
    private File mFile;

    public UploadSignatureDialogFragment() {
    }

    /**
     * Keeps only the ids rather than the Realm objects; the transactions look the records up again
     * by id.
     */
    private void init(DriverDetails driver, Trip trip, File file) {
        mDriverId = driver.getId();
        if (trip != null) {
            mTripId = trip.getId();
        }
        mFile = file;
        mPlexsussService = PlexsussServiceFactory.create(App.getAppContext(), driver);
    }

    @Override
    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
        super.buildDialog(builder, savedInstanceState);
        builder.title("Uploading");
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Without a file, no upload is started and null is returned instead of a task.
        if (mFile == null) return null;
        if (mTripId == null) {
            return uploadDriverSignature();
        } else {
            return uploadTripSignature();
        }
    }

    private Task<Boolean> uploadDriverSignature() {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        // The profile endpoint takes the image under the form field "signature", while the trip
        // endpoint uses "file".
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("signature", mFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), mFile));
        Call<DprProfileUploadSignatureResponseModel> call = mPlexsussService.profileUploadSignature(fileBody);
        call.enqueue(new Callback<DprProfileUploadSignatureResponseModel>() {
            @Override
            public void onResponse(Call<DprProfileUploadSignatureResponseModel> call, final Response<DprProfileUploadSignatureResponseModel> response) {
                final DprProfileUploadSignatureResponseModel body = response.body();
                // An empty signature value in the reply counts as a failed upload and gives false.
                if (body == null || TextUtils.isEmpty(body.signature)) {
                    tcs.trySetResult(false);
                } else {
                    // Stores the server's signature value on the driver found by id, in a queued
                    // Realm transaction. The task completes from this transaction's callbacks, so
                    // the caller sees the result only after the write has run.
                    DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                        @Override
                        public Void execute(Realm realm) throws Throwable {
                            DriverDetails updateDriver = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
                            if (updateDriver != null) {
                                updateDriver.setSignature(body.signature);
                            }
                            return null;
                        }

                        @Override
                        public void onSuccess(Realm realm, Void result) {
                            tcs.trySetResult(true);
                        }

                        @Override
                        public void onError(Realm realm, Void result, Throwable ex) {
                            // A failed local write also resolves true, the same as a successful
                            // one.
                            tcs.trySetResult(true);
                        }
                    });
                }

                // When the server returned a signature, its image URL is preloaded through Glide
                // on the main thread with the memory cache skipped. Any Glide error is only
                // printed.
                if (body != null && !TextUtils.isEmpty(body.signature)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String url = PlexussUtils.getSignatureUrl(body.signature);
                                Glide
                                        .with(App.getAppContext())
                                        .load(url)
                                        .skipMemoryCache(true)
                                        .preload();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<DprProfileUploadSignatureResponseModel> call, Throwable t) {
                // Wraps the cause together with its message. The try form leaves an already
                // completed task unchanged.
                tcs.trySetError(new Exception(t.getMessage(), t));
            }
        });
        return tcs.getTask();
    }

    private Task<Boolean> uploadTripSignature() {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", mFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), mFile));
        Call<DprTripUploadSignatureResponseModel> call = mPlexsussService.tripUploadSignature(mTripId, fileBody);
        call.enqueue(new Callback<DprTripUploadSignatureResponseModel>() {
            @Override
            public void onResponse(Call<DprTripUploadSignatureResponseModel> call, final Response<DprTripUploadSignatureResponseModel> response) {
                DprTripUploadSignatureResponseModel body = response.body();
                // The trip reply reports success through its success flag rather than a returned
                // value.
                if (body == null || !body.success) {
                    tcs.trySetResult(false);
                } else {
                    // Marks the trip found by id as signed. As in the driver path, both outcomes
                    // of the write resolve true.
                    DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                        @Override
                        public Void execute(Realm realm) throws Throwable {
                            Trip updateTrip = realm.where(Trip.class).equalTo("id", mTripId).findFirst();
                            if (updateTrip != null) {
                                updateTrip.setSigned(true);
                            }
                            return null;
                        }

                        @Override
                        public void onSuccess(Realm realm, Void result) {
                            tcs.trySetResult(true);
                        }

                        @Override
                        public void onError(Realm realm, Void result, Throwable ex) {
                            tcs.trySetResult(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<DprTripUploadSignatureResponseModel> call, Throwable t) {
                tcs.trySetError(new Exception(t.getMessage(), t));
            }
        });
        return tcs.getTask();
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        super.onExecuteFinished(task);
        // Only a true result notifies the activity, and only when the activity implements
        // Listener.
        if (BoolUtils.isTrue(task.getResult())) {
            if (getActivity() instanceof UploadSignatureDialogFragment.Listener) {
                ((UploadSignatureDialogFragment.Listener) getActivity()).onUploadSignatureSuccess();
            }
        }
    }

    /**
     * Implemented by the host activity to learn that the upload and the local update have
     * finished.
     */
    public interface Listener {
        void onUploadSignatureSuccess();
    }
}
