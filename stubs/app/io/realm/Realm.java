// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.Collection;
import java.util.IdentityHashMap;

/** A handle on the one in-memory store: cheap to open on any thread, closed by its owner. */
public class Realm implements Closeable {
    private static RealmConfiguration sDefaultConfiguration;
    private boolean mClosed;
    private boolean mInTransaction;

    private Realm() {
    }

    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    /** Runs the transaction and commits it; on any throwable it cancels and rethrows. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void beginTransaction() {
        if (mInTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        Store.WRITE_LOCK.lock();
        mInTransaction = true;
    }

    public void commitTransaction() {
        endTransaction(true);
        Store.notifyListeners();
    }

    public void cancelTransaction() {
        endTransaction(false);
    }

    private void endTransaction(boolean commit) {
        if (!mInTransaction) throw new IllegalStateException("Not in a write transaction");
        if (commit) Store.commit();
        else Store.rollback();
        mInTransaction = false;
        Store.WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        return mInTransaction;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void refresh() {
    }

    @Override
    public void close() {
        if (mInTransaction) cancelTransaction();
        mClosed = true;
    }

    public <E extends RealmModel> E createObject(Class<E> type, Object primaryKeyValue) {
        if (Store.find(type, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = Store.newInstance(type);
        Store.set(object, Store.primaryKey(type), primaryKeyValue);
        Store.add((RealmObject) object);
        return object;
    }

    public void insert(RealmModel object) {
        Store.upsert(object, true, new IdentityHashMap<>());
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) insert(object);
    }

    public void insertOrUpdate(RealmModel object) {
        Store.upsert(object, false, new IdentityHashMap<>());
    }

    /** A detached deep copy, cycles kept. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return Store.detach(object, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmModel> type) {
        for (RealmModel object : Store.all(type)) Store.delete((RealmObject) object);
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
