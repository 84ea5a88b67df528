/*
 * Holds a country's code, name, active flag and plate length.
 */
package nz.co.norrivio.paymypark.models;

public class Country {

    public String Code;
    public String Name;

    public boolean Active;

    public int PlateLength;
}
