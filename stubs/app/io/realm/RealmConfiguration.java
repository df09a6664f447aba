// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

public class RealmConfiguration {
    private final long mSchemaVersion;
    private final RealmMigration mMigration;

    private RealmConfiguration(Builder builder) {
        mSchemaVersion = builder.mSchemaVersion;
        mMigration = builder.mMigration;
    }

    public long getSchemaVersion() {
        return mSchemaVersion;
    }

    public RealmMigration getMigration() {
        return mMigration;
    }

    public static class Builder {
        private long mSchemaVersion;
        private RealmMigration mMigration;

        public Builder schemaVersion(long schemaVersion) {
            mSchemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            mMigration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
