/*
 * User-interaction event carrying a caller-supplied log string under type "ux".
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

public class UserInterEvent extends AbstractEvent {
    public UserInterEvent(String log) {
        super("ux", log);
    }
}
