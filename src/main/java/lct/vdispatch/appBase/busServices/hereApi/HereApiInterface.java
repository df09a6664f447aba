/*
 * Declares a Retrofit GET endpoint that calculates a route between two waypoints, sending app
 * credentials, both waypoints and a mode as query parameters.
 */
package lct.vdispatch.appBase.busServices.hereApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HereApiInterface {
    @GET("calculateroute.json")
    Call<HereCalculateRouteResponseRoot> calculateRoute(
            @Query("app_id") String appId,
            @Query("app_code") String appCode,
            @Query("waypoint0") String waypoint0,
            @Query("waypoint1") String waypoint1,
            @Query("mode") String mode);
}
