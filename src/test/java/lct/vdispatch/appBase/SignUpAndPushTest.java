/*
 * Covers driver sign-up and push delivery. The sign-up tests reach the form through the splash,
 * company-code and login screens, fill it in, and attach photos through the chooser dialog, using
 * either the gallery or the camera. They then check what reaches the test dispatcher, or what
 * lands in the form's private photo field. The push test hands a JA message straight to the FCM
 * service and expects it to become an assigned trip, the same way a hub message does. It also
 * checks that the earlier login carried no device token and that no FCM token is stored, even
 * after an explicit registration request.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.Date;

import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.cloudMessaging.MyFcmService;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.activities.loginCompany.LoginCompanyActivity;
import lct.vdispatch.appBase.ui.activities.signUp.SignUpActivity;
import lct.vdispatch.appBase.ui.activities.splash.SplashActivity;

public class SignUpAndPushTest extends AppTestBase {
    /**
     * Opens the chooser for one photo slot, picks its second entry (index 1), and has the gallery
     * return a photo named name.
     */
    private static void pickPhoto(SignUpActivity form, String handler, String name) throws IOException {
        tap(form, handler);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        galleryReturnsAPhoto(form, name);
    }

    /** Company code, then Sign up on the driver-code screen, with the photo permissions granted. */
    private SignUpActivity openSignUpForm() {
        // The permissions are granted on the application context before the first activity starts,
        // so every screen in the flow sees them.
        shadowOf(App.getAppContext()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The splash screen's next activity must be the company-code screen.
        LoginCompanyActivity company = next(start(SplashActivity.class, null), LoginCompanyActivity.class);
        type(company, R.id.etCode, COMPANY_CODE);
        tap(company, "btnSignIn_Clicked");
        // The next screen after the company sign-in is awaited, while the sign-up screen is
        // expected to be the login screen's immediate next activity.
        LoginActivity login = waitForNext(company, LoginActivity.class);
        tap(login, "btnSignUp_Clicked");
        return next(login, SignUpActivity.class);
    }

    @Test
    public void signUpFormUploadsItsFourPhotosAndSubmits() throws IOException {
        SignUpActivity form = openSignUpForm();
        // This is today's date in the default locale's medium style, the form both expiry fields
        // are typed in.
        String date = DateFormat.getDateInstance().format(new Date());
        int[] fields = {R.id.etFirstName, R.id.etLastName, R.id.etHomePhone, R.id.etCellPhone, R.id.etAddress, R.id.etCity,
                R.id.etState, R.id.etZip, R.id.etCarMake, R.id.etCarModel, R.id.etCarColor, R.id.etCarYear, R.id.etCarPlate,
                R.id.etCarVIN, R.id.etInsCompany, R.id.etPoliza};
        // Each field gets x followed by its id modulo 97, so each value is filled in; the first
        // name is then overwritten with a known value for the final check.
        for (int id : fields) type(form, id, "x" + id % 97);
        type(form, R.id.etFirstName, "Carla");
        type(form, R.id.etRegExpDate, date);
        type(form, R.id.etInsExpDate, date);
        pickPhoto(form, "openImagePickerForTlcLic", "tlc");
        pickPhoto(form, "openImagePickerForInsurance", "insurance");
        pickPhoto(form, "openImagePickerForStateLic", "state");
        pickPhoto(form, "openImagePickerForRegistration", "registration");
        tap(form, "btnSignUp_Clicked");
        waitFor("the application at the server", () -> dispatcher("GET", "signups", null).getAsJsonArray().size() > 0);
        JsonArray all = dispatcher("GET", "signups", null).getAsJsonArray();
        // The newest application is the last element, so earlier sign-ups on the same server stay
        // out of the check.
        JsonObject application = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("Carla", application.get("firstName").getAsString());
        // Only the first character of each stored path is compared; the field name is passed as
        // the failure message to show which photo failed.
        for (String photo : new String[]{"tlcLicImagePath", "insuranceimagePath", "stateLicImagePath", "registrationImagePath"}) {
            assertEquals(photo, 'F', application.get(photo).getAsString().charAt(0));
        }
    }

    @Test
    public void licencePhotoTakenWithTheCameraWhileTheFormIsRebuiltFillsItsSlot() throws Exception {
        SignUpActivity form = openSignUpForm();
        tap(form, "openImagePickerForTlcLic");
        // Index 0 picks the camera. Its intent is captured before the form is recreated, and the
        // photo is delivered to the rebuilt instance, so the pending target must survive the saved
        // state.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = cameraOpenedBy(form);
        SignUpActivity rebuilt = recreate(form);
        cameraTakesAPhoto(rebuilt, camera);
        // mTlcLicFile is private, so reflection reads it; an IllegalAccessException is rethrown as
        // an assertion failure, because the lambda cannot throw checked exceptions.
        java.lang.reflect.Field slot = SignUpActivity.class.getDeclaredField("mTlcLicFile");
        slot.setAccessible(true);
        waitFor("the photo in its slot", () -> {
            try {
                return slot.get(rebuilt) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pushedAssignmentIsProcessedLikeTheHubsAndNoTokenIsAskedWithoutPlayServices() {
        signIn();
        // The message addresses this driver by both id and unit number.
        JsonObject toMobile = new JsonObject();
        toMobile.addProperty("id", DRIVER_NO);
        toMobile.addProperty("unit_number", DRIVER_NO);
        JsonObject message = new JsonObject();
        message.addProperty("id", "PUSH-1");
        message.addProperty("type", "JA");
        message.addProperty("sent_at", OffsetDateTime.now().toString());
        message.addProperty("expired_at", OffsetDateTime.now().plusMinutes(10).toString());
        message.add("to_mobile", toMobile);
        message.add("job", job("J-P1", "3 Pine St", 40.709, -74.004));
        // setupService creates the service and runs its onCreate; onMessageReceived is then called
        // directly, without any Firebase delivery.
        MyFcmService service = Robolectric.setupService(MyFcmService.class);
        // The data carries T set to J3 and the whole JA message as JSON text in D.
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.example")
                .addData("T", "J3").addData("D", message.toString()).build());
        waitFor("the pushed trip", () -> trip("J-P1") != null && trip("J-P1").getStatus() == 4);
        Trip trip = trip("J-P1");
        assertEquals(DRIVER_NO, trip.getApp_Driver().getUnitNumber());
        // The Login call made during sign-in must not include PNDeviceToken, because no token was
        // obtained.
        assertFalse(argsOfLast("Login").get(0).getAsJsonObject().has("PNDeviceToken"));
        assertNull(App.getAppContext().getSharedPreferences("FcmHelper", Context.MODE_PRIVATE).getString("token", null));
        // Even an explicit registration request must leave the token unset.
        CloudMessagingHelper.getInstance().registerPushNotification(App.getAppContext());
        assertNull(App.getAppContext().getSharedPreferences("FcmHelper", Context.MODE_PRIVATE).getString("token", null));
    }
}
