/*
 * Stand-in for Realm (io.realm): the served library needs its native code (librealm-jni.so) and its
 * bytecode transformer, which a desktop JVM lacks. Only the members this app calls. The base class
 * of stored models; an object is managed when it is the store's own copy.
 */
package io.realm;

public abstract class RealmObject {

    /** Set on the store's own copies; transient so it is neither stored nor serialised. */
    transient boolean managed;

    /**
     * Removes this managed object from the store, inside a write transaction. Objects it holds are
     * left in the store.
     */
    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Only managed objects can be deleted.");
        }
        Realm.checkInWriteTransaction();
        Realm.remove(this);
    }
}
