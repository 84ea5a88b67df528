/*
 * A warning message paired with whether the user may bypass it.
 */
package nz.co.norrivio.paymypark.models;

public class OSWarning {
    public boolean bypassable;
    public String message;
}
