package lct.vdispatch.appBase.busServices.plexsuss;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import lct.vdispatch.appBase.dtos.DriverDetails;

/**
 * Holds one manager per driver id.
 */
public class JobAssignConfirmManagers {

    private static long sLastDriverId;
    private static final SparseArray<JobAssignConfirmManager> sManagers = new SparseArray<>();

    public static JobAssignConfirmManager get(@NonNull DriverDetails driver) {
        synchronized (sManagers) {
            sLastDriverId = driver.getId();
            // SparseArray keys are int, so the long driver id is narrowed by a cast.
            JobAssignConfirmManager manager = sManagers.get((int) driver.getId());

            if (manager == null) {
                manager = new JobAssignConfirmManager(driver);
                sManagers.put((int) driver.getId(), manager);
            }

            return manager;
        }
    }

    /**
     * Returns null if that driver's manager was removed.
     */
    public static JobAssignConfirmManager current() {
        synchronized (sManagers) {
            return sManagers.get((int) sLastDriverId);
        }
    }

    /**
     * The manager is closed before it is dropped. An unknown id does nothing.
     */
    public static void remove(final long driverId) {
        synchronized (sManagers) {
            final JobAssignConfirmManager manager = sManagers.get((int) driverId);
            if (manager != null) {
                manager.close();
            }

            sManagers.remove((int) driverId);
        }
    }
}
