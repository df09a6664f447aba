/*
 * Builds PlexsussService clients whose every request carries the caller's identity headers. The
 * overloads narrow step by step: a stored driver id is looked up in Realm, driver details plus a
 * context become a Principal, and the Principal is captured by an OkHttp interceptor. Each call
 * makes a new OkHttpClient and Retrofit instance, so callers that want reuse must keep the
 * returned service.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;

import java.io.IOException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.GsonFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PlexsussServiceFactory {

  public static PlexsussService create(
      Context context,
      long driverDetailsId) {
    // The row is read and turned into a Principal before the finally block closes Realm, because a
    // managed Realm object cannot be read after its instance closes. An id with no match gives
    // null, which yields a principal holding only the device ids.
    final Realm realm = Realm.getDefaultInstance();
    try {
      final DriverDetails driverDetails = realm.where(DriverDetails.class)
          .equalTo("id", driverDetailsId).findFirst();
      return create(context, driverDetails);
    }
    finally {
      realm.close();
    }
  }

  public static PlexsussService create(
      Context context,
      DriverDetails driverDetails) {
    // A null context falls back to the application context, so the device and install ids can
    // still be read.
    if (context == null) {
      context = App.getAppContext();
    }
    return create(Principal.create(context, driverDetails));
  }

  public static PlexsussService create(final Principal principal) {
    // The interceptor runs for each request. It sets the fixed JSON and no-cache headers,
    // replacing any the endpoint set, then adds each principal field only when it is non-empty.
    // Missing values therefore send no header at all, rather than an empty one.
    Interceptor senderIdInterceptor = new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder builder = original.newBuilder()
            .header("Content-type", "application/json")
            .header("Cache-control", "no-cache")
        ;
        if (principal != null) {
          if (!TextUtils.isEmpty(principal.device_id)) {
            builder.header("device_id", principal.device_id);
          }
          if (!TextUtils.isEmpty(principal.install_id)) {
            builder.header("iid", principal.install_id);
          }
          if (!TextUtils.isEmpty(principal.driver_no)) {
            builder.header("drv_no", principal.driver_no);
          }
          if (!TextUtils.isEmpty(principal.driver_tlc)) {
            builder.header("drv_tlc", principal.driver_tlc);
          }
          if (!TextUtils.isEmpty(principal.client_id)) {
            builder.header("client_id", principal.client_id);
          }
          if (!TextUtils.isEmpty(principal.company_token)) {
            builder.header("access_token", principal.company_token);
          }
          if (!TextUtils.isEmpty(principal.company_session_id)) {
            builder.header("sid", principal.company_session_id);
          }
        }
        Request request = builder.build();

        return chain.proceed(request);
      }
    };

    // Relative endpoint paths resolve against Configs.URL_COMPANY, and the Gson from GsonFactory
    // handles both request bodies and responses.
    Retrofit.Builder retrofitBuilder =
        new Retrofit.Builder().baseUrl(Configs.URL_COMPANY)
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
            .client(new OkHttpClient.Builder().addInterceptor(senderIdInterceptor).build());

    return retrofitBuilder.build().create(PlexsussService.class);
  }
}
