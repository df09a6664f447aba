/*
 * Covers behaviour driven by location: the current-location map polling the server for nearby
 * cars, the location-not-found screen asking for permission and closing once a fix arrives, and
 * the order in which LocationConsumerHelper stores a fix and calls back. Private state is read by
 * reflection, and the shadowed permission request gives the request code that the test then
 * answers itself.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import lct.vdispatch.appBase.busServices.plexsuss.models.DrvNearCarsResponseModel;
import lct.vdispatch.appBase.ui.activities.currentLocation.CurrentLocationActivity;
import lct.vdispatch.appBase.ui.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.utils.LocationConsumerHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class LocationScreensTest extends AppTestBase {
    /**
     * Reads the private mData array of the map screen, which is null until it is filled;
     * reflection failures are turned into an AssertionError so that they fail the test.
     */
    private static DrvNearCarsResponseModel.NearCarDetails[] cars(CurrentLocationActivity screen) {
        try {
            Field data = CurrentLocationActivity.class.getDeclaredField("mData");
            data.setAccessible(true);
            return (DrvNearCarsResponseModel.NearCarDetails[]) data.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the recorded requests to the NearCars path, which lets the test tell one poll from
     * the next.
     */
    private static long nearCarsRequests() {
        return sent("/api/v1/drivers/NearCars").size();
    }

    @Test
    public void currentLocationScreenPollsNearCarsFromTheServer() {
        MasterActivity master = signIn();
        moveTo(40.7060, -74.0090);
        tap(master, "fabMap_Clicked");
        CurrentLocationActivity map = next(master, CurrentLocationActivity.class);
        waitFor("the near cars", () -> cars(map) != null && cars(map).length == 1);
        // The single car expected has DriverNo 102.
        assertEquals("102", cars(map)[0].DriverNo);
        long polls = nearCarsRequests();
        // Moving the main looper forward by 20 seconds must cause at least one more request, so
        // the polling interval is no longer than that.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor("the next poll", () -> nearCarsRequests() > polls);
    }

    @Test
    public void locationNotFoundAsksForThePermissionAndClosesOnceLocationWorks() {
        MasterActivity master = signIn();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Denying both location permissions and bringing the main screen back is expected to open
        // LocationNotFoundActivity.
        shadowOf(App.getAppContext()).denyPermissions(location);
        bringBack(master);
        LocationNotFoundActivity screen = waitForStarted(LocationNotFoundActivity.class);
        ShadowActivityRequest request = new ShadowActivityRequest(screen);
        shadowOf(App.getAppContext()).grantPermissions(location);
        // The permissions are granted in the shadow and the result is delivered by hand with the
        // screen's own request code, because no system dialog answers the request.
        screen.onRequestPermissionsResult(request.code, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The test expects the screen to finish only after a fix arrives, not right after the
        // permission is granted.
        moveTo(40.71, -74.0);
        waitFor("the screen closed", screen::isFinishing);
    }

    @Test
    public void aFixIsStoredBeforeTheHelperTellsItsConsumer() {
        // Slot 0 keeps the location passed to the callback, and slot 1 keeps what
        // LocationManagerUtils held at that moment.
        Location[] told = new Location[2];
        LocationConsumerHelper helper = new LocationConsumerHelper(App.getAppContext(),
                new LocationConsumerHelper.LocationConsumerCallback() {
                    @Override
                    public void onLocationChanged(LocationConsumerHelper consumer, Location location) {
                        told[0] = location;
                        told[1] = LocationManagerUtils.getInstance().getLastLocation();
                    }

                    @Override
                    public void onLocationDeny(LocationConsumerHelper consumer) {
                    }
                });
        helper.startRequestUpdateLocation();
        moveTo(40.6892, -74.0445);
        helper.dispose();
        assertNotNull(told[0]);
        // assertSame proves that the fix was stored before the consumer was told, and that it is
        // the same object.
        assertSame(told[0], told[1]);
        // dispose must unregister the helper from the default EventBus.
        assertFalse("a disposed helper leaves the event bus", org.greenrobot.eventbus.EventBus.getDefault().isRegistered(helper));
    }

    /** The permission request that the screen made. */
    private static final class ShadowActivityRequest {
        /**
         * Request code of the screen's last permission request, which the test passes back in
         * onRequestPermissionsResult.
         */
        final int code;

        /**
         * Reads the last requested permission from the screen's shadow and fails unless fine
         * location is asked for first.
         */
        ShadowActivityRequest(LocationNotFoundActivity screen) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(screen).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, r.requestedPermissions[0]);
            code = r.requestCode;
        }
    }
}
