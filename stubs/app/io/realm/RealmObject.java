// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

/**
 * Base of the models. A managed object belongs to the thread that fetched it and holds the values
 * of the version that thread sees. Its state is transient, as Gson builds some models.
 */
public abstract class RealmObject implements RealmModel {
    transient boolean mManaged;
    transient boolean mDeleted;
    /** The row this object was loaded from, or last wrote into the open transaction. */
    transient Object[] mBase;
    transient Store.Local mOwner;

    public final boolean isValid() {
        return !mDeleted;
    }

    public final boolean isManaged() {
        return mManaged;
    }

    public final boolean isLoaded() {
        return true;
    }

    public final boolean load() {
        return true;
    }

    public final void deleteFromRealm() {
        mOwner.delete(this);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        mOwner.register(this, listener, () -> listener.onChange((E) this, null), () -> Store.state(this));
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        mOwner.register(this, listener, () -> listener.onChange((E) this), () -> Store.state(this));
    }

    public final void removeAllChangeListeners() {
        if (mOwner != null) mOwner.unregister(this, null);
    }
}
