/*
 * Wraps the Retrofit job endpoints in bolts Tasks for one driver. The constructor decrypts the
 * driver's center address into a base URL and builds the Retrofit client; with no URL it leaves
 * mApi null, and each call then returns an already-faulted task. Every call first stamps the
 * principal's center token onto the request, then enqueues it. It completes a TaskCompletionSource
 * from the Retrofit callback, mapping the reply's status code to success, a Boolean or a fault.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud;

import android.content.Context;

import com.google.gson.Gson;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobConfirmAssignRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobDetailsResponse;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobNotifyRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobCompleteRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobSelectRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.TCRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.TCResponse;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.Encryptor;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.GsonFactory;
import lct.vdispatch.appBase.utils.TaskUtils;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class PlexsussCloudServiceImpl implements PlexsussCloudService {
    /**
     * Null when no base URL could be decrypted; every public method checks it before use.
     */
    private final PlexsussCloudApi mApi;
    /**
     * May be null, in which case fix leaves the request's token as the caller set it.
     */
    private final Principal mPrincipal;

    PlexsussCloudServiceImpl(Context context, DriverDetails driverDetails) {
        if (context == null) {
            context = App.getAppContext();
        }

        String encryptedUrl = driverDetails != null ? driverDetails.getCenterAddress() : null;
        String baseUrl = Encryptor.decrypt(encryptedUrl);

        // Only a non-null decrypted URL creates the client. Retrofit also needs the URL to end
        // with "/" so the relative job paths resolve.
        if (baseUrl != null) {
            Gson gson = GsonFactory.create();

            OkHttpClient client = new OkHttpClient.Builder()
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();

            mApi = retrofit.create(PlexsussCloudApi.class);
        }
        else {
            mApi = null;
        }

        mPrincipal = Principal.create(context, driverDetails);
    }

    @Override
    public Task<Void> jobSelect(MbJobSelectRequest request) {
        if (mApi == null) {
            return notReady();
        }

        // fix mutates the caller's request object in place, so the same instance still carries the
        // token afterwards.
        fix(request);

        Call<TCResponse> call = mApi.jobSelect(request);

        return toVoidTask(call);
    }

    @Override
    public Task<Boolean> jobConfirmAssign(MBJobConfirmAssignRequest request) {
        if (mApi == null) {
            return notReady();
        }

        fix(request);

        Call<TCResponse> call = mApi.jobConfirmAssign(request);

        // Unlike the Void calls, a server reply with a non-OK code resolves this task to false
        // instead of faulting.
        return toBoolTask(call);
    }

    @Override
    public Task<Void> jobNotify(MBJobNotifyRequest request) {
        if (mApi == null) {
            return notReady();
        }

        fix(request);

        Call<TCResponse> call = mApi.jobNotify(request);

        return toVoidTask(call);
    }

    @Override
    public Task<Void> jobComplete(MbJobCompleteRequest request) {
        if (mApi == null) {
            return notReady();
        }

        fix(request);

        Call<TCResponse> call = mApi.jobComplete(request);

        return toVoidTask(call);
    }

    @Override
    public Task<MBJobDetailsResponse> jobDetails(MBJobRequest request) {
        if (mApi == null) {
            return notReady();
        }

        fix(request);

        Call<MBJobDetailsResponse> call = mApi.jobDetails(request);

        // The typed details response goes to TaskUtils instead of through the TCResponse status
        // mapping used by the other calls.
        return TaskUtils.enqueueAsTask(call);
    }

    private void fix(TCRequest request) {
        if (mPrincipal != null) {
            request.access_token = mPrincipal.center_token;
        }
    }

    /**
     * The result is null only when the body is present with code 200. A missing body, which
     * Retrofit gives for non-2xx HTTP statuses, or any other code faults with a plain
     * RuntimeException. Transport failures fault with the converted throwable.
     */
    private Task<Void> toVoidTask(Call<TCResponse> call) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();

        call.enqueue(new Callback<TCResponse>() {
            @Override
            public void onResponse(Call<TCResponse> call, Response<TCResponse> response) {
                if (TCResponse.isSuccess(response.body())) {
                    tcs.trySetResult(null);
                }
                else {
                    tcs.trySetError(new RuntimeException());
                }
            }

            @Override
            public void onFailure(Call<TCResponse> call, Throwable t) {
                tcs.trySetError(ExceptionUtils.toException(t));
            }
        });

        return tcs.getTask();
    }

    /**
     * Example: a reply body with code 403 completes with false and code 200 with true. Only a null
     * body or a transport failure faults.
     */
    private Task<Boolean> toBoolTask(Call<TCResponse> call) {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        call.enqueue(new Callback<TCResponse>() {
            @Override
            public void onResponse(Call<TCResponse> call, Response<TCResponse> response) {
                TCResponse tcResponse = response.body();

                if (tcResponse != null) {
                    tcs.trySetResult(TCResponse.isSuccess(tcResponse));
                }
                else {
                    tcs.trySetError(new RuntimeException());
                }
            }

            @Override
            public void onFailure(Call<TCResponse> call, Throwable t) {
                tcs.trySetError(ExceptionUtils.toException(t));
            }
        });

        return tcs.getTask();
    }

    /**
     * Generic so that every method can return it whatever its result type; Task.forError hands
     * back an already-faulted task.
     */
    private <T> Task<T> notReady() {
        RuntimeException error = new RuntimeException("Cloud not available");

        return Task.forError(error);
    }
}
