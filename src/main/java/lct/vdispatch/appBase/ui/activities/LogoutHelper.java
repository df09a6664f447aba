/*
 * Logs a driver out in two stages. handleLogout checks the driver and any required trip
 * completion, then asks for confirmation. logoutImpl repeats those checks and queues a Realm
 * transaction that clears the signed-in and re-sign flags. Each stage opens its own default Realm
 * and closes it in finally. After the transaction succeeds, the listener runs on the main thread.
 */
package lct.vdispatch.appBase.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.Utils;

public class LogoutHelper {

    public interface LogoutListener {
        void didLogout();
    }

    public static void handleLogout(final Activity currentActivity, final long driverId, final LogoutListener listener) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            final DriverDetails driver = DataHelper.tryGetDriver(realm, driverId);

            // If no driver matches driverId, the method returns without a message or dialog.
            if (driver == null) {
                return;
            }

            // When isTrueOrNull accepts the driver's setting, any active trip blocks logout with a
            // short toast.
            if (BoolUtils.isTrueOrNull(driver.isMustCompleteTripsBeforeLogout())) {
                if (DataHelper.queryActiveTrips(realm, driver.getId()).count() > 0) {
                    DialogUtils.showToast(currentActivity, R.string.act_profile_logout_pending_jobs, Toast.LENGTH_SHORT);
                    return;
                }
            }

            // Only the OK text, on the negative button, has an action. Cancel, on the positive
            // button, just closes the dialog.
            new AlertDialog.Builder(currentActivity)
                    .setTitle(R.string.act_profile_alert_confirm_logout_title)
                    .setMessage(R.string.act_profile_alert_confirm_logout_message)
                    .setPositiveButton(android.R.string.cancel, null)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This method's Realm is closed in finally before the click happens,
                            // so logoutImpl opens its own Realm and finds the driver again by id.
                            logoutImpl(currentActivity, driverId, listener);
                        }
                    })
                    .show();

        } finally {
            Utils.closeQuietly(realm);
        }
    }

    /**
     * Repeats the driver and trip checks because trips may have changed while the dialog was open.
     */
    private static void logoutImpl(final Activity currentActivity, final long driverId, final LogoutListener listener) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            DriverDetails driver = DataHelper.tryGetDriver(realm, driverId);
            if (driver == null) {
                return;
            }

            if (BoolUtils.isTrueOrNull(driver.isMustCompleteTripsBeforeLogout())) {
                if (DataHelper.queryActiveTrips(realm, driver.getId()).count() > 0) {
                    DialogUtils.showToast(currentActivity, R.string.act_profile_logout_pending_jobs, Toast.LENGTH_SHORT);
                    return;
                }
            }
            // Copies the id into a final local so the transaction queries the driver from the
            // Realm it is given instead of using this managed object.
            final long driverID = driver.getId();
            DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                @Override
                public Void execute(Realm realm) throws Throwable {
                    DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", driverID).findFirst();
                    // A driver who is no longer stored is skipped without an error.
                    if (driver != null) {
                        driver.setApp_SignedIn(false);
                        driver.setApp_CanReSign(false);
                    }
                    return null;
                }

                @Override
                public void onSuccess(Realm realm, Void result) {
                    super.onSuccess(realm, result);
                    // Posting to the main looper makes the listener run on the UI thread,
                    // whichever thread onSuccess runs on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.didLogout();
                            }
                        }
                    });
                }

                @Override
                public void onError(Realm realm, Void result, Throwable e) {
                    // Uses the application context, since the activity may be gone by the time the
                    // queued transaction fails.
                    DialogUtils.showShortUnknownError(App.getAppContext(), e);
                }
            });
        } catch (Exception e) {
            DialogUtils.showShortUnknownError(currentActivity, e);
        } finally {
            Utils.closeQuietly(realm);
        }
    }
}
