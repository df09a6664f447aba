/*
 * Runnable that calls syncNext on the given BaseSyncTripManager, so that call can be posted or
 * scheduled.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

class SyncNextRunnable implements Runnable {
    final BaseSyncTripManager manager;

    SyncNextRunnable(BaseSyncTripManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.syncNext();
    }
}
