/*
 * Drives the signed-in master screen with server-sent job assignments and simulated position
 * changes, then checks three things. The sort button must reorder the assigned trips so that the
 * pickup nearest the current position comes first, and it must store the minutes to pickup. The
 * sort must still finish after the activity is rebuilt from its saved state. The at-pickup action
 * must be held back with a warning while the device is far from the pickup, and reach the server
 * only after a confirmation once the device is close.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dispatchserver.DispatchServer;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.master.AssignedJobsFragment;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.utils.DateTimeHelper;

/** Route distances from the server: sorting the assigned trips, and the nearness check. */
public class RouteDistanceTest extends AppTestBase {
    /**
     * Returns null when no AssignedJobsFragment is attached or when row 0 has no bound view holder
     * yet, so callers poll it through waitFor rather than read it once.
     */
    private static String firstRowAddress(MasterActivity master) {
        for (Fragment f : master.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssignedJobsFragment) {
                RecyclerView list = f.requireView().findViewById(R.id.recyclerView);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
                return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tvFromAddress)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void sortPutsTheNearestPickupFirst() {
        MasterActivity master = signIn();
        send("JA", job("J-R2", "Near St", 40.701, -74.011));
        // Received in the same millisecond, the two would tie and keep their stored order
        waitFor("the near trip stored a moment ago", () -> {
            Trip near = trip("J-R2");
            return near != null && near.getApp_ReceivedAt() != null && DateTimeHelper.millisUtcNow() > near.getApp_ReceivedAt();
        });
        // The far trip arrives later, so before any sort it heads the list, and only the sort can
        // bring Near St to the top.
        send("JA", job("J-R1", "Far Ave", 40.80, -73.95));
        waitFor("the newest trip first", () -> "Far Ave".equals(firstRowAddress(master)));
        // The device is now about 140 m from Near St and about 12 km from Far Ave, so distance
        // alone decides the order.
        moveTo(40.70, -74.01);
        tap(master, "fabSort_Clicked");
        waitFor("the near trip first", () -> "Near St".equals(firstRowAddress(master)));
        waitFor("both measured", () -> trip("J-R1").getApp_MinutesToPickup() != null && trip("J-R2").getApp_MinutesToPickup() != null);
        // The expected value models driving at 8.33 m/s, about 30 km/h, rounded to whole seconds:
        // about 140 m gives round(16.8) = 17 s, which is 17 / 60 ≈ 0.28 min; the 0.02 tolerance
        // allows roughly one second.
        double meters = DispatchServer.distance(40.70, -74.01, 40.701, -74.011);
        assertEquals(Math.round(meters / 8.33) / 60.0, trip("J-R2").getApp_MinutesToPickup(), 0.02);
    }

    @Test
    public void sortingGoesOnWhenTheScreenIsRebuiltFromItsSavedState() {
        MasterActivity master = signIn();
        send("JA", job("J-R2", "Near St", 40.701, -74.011));
        waitFor("the near trip stored", () -> trip("J-R2") != null);
        moveTo(40.70, -74.01);
        tap(master, "fabSort_Clicked");
        // The sort may still be running when the screen is rebuilt, so the test only asks that the
        // measurement finishes and that the rebuilt screen stays open.
        MasterActivity rebuilt = recreate(master);
        waitFor("the trip measured", () -> trip("J-R2").getApp_MinutesToPickup() != null);
        assertFalse(rebuilt.isFinishing());
    }

    @Test
    public void atPickupIsHeldWhileTheRouteIsLongerThanTheTripAllows() {
        MasterActivity master = signIn();
        JsonObject job = job("J-R3", "Pickup Pl", 40.70, -74.01);
        // With c_n_p set to 2.0 and the device about 14 km from the pickup, the first at-pickup
        // tap is expected to be refused.
        job.addProperty("c_n_p", 2.0);
        // The device is moved before the job is sent, so the position is already far away when the
        // active-trip screen opens.
        moveTo(40.80, -73.90);
        send("JA", job);
        ActiveTripActivity active = waitForNext(master, ActiveTripActivity.class);
        tap(active, "btnAction1_Clicked");
        waitFor("the warning", () -> active.getString(R.string.act_active_trip_so_far_to_pickup).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal stays local: the server's job must not have gained AtPickupAt.
        assertFalse(serverJob("J-R3").has("AtPickupAt"));
        // This puts the device about 14 m from the pickup, so the next tap must lead to the
        // confirmation dialog instead of the warning.
        moveTo(40.7001, -74.0101);
        tap(active, "btnAction1_Clicked");
        waitFor("the confirmation", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("at-pickup at the server", () -> serverJob("J-R3").has("AtPickupAt"));
    }
}
