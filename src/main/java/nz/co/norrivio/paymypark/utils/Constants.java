/*
 * Central store of shared values: three enums of result codes, a few int codes and sizes, two date
 * patterns, a coordinate pair, and many string keys. Most of the strings are lookup keys. The
 * helpers below read and write the country keys and the authentication token key in the default
 * SharedPreferences. Nothing here holds state or runs logic beyond these values.
 */
package nz.co.norrivio.paymypark.utils;

/**
 * Only static members. Java inlines static final primitives and literal-initialised Strings into
 * each class that uses them, so a changed value here reaches a caller only once that caller is
 * recompiled.
 */
public class Constants {

	/**
	 * Each constant's ordinal follows its position, in this and every enum here. Inserting a
	 * constant mid-list shifts the ordinals of all later ones, while appending at the end keeps
	 * them.
	 */
	public enum StartStatus
	{
		RESULT_SUCCESS,
		RESULT_OTHER_EXT,	// Start zone has been ended by 3rd party
		RESULT_PMP_EXT,		// A Pay My Park zone is active
		RESULT_SOD,
		RESULT_NO_COUPON,
		RESULT_YES_COUPON,
		RESULT_OWNED_COUPON,
		RESULT_INITIALISED,
		RESULT_EOD,
		RESULT_PMP_EXT_COST_CHANGE,
		RESULT_MONTHSHORT,
		RESULT_PBP_EXT,
		RESULT_STEP_TARIFF
	}

	/**
	 * A separate result set from StartStatus. RESULT_SUCCESS, RESULT_EOD and RESULT_INITIALISED
	 * appear in both, but as distinct enum types they never compare equal across the two.
	 */
	public enum PeriodStatus
	{
		RESULT_SUCCESS,
		RESULT_FREE_PARKING,
		RESULT_NO_PARKING,
		RESULT_EOD,
		RESULT_MAX_PERIOD,
		RESULT_PERIOD_EXCEEDED,
		RESULT_MIN_CHARGE_APPLIED,
		RESULT_PERIOD_INSUFFICIENT,
		RESULT_INITIALISED,
		RESULT_OUTSIDE_DAYBOUND,
		RESULT_CLEARWAY,
		RESULT_BUSSTOP,
		RESULT_RESTRICT_BY_BALANCE,
		RESULT_PREVIOUS_PARKING,
		RESULT_PERIOD_CLOSURE
	}

	/**
	 * Holds a plain int rather than an enum value. MembershipRevoked is public static but not
	 * final, so any code can reassign it at runtime, and it is not inlined at compile time like
	 * the final constants.
	 */
	public static class AccessStatus
	{
		public static int MembershipRevoked = 2;
	}

	/**
	 * A switch over any of these enums that lacks a default branch does nothing for constants
	 * added later, so new entries need their cases checked.
	 */
	public enum GenStatus
	{
		RESULT_SUCCESS,
		RESULT_USER_EXISTS,
		RESULT_UNKNOWN_USER,
		RESULT_TRANSACTION_FAILED,
		RESULT_MULTIPLE_COUPONS,
		RESULT_RECEIPT_UNKNOWN,
		RESULT_NOT_ON_DEMAND,
		RESULT_LESS_THAN_MIN_PERIOD,
		RESULT_INVALID_AUTH_TOKEN,
		RESULT_INTIALISED,
		RESULT_UNVALIDATED,
		RESULT_LOCKOUT,
		RESULT_DUPLICATE_PURCHASE,
		RESULT_OPEN_ONDEMAND,
		RESULT_ORG_LAST_ADMIN,
		RESULT_INVALID_PARAMETER,
		RESULT_ASK_MOVED,
		RESULT_ASK_MONTH_SHORT,
		RESULT_WRONG_PASSWORD,
		RESULT_INVALID_COUPON_TIME,
		RESULT_INSUFFICIENT_FUNDS,
		RESULT_VEHICLE_NOT_FOUND,
		RESULT_CREDIT_CARD_EXPIRED,
		RESULT_CREDIT_CARD_NOT_FOUND,
		RESULT_NO_RESULT,
		RESULT_SUMMARY_PERIOD_EXCEEDED,
		RESULT_UNIQUE_ID_ALREADY_USED,
		RESULT_OFFERING_TOO_OLD,
		RESULT_CHANGE_PLATE_FAILED,
		RESULT_ASK_FIXED_PERIOD_COUPON_SHORT,
		RESULT_PAY_BY_PLATE_METER_PARKING_EXISTS,
		RESULT_SOLD_OUT
	};

