/*
 * Stand-in for Realm (io.realm): the served library needs its native code (librealm-jni.so) and its
 * bytecode transformer, which a desktop JVM lacks. Only the members this app calls. The managed
 * objects a query found, as they were when it ran.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
