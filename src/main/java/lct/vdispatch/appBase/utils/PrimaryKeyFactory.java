/*
 * Hands out increasing long primary keys for Realm model classes from one shared instance. Each
 * class is registered with the name of its key field through manage or manageAll, which creates a
 * counter for that class; nextKey looks the counter up under the outer lock and then advances it
 * atomically. A counter is seeded lazily, on its first nextKey call or through forceInitialize,
 * from the largest stored key plus one, or from 1 when the class has no rows. Once seeded, a
 * counter lives only in memory and is not read from Realm again.
 */
package lct.vdispatch.appBase.utils;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Primary key factory that supports multiple Realm classes. Each ClassKeyFactory
 * initializes on first use (unless forceInitialize is called).
 */
public class PrimaryKeyFactory {

    /**
     * Seed used when a class has no stored rows, so the first key handed out is 1.
     */
    private static final long KEY_INITIALIZE_VALUE = 1;

    private static final PrimaryKeyFactory sInstance = new PrimaryKeyFactory();

    /**
     * Registered classes mapped to their counters; every read and write of this map goes through
     * mLocker.
     */
    private final Map<Class<? extends RealmModel>, ClassKeyFactory> mFactories = new HashMap<>();
    private final Object mLocker = new Object();

    public static PrimaryKeyFactory getInstance() {
        return sInstance;
    }

    private PrimaryKeyFactory() {
        // do nothing
    }

    /**
     * Key factory manage Realm class.
     *
     * @param objectClass     Realm class
     * @param primaryKeyField Name of primary key field in Realm class
     */
    public PrimaryKeyFactory manage(Class<? extends RealmModel> objectClass, String primaryKeyField) {
        synchronized (mLocker) {
            // Registering the same class a second time throws, so a class's key field name cannot
            // be replaced once it is set.
            if (!mFactories.containsKey(objectClass))
                mFactories.put(objectClass, new ClassKeyFactory(objectClass, primaryKeyField));
            else
                throw new IllegalStateException(objectClass.getName() + " is really managed!");
        }
        return this;
    }

    public PrimaryKeyFactory manageAll(HashMap<Class<? extends RealmModel>, String> keyFactoryData) {
        // manage takes the same lock again, and Java monitors are reentrant, so this nesting does
        // not block. If one entry is already managed, its exception stops the loop, and entries
        // registered before it stay registered.
        synchronized (mLocker) {
            for (Map.Entry<Class<? extends RealmModel>, String> data : keyFactoryData.entrySet()) {
                manage(data.getKey(), data.getValue());
            }
        }
        return this;
    }

    /**
     * Get next key available of a Realm class
     *
     * @param objectClass Realm class
     * @return next key of RealmClass
     */
    public long nextKey(Class<? extends RealmObject> objectClass) {
        ClassKeyFactory factory;
        synchronized (mLocker) {
            // Only the lookup is locked; the increment runs outside the lock because the counter
            // itself is atomic.
            factory = mFactories.get(objectClass);
        }
        return factory.nextKey();
    }

    /**
     * Initializes all managed key factories now instead of on first use
     */
    public void forceInitialize() {
        synchronized (mLocker) {
            for (ClassKeyFactory factory : mFactories.values()) {
                factory.initialize();
            }
        }
    }

    /**
     * Seeds every counter from the caller's Realm instead of opening the default one, and does not
     * close that Realm.
     */
    public void forceInitialize(Realm realm) {
        synchronized (mLocker) {
            for (ClassKeyFactory factory : mFactories.values()) {
                factory.initialize(realm);
            }
        }
    }

    /**
     * Counter for one class: it keeps the class and its key field name, and creates its AtomicLong
     * once, on first initialization.
     */
    private static class ClassKeyFactory {
        private final Class<? extends RealmModel> mClass;
        private final String mPrimaryKeyName;

        private AtomicLong mNextKeyValue;
        private final Object mLocker;

        ClassKeyFactory(Class<? extends RealmModel> c, String primaryKeyName) {
            mClass = c;
            mPrimaryKeyName = primaryKeyName;

            mLocker = new Object();
        }

        /**
         * The first call seeds the counter. getAndIncrement returns the current value and then
         * advances it, so after seeding from a stored maximum of 41 the calls return 42, 43 and so
         * on.
         */
        long nextKey() {
            if (mNextKeyValue == null) {
                initialize();
            }
            return mNextKeyValue.getAndIncrement();
        }

        void initialize() {
            if (mNextKeyValue != null)
                return;
            // Opens the default Realm only for the max query, and the finally block closes it even
            // when the query throws.
            Realm realm = Realm.getDefaultInstance();
            try {
                initialize(realm);
            } finally {
                Utils.closeQuietly(realm);
            }
        }

        void initialize(Realm realm) {
            // Unlocked fast path for a counter that is already seeded; the second check inside the
            // lock stops two threads from both seeding it.
            if (mNextKeyValue != null)
                return;
            synchronized (mLocker) {
                // double check
                if (mNextKeyValue != null)
                    return;
                // max returns null when the class has no rows, which selects the seed of 1 below.
                final Number lastKeyValue = realm.where(mClass).max(mPrimaryKeyName);
                if (lastKeyValue != null) {
                    mNextKeyValue = new AtomicLong(lastKeyValue.longValue() + 1);
                } else {
                    mNextKeyValue = new AtomicLong(KEY_INITIALIZE_VALUE);
                }
            }
        }
    }
}
