/*
 * Session-tracker event base: each event holds a short type code, its creation time and a text
 * log, built either from a given string or from an identifier plus a Gson JSON dump of an object.
 */
package nz.co.norrivio.paymypark.utils.sessiontracker.event;

import com.google.gson.Gson;

import java.util.Date;

public abstract class AbstractEvent {

    public String log;

    public Date time;

    public String type;

    public AbstractEvent(String type) {
        this.type = type;
        this.time = new Date();
    }

    /**
     * Serialises with Gson; any failure is printed and yields an empty string.
     */
    private String toJsonString(Object obj) {
        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(obj);
            return jsonString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public AbstractEvent(String type, String log) {
        this(type);
        this.log = log;
    }

    public AbstractEvent(String type, String identifier, Object request) {
        this(type);
        // For example, identifier "login" with a null request logs "login-null"; otherwise the
        // JSON follows the dash.
        log = identifier + "-" + (request == null ? "null" : toJsonString(request));
    }
}
