package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import lct.vdispatch.appBase.ui.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

public class FeedbackTest extends AppTestBase {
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
        assertEquals(DRIVER_NO, lastFeedback().getAsJsonObject("driver").get("driver_no").getAsString());
        waitFor("the screen closed", feedback::isFinishing);
    }

    @Test
    public void badRatingFeedbackCarriesTheRating() {
        MasterActivity master = signIn();
        FeedbackActivity feedback = start(FeedbackActivity.class, FeedbackActivity.createIntent(master, driver(), 3));
        type(feedback, R.id.edFeedback, "Too many taps");
        tap(feedback, "btnSubmit_Clicked");
        waitFor("the rating at the server", () -> lastFeedback() != null && lastFeedback().has("app_rating"));
        assertEquals(3, lastFeedback().getAsJsonObject("app_rating").get("rating").getAsInt());
        assertTrue(lastFeedback().get("text").getAsString().contains("Too many taps"));
    }
}
