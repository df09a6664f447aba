/*
 * Checks how trip reports go out as JobNotify4 calls. A report the server refuses keeps the trip's
 * notify key and is sent again until it is accepted. A trip marked in the database while no
 * session is open is sent once the session reopens. Receipts for two trips leave in the order the
 * trips arrived. Throughout, a non-null notify key counts as a report still waiting, and its
 * clearing counts as the server's acceptance.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import io.realm.Realm;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

/** The queue that sends trip status to the dispatcher (BaseSyncTripManager and its subclasses). */
public class SyncTripTest extends AppTestBase {
    /**
     * Sends a JU update that moves the job to another driver at the server; the test uses this to
     * make the server turn down this driver's reports for the job, and moving it back allows them
     * again.
     */
    private static void reassignAtServer(String jobId, String driverNo) {
        JsonObject job = new JsonObject();
        job.addProperty("id", jobId);
        job.addProperty("assignedTo", driverNo);
        send("JU", job);
    }

    /**
     * Counts the JobNotify4 calls whose first argument names the job and carries the given field,
     * so a count of 2 or more means the same report went out again.
     */
    private static long notifies(String jobId, String field) {
        return sent("JobNotify4").stream().filter(e -> {
            JsonObject data = e.getAsJsonArray("A").get(0).getAsJsonObject();
            return data.get("JobId").getAsString().equals(jobId) && data.has(field);
        }).count();
    }

    @Test
    public void refusedSendIsRetriedUntilTheServerTakesIt() {
        MasterActivity master = signIn();
        send("JA", job("J-S1", "1 Main St", 40.71, -74.0));
        ActiveTripActivity active = waitForNext(master, ActiveTripActivity.class);
        // Waiting for the receipt to clear first keeps it apart from the at-pickup report that
        // follows.
        waitFor("the receipt sent", () -> trip("J-S1").getApp_NotifyKey() == null);
        reassignAtServer("J-S1", "102");
        tap(active, "btnAction1_Clicked");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("a retry", () -> notifies("J-S1", "AtPickupAt") >= 2);
        // While the server refuses the report, the key must stay set.
        assertTrue(trip("J-S1").getApp_NotifyKey() != null);
        reassignAtServer("J-S1", DRIVER_NO);
        waitFor("at-pickup taken", () -> serverJob("J-S1").has("AtPickupAt"));
        waitFor("the notify key cleared", () -> trip("J-S1").getApp_NotifyKey() == null);
    }

    @Test
    public void tripsFlaggedBeforeTheQueueLoadsAreSent() {
        signIn();
        send("JA", job("J-S2", "2 Main St", 40.71, -74.0));
        waitFor("the receipt sent", () -> trip("J-S2") != null && trip("J-S2").getApp_NotifyKey() == null);
        // The session is closed before the write, so the trip is flagged while no queue is
        // running, as if it had been left over from an earlier run.
        AppSessionManager.closeCurrentSession();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Trip trip = r.where(Trip.class).equalTo("id", "J-S2").findFirst();
            trip.setApp_AtPickupAt(System.currentTimeMillis());
            // Any non-null key marks the trip as waiting; the text itself is not read by the test.
            trip.setApp_NotifyKey("left-from-an-earlier-run");
        });
        realm.close();
        AppSessionManager.openSession(driver());
        waitFor("at-pickup at the server", () -> serverJob("J-S2").has("AtPickupAt"));
        waitFor("the notify key cleared", () -> trip("J-S2").getApp_NotifyKey() == null);
    }

    @Test
    public void tripsGoOutInTheOrderTheyWereQueued() {
        signIn();
        send("JA", job("J-S3", "3 Main St", 40.71, -74.0));
        send("JA", job("J-S4", "4 Main St", 40.72, -74.0));
        waitFor("both receipts", () -> serverJob("J-S3").has("ReceivedAt") && serverJob("J-S4").has("ReceivedAt"));
        List<JsonObject> calls = sent("JobNotify4");
        // Keeps the first call index for each job. If J-S4 never appears, second stays -1 and
        // first < second fails; otherwise J-S3 must come first.
        int first = -1, second = -1;
        for (int i = 0; i < calls.size(); i++) {
            String id = calls.get(i).getAsJsonArray("A").get(0).getAsJsonObject().get("JobId").getAsString();
            if (id.equals("J-S3") && first < 0) first = i;
            if (id.equals("J-S4") && second < 0) second = i;
        }
        assertTrue(first >= 0 && first < second);
    }
}
