// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

public class RealmSchema {
    /** No older schema is ever stored, so no class is found. */
    public RealmObjectSchema get(String className) {
        return null;
    }
}
