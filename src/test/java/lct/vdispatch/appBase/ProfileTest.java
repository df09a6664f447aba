/*
 * Tests the profile screen opened from the navigation drawer header: refreshing the balance and
 * work amount from the server, saving name and phone, uploading an avatar from the gallery or the
 * camera, uploading a driver signature, the session service's foreground behaviour, and logout.
 * Changes are checked at the server through serverDriver and then in the stored DriverDetails
 * through driver(). The logout test follows the whole way back through the sign-in splash to
 * LoginActivity and checks that both the session and its service end.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import io.realm.Realm;

import lct.vdispatch.appBase.appServices.AppSessionService;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.activities.loginCompany.LoginCompanyActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.ui.activities.signature.SignatureActivity;

public class ProfileTest extends AppTestBase {
    /**
     * A click on the drawer header opens the profile, and next returns the ProfileScreenActivity
     * it started.
     */
    private ProfileScreenActivity openProfile(MasterActivity master) {
        ((NavigationView) master.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        return next(master, ProfileScreenActivity.class);
    }

    @Test
    public void profileRefreshBringsBackTheBalanceAndWorkAmount() {
        MasterActivity master = signIn();
        Realm realm = Realm.getDefaultInstance();
        // Clearing amount, work amount and fee type first means that the non-null values seen
        // later prove that opening the profile fetched them again.
        realm.executeTransaction(r -> {
            DriverDetails driver = r.where(DriverDetails.class).equalTo("id", driver().getId()).findFirst();
            driver.setAmount(null);
            driver.setWorkAmt(null);
            driver.setBaseFeeType(null);
        });
        realm.close();
        openProfile(master);
        waitFor("the details from the server", () -> driver().getWorkAmt() != null && driver().getAmount() != null);
        // The expected server values are amount 42.5 and fee type W; the work amount 120 is
        // checked in the drawer header.
        assertEquals(42.5, driver().getAmount(), 0.001);
        assertEquals("W", driver().getBaseFeeType());
        bringBack(master);
        // The header is read only after bringBack, once the main screen is in front again.
        TextView workAmt = ((NavigationView) master.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tvDriverWorkAmt);
        assertTrue(workAmt.getText().toString().contains("120"));
    }

    @Test
    public void nameAndPhoneUpdateReachesTheServer() {
        ProfileScreenActivity profile = openProfile(signIn());
        type(profile, R.id.etName, "Ann Smith");
        type(profile, R.id.etPhone, "5550111");
        tap(profile, "btnSave_Clicked");
        // Name and phone reach the server from a single save.
        waitFor("the name at the server", () -> "Ann Smith".equals(serverDriver().get("name").getAsString()));
        assertEquals("5550111", serverDriver().get("phone").getAsString());
        waitFor("the name stored", () -> "Ann Smith".equals(driver().getName()));
    }

    @Test
    public void avatarChosenFromTheGalleryIsUploaded() throws IOException {
        // Storage permissions are granted before the avatar picker is opened.
        shadowOf(App.getAppContext()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileScreenActivity profile = openProfile(signIn());
        tap(profile, "imgAvatar_Clicked");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the avatar choice dialog is used for the gallery here, and item 0 for the
        // camera in the next test.
        shadowOf(choice).clickOnItem(1);
        galleryReturnsAPhoto(profile, "photo");
        // The upload button becoming visible marks that the picked photo was taken up by the
        // screen.
        waitFor("the upload button", () -> profile.findViewById(R.id.btnUploadAvatar).getVisibility() == View.VISIBLE);
        tap(profile, "btnUploadAvatar_Clicked");
        waitFor("the avatar at the server", () -> serverDriver().has("avatar"));
        String avatar = serverDriver().get("avatar").getAsString();
        // The stored avatar must equal the value that the server recorded.
        waitFor("the avatar stored", () -> avatar.equals(driver().getAvatar()));
    }

    @Test
    public void avatarTakenWithTheCameraWhileTheScreenIsRebuiltIsStillPicked() throws IOException {
        shadowOf(App.getAppContext()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileScreenActivity profile = openProfile(signIn());
        tap(profile, "imgAvatar_Clicked");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The camera intent is captured before the screen is recreated, and its result is
        // delivered to the new instance, so the pending photo must survive the recreation.
        Intent camera = cameraOpenedBy(profile);
        ProfileScreenActivity rebuilt = recreate(profile);
        cameraTakesAPhoto(rebuilt, camera);
        waitFor("the upload button", () -> rebuilt.findViewById(R.id.btnUploadAvatar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void driverSignatureIsUploaded() throws IOException {
        ProfileScreenActivity profile = openProfile(signIn());
        tap(profile, "etSignature_Clicked");
        SignatureActivity signature = next(profile, SignatureActivity.class);
        signAndSave(signature);
        // The saved signature is read back from tmp/temp-signature.jpg in the files directory and
        // must fit within 400 by 400 pixels.
        java.awt.image.BufferedImage saved = javax.imageio.ImageIO.read(new java.io.File(signature.getFilesDir(), "tmp/temp-signature.jpg"));
        assertTrue("the saved signature fits in 400 px: " + saved.getWidth() + "x" + saved.getHeight(),
                saved.getWidth() <= 400 && saved.getHeight() <= 400);
        waitFor("the signature at the server", () -> serverDriver().has("signature"));
        String stored = serverDriver().get("signature").getAsString();
        waitFor("the signature stored", () -> stored.equals(driver().getSignature()));
    }

    @Test
    public void sessionServiceStartedWithTheDriverScreenInFrontEntersTheForegroundThenLeavesIt() {
        signIn();
        AppSessionService service = org.robolectric.Robolectric.buildService(AppSessionService.class).create().get();
        // Creating the service while the driver screen is in front must enter the foreground with
        // the session notification id and then have left the foreground again.
        assertEquals(KnownNotifications.ID_APP_SESSION_SERVICE, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // onDestroy is called by hand because buildService only ran create.
        service.onDestroy();
    }

    @Test
    public void logoutReturnsToLoginAndClosesTheSessionAndItsService() {
        MasterActivity master = signIn();
        // Sign-in must have started AppSessionService.
        Intent service = shadowOf(App.getAppContext()).getNextStartedService();
        assertEquals(AppSessionService.class.getName(), service.getComponent().getClassName());
        ProfileScreenActivity profile = openProfile(master);
        tap(profile, "btnLogout_Clicked");
        // This test confirms logout with the dialog's negative button.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor("signed out", () -> !driver().isApp_SignedIn());
        waitFor("the profile closed", profile::isFinishing);
        // Right after signing out the session still exists; the test expects it to be gone only
        // once the screens have led back to login.
        assertNotNull(AppSessionManager.currentSession());
        bringBack(master);
        waitFor("the main screen closed", master::isFinishing);
        // The splash from sign-in, brought back to the front, routes through LoginCompanyActivity
        // to LoginActivity.
        bringBack(mSignInSplash);
        LoginCompanyActivity company = next(mSignInSplash, LoginCompanyActivity.class);
        next(company, LoginActivity.class);
        assertNull(AppSessionManager.currentSession());
        // The session service must be stopped, and the earlier Login call must still be among the
        // recorded calls.
        Intent stopped = shadowOf(App.getAppContext()).getNextStoppedService();
        assertEquals(AppSessionService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(sent("Login").size() >= 1);
    }
}
