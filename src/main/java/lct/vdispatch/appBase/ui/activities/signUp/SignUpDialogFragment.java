/*
 * Submits a driver sign-up as a chain of asynchronous network calls and reports the outcome
 * through a Bolts task. executeAsync builds one service client and starts the chain. Each upload
 * callback stores the returned remote path on the shared SignUpData and then starts the next step,
 * in the fixed order tlcLicFile, insuranceFile, stateLicFile, registrationFile, and finally the
 * sign-up request that carries all four paths. Depending on the branch reached, the task ends
 * false (a reply with no body or path, or a sign-up code that is not OK), with an error (a call
 * fails outright), or true. On true, onExecuteFinished closes the activity and, shortly after,
 * records a done flag and shows a thank-you alert.
 */
package lct.vdispatch.appBase.ui.activities.signUp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSignUpRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSignUpResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSignUpUploadImageResponseModel;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.ui.userInteractions.UserInteraction;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseCodes;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpDialogFragment extends BaseAsyncDialogFragment {
    /**
     * Hands the form data to a new dialog. executeAsync reads it from mData, so a dialog made with
     * the bare constructor has no data and sends nothing.
     */
    public static SignUpDialogFragment create(SignUpData data) {
        SignUpDialogFragment dialog = new SignUpDialogFragment();
        dialog.mData = data;
        return dialog;
    }

    /**
     * Shared by the whole chain: each upload step writes its remote path into it, and signUp reads
     * them all.
     */
    private SignUpData mData;

    public SignUpDialogFragment() {
    }

    @Override
    protected Task<Boolean> executeAsync() {
        // Without data, no request is sent and null is returned instead of a task.
        if (mData == null) return null;

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        // The principal is created with null where the signature upload passes a driver. The whole
        // chain shares this one client and the one completion source.
        PlexsussService plexsussService = PlexsussServiceFactory.create(Principal.create(App.getAppContext(), null));
        uploadTlcLicImage(mData, plexsussService, tcs);
        // Returns at once; the task completes later from inside a Retrofit callback.
        return tcs.getTask();
    }

    /**
     * First step of the chain. It sends tlcLicFile as a multipart form, with a "target" field
     * naming the image kind and the file under "file". The other three uploads use the same form
     * with their own target.
     */
    private void uploadTlcLicImage(final SignUpData data, final PlexsussService plexsussService, final TaskCompletionSource<Boolean> tcs) {
        MultipartBody.Part target = MultipartBody.Part.createFormData("target", "tlc-lic");
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", data.tlcLicFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), data.tlcLicFile));
        Call<DrvSignUpUploadImageResponseModel> call = plexsussService.signUpUploadImage(target, fileBody);
        call.enqueue(new Callback<DrvSignUpUploadImageResponseModel>() {
            @Override
            public void onResponse(Call<DrvSignUpUploadImageResponseModel> call, Response<DrvSignUpUploadImageResponseModel> response) {
                // A reply with no body or no path stops the chain here with a false result, so
                // none of the later uploads or the sign-up request is sent.
                if (response.body() == null || response.body().path == null) {
                    tcs.trySetResult(false);
                    return;
                }

                // The path must be stored before the next step starts, because signUp copies it
                // into the request.
                data.tlcLicRemoteFilePath = response.body().path;
                uploadInsuranceImage(data, plexsussService, tcs);
            }

            @Override
            public void onFailure(Call<DrvSignUpUploadImageResponseModel> call, Throwable t) {
                // A transport failure, such as no connection, ends the task as faulted rather than
                // false, and the chain stops.
                tcs.setError(ExceptionUtils.toException(t));
            }
        });
    }

    /**
     * Second step, started only after the tlc-lic path is stored. Same form, with target
     * "insurance".
     */
    private void uploadInsuranceImage(final SignUpData data, final PlexsussService plexsussService, final TaskCompletionSource<Boolean> tcs) {
        MultipartBody.Part target = MultipartBody.Part.createFormData("target", "insurance");
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", data.insuranceFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), data.insuranceFile));
        Call<DrvSignUpUploadImageResponseModel> call = plexsussService.signUpUploadImage(target, fileBody);
        call.enqueue(new Callback<DrvSignUpUploadImageResponseModel>() {
            @Override
            public void onResponse(Call<DrvSignUpUploadImageResponseModel> call, Response<DrvSignUpUploadImageResponseModel> response) {
                if (response.body() == null || response.body().path == null) {
                    tcs.trySetResult(false);
                    return;
                }

                data.insuranceRemoteFilePath = response.body().path;
                uploadStateLicImage(data, plexsussService, tcs);
            }

            @Override
            public void onFailure(Call<DrvSignUpUploadImageResponseModel> call, Throwable t) {
                tcs.setError(ExceptionUtils.toException(t));
            }
        });
    }

    /**
     * Third step, with target "state-lic". Success moves on to the registration image.
     */
    private void uploadStateLicImage(final SignUpData data, final PlexsussService plexsussService, final TaskCompletionSource<Boolean> tcs) {
        MultipartBody.Part target = MultipartBody.Part.createFormData("target", "state-lic");
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", data.stateLicFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), data.stateLicFile));
        Call<DrvSignUpUploadImageResponseModel> call = plexsussService.signUpUploadImage(target, fileBody);
        call.enqueue(new Callback<DrvSignUpUploadImageResponseModel>() {
            @Override
            public void onResponse(Call<DrvSignUpUploadImageResponseModel> call, Response<DrvSignUpUploadImageResponseModel> response) {
                if (response.body() == null || response.body().path == null) {
                    tcs.trySetResult(false);
                    return;
                }

                data.stateLicRemoteFilePath = response.body().path;
                uploadRegistrationImage(data, plexsussService, tcs);
            }

            @Override
            public void onFailure(Call<DrvSignUpUploadImageResponseModel> call, Throwable t) {
                tcs.setError(ExceptionUtils.toException(t));
            }
        });
    }

    /**
     * Fourth step. Its path goes into registrationRemoteFilePath, which signUp reads.
     */
    private void uploadRegistrationImage(final SignUpData data, final PlexsussService plexsussService, final TaskCompletionSource<Boolean> tcs) {
        MultipartBody.Part target = MultipartBody.Part.createFormData("target", "registration");
        MultipartBody.Part fileBody = MultipartBody.Part.createFormData("file", data.registrationFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), data.registrationFile));
        Call<DrvSignUpUploadImageResponseModel> call = plexsussService.signUpUploadImage(target, fileBody);
        call.enqueue(new Callback<DrvSignUpUploadImageResponseModel>() {
            @Override
            public void onResponse(Call<DrvSignUpUploadImageResponseModel> call, Response<DrvSignUpUploadImageResponseModel> response) {
                if (response.body() == null || response.body().path == null) {
                    tcs.trySetResult(false);
                    return;
                }

                data.registrationRemoteFilePath = response.body().path;
                signUp(data, plexsussService, tcs);
            }

            @Override
            public void onFailure(Call<DrvSignUpUploadImageResponseModel> call, Throwable t) {
                tcs.setError(ExceptionUtils.toException(t));
            }
        });
    }

    /**
     * Last step. It copies the typed form fields one for one into the request, then adds the four
     * remote paths gathered by the earlier steps. Each of those steps returned early on a null
     * path, so all four are non-null here.
     */
    private void signUp(SignUpData data, PlexsussService plexsussService, final TaskCompletionSource<Boolean> tcs) {
        DrvSignUpRequestModel req = new DrvSignUpRequestModel();
        req.firstName = data.firstName;
        req.lastName = data.lastName;
        req.homePhone = data.homePhone;
        req.cellPhone = data.cellPhone;
        req.address = data.address;
        req.city = data.city;
        req.state = data.state;
        req.zip = data.zip;
        req.carMake = data.carMake;
        req.carModel = data.carModel;
        req.carColor = data.carColor;
        req.carYear = data.carYear;
        req.carPlate = data.carPlate;
        req.carVIN = data.carVIN;
        req.regExpDate = data.regExpDate;
        req.insCompany = data.insCompany;
        req.poliza = data.poliza;
        req.insExpDate = data.insExpDate;

        req.tlcLicImagePath = data.tlcLicRemoteFilePath;
        req.insuranceimagePath = data.insuranceRemoteFilePath;
        req.stateLicImagePath = data.stateLicRemoteFilePath;
        req.registrationImagePath = data.registrationRemoteFilePath;

        Call<DrvSignUpResponseModel> call = plexsussService.signUpCreate(req);
        call.enqueue(new Callback<DrvSignUpResponseModel>() {
            @Override
            public void onResponse(Call<DrvSignUpResponseModel> call, Response<DrvSignUpResponseModel> response) {
                // A reply without a body, or with a code other than ResponseCodes.OK, counts as a
                // refused sign-up and gives false; only an OK code gives true.
                if (response.body() == null || response.body().code != ResponseCodes.OK) {
                    tcs.setResult(false);
                    return;
                }

                tcs.setResult(true);
            }

            @Override
            public void onFailure(Call<DrvSignUpResponseModel> call, Throwable t) {
                tcs.setError(ExceptionUtils.toException(t));
            }
        });
    }

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        super.onExecuteFinished(task);

        // A failed or refused sign-up keeps the form open; the base class shows why. If the
        // activity is already gone, nothing below runs. The done flag and the alert are skipped
        // too.
        if (task.isCancelled() || task.isFaulted() || BoolUtils.isFalseOrNull(task.getResult())) return;
        if (getActivity() == null) return;
        // The activity is closed first. The flag and alert are posted to run 250 ms later on the
        // main thread, outside the activity that is going away.
        getActivity().finish();
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The work is handed to App's runOnForeground and uses the application
                        // context, since this fragment's activity has already been finished.
                        App.getAppContext().runOnForeground(new Runnable() {
                            @Override
                            public void run() {
                                // commit() writes the "SignUp-Done" flag into the "SignUpActivity"
                                // preferences synchronously, before the alert is shown.
                                App.getAppContext().getSharedPreferences("SignUpActivity", Context.MODE_PRIVATE).edit().putBoolean("SignUp-Done", true).commit();
                                String title = "Submit success";
                                String message = "Thanks for your interest on join us. We will contact you once we validate your dirver information.";
                                UserInteraction.getInstance().alert(title, message, null);
                            }
                        });
                    }
                }, 250);
    }
};
