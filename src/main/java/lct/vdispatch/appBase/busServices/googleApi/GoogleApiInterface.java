/*
 * Declares a Retrofit GET endpoint for a JSON distance matrix, sending key, travel mode, units,
 * origins and destinations as query parameters.
 */
package lct.vdispatch.appBase.busServices.googleApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GoogleApiInterface {
    @GET("distancematrix/json")
    Call<DistanceMatrixResponse> getDistanceMatrix(
            @Query("key") String key,
            @Query("mode") String mode,
            @Query("units") String units,
            @Query("origins") String origins,
            @Query("destinations") String destinations);
}
