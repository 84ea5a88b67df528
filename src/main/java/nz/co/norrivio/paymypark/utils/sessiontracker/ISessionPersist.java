/*
 * The lifecycle a persisted session exposes: start, log events, finalise, dispose.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker;

import nz.co.norrivio.paymypark.utils.sessiontracker.event.AbstractEvent;

public interface ISessionPersist {
    void dispose();

    void finalise();

    void log(AbstractEvent e);

    void start();
}
