/*
 * Tests JTA assignment offers. With no trip in progress, the offer is confirmed without any
 * screen, and the server records this driver. With an active trip already on screen, an offer with
 * ta_vt set to Dialog opens the offer screen instead. There, OK assigns the trip, and Cancel sends
 * a refusing jobAssignConfirm2. OK on an offer that carries center and subsystem ids instead sends
 * a declining confirmAssign to the center and leaves the trip unassigned.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Test;

import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.tryAssign.TryAssignActivity;

public class TryAssignTest extends AppTestBase {
    @Test
    public void offerIsConfirmedAutomaticallyWhenTheDriverIsIdle() {
        signIn();
        send("JTA", job("J-TA1", "1 Main St", 40.71, -74.0));
        waitFor("the server's assignment", () -> serverJob("J-TA1").has("assignedTo"));
        waitFor("the trip assigned", () -> trip("J-TA1") != null && trip("J-TA1").getStatus() == 4);
        assertEquals(DRIVER_NO, serverJob("J-TA1").get("assignedTo").getAsString());
    }

    /**
     * Signs in and makes J-TA0 the active trip first, so the driver is busy when the offer
     * arrives; the offer screen is then awaited as the next started activity.
     */
    private TryAssignActivity offerOnScreen(JsonObject job) {
        MasterActivity master = signIn();
        send("JA", job("J-TA0", "9 Main St", 40.71, -74.0));
        waitForNext(master, ActiveTripActivity.class);
        job.addProperty("ta_vt", "Dialog");
        send("JTA", job);
        return waitForStarted(TryAssignActivity.class);
    }

    private TryAssignActivity offerOnScreen(String id) {
        return offerOnScreen(job(id, "2 Main St", 40.72, -74.0));
    }

    @Test
    public void acceptOnTheOfferScreenAssignsTheTrip() {
        TryAssignActivity offer = offerOnScreen("J-TA2");
        tap(offer, "btnOk_Clicked");
        waitFor("the server's assignment", () -> serverJob("J-TA2").has("assignedTo"));
        waitFor("the trip assigned", () -> trip("J-TA2").getStatus() == 4);
    }

    @Test
    public void acceptingACloudOfferBesideAnActiveTripDeclinesItAndFreesTheTrip() {
        JsonObject job = job("J-TA4", "4 Main St", 40.72, -74.0);
        job.addProperty("id_on_center", "C-TA4");
        job.addProperty("subsystem_id", "S1");
        TryAssignActivity offer = offerOnScreen(job);
        tap(offer, "btnOk_Clicked");
        waitFor("the decline at the center", () -> !sent("center/job/confirmAssign").isEmpty());
        assertFalse(argsOfLast("center/job/confirmAssign").get(0).getAsJsonObject().get("is_accepted").getAsBoolean());
        // Once the job carries subsystem_id S1, the trip is stored under subsystem and id joined
        // by a bar, here S1|J-TA4. It must be back at status 0, with no confirm attempt still
        // pending.
        waitFor("the trip freed", () -> trip("S1|J-TA4").getStatus() == 0 && !trip("S1|J-TA4").isApp_TryingConfirmAssign());
        assertNull(trip("S1|J-TA4").getApp_Driver());
    }

    @Test
    public void declineOnTheOfferScreenRefusesIt() {
        TryAssignActivity offer = offerOnScreen("J-TA3");
        // The calls are counted before the tap, so the wait sees a new call rather than an earlier
        // one.
        int before = sent("jobAssignConfirm2").size();
        tap(offer, "btnCancel_Clicked");
        waitFor("the refusal", () -> sent("jobAssignConfirm2").size() > before);
        JsonObject answer = argsOfLast("jobAssignConfirm2").get(0).getAsJsonObject();
        assertEquals("J-TA3", answer.get("JobId").getAsString());
        assertFalse(answer.get("Accept").getAsBoolean());
        // The refusal must leave the job unassigned at the server and leave the trip without a
        // driver locally.
        assertFalse(serverJob("J-TA3").has("assignedTo"));
        assertNull(trip("J-TA3").getApp_Driver());
    }
}
