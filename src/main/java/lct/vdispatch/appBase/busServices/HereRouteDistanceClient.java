/*
 * Asks the HERE routing service for a car route between two points and turns the route summary
 * into a RouteDistance tagged "Here". Like the Google client, it queues a Retrofit call whose
 * callback completes a Bolts task. When getRoute1 or getRoute2 is null, it returns an already
 * completed task with a null result. A body missing the response, the routes or the first route's
 * summary becomes an error built by RouteDistanceClientHelper.
 */
package lct.vdispatch.appBase.busServices;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import lct.vdispatch.appBase.busServices.hereApi.HereApiInterface;
import lct.vdispatch.appBase.busServices.hereApi.HereApiInterfaceFactory;
import lct.vdispatch.appBase.busServices.hereApi.HereCalculateRouteResponseRoot;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.GsonFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class HereRouteDistanceClient implements IRouteDistanceClient {

    private final Gson mGson;
    private final HereApiInterface mApiInterface;

    public HereRouteDistanceClient() {
        mGson = GsonFactory.create();
        mApiInterface = HereApiInterfaceFactory.createHereApiInterface();
    }

    public Task<RouteDistance> getRouteDistanceAsync(DriverDetails driverDetails, double speed, LatLng from, LatLng to) {
        if (driverDetails.getRoute1() == null || driverDetails.getRoute2() == null)
            return Task.forResult(null);

        final TaskCompletionSource<RouteDistance> taskCompletionSource = new TaskCompletionSource<>();
        // route1 and route2 are sent as the appId and appCode arguments of calculateRoute.
        String appId = driverDetails.getRoute1();
        String appCode = driverDetails.getRoute2();
        // Each waypoint is "geo!" plus "lat,lon"; %s prints the doubles in full, for example
        // "geo!40.5,-73.9".
        String waypoint0 = String.format("geo!%s,%s", from.latitude, from.longitude);
        String waypoint1 = String.format("geo!%s,%s", to.latitude, to.longitude);
        // Requests a balanced car route with traffic enabled, which is why the summary's
        // trafficTime is the value read below.
        String mode = "balanced;car;traffic:enabled";
        mApiInterface.calculateRoute(appId, appCode, waypoint0, waypoint1, mode).enqueue(new Callback<HereCalculateRouteResponseRoot>() {
            @Override
            public void onResponse(Call<HereCalculateRouteResponseRoot> call, Response<HereCalculateRouteResponseRoot> response) {
                try {
                    HereCalculateRouteResponseRoot root = response.body();
                    if (root == null || root.response == null || root.response.route == null || root.response.route.length == 0 || root.response.route[0].summary == null) {
                        taskCompletionSource.trySetError(RouteDistanceClientHelper.buildError(response));
                        return;
                    }

                    HereCalculateRouteResponseRoot.SummaryObject summaryObject = root.response.route[0].summary;
                    RouteDistance routeDistance = new RouteDistance("Here");
                    routeDistance.setMeters(summaryObject.distance);
                    // trafficTime is in seconds, so 900 becomes 900000.0 ms; distance is already
                    // in meters.
                    routeDistance.setMilliSeconds(summaryObject.trafficTime * 1000.0);
                    taskCompletionSource.trySetResult(routeDistance);
                    return;
                } catch (Throwable t) {
                    taskCompletionSource.trySetError(ExceptionUtils.toException(t));
                } finally {
                    // Same fallback as in the Google client: it takes effect only if nothing above
                    // has completed the task.
                    taskCompletionSource.trySetError(RouteDistanceClientHelper.createEmptyResponseError());
                }
            }

            @Override
            public void onFailure(Call<HereCalculateRouteResponseRoot> call, Throwable t) {
                taskCompletionSource.trySetError(ExceptionUtils.toException(t));
            }
        });

        return taskCompletionSource.getTask();
    }
}
