/*
 * Drives the scheduled-trips tab of the master screen. The driver confirms the first trip for
 * today in advance, which must show its go button and set this driver to true in the dispatcher's
 * willAccept record. Pressing go must then turn it into a stored trip with status 4 whose pickup
 * minutes reach the server. Finally, a date about 25 hours ahead is picked, and the list must hold
 * only that date's single trip.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.master.ScheduledJobsFragment;

public class ScheduledTripsTest extends AppTestBase {
    @Test
    public void todaysTripIsListedConfirmedInAdvanceThenAcceptedIntoATrip() {
        MasterActivity master = signIn();
        moveTo(40.70, -74.01);
        ((ViewPager) master.findViewById(R.id.viewPager)).setCurrentItem(2);
        RecyclerView list = null;
        for (Fragment f : master.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduledJobsFragment) list = f.requireView().findViewById(R.id.recyclerView);
        }
        // The result is copied into an effectively final local so the polling lambdas can capture
        // it; if no ScheduledJobsFragment is attached it stays null, and the first wait hits a
        // null list.
        RecyclerView scheduled = list;
        waitFor("the trips", () -> scheduled.getAdapter() != null && scheduled.getAdapter().getItemCount() > 0
                && row(scheduled, 0) != null);
        row(scheduled, 0).findViewById(R.id.btnOk).performClick();
        waitFor("the go button", () -> row(scheduled, 0) != null && row(scheduled, 0).findViewById(R.id.btnGo).getVisibility() == View.VISIBLE);
        assertTrue(dispatcher("GET", "scheduled?id=S-1", null).getAsJsonObject()
                .getAsJsonObject("willAccept").get(DRIVER_NO).getAsBoolean());
        row(scheduled, 0).findViewById(R.id.btnGo).performClick();
        waitFor("the accepted trip", () -> trip("S-1") != null);
        Trip trip = trip("S-1");
        assertEquals(4, trip.getStatus());
        assertEquals("1 Main St", trip.getFromAddress());
        assertTrue(serverJob("S-1").has("minutesToPickup"));

        // the list for another date holds that date's trips only
        java.time.LocalDate later = java.time.Instant.now().plusSeconds(1500 * 60)
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        master.findViewById(R.id.tvDate).performClick();
        idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, hence getMonthValue() - 1.
        picker.updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        // Only one row may remain, and its pickup must be the other date's address, so today's
        // trip has left the list.
        waitFor("that date's trip", () -> scheduled.getAdapter().getItemCount() == 1 && row(scheduled, 0) != null
                && "5 Elm St".equals(((android.widget.TextView) row(scheduled, 0).findViewById(R.id.tvFromAddress)).getText().toString()));
    }
}
