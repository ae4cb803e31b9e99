// Stand-in for Realm's RealmQuery: filters the stored objects of one class by field values.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Conditions are joined with "and".
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Matching uses equals, so an Integer never matches a long field, unlike Realm, which compares
     * the numbers; an unknown field name throws only when the query runs, while Realm throws here.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        // This is a snapshot list that later writes leave as is, unlike Realm's live results.
        return new RealmResults<E>(matches());
    }

    /** Ascending by the field, objects whose value is null first. */
    public RealmResults<E> findAllSorted(final String fieldName) {
        List<E> matches = matches();
        Collections.sort(matches, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                Comparable<Object> va = (Comparable<Object>) Realm.fieldValue(a, fieldName);
                Object vb = Realm.fieldValue(b, fieldName);
                if (va == null || vb == null) {
                    return va == null ? (vb == null ? 0 : -1) : 1;
                }
                return va.compareTo(vb);
            }
        });
        return new RealmResults<E>(matches);
    }

    /** The largest value of a number field among the matches, or null when none has one. */
    public Number max(String fieldName) {
        Number max = null;
        for (E object : matches()) {
            Number value = (Number) Realm.fieldValue(object, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    private List<E> matches() {
        List<E> matches = new ArrayList<E>();
        for (E object : realm.objects(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                Object stored = Realm.fieldValue(object, fields.get(i));
                Object value = values.get(i);
                match = stored == null ? value == null : stored.equals(value);
            }
            if (match) {
                matches.add(object);
            }
        }
        return matches;
    }
}
