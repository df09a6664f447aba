/*
 * Asks the Google Distance Matrix service for the driving distance and time between two points and
 * turns the answer into a RouteDistance tagged "Google". The Retrofit call is queued, and its
 * callback completes a Bolts task that is returned at once. When getRoute2 is null, an already
 * completed task with a null result is returned instead of an error. A body lacking rows,
 * elements, duration or distance becomes an error built by RouteDistanceClientHelper.
 */
package lct.vdispatch.appBase.busServices;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import lct.vdispatch.appBase.busServices.googleApi.DistanceMatrixResponse;
import lct.vdispatch.appBase.busServices.googleApi.Elements;
import lct.vdispatch.appBase.busServices.googleApi.GoogleApiInterface;
import lct.vdispatch.appBase.busServices.googleApi.GoogleApiInterfaceFactory;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.GsonFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GoogleRouteDistanceClient implements IRouteDistanceClient {

    private final Gson mGson;
    private final GoogleApiInterface mGoogleApiInterface;

    public GoogleRouteDistanceClient() {
        mGson = GsonFactory.create();
        mGoogleApiInterface = GoogleApiInterfaceFactory.createGoogleApiInterface();
    }

    @Override
    public Task<RouteDistance> getRouteDistanceAsync(DriverDetails driverDetails, double speed, LatLng from, LatLng to) {
        if(driverDetails.getRoute2() == null)
            return Task.forResult(null);

        final TaskCompletionSource<RouteDistance> taskCompletionSource = new TaskCompletionSource<>();
        String route2 = driverDetails.getRoute2();
        // Coordinates are joined as "lat,lon", for example "40.5,-73.9".
        String origin = from.latitude + "," + from.longitude;
        String destination = to.latitude + "," + to.longitude;
        // The route2 value is passed first, followed by travel mode "driving", metric units,
        // origin and destination.
        mGoogleApiInterface.getDistanceMatrix(route2, "driving", "metric", origin, destination).enqueue(new Callback<DistanceMatrixResponse>() {
            @Override
            public void onResponse(Call<DistanceMatrixResponse> call, Response<DistanceMatrixResponse> response) {
                try {
                    DistanceMatrixResponse body = response.body();
                    if (body == null || body.getRows() == null || body.getRows().length == 0 || body.getRows()[0].getElements() == null) {
                        taskCompletionSource.trySetError(RouteDistanceClientHelper.buildError(response));
                        return;
                    }

                    Elements element = body.getRows()[0].getElements()[0];
                    if (element == null || element.getDuration() == null || element.getDistance() == null) {
                        taskCompletionSource.trySetError(RouteDistanceClientHelper.buildError(response));
                        return;
                    }

                    RouteDistance routeDistance = new RouteDistance("Google");
                    routeDistance.setMeters(element.getDistance().getValue());
                    // The service reports duration in seconds and distance in meters, so 600
                    // seconds becomes 600000.0 ms.
                    routeDistance.setMilliSeconds(element.getDuration().getValue() * 1000.0);
                    taskCompletionSource.trySetResult(routeDistance);
                    return;
                } catch (Throwable t) {
                    // Any exception thrown while reading the body becomes the task's error.
                    taskCompletionSource.trySetError(ExceptionUtils.toException(t));
                } finally {
                    // trySetError succeeds only on a task that is not yet complete, so this
                    // fallback "empty response" error applies only if no branch above completed
                    // the task.
                    taskCompletionSource.trySetError(RouteDistanceClientHelper.createEmptyResponseError());
                }
            }

            @Override
            public void onFailure(Call<DistanceMatrixResponse> call, Throwable t) {
                // Network or conversion failures arrive here instead of in onResponse.
                taskCompletionSource.trySetError(ExceptionUtils.toException(t));
            }
        });

        return taskCompletionSource.getTask();

    }
}
