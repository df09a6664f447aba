/*
 * Sets up the app's Realm database once and then sends database work through one shared executor.
 * init must run before the other methods: it registers a default configuration at schema version
 * 16, whose migration adds fields step by step, and then purges expired messages and scheduled
 * trips that are both accepted and deleted. queue and queueTransaction each open a default Realm
 * on the executor's worker, run the caller's code and close that Realm, so callers never keep the
 * instance. executeTransaction wraps a DbTransaction in begin and commit or cancel, and reports
 * the outcome through its onSuccess and onError callbacks.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.os.AsyncTask;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.concurrent.Executor;

import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.MessageObjectDto;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;
import lct.vdispatch.appBase.utils.SerialExecutor;
import lct.vdispatch.appBase.utils.Utils;

import org.joda.time.DateTime;

public class DataManager {
    /**
     * Set only after a non-null context arrives, so a call with null leaves init able to run on a
     * later call.
     */
    private static boolean _initialized;

    public static void init(Context context) {
        if (_initialized) {
            return;
        }
        if (context == null) {
            return;
        }
        _initialized = true;
        // The application context is passed so Realm setup is not tied to the lifetime of the
        // calling activity or service.
        Realm.init(context.getApplicationContext());

        RealmMigration migration = new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                // Each step below upgrades from one version and bumps oldVersion, so the checks
                // fall through in order. For example, a store at version 13 runs the 13, 14 and 15
                // steps and ends at 16. Each step skips a class that is missing from the schema.
                RealmSchema schema = realm.getSchema();

                if (oldVersion == 2) {
                    RealmObjectSchema objectSchema = schema.get("Trip");
                    if (objectSchema != null)
                        objectSchema.addField("isSigned", boolean.class, FieldAttribute.REQUIRED);
                    oldVersion++;
                }

                if (oldVersion == 3) {
                    RealmObjectSchema objectSchema = schema.get("DriverDetails");
                    if (objectSchema != null)
                        objectSchema.addField("centerAddress", String.class);
                    oldVersion++;
                }

                if (oldVersion == 4) {
                    RealmObjectSchema trip = schema.get("Trip");
                    if (trip != null) {
                        trip.addField("checkNearPickupMin", Double.class);
                        trip.addField("checkNearDropOffMin", Double.class);
                    }

                    RealmObjectSchema scheduledTrip = schema.get("ScheduledTrip");
                    if (scheduledTrip != null)
                        scheduledTrip.addField("confirmWillAccept", Boolean.class);

                    RealmObjectSchema driverDetails = schema.get("DriverDetails");
                    if (driverDetails != null)
                        driverDetails.addField("showConfirmWillAcceptVns", boolean.class, FieldAttribute.REQUIRED);

                    oldVersion++;
                }

                if (oldVersion == 5) {
                    RealmObjectSchema scheduledTrip = schema.get("ScheduledTrip");
                    if (scheduledTrip != null) {
                        scheduledTrip.addField("fromLat", Double.class);
                        scheduledTrip.addField("fromLon", Double.class);
                        scheduledTrip.addField("toLat", Double.class);
                        scheduledTrip.addField("toLon", Double.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 6) {
                    RealmObjectSchema scheduledTrip = schema.get("ScheduledTrip");
                    if (scheduledTrip != null) {
                        scheduledTrip.addField("allowGoMinutes", Integer.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 7) {
                    RealmObjectSchema driverDetails = schema.get("DriverDetails");
                    if (driverDetails != null) {
                        driverDetails.addField("baseFeeType", String.class);
                        driverDetails.addField("amount", Double.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 8) {
                    RealmObjectSchema driverDetails = schema.get("DriverDetails");
                    if (driverDetails != null) {
                        driverDetails.addField("route0", String.class);
                        driverDetails.addField("route1", String.class);
                        driverDetails.addField("route2", String.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 9) {
                    RealmObjectSchema driverDetails = schema.get("DriverDetails");
                    if (driverDetails != null) {
                        driverDetails.addField("isMustCompleteTripsBeforeLogout", Boolean.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 10) {
                    RealmObjectSchema driverDetails = schema.get("DriverDetails");
                    if (driverDetails != null) {
                        driverDetails.addField("route10", Boolean.class);
                        driverDetails.addField("route11", Integer.class);
                        driverDetails.addField("allowNoShow", Boolean.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 11) {
                    RealmObjectSchema objectSchema = schema.get("Trip");
                    if (objectSchema != null) {
                        objectSchema.addField("app_TryingConfirmAssignReason", String.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 12) {
                    RealmObjectSchema objectSchema = schema.get("Trip");
                    if (objectSchema != null) {
                        objectSchema.addField("app_MinutesToPickupCalculatedBy", String.class);
                        objectSchema.addField("app_MinutesToDropOffCalculatedBy", String.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 13) {
                    RealmObjectSchema objectSchema = schema.get("DriverDetails");
                    if (objectSchema != null) {
                        objectSchema.addField("initialTab", String.class);
                    }

                    oldVersion++;
                }

                if (oldVersion == 14) {
                    RealmObjectSchema objectSchema = schema.get("DriverDetails");
                    if (objectSchema != null) {
                        objectSchema.addField("allowCalculatePrice", Boolean.class);
                    }

                    oldVersion++;
                }

                // The last step does not bump oldVersion because no step follows it. Adding a step
                // means adding that increment here and raising schemaVersion below.
                if (oldVersion == 15) {
                    RealmObjectSchema objectSchema = schema.get("DriverDetails");
                    if (objectSchema != null) {
                        objectSchema.addField("workAmt", Double.class);
                    }
                }
            }
        };

        // schemaVersion must be one past the last migration step (15 then 16); Realm calls migrate
        // with the stored version when it is lower.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(16)
                .migration(migration)
                .build());

        // Registers DriverDetails with PrimaryKeyFactory on its "id" field before any queued write
        // can run.
        PrimaryKeyFactory.getInstance().manage(DriverDetails.class, "id");

        // Cleanup runs synchronously on the calling thread in one transaction, and the instance is
        // closed right after because Realm instances are per thread and reference counted.
        Realm defaultRealm = Realm.getDefaultInstance();
        defaultRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Only messages that have already expired are deleted.
                long nowTimestamp = DateTimeHelper.toMillisUtc(DateTime.now());
                realm.where(MessageObjectDto.class).lessThan("expireAt", nowTimestamp).findAll().deleteAllFromRealm();
                // A scheduled trip is removed only when both accepted and deleted are true; a row
                // with just one flag set is kept.
                realm.where(ScheduledTrip.class).equalTo("accepted", true).equalTo("deleted", true).findAll().deleteAllFromRealm();
            }
        });
        defaultRealm.close();
    }

    /**
     * Every unit of work queued by queue and queueTransaction goes through this one executor,
     * which is backed by AsyncTask's thread pool.
     */
    public static final Executor WRITE_SERIAL_EXECUTOR = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    public interface DbFunction {
        void execute(Realm realm);
    }

    /**
     * func gets a fresh default Realm on the worker thread and must not keep it, because it is
     * closed in finally even if func throws. No transaction is opened, so func must start its own
     * if it writes.
     */
    public static void queue(final DbFunction func) {
        WRITE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    func.execute(realm);
                }
                finally {
                    realm.close();
                }
            }
        });
    }

    public interface DbTransaction<T> {
        T execute(Realm realm) throws Throwable;

        void onSuccess(Realm realm, T data);
        void onError(Realm realm, T data, Throwable throwable);
    }

    /**
     * Empty callbacks let a caller override only execute, as RouteDistanceCacheHelper does.
     */
    public static abstract class SimpleDbTransaction<T> implements DbTransaction<T> {
        @Override
        public void onSuccess(Realm realm, T data) {

        }

        @Override
        public void onError(Realm realm, T data, Throwable throwable) {

        }
    }

    /**
     * Like queue, but runs the work through executeTransaction and closes the Realm with
     * Utils.closeQuietly.
     */
    public static <T> void queueTransaction(final DbTransaction<T> transaction) {
        WRITE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getDefaultInstance();
                try {
                    executeTransaction(realm, transaction);
                }
                finally {
                    Utils.closeQuietly(realm);
                }
            }
        });
    }

    /**
     * Steps run as begin, execute, commit if execute left the transaction open, then onSuccess. If
     * execute throws, the open transaction is cancelled and onError gets a null result. If
     * onSuccess throws, commitedSuccessfully is already true, so that exception is caught and
     * dropped without calling onError. Nothing is rethrown, so callers learn of failure only
     * through onError.
     */
    public static <T> void executeTransaction(Realm realm, DbTransaction<T> transaction) {
        T result = null;
        boolean commitedSuccessfully = false;
        try {
            realm.beginTransaction();
            result = transaction.execute(realm);
            // execute may commit or cancel the transaction itself, and this check keeps
            // commitTransaction from throwing when none is open.
            if (realm.isInTransaction())
                realm.commitTransaction();
            commitedSuccessfully = true;

            transaction.onSuccess(realm, result);
        } catch (Throwable e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            if (!commitedSuccessfully) {
                transaction.onError(realm, result, e);
            }
        }
    }

}
