/*
 * Continuation chained after one trip sync task of BaseSyncTripManager; it reads and writes the
 * manager's lock, running flag, trip id list and handler directly, so it must stay in the same
 * package.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import bolts.Continuation;
import bolts.Task;

class SyncTripContinuation implements Continuation {

    final BaseSyncTripManager manager;

    SyncTripContinuation(BaseSyncTripManager manager) {
        this.manager = manager;
    }

    @Override
    public Object then(Task task) throws Exception {
        // On failure stop the run and retry later, otherwise drop the synced trip and continue
        if (task.isFaulted() || task.isCancelled()) {
            synchronized (manager.mLocker) {
                manager.mIsSyncRunning = false;
            }

            manager.mHandler.sendEmptyMessageDelayed(BaseSyncTripManager.MSG_RETRY, 3000L);
            return null;
        }

        synchronized (manager.mLocker) {
            // Assumes the trip just synced is still first in mTripIds; an empty list here would
            // throw.
            manager.mTripIds.remove(0);
        }

        manager.syncNext();
        return null;
    }
}
