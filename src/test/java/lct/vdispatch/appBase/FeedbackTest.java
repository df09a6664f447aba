/*
 * Covers the two ways a driver sends feedback from the navigation drawer: a free-text support
 * message, and an app rating below five that leads into the same FeedbackActivity. Both tests fill
 * edFeedback, tap btnSubmit_Clicked and then read the newest entry of the server's feedback list
 * through lastFeedback.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.RatingBar;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lct.vdispatch.appBase.ui.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

public class FeedbackTest extends AppTestBase {
    /**
     * Fetches the whole feedback list from the test server and returns its last entry, or null
     * when the list is empty, so that wait conditions can check for null before they read fields.
     */
    private static JsonObject lastFeedback() {
        JsonArray all = dispatcher("GET", "feedback", null).getAsJsonArray();
        return all.size() == 0 ? null : all.get(all.size() - 1).getAsJsonObject();
    }

    @Test
    public void supportMessageReachesTheServer() {
        MasterActivity master = signIn();
        ((NavigationView) master.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_support, 0);
        FeedbackActivity feedback = next(master, FeedbackActivity.class);
        type(feedback, R.id.edFeedback, "The map froze once");
        tap(feedback, "btnSubmit_Clicked");
        waitFor("the feedback at the server", () -> lastFeedback() != null
                && "The map froze once".equals(lastFeedback().get("text").getAsString()));
        // The feedback must be tied to the signed-in driver's number.
        assertEquals(DRIVER_NO, lastFeedback().getAsJsonObject("driver").get("driver_no").getAsString());
        // After a successful submit, the screen is expected to finish itself.
        waitFor("the screen closed", feedback::isFinishing);
    }

    /** The OK listener that the rating dialog's button delivers to. */
    private static void okOnRatingDialog() throws ReflectiveOperationException {
        // Calls the positive listener directly instead of clicking the button; the private field
        // names mAlert and mButtonPositiveMessage must match the AppCompat in use, or the
        // reflection throws.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        java.lang.reflect.Field alert = androidx.appcompat.app.AlertDialog.class.getDeclaredField("mAlert");
        alert.setAccessible(true);
        Object controller = alert.get(dialog);
        // The positive listener is held as the obj of the Message prepared for that button, hence
        // the chain of casts.
        java.lang.reflect.Field positive = controller.getClass().getDeclaredField("mButtonPositiveMessage");
        positive.setAccessible(true);
        ((DialogInterface.OnClickListener) ((android.os.Message) positive.get(controller)).obj)
                .onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void ratingBelowFiveOpensBadRatingFeedbackCarryingTheRating() throws ReflectiveOperationException {
        MasterActivity master = signIn();
        ((NavigationView) master.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_rate, 0);
        waitFor("the rating dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar)).setRating(3);
        // A rating of 3 is below five, so pressing OK is expected to open FeedbackActivity.
        okOnRatingDialog();
        FeedbackActivity feedback = next(master, FeedbackActivity.class);
        type(feedback, R.id.edFeedback, "Too many taps");
        tap(feedback, "btnSubmit_Clicked");
        waitFor("the rating at the server", () -> lastFeedback() != null && lastFeedback().has("app_rating"));
        // The rating is sent as the rating field of the app_rating object, alongside the typed
        // text.
        assertEquals(3, lastFeedback().getAsJsonObject("app_rating").get("rating").getAsInt());
        assertTrue(lastFeedback().get("text").getAsString().contains("Too many taps"));
    }
}
