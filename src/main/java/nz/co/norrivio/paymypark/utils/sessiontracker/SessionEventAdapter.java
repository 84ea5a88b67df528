/*
 * Copies type, log text and time from an AbstractEvent into a new SessionEvent. A null input gives
 * an event whose three fields are all null.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker;

import nz.co.norrivio.paymypark.utils.sessiontracker.event.AbstractEvent;

public class SessionEventAdapter {
    public SessionEvent convert(AbstractEvent e) {
        SessionEvent sessionEvent = new SessionEvent();
        if (e != null) {
            sessionEvent.type = e.type;
            sessionEvent.log = e.log;
            sessionEvent.time = e.time;
        }

        return sessionEvent;
    }
}
