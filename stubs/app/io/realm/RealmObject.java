// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import java.util.Collections;

/** Base of the models. Its state is transient, as Gson builds some models. */
public abstract class RealmObject implements RealmModel {
    transient boolean mManaged;
    transient boolean mDeleted;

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
        Store.delete(this);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        Store.register(this, listener, () -> listener.onChange((E) this, null),
                () -> Store.snapshot(Collections.singletonList(this)));
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Store.register(this, listener, () -> listener.onChange((E) this),
                () -> Store.snapshot(Collections.singletonList(this)));
    }

    public final void removeAllChangeListeners() {
        Store.unregister(this, null);
    }
}
