/*
 * Checks that what the driver does on the main screen reaches the test server: the availability
 * switch, location fixes, the key-up button and the canned SMS list. Each test signs in and acts
 * through views, through taps on the activity's handler methods or through moveTo. It then waits
 * until serverDriver, or the calls recorded by sent and argsOfLast, show the effect.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonArray;

import org.junit.Test;

import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

public class DriverStatusTest extends AppTestBase {
    @Test
    public void availabilitySwitchReachesTheServerAsIsBusy() {
        MasterActivity master = signIn();
        // Right after sign-in the server must already see the driver as not busy, so the later
        // change is a real flip.
        waitFor("available at the server", () -> !serverDriver().get("busy").getAsBoolean());
        androidx.appcompat.widget.Toolbar toolbar = master.findViewById(R.id.toolbar);
        // The menu item may not exist yet when signIn returns, so it is waited for before its
        // action view is read.
        waitFor("the toolbar menu", () -> toolbar.getMenu().findItem(R.id.action_driver_available) != null);
        SwitchCompat available = toolbar.getMenu().findItem(R.id.action_driver_available)
                .getActionView().findViewById(R.id.switchCompat);
        // Unchecking the availability switch is expected to show at the server as busy being true,
        // the inverse of the switch.
        available.setChecked(false);
        waitFor("busy at the server", () -> serverDriver().get("busy").getAsBoolean());
    }

    @Test
    public void locationFixReachesTheServer() {
        signIn();
        moveTo(40.7306, -73.9866);
        // Coordinates are compared within 1e-6 since they travel as doubles; the second fix proves
        // that later fixes keep overwriting the same fields.
        waitFor("the first fix at the server", () -> serverDriver().has("lat")
                && Math.abs(serverDriver().get("lat").getAsDouble() - 40.7306) < 1e-6);
        assertEquals(-73.9866, serverDriver().get("lon").getAsDouble(), 1e-6);
        moveTo(40.7411, -73.9897);
        waitFor("the second fix at the server",
                () -> Math.abs(serverDriver().get("lat").getAsDouble() - 40.7411) < 1e-6);
        assertEquals(-73.9897, serverDriver().get("lon").getAsDouble(), 1e-6);
    }

    @Test
    public void keyUpReachesTheServerWithThePosition() {
        MasterActivity master = signIn();
        moveTo(40.7, -74.01);
        tap(master, "fabKeyUp_Clicked");
        waitFor("the key up", () -> !sent("KeyUp").isEmpty());
        JsonArray args = argsOfLast("KeyUp");
        // The KeyUp call carries ACME as its first argument and an object whose Value is the
        // latitude as its second.
        assertEquals("ACME", args.get(0).getAsString());
        assertEquals(40.7, args.get(1).getAsJsonObject().get("Value").getAsDouble(), 1e-6);
    }

    @Test
    public void cannedSmsListComesFromTheServerAndTheChoiceReachesIt() {
        MasterActivity master = signIn();
        tap(master, "fabSms_Clicked");
        // The tap is repeated inside the wait because the list comes from the server, and a tap
        // made before it arrives does not yet show a dialog with items.
        waitFor("the SMS list", () -> {
            tap(master, "fabSms_Clicked");
            return org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog
                    && ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getItems() != null;
        });
        com.afollestad.materialdialogs.MaterialDialog list =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(list.getItems().size() >= 2);
        assertEquals("I will be there in 5 minutes", list.getItems().get(0).toString());
        // Picks the item at index 1 through the dialog's selection callback, with a new plain View
        // as the clicked row.
        list.onItemSelected(list, new android.view.View(master), 1, list.getItems().get(1), false);
        waitFor("the SMS at the server", () -> !sent("Sms").isEmpty());
        // The first argument of the Sms call must have Cmd set to OUT for the chosen canned text.
        assertEquals("OUT", argsOfLast("Sms").get(0).getAsJsonObject().get("Cmd").getAsString());
    }
}
