/*
 * Gets route distance from the PlexsussService routeDistance endpoint, choosing the path by the
 * server version in DriverDetails. For version 14 and above, the two coordinates are sent through
 * a PlexsussService built for each call, and the Retrofit callback completes a Bolts task with a
 * RouteDistance tagged "Plexsuss". Older versions get an already completed task with a null
 * result.
 */
package lct.vdispatch.appBase.busServices;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.maps.model.LatLng;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvRouteDistanceRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvRouteDistanceResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.ExceptionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PlexsussRouteDistanceClient implements IRouteDistanceClient {
    public Task<RouteDistance> getRouteDistanceAsync(DriverDetails driverDetails, double speed, LatLng from, LatLng to) {
        // For example, server version 13 takes the v1 path and resolves to null, which callers
        // receive as a result rather than as an error.
        if (driverDetails.getServerVersion() >= 14)
            return v2_getRouteDistanceAsync(driverDetails, speed, from, to);
        else
            return v1_getRouteDistanceAsync(driverDetails, speed, from, to);
    }

    private Task<RouteDistance> v2_getRouteDistanceAsync(DriverDetails driverDetails, double speed, LatLng from, LatLng to) {
        // A new service is created on every call from the app context and the driver's details.
        PlexsussService plexsussService = PlexsussServiceFactory.create(App.getAppContext(), driverDetails);
        DrvRouteDistanceRequestModel request = new DrvRouteDistanceRequestModel();
        request.from_lat = from.latitude;
        request.from_lon = from.longitude;
        request.to_lat = to.latitude;
        request.to_lon = to.longitude;

        final TaskCompletionSource<RouteDistance> taskCompletionSource = new TaskCompletionSource<>();

        plexsussService.routeDistance(request).enqueue(new Callback<DrvRouteDistanceResponseModel>() {
            @Override
            public void onResponse(Call<DrvRouteDistanceResponseModel> call, Response<DrvRouteDistanceResponseModel> response) {
                DrvRouteDistanceResponseModel result = response.body();
                // A body missing meters or seconds is handled like an empty reply and becomes an
                // error that carries the HTTP code.
                if (result == null || result.meters == null || result.seconds == null) {
                    taskCompletionSource.trySetError(RouteDistanceClientHelper.buildError(response));
                } else {
                    RouteDistance routeDistance = new RouteDistance("Plexsuss");
                    routeDistance.setMeters(result.meters);
                    // Seconds from the server are scaled to milliseconds, so 120 becomes 120000.
                    routeDistance.setMilliSeconds(result.seconds * 1000);
                    taskCompletionSource.trySetResult(routeDistance);
                }

            }

            @Override
            public void onFailure(Call<DrvRouteDistanceResponseModel> call, Throwable t) {
                taskCompletionSource.trySetError(ExceptionUtils.toException(t));
            }
        });

        return taskCompletionSource.getTask();
    }

    private Task<RouteDistance> v1_getRouteDistanceAsync(DriverDetails driverDetails, double speed, LatLng from, LatLng to) {
        return Task.forResult(null);
    }
}
