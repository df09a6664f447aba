/*
 * Robolectric tests that take an assigned trip through ActiveTripActivity. Each signs in, sends a
 * job message, waits for the activity, calls click handlers by name and confirms dialogs. waitFor
 * then polls until the server's job record or the local Trip shows the expected fields.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnectionState;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

public class ActiveTripTest extends AppTestBase {
    /**
     * Shared setup: sign in, send a "JA" job, and return the ActiveTripActivity that opens for it.
     */
    private ActiveTripActivity assign(JsonObject job) {
        MasterActivity master = signIn();
        send("JA", job);
        return waitForNext(master, ActiveTripActivity.class);
    }

    @Test
    public void atPickupAndPickedUpReachTheServerWithTheirTimes() {
        ActiveTripActivity active = assign(job("J-T1", "1 Main St", 40.71, -74.0));
        tap(active, "btnAction1_Clicked");
        press(DialogInterface.BUTTON_POSITIVE);
        // Each step is confirmed with the dialog's positive button and then waited for on the
        // server's copy of the job before the next tap.
        waitFor("at-pickup at the server", () -> serverJob("J-T1").has("AtPickupAt"));
        tap(active, "btnAction2_Clicked");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("picked-up at the server", () -> serverJob("J-T1").has("PickupAt"));
        // The local trip must record pickup no earlier than arrival at the pickup.
        assertTrue(trip("J-T1").getApp_PickupAt() >= trip("J-T1").getApp_AtPickupAt());
    }

    @Test
    public void navigationToAPickupWithoutAnAddressGoesToItsCoordinates() {
        android.content.pm.PackageInfo maps = new android.content.pm.PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // A maps package is registered so the navigation tap has a target and starts an activity
        // the shadow can capture.
        shadowOf(App.getAppContext().getPackageManager()).installPackage(maps);
        ActiveTripActivity active = assign(job("J-T4", "", 40.71, -74.0));
        tap(active, "btnNavigation_Clicked");
        // The empty address in the job makes the intent fall back to latitude and longitude,
        // giving "40.71,-74.0".
        assertEquals("google.navigation:q=40.71,-74.0", shadowOf(active).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreDetailsShowThePassengerAndNoShowClosesTheTripThenTheNextTripOpens() {
        JsonObject job = job("J-T2", "2 Main St", 40.71, -74.0);
        job.addProperty("p_n", "Dana Rider");
        MasterActivity master = signIn();
        send("JA", job);
        ActiveTripActivity active = waitForNext(master, ActiveTripActivity.class);
        tap(active, "lyMoreButton_Clicked");
        // Waits until the latest dialog shows the passenger name set through "p_n".
        waitFor("the passenger", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvPassengerName) != null
                && "Dana Rider".equals(((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tvPassengerName)).getText().toString()));
        // The details dialog is closed first, so the next positive press goes to the cancel
        // confirmation.
        ShadowDialog.getLatestDialog().dismiss();
        tap(active, "lyCancel_Clicked");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("no-show at the server", () -> serverJob("J-T2").has("NegativeLeaveAt"));
        // After the no-show is recorded on the server, the active screen finishes by itself.
        waitFor("the screen closed", active::isFinishing);
        bringBack(master);
        send("JA", job("J-T4", "4 Main St", 40.72, -74.0));
        // A later "JA" job opens a new ActiveTripActivity whose "trip.id" extra names the new
        // trip, not the closed one.
        assertEquals("J-T4", waitForNext(master, ActiveTripActivity.class).getIntent().getStringExtra("trip.id"));
    }

    @Test
    public void endTripCompletesWithEstimatedPriceThenPaymentTrackingClosesTheTripIntoHistory() {
        JsonObject job = job("J-T3", "3 Main St", 40.71, -74.0);
        // The price is removed so the completion dialog's price can only come from the server's
        // estimate, which is waited for below.
        job.remove("price");
        job.addProperty("t_r", true);
        ActiveTripActivity active = assign(job);
        tap(active, "btnAction2_Clicked");
        press(DialogInterface.BUTTON_POSITIVE);
        // Moving the location is what changes the second action button to End Trip.
        moveTo(40.75, -73.98);
        waitFor("end trip offered", () -> ((android.widget.Button) active.findViewById(R.id.btnAction2)).getText()
                .toString().equals(active.getString(R.string.btn_end_trip)));
        tap(active, "btnAction2_Clicked");
        // As a driver sees it: drawn, so its show listener has put the fragment's own OK handler on.
        waitFor("the complete dialog drawn", () -> ShadowDialog.getLatestDialog().findViewById(R.id.etPrice) != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isLaidOut());
        android.app.Dialog complete = ShadowDialog.getLatestDialog();
        EditText price = complete.findViewById(R.id.etPrice);
        waitFor("the server's estimate", () -> price.getText().length() > 0);
        double estimate = Double.parseDouble(price.getText().toString());
        assertTrue(estimate > 3.0);
        ((EditText) complete.findViewById(R.id.etComment)).setText("Smooth ride");
        ((RatingBar) complete.findViewById(R.id.ratingBar)).setRating(4);
        // OK is pressed only once the driver's JobTransportConnections entry is Ready, so the
        // completion is not sent before the connection exists.
        waitFor("the hub ready", () -> JobTransportConnections.get(driver().getId()).getState() == JobTransportConnectionState.Ready);
        press(complete, DialogInterface.BUTTON_POSITIVE);
        waitFor("completion at the server", () -> serverJob("J-T3").has("completedPrice"));
        JsonObject done = serverJob("J-T3");
        // The server must receive the estimate unchanged, within 0.001, along with the comment and
        // the rating entered above.
        assertEquals(estimate, done.get("completedPrice").getAsDouble(), 0.001);
        assertEquals("Smooth ride", done.get("completedComment").getAsString());
        assertEquals(4, done.get("completedRate").getAsInt());

        JsonObject paid = new JsonObject();
        paid.addProperty("id", "J-T3");
        paid.addProperty("paid_amount", 12.5);
        // A "JPA" message with paid_amount 12.5 is what brings up the payment tracking dialog.
        send("JPA", paid);
        // The check excludes the completion dialog, which may still be the latest one, and waits
        // for a dialog that has the paid-amount field.
        waitFor("the tracking dialog", () -> ShadowDialog.getLatestDialog() != complete
                && ShadowDialog.getLatestDialog().findViewById(R.id.etPaidAmount) != null);
        android.app.Dialog tracking = ShadowDialog.getLatestDialog();
        waitFor("the paid amount", () -> ((EditText) tracking.findViewById(R.id.etPaidAmount)).getText().toString().contains("12.5"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the tracking dialog closes the whole trip. ClosedAllAt being set is the sign,
        // and the status must then be 8.
        waitFor("the trip closed", () -> trip("J-T3").getApp_ClosedAllAt() != null);
        Trip closed = trip("J-T3");
        assertEquals(8, closed.getStatus());
    }
}
