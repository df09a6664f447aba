/*
 * Keeps a static map from a class to a holder that yields its instance, so callers can register
 * dependencies and look them up by type. A holder either returns a fixed instance, builds one on
 * the first request and caches it, or builds a new one on every request. Registering again for the
 * same class replaces its holder, and registering null removes it.
 */
package lct.vdispatch.appBase.utils;

import java.util.HashMap;

/**
 * Tiny Dependency Injection class
 */
public class TinyIoC {
    private static final HashMap<Class, Holder> sContainer = new HashMap<>();

    /**
     * Register singleton
     */
    public static <T> void registerSingleton(Class<T> clazz, T instance) {
        // A null instance unregisters the class instead of storing a holder that returns null.
        register(clazz, instance != null ? new SingletonHolder(instance) : null);
    }

    /**
     * Register a lazy singleton
     */
    public static <T> void registerSingleton(Class<T> clazz, TinyCreator<T> creator) {
        register(clazz, creator != null ? new LazySingletonHolder(creator) : null);
    }

    /**
     * Register a creator
     */
    public static <T> void register(Class<T> clazz, TinyCreator<T> creator) {
        register(clazz, creator != null ? (new CreatorHolder(creator)) : null);
    }

    /**
     * All public registrations end here, so singleton, lazy and per-call registrations share a
     * single slot per class.
     */
    private static void register(Class clazz, Holder holder) {
        if (holder == null) sContainer.remove(clazz);
        else sContainer.put(clazz, holder);
    }

    /**
     * Returns null for a class that is not registered. The cast is unchecked and relies on the
     * holder having been registered under the same type.
     */
    public static <T> T get(Class<T> clazz) {
        Holder holder = sContainer.get(clazz);
        return holder != null ? (T) holder.get() : null;
    }


    /////////////////////////////////////////////////////////////////
    interface Holder {
        Object get(); // lazy, cache/hold, plain...
    }

    /**
     * Calls the creator on every get, so each lookup receives a new object.
     */
    private static class CreatorHolder implements Holder {

        private final TinyCreator mCreator;

        CreatorHolder(TinyCreator creator) {
            mCreator = creator;
        }

        @Override
        public Object get() {
            return mCreator.create();
        }
    }

    /**
     * Calls the creator on the first get only. Both fields are volatile, so a thread that sees
     * mCreated as true also sees the stored object.
     */
    private static class LazySingletonHolder implements Holder {

        private volatile boolean mCreated;
        private volatile Object mThing;
        private final TinyCreator mCreator;

        LazySingletonHolder(TinyCreator creator) {
            mCreator = creator;
        }

        @Override
        public Object get() {
            // mCreated is set only once create has returned, so no caller gets the value before
            // it exists. If create throws, a later call tries again.
            if (!mCreated) {
                synchronized (this) {
                    if (!mCreated) {
                        mThing = mCreator.create();
                        mCreated = true;
                    }
                }
            }
            return mThing;
        }
    }

    /**
     * Returns the instance given at registration on every call.
     */
    private static class SingletonHolder implements Holder {

        private final Object mThing;

        SingletonHolder(Object thing) {
            mThing = thing;
        }

        @Override
        public Object get() {
            return mThing;
        }
    }
}
