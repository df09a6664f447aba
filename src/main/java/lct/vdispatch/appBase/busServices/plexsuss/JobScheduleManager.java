/*
 * Contract for loading a driver's scheduled trips by date, reading their count and load state, and
 * confirming or accepting a single trip.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import bolts.Task;

import org.joda.time.LocalDate;

public interface JobScheduleManager {

    void start();

    Task<Boolean> loadAsync(LocalDate date);

    int getJobSchedulesCount();

    boolean isLoaded();

    Task<Void> confirmWillAcceptAsync(String id, boolean accept);

    Task<Boolean> acceptAsync(String id, Double minutesToPickup);
}
