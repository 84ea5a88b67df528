/*
 * A Realm-stored event row holding its time, log text and type.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker;

import io.realm.RealmObject;

import java.util.Date;

public class SessionEvent extends RealmObject {
    public Date time;
    public String log;
    public String type;

    public SessionEvent() {

    }
}
