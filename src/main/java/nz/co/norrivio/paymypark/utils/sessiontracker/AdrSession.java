/*
 * A Realm-stored record of one tracking session: region, user, device id, start and end times, and
 * an ordered list of events. start stores the object with a creation time. log, finalise and
 * dispose each open the default Realm, look up the stored copy by id and, if it is found, change
 * it inside one transaction, so they do nothing until start has stored it. findAllNotPosted
 * returns detached copies of sessions that are ready to send. Exceptions are printed and
 * swallowed, so callers get no signal that something failed.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nz.co.norrivio.paymypark.utils.sessiontracker.event.AbstractEvent;

public class AdrSession extends RealmObject implements ISessionPersist {
    private static final String TAG = "AdrSession";

    private static final int TIMEOUT_IN_MILLISECOND = 6 * 60 * 1000; //min * 60s  * 1000, i.e. 6 min

    //new id, generated with UUID.randomUUID().toString();
    @PrimaryKey
    private String id;

    private int regionId;

    private String username;

    private String uniqueId;

    private Date createdTime;

    private Date finalisedTime;

    /**
     * Realm ignores this field and it is not persisted. Because it is transient, Gson also leaves
     * it out of the serialised session by default.
     */
    @Ignore
    private transient SessionEventAdapter eventAdapter;

    /**
     * Events are appended by log in call order and are serialised together with the session.
     */
    private RealmList<SessionEvent> eventList;

    public AdrSession() {
        // A fresh UUID is made on each construction, so every new object has its own primary key.
        this.id = UUID.randomUUID().toString();
        this.eventList = new RealmList<>();
        eventAdapter = new SessionEventAdapter();
    }

    public static List<AdrSession> findAllNotPosted() {
        List<AdrSession> list = new ArrayList<>();

        try {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<AdrSession> sessionList = realm.where(AdrSession.class).findAll();

            Date now = new Date();
            //keep finalised sessions and those whose createdTime is older than the timeout
            for (AdrSession adrSession : realm.copyFromRealm(sessionList)) {
                // Finalised sessions are returned whatever their age. A session with no
                // createdTime is never returned.
                if (adrSession.getFinalisedTime() != null && adrSession.getCreatedTime() != null) {
                    list.add(adrSession);
                    continue;
                }

                if (adrSession.getCreatedTime() != null) {
                    // Example: a session created 7 minutes ago gives 420000 > 360000 ms and is
                    // returned. One created 5 minutes ago is still treated as live and is skipped.
                    long timeout = adrSession.getCreatedTime().getTime() + TIMEOUT_IN_MILLISECOND;
                    //timed out
                    if (now.getTime() > timeout) {
                        list.add(adrSession);
                    }
                }

            }

            Log.d(TAG, "Not posted sessions size:" + list.size());
            realm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void dispose() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The lookup is needed because this object is unmanaged. A missing row means it was
            // never started or was already disposed, and the finally block still closes the Realm.
            AdrSession adrSession = realm.where(AdrSession.class).equalTo("id", this.id).findFirst();

            if (adrSession == null) {
                return;
            }

            String msg = "disposed";

            realm.beginTransaction();
            // Realm does not cascade deletes, so the linked events are removed explicitly before
            // the session itself.
            adrSession.getEventList().deleteAllFromRealm();
            adrSession.deleteFromRealm();
            Log.d(TAG, msg);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    @Override
    public void finalise() {
        Realm realm = Realm.getDefaultInstance();

        try {
            AdrSession adrSession = realm.where(AdrSession.class).equalTo("id", this.id).findFirst();
            if (adrSession == null) {
                return;
            }

            String msg = "finalised";

            realm.beginTransaction();
            // Both this object and the stored copy get the end time, so the in-memory session held
            // by the caller matches the database.
            this.finalisedTime = new Date();
            adrSession.setFinalisedTime(finalisedTime);
            Log.d(TAG, msg);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public RealmList<SessionEvent> getEventList() {
        return eventList;
    }

    public Date getFinalisedTime() {
        return finalisedTime;
    }

    public String getId() {
        return id;
    }

    public int getRegionId() {
        return regionId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void log(AbstractEvent e) {
        Realm realm = Realm.getDefaultInstance();

        try {
            AdrSession adrSession = realm.where(AdrSession.class).equalTo("id", this.id).findFirst();
            if (adrSession == null) {
                return;
            }

            //writing the actual content
            realm.beginTransaction();

            // convert never returns null, so the log line below is safe to build even when e is
            // null.
            SessionEvent event = eventAdapter.convert(e);
            // Adding an unmanaged event to a managed list inside the transaction copies it into
            // Realm.
            adrSession.getEventList().add(event);

            String msg = "type:" + event.type + ", log:" + event.log;
            Log.d(TAG, msg);

            realm.commitTransaction();
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            realm.close();
        }
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setEventList(RealmList<SessionEvent> eventList) {
        this.eventList = eventList;
    }

    public void setFinalisedTime(Date finalisedTime) {
        this.finalisedTime = finalisedTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void start() {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();
            // createdTime must be set before insert. findAllNotPosted skips stored sessions
            // without one.
            this.createdTime = new Date();
            // insert copies this unmanaged object. Later calls therefore find the stored row by id
            // rather than through this reference.
            realm.insert(this);

            String msg = "started";
            Log.d(TAG, msg);

            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
    }

    public AdrSession(int regionId, String username, String uniqueId) {
        this.id = UUID.randomUUID().toString();
        this.eventList = new RealmList<>();
        eventAdapter = new SessionEventAdapter();
        this.regionId = regionId;
        this.username = username;
        this.uniqueId = uniqueId;
    }
}
