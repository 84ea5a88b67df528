/*
 * Request event with type "req", logged either as a raw string or as identifier, dash, then the
 * request's JSON.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

public class ApiRequestEvent extends AbstractEvent {
    public ApiRequestEvent(String req) {
        super("req", req);
    }
    public ApiRequestEvent(String identifier, Object request) {
        super("req", identifier, request);
    }
}
