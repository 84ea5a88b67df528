/*
 * Stand-in for Realm (io.realm): the served library needs its native code (librealm-jni.so) and its
 * bytecode transformer, which a desktop JVM lacks. Only the members this app calls. An in-memory
 * store, kept for the life of the process from Realm.init on: one table of objects per class.
 *
 * As in Realm, insert() stores a copy and leaves the given object unmanaged; objects found by a
 * query are the stored ("managed") ones, so setting their fields changes the store; copyFromRealm
 * gives detached copies. Stored fields are all non-static, non-transient fields without @Ignore,
 * read and written by reflection. Writes (insert, deleteFromRealm, adding to or clearing a managed
 * RealmList) need a write transaction, which one thread holds at a time. Changes are not rolled back
 * when a transaction is left uncommitted: close() just ends it.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    private static final Object STORE_LOCK = new Object();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static Map<Class<?>, List<RealmObject>> tables;

    private boolean inTransaction;

    private Realm() {
    }

    /**
     * Starts an empty store.
     */
    public static void init(Context context) {
        synchronized (STORE_LOCK) {
            tables = new HashMap<>();
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (STORE_LOCK) {
            if (tables == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Waits until no other thread is writing, then starts a write transaction.
     */
    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    /**
     * Ends a write transaction this instance left open.
     */
    @Override
    public void close() {
        if (inTransaction) {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Stores a managed copy of the object (and of the objects its fields and lists hold); the
     * object itself stays unmanaged.
     */
    public void insert(RealmObject object) {
        checkInWriteTransaction();
        manage(object);
    }

    /**
     * Detached copies of the given objects, with copies of the objects they hold.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        synchronized (STORE_LOCK) {
            for (E object : realmObjects) {
                copies.add(copy(object, false));
            }
        }
        return copies;
    }

    static void checkInWriteTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * Stores a managed copy of an unmanaged object and returns it; a managed object is returned as
     * it is.
     */
    static <E extends RealmObject> E manage(E object) {
        if (object.managed) {
            return object;
        }
        synchronized (STORE_LOCK) {
            return copy(object, true);
        }
    }

    static void remove(RealmObject object) {
        synchronized (STORE_LOCK) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        it.remove();
                    }
                }
            }
            object.managed = false;
        }
    }

    /**
     * The stored objects of a class, in insertion order.
     */
    static <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        synchronized (STORE_LOCK) {
            List<RealmObject> table = tables.get(clazz);
            if (table != null) {
                for (RealmObject object : table) {
                    objects.add(clazz.cast(object));
                }
            }
        }
        return objects;
    }

    /**
     * The stored fields of a class and its superclasses up to RealmObject.
     */
    static List<Field> storedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * A copy made with the class's no-argument constructor and the source's stored fields. A
     * managed copy is added to its class's table, once its primary key is found unused.
     */
    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E source, boolean managed) {
        try {
            if (managed) {
                checkPrimaryKey(source);
            }
            Constructor<? extends RealmObject> constructor = source.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E target = (E) constructor.newInstance();
            for (Field field : storedFields(source.getClass())) {
                field.set(target, copyValue(field.get(source), managed));
            }
            if (managed) {
                target.managed = true;
                List<RealmObject> table = tables.get(target.getClass());
                if (table == null) {
                    table = new ArrayList<>();
                    tables.put(target.getClass(), table);
                }
                table.add(target);
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + source.getClass().getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value, boolean managed) {
        if (value instanceof RealmObject) {
            RealmObject object = (RealmObject) value;
            return managed && object.managed ? object : copy(object, managed);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<Object>) value) {
                list.addUnchecked(copyValue(element, managed));
            }
            list.managed = managed;
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    private static void checkPrimaryKey(RealmObject object) throws IllegalAccessException {
        for (Field field : storedFields(object.getClass())) {
            if (!field.isAnnotationPresent(PrimaryKey.class)) {
                continue;
            }
            Object key = field.get(object);
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (RealmObject stored : table) {
                    if (Objects.equals(field.get(stored), key)) {
                        throw new IllegalArgumentException("Primary key value already exists: " + key);
                    }
                }
            }
        }
    }
}
