/*
 * Tests the start-up and sign-in path: SplashActivity routing by the stored sign-in flag, a full
 * company-then-driver sign-in, and the two refusal cases. Refusals are read from the content of
 * the newest MaterialDialog through dialogText, and an empty next started activity shows that the
 * screen stayed where it was.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.activities.loginCompany.LoginCompanyActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.splash.SplashActivity;

public class LaunchAndLoginTest extends AppTestBase {
    /**
     * Returns null when no dialog, or a dialog of another kind, is showing, so the equals
     * comparisons in the wait conditions give false instead of throwing.
     */
    private static String dialogText() {
        if (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog)) return null;
        TextView content = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView();
        return content.getText().toString();
    }

    @Test
    public void splashRoutesByWhatIsStored() {
        signIn();
        // While signed in, the splash goes straight to MasterActivity.
        next(start(SplashActivity.class, null), MasterActivity.class);
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        // Clearing the stored signed-in flag on the first DriverDetails sends the next splash
        // through LoginCompanyActivity on to LoginActivity.
        realm.executeTransaction(r -> r.where(DriverDetails.class).findFirst().setApp_SignedIn(false));
        realm.close();
        next(next(start(SplashActivity.class, null), LoginCompanyActivity.class), LoginActivity.class);
    }

    @Test
    public void companyAndDriverSignInReachTheHub() {
        signIn();
        DriverDetails driver = driver();
        assertEquals(DRIVER_NO, driver.getUnitNumber());
        assertTrue(driver.isApp_SignedIn());
        assertTrue(UserService.getInstance(App.getAppContext()).isCompanyLoggedIn());
        // The last Login call must carry the driver number as DriverNo in its first argument.
        assertEquals(DRIVER_NO, argsOfLast("Login").get(0).getAsJsonObject().get("DriverNo").getAsString());
    }

    @Test
    public void unknownCompanyCodeIsRefusedAndAnEmptyOneIgnored() {
        LoginCompanyActivity company = next(start(SplashActivity.class, null), LoginCompanyActivity.class);
        // An empty code is ignored, so no dialog appears at all.
        tap(company, "btnSignIn_Clicked");
        assertNull(ShadowDialog.getLatestDialog());
        type(company, R.id.etCode, "NOPE");
        tap(company, "btnSignIn_Clicked");
        // The refusal of a company code comes from the app's own string resource.
        waitFor("the refusal", () -> company.getString(R.string.dlg_login_company_invalid_code).equals(dialogText()));
        assertFalse(UserService.getInstance(App.getAppContext()).isCompanyLoggedIn());
        assertNull(shadowOf(company).getNextStartedActivity());
    }

    @Test
    public void refusedDriverCodeShowsTheServersMessage() {
        LoginCompanyActivity company = next(start(SplashActivity.class, null), LoginCompanyActivity.class);
        type(company, R.id.etCode, COMPANY_CODE);
        tap(company, "btnSignIn_Clicked");
        LoginActivity login = waitForNext(company, LoginActivity.class);
        type(login, R.id.etCode, "0000");
        tap(login, "btnSignIn_Clicked");
        // For a refused driver code, the expected text is the server's reply rather than a
        // resource.
        waitFor("the refusal", () -> "Unknown driver code".equals(dialogText()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
