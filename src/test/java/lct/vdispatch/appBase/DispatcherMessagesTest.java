/*
 * Drives the signed-in driver app with dispatcher messages of types JB, JA, JU and JC, and checks
 * what each one leaves on screen, in the stored trips and in what the app sends back. Each test
 * calls signIn, sends a job object through send, then waits with waitFor until the expected effect
 * appears, since it shows up only some time after the message. The last test sets DataManager's
 * private _initialized flag back and clears the PrimaryKeyFactory map by reflection, so that
 * DataManager.init runs again as on a fresh start.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.dtos.MessageObjectDto;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.master.RealTimeFragment;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

/** What the dispatcher sends: broadcast offers, updates and cancellations. */
public class DispatcherMessagesTest extends AppTestBase {
    /**
     * Returns the list of whichever attached fragment is a RealTimeFragment; requireView needs
     * that fragment's view to exist already, and the AssertionError fails the test when the master
     * screen holds no such tab.
     */
    private static RecyclerView realTimeList(MasterActivity master) {
        for (Fragment f : master.getSupportFragmentManager().getFragments()) {
            if (f instanceof RealTimeFragment) return f.requireView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError("no real-time tab");
    }

    @Test
    public void broadcastJobIsListedTakingItSendsJobSelectAndDismissingRemovesIt() {
        MasterActivity master = signIn();
        RecyclerView list = realTimeList(master);
        send("JB", job("J-B1", "1 Broadway", 40.705, -74.013));
        send("JB", job("J-B2", "2 Broadway", 40.706, -74.013));
        // Waiting for row 1 as well as for the count makes sure the second row's view holder is
        // laid out before its cancel button is clicked.
        waitFor("two offers", () -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);
        // Dismissing the second offer, J-B2, should leave only J-B1, which row 0 then shows.
        row(list, 1).findViewById(R.id.btnCancel).performClick();
        waitFor("the dismissed offer gone", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.btnOk).performClick();
        waitFor("the selection at the server", () -> !sent("JobSelect3").isEmpty());
        // The first argument of the JobSelect3 call is an object whose JobId must be the kept
        // offer, J-B1, not the dismissed one.
        assertEquals("J-B1", argsOfLast("JobSelect3").get(0).getAsJsonObject().get("JobId").getAsString());
    }

    @Test
    public void updateIsShownAndStored() {
        signIn();
        send("JA", job("J-U1", "1 Main St", 40.71, -74.0));
        waitFor("the trip", () -> trip("J-U1") != null);
        JsonObject change = new JsonObject();
        change.addProperty("id", "J-U1");
        change.addProperty("comments", "Gate code 42");
        send("JU", change);
        // The JU payload carries only the id and comments, and the test expects the comments to
        // land in the stored trip's notes.
        waitFor("the update", () -> "Gate code 42".equals(trip("J-U1").getNotes()));
        // The toast is compared against the app's own string resource, so rewording that string
        // does not break the test.
        waitFor("the notice", () -> App.getAppContext().getString(R.string.your_trip_is_updated)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancellationMarksTheTripAndNotifies() {
        signIn();
        send("JA", job("J-C1", "1 Main St", 40.71, -74.0));
        waitFor("the trip", () -> trip("J-C1") != null);
        JsonObject cancel = new JsonObject();
        cancel.addProperty("id", "J-C1");
        send("JC", cancel);
        waitFor("the cancellation", () -> trip("J-C1").isApp_Cancelled());
        Trip trip = trip("J-C1");
        // Besides the cancelled flag, the stored trip must have status 11 afterwards.
        assertEquals(11, trip.getStatus());
        NotificationManager notifications = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is checked, so no other notification may be posted
        // earlier in this test.
        waitFor("the notice", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(android.app.Notification.EXTRA_TITLE).toString().contains("cancelled"));
    }

    @Test
    public void aMessageNotYetExpiredIsStillKnownWhenTheAppStartsAgain() throws ReflectiveOperationException {
        signIn();
        send("JA", job("J-K1", "1 Main St", 40.71, -74.0));
        waitFor("the trip", () -> trip("J-K1") != null);
        // Setting the static _initialized field to false, together with clearing the key
        // factories, lets the DataManager.init call below run as if the process had just started.
        java.lang.reflect.Field initialized = DataManager.class.getDeclaredField("_initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // PrimaryKeyFactory keeps its per-class state in the mFactories map of its single
        // instance, and emptying it puts that state back where it starts.
        java.lang.reflect.Field keys = PrimaryKeyFactory.class.getDeclaredField("mFactories");
        keys.setAccessible(true);
        ((java.util.Map<?, ?>) keys.get(PrimaryKeyFactory.getInstance())).clear();
        DataManager.init(App.getAppContext());
        Realm realm = Realm.getDefaultInstance();
        try {
            // At least one MessageObjectDto must survive the restart; the realm is closed in
            // finally so that a failed assertion does not leave it open.
            assertTrue(realm.where(MessageObjectDto.class).count() > 0);
        } finally {
            realm.close();
        }
    }
}
