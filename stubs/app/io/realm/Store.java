// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.realm.annotations.PrimaryKey;

/**
 * The process-wide store of committed versions. A version maps each class to its rows: primary
 * key to the row's values, in field order, with a link held as the linked row's key. A committed
 * version is never changed; a commit makes the next one. Each thread sees one version (its
 * {@link Local}) and hands out managed objects of its own that hold that version's values.
 * One writer at a time holds WRITE_LOCK.
 */
final class Store {
    static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static volatile Map<Class<?>, Map<Object, Object[]>> committed = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Set<Local> LOOPER_THREADS = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    private static final ThreadLocal<Local> LOCAL = ThreadLocal.withInitial(Local::new);

    private Store() {
    }

    static Local local() {
        return LOCAL.get();
    }

    /** What one thread sees: its version, the open transaction's changes, its objects and its listeners. */
    static final class Local {
        final Handler handler;
        Map<Class<?>, Map<Object, Object[]>> seen = committed;
        /** The open transaction's tables; a table is copied before its first change. */
        Map<Class<?>, Map<Object, Object[]>> pending;
        private final Set<Class<?>> copied = new HashSet<>();
        /** Moves whenever what this thread sees changes, so that its results read again. */
        long stamp;
        private final List<WeakReference<RealmObject>> objects = new ArrayList<>();
        private final List<Registration> registrations = new ArrayList<>();

        Local() {
            Looper looper = Looper.myLooper();
            handler = looper == null ? null : new Handler(looper);
            if (handler != null) LOOPER_THREADS.add(this);
        }

        Map<Class<?>, Map<Object, Object[]>> tables() {
            return pending != null ? pending : seen;
        }

        Map<Object, Object[]> table(Class<?> type) {
            Map<Object, Object[]> table = tables().get(type);
            return table == null ? Collections.emptyMap() : table;
        }

        Map<Object, Object[]> writable(Class<?> type) {
            if (pending == null) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
            stamp++;
            if (copied.add(type)) {
                Map<Object, Object[]> table = pending.get(type);
                pending.put(type, table == null ? new LinkedHashMap<>() : new LinkedHashMap<>(table));
            }
            return pending.get(type);
        }

        // ---- transactions

        void begin() {
            if (pending != null) throw new IllegalStateException("The Realm is already in a write transaction");
            WRITE_LOCK.lock();
            advance(false);
            pending = new HashMap<>(seen);
            copied.clear();
        }

        void commit() {
            flush();
            committed = pending;
            pending = null;
            WRITE_LOCK.unlock();
        }

        /** After a commit this thread moves at once; the other Looper threads get a change notice. */
        void afterCommit() {
            synchronized (LOOPER_THREADS) {
                for (Local other : LOOPER_THREADS) {
                    if (other != this) other.handler.post(other::notice);
                }
            }
            advance(true);
        }

        void rollback() {
            pending = null;
            WRITE_LOCK.unlock();
            stamp++;
            reload();
        }

        /** The change notice of another thread's commit, run in its turn on this thread's Looper. */
        private void notice() {
            if (pending == null) advance(true);
        }

        /** Moves to the last committed version: results read again, objects take its values, listeners run. */
        void advance(boolean listeners) {
            seen = committed;
            stamp++;
            reload();
            if (listeners) runListeners();
        }

        // ---- managed objects

        <E> E materialize(Class<E> type, Object key, Map<Object, RealmObject> made) {
            if (key == null) return null;
            Object[] record = table(type).get(key);
            if (record == null) return null;
            List<Object> id = Arrays.asList(type, key);
            RealmObject object = made.get(id);
            if (object == null) {
                object = (RealmObject) newInstance(type);
                made.put(id, object);
                load(object, record, made);
            }
            return type.cast(object);
        }

        /** The rows that pass the test; only these, and what they link to, follow this thread's moves. */
        List<RealmModel> rows(Class<?> type, Predicate<Object> test) {
            if (pending != null) flush();
            Map<Object, RealmObject> made = new HashMap<>();
            List<RealmModel> rows = new ArrayList<>();
            Set<RealmObject> tracked = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Object key : new ArrayList<>(table(type).keySet())) {
                RealmObject row = (RealmObject) materialize(type, key, made);
                if (!test.test(row)) continue;
                rows.add(row);
                track(row, tracked);
            }
            return rows;
        }

        private void track(RealmObject object, Set<RealmObject> tracked) {
            if (object == null || !tracked.add(object)) return;
            objects.add(new WeakReference<>(object));
            for (Field f : fields(object.getClass())) {
                Object value = get(object, f);
                if (value instanceof RealmObject) track((RealmObject) value, tracked);
            }
        }