	// Minimum versions
	public static final int MIN_VERSION_FAILED      = 0;
	public static final int MIN_VERSION_BELOW_MODE  = 1;
	public static final int MIN_VERSION_MAINTENANCE_MODE  = 2;

	/**
	 * Plain int codes, unrelated to the enums above, so they compare with == against other ints
	 * rather than by enum identity.
	 */
	public static final int QUEUE_PARKING = 1;
	public static final int EXTENSION = 88;

	// Preferences - Shared Prefs
	public static final String FIRST_LOAD                      = "first_load";
	/**
	 * The string value, not the constant name, is what gets stored, so changing a value here
	 * strands anything saved under the old text. Keys are case-sensitive, so the upper-case
	 * SWITCH_REGION_AUTOMATICALLY text below is a different entry from a lower-case spelling.
	 */
	public static final String REFRESH_DATA_SETTINGS           = "refresh_data";
	public static final String EMAIL_RECEIPT                   = "email_receipt";
	public static final String START_STOP_NOTIFICATION         = "start_stop_notification";
	public static final String START_STOP_EVERY_X_MINS_NOTIFICATION = "start_stop_every_x_mins_notification";
	public static final String PARKING_EXPIRED_NOTIFICATION    = "parking_expired_notification";
	public static final String SWITCH_REGION_AUTOMATICALLY     = "SWITCH_REGION_AUTOMATICALLY";

	/**
	 * Changing this key's text makes a flag stored under the old text unreachable, so reads fall
	 * back to their default. HAS_NEW_FEATURE is a compile-time constant, so branches on it are
	 * fixed when callers compile.
	 */
	public static final String NEW_FEATURE_SHOWED = "new_feature_showed_1.2.14";
	public static final boolean HAS_NEW_FEATURE = true;

	// New consent
	public static final String USER_CONSENT_DISCLOSED_START_STOP_REMINDER_USES_LOCATION = "user_consent_disclosed_start_stop_reminder_uses_location";
	/**
	 * These consents come as separate asked and granted keys, so whether a question was asked is
	 * recorded apart from its answer.
	 */
	public static final String USER_CONSENT_ASKED_CURRENT_LOCATION_FIND_CAR = "user_consent_asked_current_location_find_car";
	public static final String USER_CONSENT_GRANTED_CURRENT_LOCATION_FIND_CAR = "user_consent_granted_current_location_find_car";
	public static final String USER_CONSENT_ASKED_AUTOSWITCH_REGIONS = "user_consent_asked_autoswitch_regions";
	public static final String USER_CONSENT_GRANTED_AUTOSWITCH_REGIONS = "user_consent_granted_autoswitch_regions";
	public static final String USER_CONSENT_ASKED_SAVE_PARKING_LOCATION = "user_consent_asked_save_parking_location";
	public static final String USER_CONSENT_GRANTED_SAVE_PARKING_LOCATION = "user_consent_response_save_parking_location";

	public static final String SMART_LOCK_TOGGLE = "smart_lock_toggle";
	public static final String SMART_LOCK_ASKED = "smart_lock_asked";

	public static final String NOTIFICATION_SETTINGS = "notification_settings";

	public static final String NOTIFICATION_SOUNDS = "notification_sounds";
	public static final String FAVORITE_DISPLAY_TOGGLE = "favorite_display_toggle";

	public static final String USER_ESCROW = "escrow";
	public static final String USER_BALANCE = "balance";

