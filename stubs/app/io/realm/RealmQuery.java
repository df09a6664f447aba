// Stand-in for Realm Java (io.realm), whose native library does not load on a desktop JVM: an in-memory object store.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Conditions on fields by name (paths through links allowed), ANDed unless or() splits a group. */
public class RealmQuery<E> {
    private final Realm mRealm;
    private final Class<E> mType;
    private final Deque<Group> mGroups = new ArrayDeque<>();
    private Comparator<Object> mOrder;

    RealmQuery(Realm realm, Class<E> type) {
        mRealm = realm;
        mType = type;
        mGroups.push(new Group());
    }

    private static final class Group {
        Predicate<Object> alternatives;
        Predicate<Object> current = o -> true;

        Predicate<Object> result() {
            return alternatives == null ? current : alternatives.or(current);
        }
    }

    private RealmQuery<E> where(String field, Predicate<Object> test) {
        Group group = mGroups.peek();
        // An unknown field name throws here only when the query runs, while Realm throws as soon
        // as the condition is added.
        group.current = group.current.and(o -> test.test(Store.read(o, field)));
        return this;
    }

    /** Realm compares numbers by value, whatever their boxes. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    /**
     * In this stub a null value matches no row, unlike Realm, where equalTo with null matches rows
     * whose field is null.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        return where(field, v -> v != null && same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return where(field, v -> v != null && same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return where(field, v -> v != null && same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return where(field, v -> v != null && same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return where(field, v -> !same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return where(field, v -> !same(v, value));
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return where(field, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> isNull(String field) {
        return where(field, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        return where(field, Objects::nonNull);
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return where(field, v -> v != null && v.toString().startsWith(value));
    }

    public RealmQuery<E> contains(String field, String value) {
        return where(field, v -> v != null && v.toString().contains(value));
    }

    public RealmQuery<E> beginGroup() {
        mGroups.push(new Group());
        return this;
    }

    public RealmQuery<E> or() {
        Group group = mGroups.peek();
        group.alternatives = group.result();
        group.current = o -> true;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Object> inner = mGroups.pop().result();
        Group group = mGroups.peek();
        group.current = group.current.and(inner);
        return this;
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    /** Nulls come first in ascending order and last in descending order, as in Realm. */
    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Comparator<Object> next = (a, b) -> compare(Store.read(a, field), Store.read(b, field));
            if (orders[i] == Sort.DESCENDING) next = next.reversed();
            mOrder = mOrder == null ? next : mOrder.thenComparing(next);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        Predicate<Object> test = mGroups.peekLast().result();
        List<E> rows = new ArrayList<>();
        for (RealmModel object : mRealm.state().rows(mType, test)) rows.add((E) object);
        if (mOrder != null) rows.sort(mOrder);
        return rows;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm, this);
    }

    /** The store is in memory, so the results are loaded at once. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    public Number max(String field) {
        Number max = null;
        for (E row : evaluate()) {
            Number value = (Number) Store.read(row, field);
            if (value != null && (max == null || compare(value, max) > 0)) max = value;
        }
        return max;
    }

    public Number min(String field) {
        Number min = null;
        for (E row : evaluate()) {
            Number value = (Number) Store.read(row, field);
            if (value != null && (min == null || compare(value, min) < 0)) min = value;
        }
        return min;
    }
}
