/*
 * Estimates driving distance and travel time between two coordinates for the current driver. It
 * asks a route client chosen by the driver's settings and falls back to a straight-line estimate
 * when anything fails. A public call races that lookup against a timer, and whichever completes
 * the shared TaskCompletionSource first decides the result. Client answers are cached by exact
 * coordinates and checked before any client is asked, so repeated queries skip the client.
 * Estimates made after a failure are not cached.
 */
package lct.vdispatch.appBase.busServices;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.TaskUtils;

public class RouteDistanceService {

    private static RouteDistanceService _instance;
    /**
     * Builds the single instance lazily; the second null check inside the lock stops two racing
     * threads from each constructing one.
     */
    public static RouteDistanceService getInstance() {
        if(_instance == null) {
            synchronized (RouteDistanceService.class) {
                if (_instance == null)
                    _instance = new RouteDistanceService();
            }
        }
        return _instance;
    }

    //region constructor
    private final HashMap<String, IRouteDistanceClient> mClients;
    private IRouteDistanceClient mDefaultClient;

    /**
     * Registers three clients under string keys; the last one created also serves as the default
     * for any key that is not registered.
     */
    private RouteDistanceService() {
        mClients = new HashMap<>();
        mClients.put("GOOGLE", new GoogleRouteDistanceClient());
        mClients.put("HERE", new HereRouteDistanceClient());
        mDefaultClient = new PlexsussRouteDistanceClient();
        mClients.put("PLEXSUSS", mDefaultClient);

        // Initializing the cache here means it is ready before any lookup reads from it or saves
        // to it.
        RouteDistanceCacheHelper.initialize();
    }


    //endregion

    //region public

    public Task<RouteDistance> getRouteDistanceAsync(final double milesPerHour, final LatLng coor1, final LatLng coor2) {
        // The default timeout is 120000 ms, that is two minutes.
        return getRouteDistanceAsync(milesPerHour, coor1, coor2, 120000);
    }

    public Task<RouteDistance> getRouteDistanceAsync(final double milesPerHour, final LatLng coor1, final LatLng coor2, final int timeoutMilliseconds) {
        // Without both coordinates nothing can be measured, so the fixed-value error result comes
        // back at once as an already completed task.
        if(coor1 == null || coor2 == null) {
            return Task.forResult(createErrorMathRouteDistance(coor1, coor2, null));
        }

        final TaskCompletionSource<RouteDistance> tcs = new TaskCompletionSource<>();
        getRouteDistanceImplAsync(milesPerHour, coor1, coor2).continueWith(new Continuation<RouteDistance, Void>() {
            @Override
            public Void then(Task<RouteDistance> task) throws Exception {
                // The client's outcome, whether success or failure, is passed into the shared
                // source through TaskUtils.fill.
                TaskUtils.fill(tcs, task);
                return null;
            }
        });

        // Falls back to a straight-line estimate if the route API does not answer in time
        Task.delay(timeoutMilliseconds).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // trySetResult does nothing if the source has already completed, so a client
                // answer that arrives first is kept; otherwise the estimate carries the timeout
                // error.
                tcs.trySetResult(calculateDistanceByMath(
                        milesPerHour,
                        coor1,
                        coor2,
                        new RuntimeException("RouteApi Timeout: " + timeoutMilliseconds)
                ));
                return null;
            }
        });

        return tcs.getTask();
    }

    //endregion

    //region private

    private RouteDistance calculateDistanceByMath(double milesPerHour, LatLng coor1, LatLng coor2, Throwable error) {
        try {
            double distance = GeoMath.distanceInKm(
                    coor1.latitude, coor1.longitude,
                    coor2.latitude, coor2.longitude
            );

            // For example, if meter2mile gives 10 for the distance and milesPerHour is 30, this is
            // 10 / 30 hours times 3600000, which is 1200000 ms. A speed of zero gives an infinite
            // duration rather than an exception, because this is double division.
            double durationMilliseconds = ( GeoMath.meter2mile(distance * 1000) / milesPerHour ) * 60 * 60 * 1000;

            RouteDistance result = RouteDistance.createMath();
            result.setMeters(distance * 1000.0);
            result.setMilliSeconds(durationMilliseconds);
            result.setError(error);
            return result;
        } catch(Throwable e) {
            // If the math itself throws, the fixed-value result is returned, keeping the caller's
            // error when one was given.
            return createErrorMathRouteDistance(coor1, coor2, error);
        }
    }

    private RouteDistance createErrorMathRouteDistance(LatLng coor1, LatLng coor2, Throwable error) {
        RouteDistance result = RouteDistance.createMath();
        // Fixed values are used here, and when no error is given, one is built that prints both
        // coordinates, or "null" for a missing one.
        result.setMeters(99999);
        result.setMilliSeconds(999999);
        if (error == null) {
            result.setError(new RuntimeException(String.format("ERROR!, coor1: %s, coor2: %s",
                    coor1 != null ? coor1.toString() : "null",
                    coor2 != null ? coor2.toString() : "null"
            )));
        } else {
            result.setError(error);
        }
        return result;
    }

    /**
     * Returns the default client for a null or unregistered key, because HashMap.get returns null
     * for either.
     */
    private IRouteDistanceClient getRouteClient(String client) {
        try {
            IRouteDistanceClient result = mClients.get(client);
            if (result != null)
                return result;

            return mDefaultClient;
        } catch (Throwable e) {
            return mDefaultClient;
        }
    }

    private Task<RouteDistance> getRouteDistanceImplAsync(final double milesPerHour, final LatLng coor1, final LatLng coor2) {
        try {
            // For example, (1.5, 2.0) to (3.0, 4.25) gives "rds_1.5_2.0_3.0_4.25", so swapping the
            // two points makes a different key.
            final String cacheKey =  "rds_" + coor1.latitude + "_" + coor1.longitude + "_" + coor2.latitude + "_" + coor2.longitude;
            RouteDistance existed = RouteDistanceCacheHelper.tryGet(cacheKey);
            if(existed != null) {
                return Task.forResult(existed);
            }

            DriverDetails driver = DataHelper.tryGetCurrentDriver();
            // Which client to use comes from the driver, so with no current driver only the
            // straight-line estimate is possible.
            if (driver == null)
                return Task.forResult(calculateDistanceByMath(
                        milesPerHour, coor1, coor2, new RuntimeException("Logout ?")
                ));

            return getRouteClient(driver.getRoute0())
                    .getRouteDistanceAsync(driver, milesPerHour, coor1, coor2)
                    .continueWith(new Continuation<RouteDistance, RouteDistance>() {
                        @Override
                        public RouteDistance then(Task<RouteDistance> task) throws Exception {
                            // A faulted client task becomes an estimate that keeps the client's
                            // error.
                            if(task.isFaulted()) {
                                return calculateDistanceByMath(milesPerHour, coor1, coor2, task.getError());
                            }

                            RouteDistance cachingItem = task.getResult();
                            // A cancelled task also ends up here, because it is not faulted but
                            // has no result.
                            if(cachingItem == null) {
                                return calculateDistanceByMath(milesPerHour, coor1, coor2, new RuntimeException("result null"));
                            }

                            // Only successful, non-null client results reach the cache.
                            RouteDistanceCacheHelper.trySave(cacheKey, cachingItem);
                            return cachingItem;
                        }
                    });
        } catch (Throwable e) {
            // Catches anything thrown while building the key, reading the cache or calling the
            // client, and turns it into a completed estimate.
            return Task.forResult(calculateDistanceByMath(milesPerHour, coor1, coor2, e));
        }
    }

    //endregion
}