	// Keys for bays and bay data
	public static final String REGION_LIST = "region_LIST";

	/**
	 * A latitude and longitude pair in decimal degrees. The negative latitude lies south of the
	 * equator, and both values sit within the -90 to 90 and -180 to 180 ranges.
	 */
	public static final double WCC_PARK_LAT = -41.2831720327868;
	public static final double WCC_PARK_LONG = 174.77711581967208;
	public static final int MAP_ANIMATION_LENGTH = 2000;

	public static final String CURRENT_PAYMENT_PROVIDER = "current_provider_id";

	public static final String BILLING_ID = "billingId";

	public static final  int DEFAULT_PAYMENT_PROVIDER = 1;

	public static final String CURRENT_REDACT_CARD = "current_card";

	public static final String DID_SUCCESSFULLY_EXTEND = "did_successfully_extend";
	public static final String SEND_RECEIPT = "sendReceipt";

	// Bay variables
	public static final String REGION_ID = "region_id";
	public static final String REGION_LAT = "region_lat";
	public static final String REGION_LON = "region_lon";
	public static final String REGION_DIALOG_TOGGLE = "region_dialog_toggle";
    public static final String REGION_RADIUS_METERS = "region_radius_metres";
	public static final String REGION_NAME = "region_name";
    public static final String REGION_MAP_URL = "map_url";
    public static final String REGION_FREE_MINUTES = "region_free_minutes";
    /**
     * Unlike its neighbours this is a value, not a key: zero free minutes.
     */
    public static final int NO_FREE_MINUTES = 0;
    public static final String REGION_FREE_PARKING = "free_parking";
    public static final String REGION_LARGE_LIST = "region_large_list";
    public static final String REGION_BAYS_AVAILABLE = "region_bays_available";
    public static final String REGION_ZONES_AVAILABLE = "region_zones_available";
	public static final String REGION_OCCUPANCY_AVAILABLE = "region_occupancy_available";
    public static final String REGION_TABS_ORDER = "region_tabs_order";
    public static final String REGION_AREA_TEXT = "region_area_text";
    public static final String REGION_BAY_TEXT = "region_bay_text";
	public static final String REGION_COUPON_LARGE_LIST = "region_coupon_large_list";
    public static final String REGION_COUPON_NESTED_LIST = "region_coupon_nested_list";
    public static final String REGION_COUPON_TITLE = "region_coupon_tile";
    public static final String REGION_COUPON_PARKING_LINK_TEXT = "region_coupon_parking_link_text";
    public static final String REGION_COUPON_PARKING_LINK_URL = "region_coupon_parking_link_url";
    public static final String REGION_AREA_BY_SEARCH = "region_area_by_search";
    public static final int AREA_BY_SEARCH_DROPDOWN_WIDTH = 70;
    public static final int AREA_BY_SEARCH_DROPDOWN_WIDTH_LARGE = 100;
	public static final String REGION_NUMERIC_SEARCH = "region_numeric_search";
    public static final String REGION_TABS_DEFAULT = "region_tabs_default";

	public static final String REGION_BAY_AREA_TEXT = "region_bay_area_text";
	public static final String REGION_AREA_NESTED = "region_area_nested";
	public static final String REGION_AREA_AND_BAY_ACTIVE = "region_area_and_bay_active";
	public static final String REGION_AREA_TAB_TITLE = "region_area_tab_title";
	public static final String REGION_COUPON_TAB_TITLE = "region_coupon_tab_title";
	public static final String REGION_BAY_TAB_TITLE = "region_bay_tab_title";
	public static final String REGION_IGNORE_AREA_DAY_BOUNDARY = "region_ignore_area_day_boundary";
	public static final String REGION_LOCATION_MOVEMENT_ALLOWED = "location_movement_allowed";

	public static final String COUNTRY_NAME = "country_name";
	public static final String COUNTRY_CODE = "country_code";
	public static final String COUNTRY_ACTIVE = "country_active";
	public static final String COUNTRY_PLATE_LENGTH = "country_plate_length";

