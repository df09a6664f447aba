/*
 * Exercises closed trips: a job is sent, cancelled from ActiveTripActivity, and then found through
 * the drawer's history screen. From there the tests check the 24-hour rule for deleting on a
 * swipe, the detail screen's copy, dial, map and report actions, and the passenger signature
 * upload. historyWithAClosedTrip and detailsOfTheClosedTrip build that path step by step. swipe
 * calls the list's ItemTouchHelper callback by reflection, so no touch gesture is performed.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import io.realm.Realm;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.ui.activities.history.HistoryActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.signature.SignatureActivity;
import lct.vdispatch.appBase.ui.activities.tripDetails.TripDetailsActivity;

/** Closed trips: history, deleting, details and the passenger's signature. */
public class HistoryTest extends AppTestBase {
    /**
     * Builds a closed trip with a job number and a passenger phone, cancels it with the positive
     * dialog answer, and waits until the trip records a negative leave time before opening
     * history.
     */
    private HistoryActivity historyWithAClosedTrip() {
        MasterActivity master = signIn();
        JsonObject job = job("J-H1", "7 Wall St", 40.706, -74.009);
        // The phone set here is what the dial check later expects as tel:5550177.
        job.addProperty("no", 555);
        job.addProperty("phone", "5550177");
        send("JA", job);
        ActiveTripActivity active = waitForNext(master, ActiveTripActivity.class);
        tap(active, "lyCancel_Clicked");
        press(DialogInterface.BUTTON_POSITIVE);
        // A set App_NegativeLeaveAt is what this helper takes as the sign that the trip is closed.
        waitFor("the closed trip", () -> trip("J-H1").getApp_NegativeLeaveAt() != null);
        ((NavigationView) master.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_history, 0);
        return next(master, HistoryActivity.class);
    }

    private static RecyclerView list(HistoryActivity history) {
        return history.findViewById(R.id.recyclerView);
    }

    /**
     * Calls onSwiped, as a left swipe, on the callback of every ItemTouchHelper found among the
     * list's item decorations, for the row at the given position, then lets queued work run
     * through idle. Callers wait for a view holder first, because findViewHolderForAdapterPosition
     * gives null for a row that is not laid out.
     */
    private static void swipe(RecyclerView list, int position) throws ReflectiveOperationException {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
        idle();
    }

    @Test
    public void closedTripIsListedAndDeletedOnlyAfterTheSetHours() throws ReflectiveOperationException {
        HistoryActivity history = historyWithAClosedTrip();
        RecyclerView list = list(history);
        waitFor("the row", () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // The third line of the row must show a price with two decimals, for example Price $12.50.
        assertTrue(((TextView) row(list, 0).findViewById(R.id.tvLine3)).getText().toString().matches("Price \\$\\d+\\.\\d\\d"));
        swipe(list, 0);
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Just after closing, about 24 hours remain; both 23h:59m and 24h:00m are accepted because
        // the time between closing and swiping varies.
        assertTrue(refusal.getText().toString().matches("This trip can be deleted in (23h:59m|24h:00m):\\d\\ds"));
        assertEquals(1, list.getAdapter().getItemCount());
        Realm realm = Realm.getDefaultInstance();
        // Moving the received time back 25 hours (25 * 3600 * 1000 = 90,000,000 ms) puts the trip
        // past the waiting period, so the next swipe deletes it.
        realm.executeTransaction(r -> {
            Trip trip = r.where(Trip.class).equalTo("id", "J-H1").findFirst();
            trip.setApp_ReceivedAt(trip.getApp_ReceivedAt() - 25 * 3600 * 1000L);
        });
        realm.close();
        // The realm change rebinds the list, so the view holder is waited for again before
        // swiping.
        waitFor("the row again", () -> list.findViewHolderForAdapterPosition(0) != null);
        swipe(list, 0);
        waitFor("the row gone", () -> list.getAdapter().getItemCount() == 0);
        // The trip J-H1 is still found after the delete, so deleting marks DeletedAt on the stored
        // trip instead of removing it.
        assertTrue(trip("J-H1").getDeletedAt() != null);
    }

    private TripDetailsActivity detailsOfTheClosedTrip() {
        HistoryActivity history = historyWithAClosedTrip();
        RecyclerView list = list(history);
        waitFor("the row", () -> row(list, 0) != null);
        row(list, 0).performClick();
        return next(history, TripDetailsActivity.class);
    }

    @Test
    public void tripDetailsCopyCallOpenTheAddressAndReport() {
        TripDetailsActivity details = detailsOfTheClosedTrip();

        // A long click on the booking id must copy text that contains the trip id.
        details.findViewById(R.id.tvBookingIdValue).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("J-H1"));

        tap(details, "tvPassengerPhone_Clicked");
        // Each tap is followed by taking the next started intent, so the order of the taps must
        // match the order of the intents checked.
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550177", call.getDataString());

        tap(details, "lyFromAddress_Clicked");
        Intent maps = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());

        tap(details, "btnReport_Clicked");
        Intent report = shadowOf(details).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("J-H1", report.getStringExtra("trip.id"));
        // The test starts the report screen itself from the recorded intent, which must point to
        // FeedbackActivity and carry the trip id.
        FeedbackActivity issue = start(FeedbackActivity.class, report);
        type(issue, R.id.edFeedback, "Passenger left a bag");
        tap(issue, "btnSubmit_Clicked");
        waitFor("the trip issue at the server", () -> dispatcher("GET", "feedback", null).toString().contains("Passenger left a bag"));
        JsonArray all = dispatcher("GET", "feedback", null).getAsJsonArray();
        // The newest feedback entry must reference the trip by its id.
        assertEquals("J-H1", all.get(all.size() - 1).getAsJsonObject().getAsJsonObject("trip").get("id").getAsString());
    }

    @Test
    public void passengerSignatureIsUploadedAndTheTripMarkedSigned() {
        TripDetailsActivity details = detailsOfTheClosedTrip();
        tap(details, "btnSignature_Clicked");
        SignatureActivity signature = next(details, SignatureActivity.class);
        signAndSave(signature);
        // Both the server's job and the local trip must reflect the signature.
        waitFor("the signature at the server", () -> serverJob("J-H1").has("signature"));
        waitFor("the trip signed", () -> trip("J-H1").isSigned());
    }
}
