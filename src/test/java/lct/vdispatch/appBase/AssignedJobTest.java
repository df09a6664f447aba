/*
 * Signs in, then has the dispatcher send a "JA" job. It waits for that job to appear as the single
 * row of the assigned-jobs list, follows the trip screen the main screen opens, and checks the
 * driver's current trip. It then waits until the server records ReceivedAt for the job and the
 * stored trip's notify key is cleared.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.master.AssignedJobsFragment;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

public class AssignedJobTest extends AppTestBase {
    /**
     * Gives -1 when no fragment of that class is attached and 0 when the list has no adapter yet,
     * so waiting for 1 covers both states.
     */
    static int rows(MasterActivity master, Class<? extends Fragment> tab) {
        for (Fragment f : master.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                RecyclerView list = f.requireView().findViewById(R.id.recyclerView);
                return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            }
        }
        return -1;
    }

    @Test
    public void assignedJobIsListedBecomesCurrentOpensTheTripAndItsReceiptReachesTheServer() {
        MasterActivity master = signIn();
        send("JA", job("J-A1", "1 Main St", 40.71, -74.0));
        waitFor("the assigned trip", () -> rows(master, AssignedJobsFragment.class) == 1);
        ActiveTripActivity active = waitForNext(master, ActiveTripActivity.class);
        assertEquals("J-A1", driver().getApp_CurrentTrip().getId());
        waitFor("received-at at the server", () -> serverJob("J-A1").has("ReceivedAt"));
        waitFor("the notify key cleared", () -> trip("J-A1").getApp_NotifyKey() == null);
    }
}
