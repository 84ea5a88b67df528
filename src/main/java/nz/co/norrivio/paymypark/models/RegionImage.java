/*
 * Holds one region image as a base64 string, with its file name and a version number.
 */
package nz.co.norrivio.paymypark.models;

public class RegionImage {
    public String fileName;
    public String base64File;
    public int version;
}
