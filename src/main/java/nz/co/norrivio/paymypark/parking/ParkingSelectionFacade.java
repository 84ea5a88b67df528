/*
 * Turns region settings in shared preferences into an ordered list of parking tabs and answers the
 * pager's questions about them. The constructor reads the tab titles, the area-and-bay flag, the
 * default tab and a comma-separated order. loadOrder parses that order, keeps at most four
 * recognised tabs, then drops AREA unless area-and-bay is active and TOPUP unless the user is
 * logged in. getFragments, getCount, getTitle and the index lookups all read the same tabsOrder.
 */
package nz.co.norrivio.paymypark.parking;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import nz.co.norrivio.paymypark.purchases.TopupContainerFragment;
import nz.co.norrivio.paymypark.utils.UserUtils;

public class ParkingSelectionFacade {

    @SuppressWarnings("unused")
    private static final String TAG = ParkingSelectionFacade.class.getSimpleName();
    /**
     * Filled only by loadOrder; it stays empty if a preference read fails before loadOrder runs.
     */
    private List<TABS> tabsOrder;
    private boolean areaAndBayActive;
    private String bayTabTitle;
    private String areaTabTitle;
    private String couponTabTitle;
    private TABS tabsDefault;

    /**
     * Each constant's string value equals its name, and toString returns it.
     */
    public enum TABS {
        NONE("NONE"), BAY("BAY"), AREA("AREA"), COUPON("COUPON"), TOPUP("TOPUP");

        private final String value;

        TABS(String value) {
            this.value = value;
        }

        /**
         * Ignores case and surrounding spaces: " topup " gives TOPUP, while null, empty or unknown
         * text gives NONE.
         */
        public static TABS toTabs(String str) {

            if (TextUtils.isEmpty(str)) {
                return NONE;
            }

            switch (str.trim().toUpperCase()) {
                case "BAY":
                    return BAY;
                case "TOPUP":
                    return TOPUP;
                case "AREA":
                    return AREA;
                case "COUPON":
                    return COUPON;
                default:
                    return NONE;
            }
        }

        @Override
        public String toString() {
            return this.value;
        }

    }

    /**
     * If any preference read throws, the titles and flags revert to fixed defaults with BAY as the
     * default tab, and tabsOrder keeps whatever was added before the failure.
     */
    public ParkingSelectionFacade(Context context) {
        try {
            tabsOrder = new ArrayList<>();
            bayTabTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("region_bay_tab_title", "Timed Parking");
            areaTabTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("region_area_tab_title", "Timed Parking");
            couponTabTitle = PreferenceManager.getDefaultSharedPreferences(context).getString("region_coupon_tab_title", "Coupon Parking");
            areaAndBayActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("region_area_and_bay_active", false);
            tabsDefault = TABS.toTabs(PreferenceManager.getDefaultSharedPreferences(context).getString("region_tabs_default", "Bay"));
            loadOrder(context, PreferenceManager.getDefaultSharedPreferences(context).getString("region_tabs_order", "Bay,Area,Coupon,Topup"));
        } catch (Exception e) {
            bayTabTitle = "Timed Parking";
            areaTabTitle = "Timed Parking";
            couponTabTitle = "Coupon Parking";
            areaAndBayActive = false;
            tabsDefault = TABS.BAY;
        }
    }

    /**
     * Example: "Bay,Area,Coupon,Topup" with area-and-bay off and a logged-out user gives [BAY,
     * COUPON]. Unknown entries are skipped, and once four tabs are held any further ones are
     * ignored.
     */
    private void loadOrder(Context context, String orders) {
        String[] array = orders.split(",");
        for (String str : array) {
            TABS tab = TABS.toTabs(str);
            if (tab != TABS.NONE) {
                if (tabsOrder.size() < 4) {
                    tabsOrder.add(tab);
                }
            }
        }

        if (!areaAndBayActive) {
            tabsOrder.remove(TABS.AREA);
        }

        if (!UserUtils.isLoggedIn(context)) {
            tabsOrder.remove(TABS.TOPUP);
        }
    }

    public int getCount() {
        return (tabsOrder != null) ? tabsOrder.size() : 0;
    }

    /**
     * Returns 0 when the default is NONE, and -1 when the default tab is missing from the order,
     * for example AREA after it was removed.
     */
    public int getDefaultIndex() {
        int index = 0;
        if (tabsOrder != null && tabsDefault != TABS.NONE) {
            index = tabsOrder.indexOf(tabsDefault);
        }
        return index;
    }

    /**
     * Creates a new fragment for each tab in order. BAY and AREA both use
     * AdvancedTimedParkingFragment2, with AREA flagged as area-and-bay, and the AREA and TOPUP
     * checks repeat the filtering loadOrder already did.
     */
    public List<Fragment> getFragments(Context context) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        AdvancedTimedParkingFragment2 fragment;
        for (TABS tab : tabsOrder) {
            switch (tab) {
                case BAY:
                    fragment = new AdvancedTimedParkingFragment2();
                    fragments.add(fragment);
                    break;
                case AREA:
                    if (areaAndBayActive) {
                        fragment = new AdvancedTimedParkingFragment2();
                        fragment.setAreaAndBayActive(true);
                        fragments.add(fragment);
                    }
                    break;
                case COUPON:
                    fragments.add(new CouponParkingFragment());
                    break;
                case TOPUP:
                    if (UserUtils.isLoggedIn(context)) {
                        fragments.add(TopupContainerFragment.newInstance(null));
                    }
                    break;
            }
        }
        return fragments;
    }

    /**
     * Out-of-range positions are caught and give "Parking"; TOPUP always gets the fixed title "Top
     * up".
     */
    public String getTitle(int position) {
        try {
            TABS tab = tabsOrder.get(position);

            switch (tab) {
                case BAY:
                    return bayTabTitle;
                case AREA:
                    return areaTabTitle;
                case COUPON:
                    return couponTabTitle;
                case TOPUP:
                    return "Top up";
                default:
                    return tab.toString();
            }
        } catch (Exception e) {
        }
        return "Parking";
    }


    /**
     * Falls back to 0 when there is no top-up tab, which selects the first tab instead.
     */
    public int getTopUpIndex() {
        int index = 0;
        if (tabsOrder != null && tabsOrder.contains(TABS.TOPUP)) {
            index = tabsOrder.indexOf(TABS.TOPUP);
        }
        return index;
    }

    /**
     * Throws for a position outside tabsOrder; the pager only passes positions below getCount.
     */
    public boolean isTopUp(int position) {
        return tabsOrder != null && tabsOrder.get(position) == TABS.TOPUP;
    }


}
