/*
 * Stand-in for Realm (io.realm): the served library needs its native code (librealm-jni.so) and its
 * bytecode transformer, which a desktop JVM lacks. Only the members this app calls. A query over
 * the stored objects of one class; conditions compare stored fields, read by reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final Map<Field, Object> equalities = new LinkedHashMap<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Keeps the objects whose stored field of that name equals the value.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        for (Field field : Realm.storedFields(clazz)) {
            if (field.getName().equals(fieldName)) {
                equalities.put(field, value);
                return this;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.objectsOf(clazz)) {
            if (matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    /**
     * The first matching object in insertion order, or null.
     */
    public E findFirst() {
        for (E object : Realm.objectsOf(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    private boolean matches(E object) {
        try {
            for (Map.Entry<Field, Object> equality : equalities.entrySet()) {
                if (!Objects.equals(equality.getKey().get(object), equality.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
