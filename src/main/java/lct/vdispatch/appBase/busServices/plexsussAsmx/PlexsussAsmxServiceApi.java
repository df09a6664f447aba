/*
 * Retrofit endpoint that posts a raw SOAP 1.2 XML string to the service page and returns the reply
 * body as a raw string.
 */
package lct.vdispatch.appBase.busServices.plexsussAsmx;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface  PlexsussAsmxServiceApi {

    @Headers("Content-Type: application/soap+xml; charset=utf-8")
    @POST("vdwbservice.asmx")
    Call<String> post(@Body String xmlContent);
}
