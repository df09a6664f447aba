// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

/** The store is made in memory at the current schema, so a migration never has a schema to change. */
public class DynamicRealm {
    private final RealmSchema mSchema = new RealmSchema();

    public RealmSchema getSchema() {
        return mSchema;
    }
}
