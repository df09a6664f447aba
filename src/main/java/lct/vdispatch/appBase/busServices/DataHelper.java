/*
 * Static Realm helpers for driver and trip data. They soft-delete a driver's scheduled trips and
 * build the query for a driver's active trips. They look up a driver by id or through the current
 * session, and read the currency symbol. markAsLogout marks a driver signed out and closes their
 * session once that write succeeds.
 */
package lct.vdispatch.appBase.busServices;

import androidx.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.Utils;

public class DataHelper {

    /**
     * Opens its own Realm and runs one transaction; failures are printed and swallowed, and the
     * Realm is closed in every case.
     */
    public static void markScheduleTripsDeleted(final long driverId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<ScheduledTrip> scheduledTrips = realm.where(ScheduledTrip.class)
                            .equalTo("app_Driver.id", driverId)
                            .findAll();

                    // Sets the deleted flag on each matching trip instead of removing the rows.
                    for(ScheduledTrip sch: scheduledTrips) {
                        sch.setDeleted(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { realm.close(); } catch (Throwable e) { }
        }
    }

    /**
     * Returns an unexecuted query, so callers can add filters or sorting; the caller's Realm must
     * stay open while results are used. It excludes trips with a pending assignment confirm,
     * cancelled, closed, negatively left, Not_Found_Passenger or deleted.
     */
    public static RealmQuery<Trip> queryActiveTrips(Realm realm, long driverId) {
        return realm.where(Trip.class)
                .notEqualTo("app_TryingConfirmAssign", true)
                .equalTo("app_Driver.id", driverId)
                .notEqualTo("app_Cancelled", true)
                .isNull("app_ClosedAllAt")
                .isNull("app_NegativeLeaveAt")
                .notEqualTo("status", TripStatus.Not_Found_Passenger)
                .isNull("deletedAt");
    }

    /**
     * The result stays tied to the given Realm; any exception is turned into null.
     */
    @Nullable
    public static DriverDetails tryGetDriver(Realm realm, long driverId) {
        try {
            return realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
        } catch (Throwable ignore) {
            return null;
        }
    }

    @Nullable
    public static DriverDetails tryGetCurrentDriver(Realm realm) {
        // Returns null when no session is open, even if the driver record exists.
        AppSessionManager.DriverSession driverSession = AppSessionManager.currentSession();
        return driverSession != null
            ? DataHelper.tryGetDriver(realm, driverSession.getDriverId())
            : null;
    }

    @Nullable
    public static DriverDetails tryGetCurrentDriver() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            DriverDetails driverDetails = DataHelper.tryGetCurrentDriver(realm);
            // copyFromRealm detaches the object, so it stays usable after the Realm is closed
            // below.
            return driverDetails != null ? realm.copyFromRealm(driverDetails) : null;
        } finally {
            Utils.closeQuietly(realm);
        }
    }

    public static String getCurrencySymbol() {
        DriverDetails currentDriver = DataHelper.tryGetCurrentDriver();
        // Falls back to "$" when no session is open or the driver is not found.
        return currentDriver != null ? currentDriver.getCurrencySymbol() : "$";
    }

    public static void markAsLogout(final long driverId) {
        // The write is queued on DataManager. The session is closed in onSuccess only after the
        // write succeeded, and closeSession ignores the call if another driver is current.
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
                if (driverDetails != null) {
                    driverDetails.setApp_SignedIn(false);
                    driverDetails.setApp_CanReSign(false);
                }
                return null;
            }

            @Override
            public void onSuccess(Realm realm, Void param) {
                super.onSuccess(realm, param);
                AppSessionManager.closeSession(driverId, true);
            }
        });
    }

}
