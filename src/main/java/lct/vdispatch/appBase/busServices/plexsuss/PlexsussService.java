/*
 * Declares the Retrofit endpoints of the company dispatch API: mostly driver (drv) paths, plus one
 * passenger trip estimate and one v1 nearby-cars lookup. PlexsussServiceFactory turns the
 * interface into a live client, so the base URL, Gson conversion and identity headers it sets up
 * apply to every method here. Each method only builds a Call. Nothing goes over the network until
 * the caller runs execute or enqueue, and a Call can run once. Request models are written as JSON
 * bodies and replies are parsed into the matching response model.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import lct.vdispatch.appBase.busServices.plexsuss.models.DprFeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFileDataCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprProfileUploadAvatarResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprProfileUploadSignatureResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprTripUploadSignatureResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvNearCarsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvRouteDistanceRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvRouteDistanceResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripAcceptRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripAcceptResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripConfirmWillAcceptRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripConfirmWillAcceptResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvScheduledTripListResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSignUpRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSignUpResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSignUpUploadImageResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSmsListResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PsgTripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PsgTripEstimateResponseModel;

import okhttp3.MultipartBody;

import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface PlexsussService {
  @POST("api/v2/drv/profile/signUp") Call<DrvSignUpResponseModel> signUpCreate(
      @Body DrvSignUpRequestModel request);

  @Multipart @POST("api/v2/drv/profile/upload-sign-up-image") Call<DrvSignUpUploadImageResponseModel> signUpUploadImage(
      @Part MultipartBody.Part imageWrapper, @Part MultipartBody.Part image);

  @POST("api/v2/drv/profile/login") Call<DrvProfileLoginResponseModel> profileLogin(
      @Body DrvProfileLoginRequestModel request);

  @POST("api/v2/drv/profile/update") Call<DrvProfileUpdateResponseModel> profileUpdate(
      @Body DrvProfileUpdateRequestModel request);

  /**
   * The request carries no driver id of its own. Only the headers added by the factory's
   * interceptor say who is sending it.
   */
  @Multipart @POST("api/v2/drv/profile/upload-avatar") Call<DprProfileUploadAvatarResponseModel>
  profileUploadAvatar(@Part MultipartBody.Part image);

  @Multipart @POST("api/v2/drv/profile/upload-signature")
      Call<DprProfileUploadSignatureResponseModel> profileUploadSignature(
      @Part MultipartBody.Part image);

  /**
   * The leading slash makes Retrofit resolve this path from the host root rather than under the
   * base URL's path. The job guid travels in the query string, not in a part.
   */
  @Multipart @POST("/trips/SignatureUpload") Call<DprTripUploadSignatureResponseModel>
  tripUploadSignature(
      @Query("jobguid") String jobGuid,
      @Part MultipartBody.Part image);

  /**
   * No string converter is registered, so Retrofit writes the date with toString. For a Joda
   * LocalDate that gives the ISO form, for example 2020-03-05.
   */
  @POST("api/v2/drv/scheduledTrip/list") Call<DrvScheduledTripListResponseModel>
  scheduledTripList(
      @Query("date") LocalDate date);

  @POST("api/v2/drv/scheduledTrip/accept")
      Call<DrvScheduledTripAcceptResponseModel> scheduledTripAccept(
      @Body DrvScheduledTripAcceptRequestModel request);

  @POST("api/v2/drv/scheduledTrip/confirmWillAccept")
      Call<DrvScheduledTripConfirmWillAcceptResponseModel> scheduledTripConfirmWillAccept(
      @Body DrvScheduledTripConfirmWillAcceptRequestModel request);

  /**
   * There is no body and no parameter, so only the request headers can shape the list returned.
   * SmsLoader calls this with a principal that holds just the device ids.
   */
  @POST("api/v2/drv/sms/list") Call<DrvSmsListResponseModel> smsList();

  @POST("api/v2/drv/route/distance")
      Call<DrvRouteDistanceResponseModel> routeDistance(
      @Body DrvRouteDistanceRequestModel request);

  @POST("api/v2/drv/feedback/create")
      Call<DprFeedbackCreateResponseModel> feedbackCreate(
      @Body DprFeedbackCreateRequestModel request);

  @POST("api/v2/psg/trip/estimate")
      Call<PsgTripEstimateResponseModel> tripEstimate(
      @Body
      PsgTripEstimateRequestModel request);

  /**
   * The driver number and session id go in the query string here. The same values can also arrive
   * as drv_no and sid headers when the principal holds them. Latitude and longitude are written as
   * Java's default text for a double.
   */
  @POST("api/v1/drivers/NearCars")
      Call<DrvNearCarsResponseModel> nearCars(
      @Query("driverNo") String driverNo,
      @Query("sid") String sid,
      @Query("lat") double lat,
      @Query("lon") double lon);

  /**
   * Both arguments are multipart parts, so even a plain document type value has to be wrapped into
   * a form-data part before the call.
   */
  @Multipart @POST("api/v2/drv/fileData/create") Call<DprFileDataCreateResponseModel> fileDataCreate(
      @Part MultipartBody.Part documentType, @Part MultipartBody.Part file);
}
