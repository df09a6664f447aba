// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Live results: the query runs again after each commit; iterators walk a snapshot. */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm mRealm;
    private final RealmQuery<E> mQuery;
    private List<E> mRows;
    private long mVersion = -1;

    RealmResults(Realm realm, RealmQuery<E> query) {
        mRealm = realm;
        mQuery = query;
    }

    private synchronized List<E> rows() {
        long version = Store.version;
        if (mRows == null || version != mVersion) {
            mVersion = version;
            mRows = mQuery.evaluate();
        }
        return mRows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean load() {
        return true;
    }

    @Override
    public boolean isValid() {
        return !mRealm.isClosed();
    }

    public E first(E defaultValue) {
        List<E> rows = rows();
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> rows = new ArrayList<>(rows());
        for (E row : rows) Store.delete((RealmObject) row);
        return !rows.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        Store.register(this, listener, () -> listener.onChange(this, null), () -> Store.snapshot(rows()));
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Store.register(this, listener, () -> listener.onChange(this), () -> Store.snapshot(rows()));
    }

    public void removeChangeListener(Object listener) {
        Store.unregister(this, listener);
    }

    public void removeAllChangeListeners() {
        Store.unregister(this, null);
    }
}
