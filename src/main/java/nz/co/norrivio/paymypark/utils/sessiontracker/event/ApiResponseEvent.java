/*
 * Response event with type "res", logged either as a raw string or as identifier, dash, then the
 * response's JSON.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

public class ApiResponseEvent extends AbstractEvent {
    public ApiResponseEvent(String res) {
        super("res", res);
    }
    public ApiResponseEvent(String identifier, Object response) {
        super("res", identifier, response);
    }
}
