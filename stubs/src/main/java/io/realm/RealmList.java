/*
 * Stand-in for Realm (io.realm): the served library needs its native code (librealm-jni.so) and its
 * bytecode transformer, which a desktop JVM lacks. Only the members this app calls. A list field of
 * a stored model. A list held by a managed object is managed: adding to it needs a write transaction
 * and stores a managed copy of an unmanaged element.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /** Set on lists held by managed objects; transient so it is neither stored nor serialised. */
    transient boolean managed;

    public RealmList() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean add(E element) {
        if (managed) {
            Realm.checkInWriteTransaction();
            if (element instanceof RealmObject) {
                element = (E) Realm.manage((RealmObject) element);
            }
        }
        return super.add(element);
    }

    /**
     * Removes every element from the store and empties this managed list, inside a write
     * transaction.
     */
    public void deleteAllFromRealm() {
        if (!managed) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        Realm.checkInWriteTransaction();
        for (E element : this) {
            if (element instanceof RealmObject) {
                Realm.remove((RealmObject) element);
            }
        }
        super.clear();
    }

    void addUnchecked(E element) {
        super.add(element);
    }
}
