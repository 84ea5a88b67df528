/*
 * Represents one analytics event as a name plus a Bundle of parameters for ADREventLogger.logEvent
 * to send to Firebase Analytics. The constructor stores the name and creates an empty Bundle. The
 * put methods add typed values and return the same object, so parameters can be chained onto the
 * constructor call. The EVENT_ and PARAM_ constants supply the strings that go into the name and
 * the parameter keys.
 */
package nz.co.norrivio.paymypark.utils;

import android.os.Bundle;

public class ADREvent
{


    /**
     * Event names meant for the constructor; ADREventLogger.logEvent passes the chosen one to
     * Firebase Analytics as the event name.
     */
    public static final String EVENT_ADD_PAYMENT_INFO = "add_payment_info";
    public static final String EVENT_ADD_TO_CART = "add_to_cart";
    public static final String EVENT_ADD_TO_WISHLIST = "add_to_wishlist";
    public static final String EVENT_APP_OPEN = "app_open";
    public static final String EVENT_BEGIN_CHECKOUT = "begin_checkout";
    public static final String EVENT_CAMPAIGN_DETAILS = "campaign_details";
    public static final String EVENT_CHECKOUT_PROGRESS = "checkout_progress";
    public static final String EVENT_EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
    public static final String EVENT_ECOMMERCE_PURCHASE = "ecommerce_purchase";
    public static final String EVENT_GENERATE_LEAD = "generate_lead";
    public static final String EVENT_JOIN_GROUP = "join_group";
    public static final String EVENT_LEVEL_END = "level_end";
    public static final String EVENT_LEVEL_START = "level_start";
    public static final String EVENT_LEVEL_UP = "level_up";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_POST_SCORE = "post_score";
    public static final String EVENT_PRESENT_OFFER = "present_offer";
    public static final String EVENT_PURCHASE_REFUND = "purchase_refund";
    public static final String EVENT_REMOVE_FROM_CART = "remove_from_cart";
    public static final String EVENT_SEARCH = "search";
    public static final String EVENT_SELECT_CONTENT = "select_content";
    public static final String EVENT_SET_CHECKOUT_OPTION = "set_checkout_option";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_SIGN_UP = "sign_up";
    public static final String EVENT_SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    public static final String EVENT_TUTORIAL_BEGIN = "tutorial_begin";
    public static final String EVENT_TUTORIAL_COMPLETE = "tutorial_complete";
    public static final String EVENT_UNLOCK_ACHIEVEMENT = "unlock_achievement";
    public static final String EVENT_VIEW_ITEM = "view_item";
    public static final String EVENT_VIEW_ITEM_LIST = "view_item_list";
    public static final String EVENT_VIEW_SEARCH_RESULTS = "view_search_results";


    /**
     * Parameter keys meant for putDouble, putInt and putString; they become the event's parameter
     * names.
     */
    public static final String PARAM_ACHIEVEMENT_ID = "achievement_id";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_COUPON = "coupon";
    public static final String PARAM_START_DATE = "start_date";
    public static final String PARAM_END_DATE = "end_date";
    public static final String PARAM_EXTEND_SESSION = "extend_session";
    public static final String PARAM_FLIGHT_NUMBER = "flight_number";
    public static final String PARAM_GROUP_ID = "group_id";
    public static final String PARAM_ITEM_ID = "item_id";
    public static final String PARAM_ITEM_LOCATION_ID = "item_location_id";
    public static final String PARAM_ITEM_NAME = "item_name";
    public static final String PARAM_ITEM_CATEGORY = "item_category";
    public static final String PARAM_LEVEL = "level";
    public static final String PARAM_LEVEL_NAME = "level_name";
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_CHARACTER = "character";
    public static final String PARAM_TRAVEL_CLASS = "travel_class";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_CONTENT_TYPE = "content_type";


    /**
     * Created once per event; getBundle returns this same object, so values put after getBundle is
     * called still appear in it.
     */
    private Bundle bundle;
    /**
     * May be null or empty; ADREventLogger.logEvent sends "ADR" in that case.
     */
    private String eventKey;

    public ADREvent(String eventKey) {
        this.eventKey = eventKey;
        bundle  = new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getEventKey() {
        return eventKey;
    }

    /**
     * Bundle.put replaces any earlier value under the same key, even one of another type.
     * Returning this allows chains such as new ADREvent(EVENT_LOGIN).putString(PARAM_ITEM_ID,
     * "a").putInt(PARAM_LEVEL, 2).
     */
    public ADREvent putDouble(String key, double val) {
        bundle.putDouble(key, val);
        return this;
    }

    public ADREvent putInt(String key, int val) {
        bundle.putInt(key, val);
        return this;
    }

    public ADREvent putString(String key, String val) {
        bundle.putString(key, val);
        return this;
    }

}
