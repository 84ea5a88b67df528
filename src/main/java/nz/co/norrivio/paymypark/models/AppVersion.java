/*
 * Holds an app version notice: message text, numeric level and URL.
 */
package nz.co.norrivio.paymypark.models;

public class AppVersion {
    public String message;
    public int level;
    public String url;
}
