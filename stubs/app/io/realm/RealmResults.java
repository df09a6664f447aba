// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Live results: the query runs again when its thread moves to a newer version; iterators walk a snapshot. */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm mRealm;
    private final RealmQuery<E> mQuery;
    private List<E> mRows;
    private long mStamp;

    RealmResults(Realm realm, RealmQuery<E> query) {
        mRealm = realm;
        mQuery = query;
    }

    private synchronized List<E> rows() {
        if (mRows == null || mStamp != mRealm.state().stamp) {
            mRows = mQuery.evaluate();
            mStamp = mRealm.state().stamp;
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
        for (E row : rows) mRealm.state().delete((RealmObject) row);
        return !rows.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        // This stub always passes a null change set, while Realm passes a set describing the
        // inserted, deleted and changed rows.
        mRealm.state().register(this, listener, () -> listener.onChange(this, null), this::state);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mRealm.state().register(this, listener, () -> listener.onChange(this), this::state);
    }

    private Object state() {
        List<Object> rows = new ArrayList<>();
        for (E row : rows()) rows.add(Store.state((RealmObject) row));
        return rows;
    }

    public void removeChangeListener(Object listener) {
        // In this stub a null listener removes every listener of these results, while Realm throws
        // on null.
        mRealm.state().unregister(this, listener);
    }

    public void removeAllChangeListeners() {
        mRealm.state().unregister(this, null);
    }
}
