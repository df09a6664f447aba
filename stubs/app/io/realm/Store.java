// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * The process-wide store. Each stored instance is the managed object itself: queries hand it out
 * and its setters write through. One writer at a time holds WRITE_LOCK; each commit bumps the
 * version, which re-evaluates live results, and posts a check to every change listener.
 */
final class Store {
    static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    static volatile long version;

    private static final Map<Class<?>, LinkedHashMap<Object, RealmModel>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();
    /** What the open transaction inserted and deleted, undone by a cancel. */
    private static final List<RealmObject> INSERTED = new ArrayList<>();
    private static final List<RealmObject> DELETED = new ArrayList<>();

    private Store() {
    }

    static synchronized List<RealmModel> all(Class<?> type) {
        LinkedHashMap<Object, RealmModel> table = TABLES.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    static synchronized RealmModel find(Class<?> type, Object key) {
        LinkedHashMap<Object, RealmModel> table = TABLES.get(type);
        return table == null ? null : table.get(key);
    }

    static synchronized void add(RealmObject object) {
        TABLES.computeIfAbsent(object.getClass(), t -> new LinkedHashMap<>()).put(keyOf(object), object);
        object.mManaged = true;
        object.mDeleted = false;
        INSERTED.add(object);
    }

    static synchronized void delete(RealmObject object) {
        LinkedHashMap<Object, RealmModel> table = TABLES.get(object.getClass());
        if (table != null && table.remove(keyOf(object)) != null) {
            object.mDeleted = true;
            DELETED.add(object);
        }
    }

    static synchronized void commit() {
        INSERTED.clear();
        DELETED.clear();
        version++;
    }

    static synchronized void rollback() {
        for (RealmObject object : INSERTED) {
            TABLES.get(object.getClass()).remove(keyOf(object));
            object.mDeleted = true;
        }
        for (RealmObject object : DELETED) {
            TABLES.get(object.getClass()).put(keyOf(object), object);
            object.mDeleted = false;
        }
        INSERTED.clear();
        DELETED.clear();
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

    // ---- copies in and out of the store

    /** Stores a copy of an unmanaged object, or updates the stored one of the same key; links follow. */
    static RealmModel upsert(RealmModel object, boolean mustBeNew, Map<Object, RealmModel> done) {
        if (object instanceof RealmObject && ((RealmObject) object).mManaged) return object;
        RealmModel copy = done.get(object);
        if (copy != null) return copy;
        RealmModel stored = find(object.getClass(), keyOf(object));
        if (stored != null && mustBeNew) {
            throw new IllegalArgumentException("Primary key value already exists: " + keyOf(object));
        }
        RealmModel target = stored != null ? stored : newInstance(object.getClass());
        done.put(object, target);
        for (Field f : fields(object.getClass())) {
            Object value = get(object, f);
            if (value instanceof RealmModel) value = upsert((RealmModel) value, false, done);
            set(target, f, value);
        }
        if (stored == null) add((RealmObject) target);
        return target;
    }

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

    // ---- change listeners

    /** What a listener saw last: the objects by identity and their plain values. */
    static List<Object> snapshot(List<?> objects) {
        List<Object> values = new ArrayList<>();
        for (Object object : objects) {
            values.add(object);
            values.add(object instanceof RealmObject && ((RealmObject) object).mDeleted);
            for (Field f : fields(object.getClass())) values.add(get(object, f));
        }
        return values;
    }

    static boolean same(List<Object> a, List<Object> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i), y = b.get(i);
            if (x == y) continue;
            if (x instanceof RealmModel || y instanceof RealmModel || !Objects.equals(x, y)) return false;
        }
        return true;
    }

    static void register(Object target, Object listener, Runnable fire, java.util.function.Supplier<List<Object>> state) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        REGISTRATIONS.add(new Registration(target, listener, new Handler(looper), fire, state));
    }

    static void unregister(Object target, Object listener) {
        for (Registration r : REGISTRATIONS) {
            if (r.target == target && (listener == null || r.listener == listener)) {
                r.removed = true;
                REGISTRATIONS.remove(r);
            }
        }
    }

    static void notifyListeners() {
        for (Registration r : REGISTRATIONS) {
            r.handler.post(r::check);
        }
    }

    private static final class Registration {
        final Object target;
        final Object listener;
        final Handler handler;
        final Runnable fire;
        final java.util.function.Supplier<List<Object>> state;
        List<Object> last;
        volatile boolean removed;

        Registration(Object target, Object listener, Handler handler, Runnable fire,
                     java.util.function.Supplier<List<Object>> state) {
            this.target = target;
            this.listener = listener;
            this.handler = handler;
            this.fire = fire;
            this.state = state;
            this.last = state.get();
        }

        void check() {
            if (removed) return;
            List<Object> now = state.get();
            if (same(last, now)) return;
            last = now;
            fire.run();
        }
    }
}