	// Comms keys
	public static final String EMAIL_ADDRESS = "emailAddress";
	public static final String ACCOUNT2ACCOUNT = "account2account";

	// Dates
	public static final String STANDARD_DATE_FORMAT = "HH:mm:ss dd-MM-yyyy";
	/**
	 * Both patterns use HH, the 0-23 hour, but order fields differently: STANDARD_DATE_FORMAT puts
	 * time before day-month-year, while this one puts year-month-day first. Text written with one
	 * will not parse with the other. With four-digit years this pattern's strings sort
	 * alphabetically in time order.
	 */
	public static final String COMMS_DATE_FORMAT    = "yyyy-MM-dd HH:mm:ss";

	public static final String LAST_SAVED_CANCEL_DATE_STARTSTOP_DIALOG = "last_saved_cancel_date_dialog";

	/**
	 * Each prefix ends with an underscore, so any text appended to it stays separated from the
	 * fixed part.
	 */
	public static final String HOURLY_IMAGE_NAME = "hourly_parking_background_";
	public static final String COUPON_IMAGE_NAME = "coupon_parking_background_";
	public static final String HOME_IMAGE_NAME = "home_background_";

	public static final String PURCHASE_UNIQUE_ID = "PURCHASE_UNIQUE_ID";
	public static final String TOPUP_UNIQUE_ID = "TOPUP_UNIQUE_ID";

	public static final String HOURLY_IMAGE_VERSION = "hourly_image_version";
	public static final String COUPON_IMAGE_VERSION = "coupon_image_version";
	public static final String HOME_IMAGE_VERSION   = "home_image_version";

	// For debug
	public static final String URL_OVERRIDE			= "url_override";
	public static final String WEB_URL_OVERRIDE		= "web_url_override";
	public static final String DEBUG_SETTINGS       = "debug_settings";

	/**
	 * AREA_SPECIFIC is 3 and ALL_AREAS is 2, so their values do not follow declaration order;
	 * compare against the constants rather than relying on ordering.
	 */
	public static final int AREA_SPECIFIC = 3;
	public static final int ALL_AREAS = 2;

	public static final String USER_FIXED_OR_STARTSTOP = "user_fixed_or_startstop";

	public static final String PAYMENT_PROVIDER_OVERRIDE    = "payment_provider_override";

	/**
	 * CreditCardHelper reads this key and treats a missing value (null) as no user, returning
	 * hasUser false without a network call.
	 */
	public static final String AUTHENTICATION_TOKEN = "authentication_token";

	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String EMAIL = "email";

	public static final String PREVIOUS_ORGANISATION_ID = "previous_orgid";
	public static final String PREVIOUS_LICPLATE = "previous_licplate";

	public static final String TERMS_LINK = "terms_and_conditions_link";
	public static final String TERMS_VERSION = "terms_and_conditions_ver_current";
	public static final String TERMS_VERSION_NEW = "terms_and_conditions_ver_new";


	public static final String TARDIS_TOGGLE = "tardis_toggle";
	public static final String TARDIS_CURRENT_TIME = "tardis_current_time";
	public static final String USE_PHONE_TIME_TOGGLE = "use_phone_time_toggle";

	public static final int OCCUPANCY_UPDATE_VALUE = 30000;

	public static final String NOTIFICATION_LESS_ONE_DAY = "notification_less_1_day";
	public static final String NOTIFICATION_MONTHLY_COUPON_EXPIRY = "notification_more_1_day";
	public static final String NOTIFICATION_WEEKLY_COUPON_EXPIRY = "notification_weekly_coupon_expiry";
	public static final String END_OF_DAY_NOTIFICATION = "end_of_day_notification";

	public static final String REDACTED_CARD_NUMBER = "redacted_card_number";

	public static final String MULTIPLE_COUNTRIES = "multiple_countries";

	public static final String LAST_REGION_CHANGE_REFERENCE = "LAST_REGION_CHANGE_REFERENCE";
}
