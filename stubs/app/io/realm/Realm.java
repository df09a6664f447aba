// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * A handle on the store for the thread that opens it. A thread with a Looper moves to a newer
 * version at its own commit and when another thread's commit notice runs on its Looper; a thread
 * without one moves when it opens a Realm, begins a transaction or refreshes.
 */
public class Realm implements Closeable {
    private static RealmConfiguration sDefaultConfiguration;
    private final Store.Local mState = Store.local();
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
        Realm realm = new Realm();
        if (realm.mState.handler == null && realm.mState.pending == null) realm.mState.advance(false);
        return realm;
    }

    Store.Local state() {
        return mState;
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
        mState.begin();
        mInTransaction = true;
    }

    public void commitTransaction() {
        if (!mInTransaction) throw new IllegalStateException("Not in a write transaction");
        mState.commit();
        mInTransaction = false;
        mState.afterCommit();
    }

    public void cancelTransaction() {
        if (!mInTransaction) throw new IllegalStateException("Not in a write transaction");
        mInTransaction = false;
        mState.rollback();
    }

    public boolean isInTransaction() {
        return mInTransaction;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void refresh() {
        if (mState.pending == null) mState.advance(mState.handler != null);
    }

    @Override
    public void close() {
        if (mInTransaction) cancelTransaction();
        mClosed = true;
    }

    public <E extends RealmModel> E createObject(Class<E> type, Object primaryKeyValue) {
        return mState.create(type, primaryKeyValue);
    }

    public void insert(RealmModel object) {
        mState.upsert(object, true, new IdentityHashMap<>());
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) insert(object);
    }

    public void insertOrUpdate(RealmModel object) {
        mState.upsert(object, false, new IdentityHashMap<>());
    }

    /** A detached deep copy, cycles kept. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        return Store.detach(object, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmModel> type) {
        mState.writable(type).clear();
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