        /** Sets an object's fields from a row; a link keeps its object while it points at the same row. */
        private void load(RealmObject object, Object[] record, Map<Object, RealmObject> made) {
            List<Field> fields = fields(object.getClass());
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                Object value = record[i];
                if (RealmModel.class.isAssignableFrom(f.getType())) {
                    Object linked = get(object, f);
                    boolean same = linked instanceof RealmObject && ((RealmObject) linked).mOwner == this
                            && !((RealmObject) linked).mDeleted && value != null && value.equals(keyOf(linked));
                    if (!same) value = materialize(f.getType(), value, made);
                    else value = linked;
                }
                set(object, f, value);
            }
            object.mBase = record;
            object.mOwner = this;
            object.mManaged = true;
            object.mDeleted = false;
        }

        private void reload() {
            objects.removeIf(ref -> ref.get() == null);
            Map<Object, RealmObject> made = new HashMap<>();
            for (WeakReference<RealmObject> ref : new ArrayList<>(objects)) {
                RealmObject object = ref.get();
                if (object == null || object.mDeleted) continue;
                Object[] record = table(object.getClass()).get(keyOf(object));
                if (record == null) object.mDeleted = true;
                else load(object, record, made);
            }
            // What the links now point at is new to this thread.
            for (RealmObject linked : made.values()) objects.add(new WeakReference<>(linked));
        }

        /** Writes into the open transaction what this thread's setters changed since each object was loaded. */
        private void flush() {
            for (WeakReference<RealmObject> ref : new ArrayList<>(objects)) {
                RealmObject object = ref.get();
                if (object == null || object.mDeleted) continue;
                Object[] now = record(object, new IdentityHashMap<>());
                if (Arrays.equals(now, object.mBase)) continue;
                Object key = keyOf(object);
                Object[] stored = table(object.getClass()).get(key);
                if (stored == null) continue;
                Object[] changed = stored.clone();
                for (int i = 0; i < now.length; i++) {
                    if (!Objects.equals(now[i], object.mBase[i])) changed[i] = now[i];
                }
                writable(object.getClass()).put(key, changed);
                object.mBase = now;
            }
        }

        /** An object's values as a row; an unmanaged linked object is stored first. */
        private Object[] record(Object object, Map<Object, Object> done) {
            List<Field> fields = fields(object.getClass());
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                Object value = get(object, fields.get(i));
                values[i] = value instanceof RealmModel ? upsert((RealmModel) value, false, done) : value;
            }
            return values;
        }

        /** Stores an unmanaged object, or updates the stored row of its key; links follow. Gives its key. */
        Object upsert(RealmModel object, boolean mustBeNew, Map<Object, Object> done) {
            Object key = keyOf(object);
            if (((RealmObject) object).mManaged || done.containsKey(object)) return key;
            done.put(object, key);
            if (mustBeNew && table(object.getClass()).containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            Object[] values = record(object, done);
            writable(object.getClass()).put(key, values);
            return key;
        }

        <E> E create(Class<E> type, Object key) {
            if (table(type).containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            E object = newInstance(type);
            set(object, primaryKey(type), key);
            writable(type).put(key, record(object, new IdentityHashMap<>()));
            E created = materialize(type, key, new HashMap<>());
            track((RealmObject) created, Collections.newSetFromMap(new IdentityHashMap<>()));
            return created;
        }

        void delete(RealmObject object) {
            writable(object.getClass()).remove(keyOf(object));
            object.mDeleted = true;
        }

        // ---- change listeners, run on this thread when what they watch has changed

        void register(Object target, Object listener, Runnable fire, Supplier<Object> state) {
            if (handler == null) {
                throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
            }
            registrations.add(new Registration(target, listener, fire, state));
        }

        void unregister(Object target, Object listener) {
            registrations.removeIf(r -> r.target == target && (listener == null || r.listener == listener));
        }

        private void runListeners() {
            for (Registration r : new ArrayList<>(registrations)) {
                if (!registrations.contains(r)) continue;
                Object now = r.state.get();
                if (Objects.equals(r.last, now)) continue;
                r.last = now;
                r.fire.run();
            }
        }
    }

    /** What a listener watches: the row an object was loaded from, or null once it is gone. */
    static Object state(RealmObject object) {
        return object.mDeleted || object.mBase == null ? null : Arrays.asList(object.mBase);
    }

    private static final class Registration {
        final Object target;
        final Object listener;
        final Runnable fire;
        final Supplier<Object> state;
        Object last;

        Registration(Object target, Object listener, Runnable fire, Supplier<Object> state) {
            this.target = target;
            this.listener = listener;
            this.fire = fire;
            this.state = state;
            this.last = state.get();
        }
    }

    // ---- fields, read and written by reflection under the Java names that queries use

    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        throw new IllegalArgumentException(type.getSimpleName() + " has no primary key");
    }

    static Object keyOf(Object object) {
        return get(object, primaryKey(object.getClass()));
    }

    static Object get(Object object, Field f) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, Field f, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field path such as "app_Driver.id"; a null link gives null. */
    static Object read(Object object, String path) {
        Object value = object;
        for (String name : path.split("\\.")) {
            if (value == null) return null;
            value = get(value, field(value.getClass(), name));
        }
        return value;
    }

    static <E> E newInstance(Class<E> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A detached deep copy, cycles kept. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E object, Map<Object, Object> done) {
        if (object == null) return null;
        Object copy = done.get(object);
        if (copy != null) return (E) copy;
        copy = newInstance(object.getClass());
        done.put(object, copy);
        for (Field f : fields(object.getClass())) {
            Object value = get(object, f);
            set(copy, f, value instanceof RealmModel ? detach(value, done) : value);
        }
        return (E) copy;
    }
}
