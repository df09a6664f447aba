/*
 * Keeps recent route distances in an in-memory LRU cache of 200 entries, keyed by strings that
 * callers build. initialize queues the removal of stored Cache rows whose key starts with "rds_".
 * Null and Math results are never stored.
 */
package lct.vdispatch.appBase.busServices;

import android.util.LruCache;

import io.realm.Realm;

import lct.vdispatch.appBase.dtos.Cache;

class RouteDistanceCacheHelper {

    private static LruCache<String, RouteDistance> sCache = new LruCache<>(200);

    static void initialize() {
        // delete old
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                realm.where(Cache.class).beginsWith("key", "rds_").findAll().deleteAllFromRealm();
                return null;
            }
        });
    }

    static RouteDistance tryGet(String key) {
        try {
            // Android's LruCache throws on a null key, and catching it turns that case into a
            // miss.
            return sCache.get(key);
        } catch (Throwable t) {
            return null;
        }
    }

    static void trySave(String key, RouteDistance data) {
        if(data == null || data.isMath())
            return;

        try {
            // Failures to store are ignored, so saving never affects the caller.
            sCache.put(key, data);
        }catch (Throwable t){
        }
    }
}
