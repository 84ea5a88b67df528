/*
 * Plain data holder for one region's settings: location, display texts, tab setup and feature
 * flags, all public and left at Java defaults until assigned.
 */
package nz.co.norrivio.paymypark.models;

public class Region {

    public int regionId;
    /**
     * Latitude, longitude and radius are raw doubles; nothing in this class checks their ranges.
     */
    public double regionLat;
    public double regionLng;
    public double radiusMeters;
    /**
     * updated, gst and the tab fields stay as unparsed strings; this class never parses them.
     */
    public String updated;
    public String regionName;
    public String areaText;
    public String bayAreaText;
    public String bayText;
    public String gst;
    public String kmlUrl;
    public String couponInfoText;
    public String couponTitle;
    public String couponInfoUrl;

    public String areaTabTitle;
    public String bayTabTitle;
    public String couponTabTitle;
    public String tabsOrder;
    public String tabsDefault;
    public int freeMinutesType;
    public boolean freeParking;
    public boolean bayAllowed;
    public boolean areaAllowed;
    public boolean areaNested;
    public boolean areaMoveAllowed;
    public boolean ignoreAreaDayBoundary;
    public boolean numericSearch;
    public boolean largeList;
    public boolean couponLargeList;
    public boolean areaAndBayActive;
    public boolean showFilters;
    public boolean areaBySearch;
    public boolean couponNestedList;
    public boolean occupancyAvailable;
    public int changePlateMinutes;
    public int changePlateCouponMinutes;
}
