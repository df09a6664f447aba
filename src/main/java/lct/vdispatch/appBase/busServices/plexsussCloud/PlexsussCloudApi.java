/*
 * Declares the cloud job endpoints for Retrofit. Each method POSTs its request object as a JSON
 * body to a path relative to the base URL and returns an unstarted Call, which the implementation
 * in this package enqueues. The four job actions share the TCResponse status reply, while details
 * returns a subtype that adds amounts.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud;

import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobConfirmAssignRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobDetailsResponse;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobNotifyRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobCompleteRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobSelectRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.TCResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PlexsussCloudApi {
    @POST(value = "job/select")
    Call<TCResponse> jobSelect(@Body MbJobSelectRequest request);

    @POST("job/confirmAssign")
    Call<TCResponse> jobConfirmAssign(@Body MBJobConfirmAssignRequest request);

    @POST("job/notify")
    Call<TCResponse> jobNotify(@Body MBJobNotifyRequest request);

    @POST("job/complete")
    Call<TCResponse> jobComplete(@Body MbJobCompleteRequest request);

    @POST("job/details")
    Call<MBJobDetailsResponse> jobDetails(@Body MBJobRequest request);
}
