/*
 * Lets the user pick a parking bay or area, choose a duration or start-stop mode, and go on to buy
 * parking; it also offers one-tap purchases from saved favourites. onCreateView either sets up
 * bay/area selection or first asks for a vehicle plate (free-parking regions). It then swaps
 * layout scenes, and transitionListener re-binds the new views once each transition ends. Picking
 * a location runs parkingLocationSelected, which loads the location off the main thread, may show
 * availability and existing-coupon dialogs, and stores it in currentLocation. locationChange then
 * derives fpMax, ssMax, increment and chosenTime from it, and updateTimeEstimateAndCost prices
 * chosenTime. The purchase button sends the result through PurchaseValidator and opens the
 * purchase activity.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.reflect.TypeToken;
import com.nickwang.nestedspinner.NestedSpinnerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.PayMyParkApplication;
import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.app.PMPDownloadError;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseRequest;
import nz.co.norrivio.paymypark.communications.dto.OneClickPurchaseResponse;
import nz.co.norrivio.paymypark.communications.dto.UserFavoriteResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.BaySummary;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CurrentParkingSession;
import nz.co.norrivio.paymypark.models.DayBoundary;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.ParkingLocation;
import nz.co.norrivio.paymypark.models.ParkingLocationSummary;
import nz.co.norrivio.paymypark.models.ParkingPeriod;
import nz.co.norrivio.paymypark.models.PaymentStatus;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.RecursiveCostCalculationKt;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.models.SessionParkingLocation;
import nz.co.norrivio.paymypark.models.UserFavorite;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.PurchaseValidator;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.purchases.SimplePurchaseActivity;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.AreaHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.DayBoundaryHelper;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.MaybeTransformers;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.RegionSelectionHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.VehicleHelper;
import nz.co.norrivio.paymypark.vehicles.VehicleListHelper;
import nz.co.norrivio.paymypark.widgets.GoodNestedSpinnerAdapter;
import nz.co.norrivio.paymypark.widgets.ParkingAreaListAdapter;
import nz.co.norrivio.paymypark.widgets.searchablespinner.SearchableSpinner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

import static nz.co.norrivio.paymypark.utils.TimeUtilityKt.currentTime;

/**
 * Allows user to park for a length of time
 */
@SuppressWarnings("ConstantConditions")
public class AdvancedTimedParkingFragment2 extends Fragment implements View.OnClickListener,
		PurchaseValidator.PurchaseValidationCallback {
	/**
	 * Request code for every purchase or extension activity started here or on the parent
	 * fragment; onActivityResult moves to the current-parking screen only when this code comes
	 * back with RESULT_OK.
	 */
	public static final int PURCHASE_FLOW = 1;
    private static final String TAG = "AdvancedTimedParkingFra";
    /**
     * Only the end callback does anything: views from the newly entered scene do not exist until
     * the transition has run, so listeners and adapters can only be attached then.
     */
    private Transition.TransitionListener transitionListener = new Transition.TransitionListener() {

        @Override
        public void onTransitionStart(Transition transition) {

        }

        @Override
        public void onTransitionEnd(Transition transition) {
            AdvancedTimedParkingFragment2.this.performTransitionEndedOperations();
        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    };
    /**
     * Inflated once in onCreateView and kept afterwards; every findViewById goes through it, so
     * scene swaps inside R.id.sceneRoot change which views these lookups return.
     */
    private View rootview;

    /**
     * Last bay and area summaries the user picked. They are reapplied after scene switches and
     * area downloads, and their penaltyTime decides whether the free-bay dialog is shown.
     */
    private BaySummary prevSelBay;
    private ParkingAreaSummary prevSelArea;

    /**
     * Set in onAttach; getActivityInstance falls back to BaseActivity.getInstance() while this is
     * still null.
     */
    private Activity activity;
    /**
     * Region flags read from preferences in setUpBayOrArea; together with areaAndBayActive they
     * decide, in isAreasAvail and isBaysAvail, which selection scene is offered.
     */
    private boolean baysAvail;
    private boolean areasAvail;
    /**
     * Fully loaded location behind the current selection. null means nothing valid is selected,
     * and locationChange disables the mode buttons, the plus/minus buttons and purchasing.
     */
    private ParkingLocation currentLocation;
    private boolean areaAndBayActive;
    /**
     * Stays null until a location is first set; locationChange then picks a default from the saved
     * preference or from login state.
     */
    private Mode mode;
    /**
     * All durations are in minutes: fpMax caps fixed-period time, ssMax is the start-stop maximum,
     * fpMinimumTime is the floor, chosenTime is the value shown and priced, and increment is one
     * plus/minus step.
     */
    private int fpMax;
    private int ssMax;
    private int fpMinimumTime;
    private int chosenTime;
    private int increment;
    /**
     * Last price computed by updateTimeEstimateAndCost. decreaseTime compares it with
     * currentLocation.maxCost, and startPurchaseFlow passes it to the validator.
     */
    private double cost;
    /**
     * Read from the region_large_list preference when the area scene is chosen; it selects the
     * larger list-item layout and the 100 dp drop-down width instead of 70 dp.
     */
    private boolean isLargeList = false;

    /**
     * Kept so a second invalid-bay dialog is not opened while one is already showing.
     */
    private Dialog bayMissDialog;

    /**
     * End time in yyyy-MM-dd HH:mm:ss form, rebuilt by each refreshParkTillLabel call.
     */
    private String calculatedEndDate;

    private RelativeLayout startStopLinkLayout;

    private boolean isAreaNested;

    private EditText vehicleReg;

    /**
     * Shared progress dialog: shown for vehicle saving and purchase validation, handed to
     * PurchaseValidator, and dismissed by gotoPurchaseFlow or the vehicle callbacks.
     */
    private ProgressDialog pd;

    /**
     * Turns true only after the user accepts the current-session dialog in the free-parking flow;
     * from then on the purchase button validates a normal purchase with freeParkingPlate.
     */
    private boolean freeParkingSessionSelectedPlate;

    /**
     * Plate and organisation of the vehicle picked in free-parking mode, updated by the spinner
     * listener or the typed entry; the organisation id is copied into each Purchase.
     */
    private String freeParkingPlate;

    private int freeParkingOrgId;

    private SearchableSpinner vehicleRegSpinner;

    private TextView startStopLink;
    private ImageView infoImage;

    /**
     * Favourites actually shown, already cut down to mVisibleFavoriteCount; adapter positions
     * index into this list.
     */
    private List<UserFavorite> mUserFavorites;
    private RecyclerView mUserFavoriteListView;
    private UserFavoriteListAdapter mUserFavoriteListAdapter;
    private UserFavoriteListAdapter.OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener;

    private LinearLayoutCompat mBottomSheet;
    /**
     * How many favourite rows fit in three fifths of the screen height; it limits the list and
     * sizes the bottom sheet.
     */
    private int mVisibleFavoriteCount = 0;
    private RelativeLayout mHourlyParkingLayout;
    // indicator to show/hide the plus button click tips only once
    private Boolean mHasShowPlusButtonTips = false;
    /**
     * Counts plus-button taps so the long-press tip can appear after the fourth tap.
     */
    private int mPlusButtonClicks = 0;
    /**
     * Which selection scene is up: BAY, AREA, or null for the initial and free-parking scenes. It
     * chooses the loading indicator to stop and whether mode and plus/minus listeners are
     * attached.
     */
    public LocationType currentType;

    private ProgressBar bayProgress;

    private ImageView addVehicleButton;

    /**
     * Bound by ButterKnife in onCreateView. Its text doubles as the price or status display, and
     * setPurchaseButtonVisibility only enables or disables it.
     */
    @BindView(R.id.btn_purchase)
    public Button btnPurchase;

    /**
     * Outcome of the existing-coupon dialogs. checkForPreviousCouponForBay clears the input on
     * STOP, keeps the selection on CONTINUE, and clears it and opens an extension purchase on
     * EXTEND.
     */
    public enum BayCouponCheckAction {
        CONTINUE,
        EXTEND,
        STOP
    }

    public enum Mode {
        FIXED_PERIOD,
        START_STOP
    }

    public enum LocationType {
        AREA,
        BAY
    }

    /**
     * Holds every Rx subscription started here so onDestroy can end them together; once disposed,
     * anything added afterwards is disposed at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Chooses between the active purchase panel and the inactive message panel for today. The
     * English weekday name, such as "Monday", is the key for the day boundary lookup.
     */
    private void activateOrDeactivateUI() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String weekDay = sdf.format(currentTime(getContext()));

        DayBoundary dayBoundary = DayBoundaryHelper.getDayBoundary(weekDay);
        // A null boundary is treated as data not yet downloaded, so purchasing stays hidden behind
        // a connectivity message.
        if (dayBoundary == null) {
            // data not loaded
            rootview.findViewById(R.id.active).setVisibility(View.GONE);
            rootview.findViewById(R.id.inactive).setVisibility(View.VISIBLE);
            ((TextView) rootview.findViewById(R.id.textView8)).setText("Unable to retrieve available parking periods. Please check your internet connection.");
        } else if (dayBoundary.chargeable) {
            // Purchasing stays open before the charged window begins, inside it, or, for area
            // parking, when the region says to ignore area day boundaries; only after the window
            // does the time-range message show.
            boolean insideBoundary = DayBoundaryHelper.insideDayBoundary();
            boolean beforeBoundary = DayBoundaryHelper.beforeDayBoundary();
            boolean ignoreAreaDayBoundary = PreferenceManager.getDefaultSharedPreferences(getActivityInstance())
                .getBoolean("region_ignore_area_day_boundary", false);

            if (insideBoundary || beforeBoundary || (isAreasAvail() && ignoreAreaDayBoundary)) {
                rootview.findViewById(R.id.active).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.inactive).setVisibility(View.GONE);
            } else {
                rootview.findViewById(R.id.active).setVisibility(View.GONE);
                rootview.findViewById(R.id.inactive).setVisibility(View.VISIBLE);

                String insideBoundaryText = "Timed parking is only available between " + dayBoundary.getFormattedTimeRange() + ".";
                ((TextView) rootview.findViewById(R.id.textView8)).setText(insideBoundaryText);
            }
        } else {
            // not chargeable - free parking
            rootview.findViewById(R.id.active).setVisibility(View.GONE);
            rootview.findViewById(R.id.inactive).setVisibility(View.VISIBLE);

            String freeParkingText;
            // An empty boundary message gives the plain free-parking text for the weekday;
            // otherwise the region's message is added to it.
            if (TextUtils.isEmpty(dayBoundary.message)) {
                freeParkingText = getResources().getString(R.string.free_parking, dayBoundary.weekDay);
            } else {
                freeParkingText = getResources().getString(R.string.message_free_parking_with_message,  dayBoundary.weekDay, dayBoundary.message);
            }

            ((TextView) rootview.findViewById(R.id.textView8)).setText(freeParkingText);
        }

    }

    /**
     * Dialog for adding a plate to the account. The entered plate is upper-cased, letters and
     * digits only, and limited to the region's plate length.
     */
    private void addVehicle() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
        alert.setTitle("New vehicle");
        final EditText plateInput = new EditText(getActivityInstance());
        plateInput.requestFocus();
        plateInput.setTextColor(getActivity().getResources().getColor(R.color.background_dark));
        plateInput.setHintTextColor(getActivity().getResources().getColor(R.color.text_dark_1));
        plateInput.setHint("Registration");
        plateInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivityInstance());
        // The region plate length defaults to 6, and a stored 0 is also treated as 6 so the length
        // filter never blocks every character.
        int regionPlateLength = preferences.getInt("country_plate_length", 6);
        if (regionPlateLength == 0) {
            regionPlateLength = 6;
        }

        InputFilter[] filters = new InputFilter[3];
        filters[0] = new InputFilter.AllCaps();
        filters[1] = new InputFilter.LengthFilter(regionPlateLength);
        // Rejects the whole inserted chunk if any character in it is not a letter or digit;
        // returning null keeps the chunk unchanged. Pasting "AB-12" therefore inserts nothing,
        // while "AB12" goes in.
        filters[2] = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        plateInput.setFilters(filters);

        alert.setView(plateInput);


        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String plate = plateInput.getText().toString();

                // Only an empty plate is refused here; the filters already remove spaces and
                // symbols.
                if (plate.equals("")) {
                    Toast.makeText(getActivityInstance(), "Cannot save blank vehicle registration", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The progress dialog is dismissed in each callback below, whether the add or the
                // list refresh succeeds or fails.
                pd = ProgressDialog.show(getActivityInstance(), null, "Saving vehicle");
                WsCouponParkingInterface service = CommunicationsInterface
                        .getCPInterface(getActivityInstance());
                CommsWrapper comms = new CommsWrapper();
                comms.authenticationToken = PreferenceManager.getDefaultSharedPreferences(
                        getActivityInstance()).getString(
                        "authentication_token", null);
                comms.reqdVehicle = new Vehicle(plate);
                service.addVehicle(comms, new Callback<Object>() {

                    @Override
                    public void failure(RetrofitError arg0) {
                        if (pd != null) {
                            pd.dismiss();
                        }
                        Toast.makeText(getActivityInstance(), "Failed to add vehicle", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void success(Object arg0, Response arg1) {
                        // After the server accepts the vehicle, the account's vehicle list is
                        // downloaded again so the spinner holds the new entry, and the new plate
                        // is then selected.
                        VehicleHelper.refreshVehicleList(getActivityInstance(), new VehicleHelper.DownloadCallback() {

                            @Override
                            public void onDownloadSuccess(List<Vehicle> vehicles) {
                                initVehicleSpinner(vehicles);
                                // Position falls back to 0 when the plate is not found; if the
                                // plate appears more than once, the last match is selected.
                                int position = 0;
                                for (int i = 0; i < vehicles.size(); i++) {
                                    if (vehicles.get(i).licPlate.equals(plate)) {
                                        position = i;
                                    }
                                }
                                vehicleRegSpinner.setSelection(position);
                                pd.dismiss();
                                Toast.makeText(getActivityInstance(), "Successfully added vehicle", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onDownloadFail(String message) {
                                if (pd != null) {
                                    pd.dismiss();
                                }
                            }
                        }, false, true);
                    }
                });

            }
        });
        alert.create().show();
    }

    private void addVehicleListener() {
        addVehicleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                addVehicle();
            }
        });
    }

    /**
     * Runs on every text change of the area search field. A non-matching text clears the selection
     * at once, and a match closes the drop-down and keyboard before loading the area.
     */
    private void areaBySearchEntered(String arg0) {
        ParkingAreaSummary area = AreaHelper.getAreaSummary(getActivityInstance(), arg0);
        if (area == null) {
            ((TextView) rootview.findViewById(R.id.park_till_label)).setText("");
            rootview.findViewById(R.id.tick_icon_area).setVisibility(View.INVISIBLE);
            currentLocation = null;
            locationChange();
        } else {
            ((AutoCompleteTextView) rootview.findViewById(R.id.select_area_entry)).dismissDropDown();
            InputMethodManager imm = (InputMethodManager) getActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootview.findViewById(R.id.select_area_entry)
                    .getWindowToken(), 0);

            parkingLocationSelected(area);
        }
    }

    /**
     * Runs on every change of the bay field. A non-matching number clears the selection. The
     * invalid-bay dialog appears only once the text reaches the longest bay number length, so
     * typing "12" toward "1234" stays quiet until all digits are entered.
     */
    private void bayNumberEntered(String number) {
        BaySummary bay = BayHelper.getBayFromDescr(number);

        if (bay == null) {
            ((TextView) rootview.findViewById(R.id.park_till_label)).setText("");
            rootview.findViewById(R.id.tick_icon).setVisibility(View.INVISIBLE);
            rootview.findViewById(R.id.iv_mobility_icon).setVisibility(View.GONE);
            currentLocation = null;
            locationChange();
            if (number.length() >= BayHelper.getMaxBayNumberLength()) {
                // A dialog is created only when none exists or the previous one is no longer
                // showing, so repeated edits do not stack dialogs.
                if (bayMissDialog == null) {
                    showBayMissDialog();
                } else if (!bayMissDialog.isShowing()) {
                    showBayMissDialog();
                }
            }
        } else {
            ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).dismissDropDown();
            InputMethodManager imm = (InputMethodManager) getActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootview.findViewById(R.id.select_bay_entry)
                    .getWindowToken(), 0);

            parkingLocationSelected(bay);
        }
    }


    /**
     * Builds the one-tap confirmation text. A coupon id of 0 gives start-stop wording, otherwise
     * coupon wording; location and plate are bold and enlarged, and the region is added only when
     * known.
     */
    @NonNull
    private SpannableStringBuilder buildSpannableStringMessage(UserFavorite userFavorite) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (userFavorite != null) {
            spannableStringBuilder.append("Would you like to purchase ")
                    .append(userFavorite.getCouponId() == 0 ? "start-stop parking " : "coupon ");

            spannableStringBuilder.append(getSpannableString(userFavorite.getCouponBayAreaName(), 1.2f));
            spannableStringBuilder.append(" for the vehicle: ");
            spannableStringBuilder.append(getSpannableString(userFavorite.getLicplate(),1.3f));

            if (userFavorite.getRegionName() != null) {
                spannableStringBuilder.append(" in ");
                spannableStringBuilder.append(getSpannableString(userFavorite.getRegionName(), 1.2f));
            }

            spannableStringBuilder.append(" ?\n");
        }

        return spannableStringBuilder;
    }

    /**
     * Wraps the whole title in a relative-size span; a null title gives an empty builder.
     */
    @NonNull
    private SpannableStringBuilder buildSpannableStringTitle(String title, float scaleProportion) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (title != null && title.length() >= 0) {
            SpannableString titleSpannable= new SpannableString(title);
            titleSpannable.setSpan(new RelativeSizeSpan(scaleProportion)
                    , 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.append(titleSpannable);
        }

        return spannableStringBuilder;
    }

    /**
     * Gives the area search field its suggestion adapter once the fragment is attached to a live
     * activity; otherwise only a failure toast appears.
     */
    private void fillAreaAutoComplete() {
        if (!isAdded() || getActivityInstance() == null || getActivityInstance().isDestroyed() || getActivityInstance().isFinishing()) {
            Toast.makeText(getActivityInstance(),
                    "Failed to download available parking areas.", Toast.LENGTH_SHORT)
                    .show();
        } else {
            ParkingAreaListAdapter adapter;
            if (isLargeList) {
                adapter = new ParkingAreaListAdapter(getActivityInstance(), R.layout.parking_area_list_item_large, AreaHelper.getAreaList());
            } else {
                adapter = new ParkingAreaListAdapter(getActivityInstance(), R.layout.parking_area_list_item, AreaHelper.getAreaList());
            }

            ((AutoCompleteTextView) rootview.findViewById(R.id.select_area_entry))
                    .setAdapter(adapter);

            ((AutoCompleteTextView) rootview.findViewById(R.id.select_area_entry))
                    .setDropDownBackgroundResource(R.drawable.parking_large_background);
        }

        // The drop-down width is converted from dp to pixels so it matches on any screen density,
        // for example 70 dp at density 3 is 210 px.
        if (isAdded()) {
            float width = isLargeList ? TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 100,
                    getResources().getDisplayMetrics()) : TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 70,
                    getResources().getDisplayMetrics());

            ((AutoCompleteTextView) rootview.findViewById(R.id.select_area_entry))
                    .setDropDownWidth((int) width);
        }
    }

    /**
     * Area picker for regions with nested areas: the top level uses the full area list and
     * GoodNestedSpinnerAdapter supplies the sub-levels. A missing spinner view means the scene
     * lacks it, so only a toast appears.
     */
    private void fillAreaNested() {
        NestedSpinnerView spinnerView = (NestedSpinnerView) rootview
                .findViewById(R.id.zone_select_spinner);

        if (spinnerView == null) {
            Toast.makeText(getActivityInstance(),
                    "Failed to download available parking areas.", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        ParkingAreaListAdapter parent = new ParkingAreaListAdapter(getActivityInstance(), R.layout.parking_area_list_item_large, AreaHelper.getAreaList());
        spinnerView.setAdapter(parent);
        GoodNestedSpinnerAdapter nestedAdapter = new GoodNestedSpinnerAdapter(
                getActivityInstance(), AreaHelper.getAreaNestedList());
        spinnerView.setNestedAdapter(nestedAdapter);
        spinnerView
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                        // The selected position indexes AreaHelper.getAreaList() directly, which
                        // matches because the parent adapter was built from that same list.
                        ParkingAreaSummary summary = (ParkingAreaSummary) AreaHelper.getAreaList().get(position);
                        if (summary != null) {
                            parkingLocationSelected(summary);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {

                    }
                });
    }

    /**
     * Asks the user what to do about their own running session on this bay and emits the choice;
     * backing out of the dialog emits CONTINUE. For a timed coupon, extension is offered unless
     * its length already reaches the bay maximum.
     */
    private Single<BayCouponCheckAction> getActionForActiveCouponWithCurrentUser(final Coupon coupon) {
        return Single.create(emitter -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());

            alert.setTitle("Parking in progress").setIconAttribute(
                    android.R.attr.alertDialogIcon);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    emitter.onSuccess(BayCouponCheckAction.CONTINUE);
                }
            });

            if (!coupon.onDemand) {
                // Without a loaded location or a live activity the maximum is 0, and the maxTime >
                // 0 test below then falls through to the extend offer.
                int maxTime = currentLocation != null && getActivityInstance() != null && !getActivityInstance().isDestroyed() ? currentLocation.getMaximumPeriod(getActivityInstance(), true) : 0;
                int existingCouponTime = coupon.getParkingLength();

                boolean atMaxTime = existingCouponTime >= maxTime;

                // Example: maximum 120 and a 120-minute coupon emit STOP after Ok; a 60-minute
                // coupon gives Yes (EXTEND) or Cancel (STOP).
                if (atMaxTime && maxTime > 0) {
                    alert.setMessage("You already have a parking session in progress for this bay, ending at "
                            + coupon.getEndText() + ". This purchase has reached the maximum allowed for this bay.");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            emitter.onSuccess(BayCouponCheckAction.STOP);
                        }
                    });
                } else {
                    alert.setMessage("You already have a parking session in progress for this bay, ending at "
                            + coupon.getEndText() + ". " + "Do you want to extend this purchase?");
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            emitter.onSuccess(BayCouponCheckAction.EXTEND);
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            emitter.onSuccess(BayCouponCheckAction.STOP);
                        }
                    });
                }
            } else {
                // Start-stop sessions cannot be extended here, so the only button ends the flow
                // with STOP.
                alert.setMessage("You already have a start-stop parking session in progress for this bay.");
                alert.setPositiveButton("Ok", (dialog, whichButton) -> emitter.onSuccess(BayCouponCheckAction.STOP));
            }

            alert.create().show();
        });
    }

    /**
     * Another user's session on this bay only earns a warning to recheck the number; every way out
     * emits CONTINUE.
     */
    private Single<BayCouponCheckAction> getActionForActiveCouponWithOtherUser() {
        return Single.create(emitter -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
            alert.setTitle("Check bay number").setIconAttribute(
                    android.R.attr.alertDialogIcon);
            alert.setMessage("Please ensure your bay number is correct before continuing with your payment.");
            alert.setOnCancelListener(dialog -> emitter.onSuccess(BayCouponCheckAction.CONTINUE));
            alert.setPositiveButton("Ok", (dialog, whichButton) -> emitter.onSuccess(BayCouponCheckAction.CONTINUE));

            alert.create().show();
        });
    }

    /**
     * Handles a meter purchase already running on the bay. When that purchase has reached a
     * positive maximum, nothing is asked and CONTINUE is emitted; otherwise EXT emits EXTEND, New
     * emits CONTINUE, and backing out emits STOP.
     */
    private Single<BayCouponCheckAction> getActionForActiveMeterCoupon(final Coupon coupon) {
        return Single.create(emitter -> {
            int existingCouponTime = coupon.getParkingLength();
            int maxTime = currentLocation != null && getActivityInstance() != null && !getActivityInstance().isDestroyed() ? currentLocation.getMaximumPeriod(getActivityInstance(), true) : 0;
            boolean atMaxTime = existingCouponTime >= maxTime;

            if (!atMaxTime || maxTime <= 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
                alert.setTitle("Meter parking in progress").setIconAttribute(android.R.attr.alertDialogIcon);
                alert.setOnCancelListener(dialog -> emitter.onSuccess(BayCouponCheckAction.STOP));
                alert.setMessage(messageForExistingMeterCouponDialog(coupon, existingCouponTime));
                alert.setPositiveButton("EXT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        emitter.onSuccess(BayCouponCheckAction.EXTEND);
                    }
                });

                alert.setNegativeButton("New", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // user clicked OK to continue with a new parking session
                        emitter.onSuccess(BayCouponCheckAction.CONTINUE);
                    }
                });

                alert.create().show();

            } else {
                emitter.onSuccess(BayCouponCheckAction.CONTINUE);
            }
        });
    }

    /**
     * Routes on the coupon's start status, compared with Constants.StartStatus ordinals, to the
     * matching dialog. Any other status needs no question and continues straight away.
     */
    private Single<BayCouponCheckAction> getActionForExistingBayCoupon(Coupon coupon) {
        if (coupon.status.StartStatus == Constants.StartStatus.RESULT_YES_COUPON.ordinal()) {
            // bay in use by another user
            return getActionForActiveCouponWithOtherUser();
        } else if (coupon.status.StartStatus == Constants.StartStatus.RESULT_OWNED_COUPON.ordinal()) {
            return getActionForActiveCouponWithCurrentUser(coupon);
        } else if (coupon.status.StartStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
            // extend meter purchase?
            return getActionForActiveMeterCoupon(coupon);
        }

        return Single.just(BayCouponCheckAction.CONTINUE);
    }


    /**
     * Prefers the activity stored at attach time and falls back to BaseActivity.getInstance(),
     * which lets background callbacks still find a context.
     */
    private Activity getActivityInstance() {
        if (activity == null) {
            return BaseActivity.getInstance();
        }

        return activity;
    }

    /**
     * Returns the first increment under the cost cap.
     */
    private int getFirstTimeUnderMax() {
        // Counts down in whole increments from chosenTime and returns the first time priced below
        // maxCost. Example: chosenTime 125, increment 15 and minimum period 30 test 120, 105, and
        // so on down to 45; if all reach the cap, the minimum period 30 is returned.
        int i = chosenTime / increment;
        while(i > (currentLocation.getMinimumPeriod()/increment)) {
            if(RecursiveCostCalculationKt.parkingCostAt(currentLocation, currentTime(getContext()), (increment*i), true, true) < currentLocation.maxCost) {
                return increment*i;
            }
            i--;
        }
        return currentLocation.getMinimumPeriod();

    }

    /**
     * Whole hours of a minute count, for example 135 gives 2; getMinutes gives the remaining 15.
     */
    private int getHour(int totalMinutes) {
        return totalMinutes / 60;
    }

    /**
     * A missing or empty payment type, or "ACCOUNT BALANCE" in any case, counts as balance; every
     * other value counts as credit card.
     */
    private ResultFragment.PurchaseMethod getMethod(String paymentType) {
        ResultFragment.PurchaseMethod result;
        if (paymentType == null || paymentType.length() == 0) {
            result = ResultFragment.PurchaseMethod.BALANCE;
        } else if (paymentType.equalsIgnoreCase("ACCOUNT BALANCE")) {
            result = ResultFragment.PurchaseMethod.BALANCE;
        } else {
            result = ResultFragment.PurchaseMethod.CREDIT_CARD;
        }

        return result;
    }

    private int getMinutes(int totalMinutes) {
        return totalMinutes % 60;
    }

    /**
     * Gate used by parkingLocationSelected. An unavailable location shows a dialog and yields
     * false, a location with a warning waits for the user's Continue or Cancel, and any other
     * location yields true at once.
     */
    private Single<Boolean> getShouldContinueWithParkingLocation(ParkingLocation location) {
        if (location.isParkingUnavailableAt(currentTime(getContext()))) {
            showParkingLocationUnavailableDialog(location);
            return Single.just(false);
        } else if (location.shouldShowWarningAt(currentTime(getContext()))) {
            return showParkingLocationWarningDialogRx(location);
        } else {
            return Single.just(true);
        }
    }

    /**
     * A null string gives an empty, unstyled span instead of failing; other strings become bold
     * and scaled over their full length.
     */
    @NonNull
    private SpannableString getSpannableString(String string, float scaleProportion) {
        if (string == null) {
            string = "";
            return new SpannableString(string);
        }

        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(scaleProportion)
                , 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    /**
     * A favourite with a nonzero bay/area id is shown as an hourly purchase and one with id 0 as a
     * coupon purchase; a null request defaults to hourly.
     */
    private ResultFragment.PurchaseType getType(OneClickPurchaseRequest request) {
        ResultFragment.PurchaseType result;
        if (request == null) {
            result = ResultFragment.PurchaseType.HOURLY;
        } else if (request.oneClickPurchase.userFavourite.getBayAreaId() != 0) {
            result = ResultFragment.PurchaseType.HOURLY;
        } else {
            result = ResultFragment.PurchaseType.COUPON;
        }

        return result;
    }

    /**
     * Three fifths of the display height divided by one row height, rounded down. For example, a
     * 1920 px screen and 260 px rows give floor(1152 / 260) = 4. A zero height leaves the count
     * unchanged.
     */
    private void getVisibleCount(float itemHeight) {
        if (itemHeight == 0) {
            return;
        }

        Display display = getActivityInstance().getWindowManager().getDefaultDisplay();
        mVisibleFavoriteCount = (int)Math.floor(display.getHeight() * 3.0f/5.0f/itemHeight);
    }

    /**
     * Passes the validated purchase to ParkingPurchaseActivity. The request goes through the
     * parent fragment, so the result reaches that fragment's onActivityResult. Nothing happens
     * once this fragment is detached.
     */
    private void gotoPurchaseFlow(final String startDate, final String endDate, final double ti, final String plate, Purchase purchase) {
        if (!isAdded()) {
            return;
        }

        Intent intent = new Intent(getActivityInstance(), ParkingPurchaseActivity.class);

        intent.putExtra("STARTDATE", startDate);
        intent.putExtra("ENDDATE", endDate);
        // The minutes come from the validated Purchase, not from chosenTime, so the purchase
        // screen gets exactly what the validator approved.
        intent.putExtra("MINUTES", purchase.minutes);
        intent.putExtra("AMOUNT", ti);
        intent.putExtra("PLATE", plate);
        intent.putExtra("ORGANISATION_ID", purchase.organisationId);

        // A bay is identified by its name and an area by its numeric id; the purchase activity
        // reads whichever extra is present.
        if (currentLocation instanceof Bay) {
            intent.putExtra("BAY_NUMBER", ((Bay) currentLocation).name);
        } else if (currentLocation instanceof ParkingArea) {
            intent.putExtra("AREA_ID",
                    ((ParkingArea) currentLocation).id);
        }

        if (mode == Mode.START_STOP) {
            intent.putExtra("STARTSTOP", true);
        }

        if (pd != null) {
            pd.dismiss();
        }

        getParentFragment().startActivityForResult(intent, PURCHASE_FLOW);
    }

    /**
     * Resumes a start-stop session saved in the cache. While its timeout lies in the future it
     * preselects the saved location for the current region and, once only, opens the simple
     * purchase screen with the saved values; an expired entry is removed. Any exception is only
     * printed.
     */
    private void handleTopupSession() {
        try {
            SessionParkingLocation sessionLocation = (SessionParkingLocation) PMPCache.get(getActivityInstance()).cacheForKey(
                    "SESSION_PARKING_LOCATION",
                    new TypeToken<SessionParkingLocation>() {}.getType());

            if (sessionLocation == null) {
                return;
            }

            Date sessionTimeout = sessionLocation.getSessionTimeout();
            if (sessionTimeout == null) {
                return;
            }

            if (sessionTimeout.compareTo(new Date()) > 0) {
                String parkingLocationId = sessionLocation.getParkingLocationId();
                String parkingLocationType = sessionLocation.getParkingType();
                int regionId = sessionLocation.getRegionId();

                // The saved location is applied only when it belongs to the region now chosen in
                // preferences, so an id from another region cannot select the wrong bay.
                if(parkingLocationId != null && parkingLocationType != null && regionId == PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getInt("region_id", 0)) {
                    if(SessionParkingLocation.TYPE_AREA.equals(parkingLocationType)) {
                        setParkingAreaLocationId(parkingLocationId);
                    } else if(SessionParkingLocation.TYPE_BAY.equals(parkingLocationType)) {
                        setParkingBayLocationId(parkingLocationId);
                    }
                }

                if(!sessionLocation.isShowed()) {
                    return;
                }

                if(sessionLocation.isContinued()) { // don't show if flow has already been launched
                    return;
                }

                // Marked continued and written back before the activity starts, so the next
                // onStart finds the flag set and does not open the screen a second time.
                sessionLocation.setContinued(true);
                PMPCache.get(getActivityInstance()).setCacheForKey("SESSION_PARKING_LOCATION", sessionLocation);

                Intent intent = new Intent(getActivityInstance(), SimplePurchaseActivity.class);
                intent.putExtra("STARTDATE", sessionLocation.getStartDate());
                intent.putExtra("ENDDATE", sessionLocation.getEndDate());
                intent.putExtra("MINUTES", sessionLocation.getMinutes());
                intent.putExtra("AMOUNT", sessionLocation.getPurchaseCost());
                intent.putExtra("PLATE", sessionLocation.getLicplate());

                if(SessionParkingLocation.TYPE_BAY.equals(parkingLocationType)){
                    intent.putExtra("BAY_NUMBER", parkingLocationId);
                } else if(SessionParkingLocation.TYPE_AREA.equals(parkingLocationType)){
                    // Area ids must parse to a nonzero int; a non-numeric or zero id stops the
                    // launch, although the entry is already marked continued.
                    int areaId = 0;
                    try {
                        areaId = Integer.parseInt(parkingLocationId);
                    } catch(NumberFormatException nfex) {

                    }

                    if(areaId == 0) {
                        return;
                    }

                    intent.putExtra("AREA_ID", areaId);
                }

                intent.putExtra("STARTSTOP", true);

                // Started from this fragment rather than the parent, so its result comes back to
                // this fragment's onActivityResult.
                startActivityForResult(intent, PURCHASE_FLOW);
            } else {
                PMPCache.get(getActivityInstance()).clearCacheForKey("SESSION_PARKING_LOCATION");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the loading indicator that belongs to the location's kind: the bay indicator for a
     * Bay, the area indicator for a ParkingArea.
     */
    private void hideProgressSpinner(ParkingLocation location) {
        if (location instanceof Bay) {
            setBayLoading(false);
        } else if (location instanceof ParkingArea) {
            setAreaLoading(false);
        }
    }

    /**
     * Increments the time, and updated the time estimate and cost.
     */
    private synchronized void increaseTime() {
        // Enables minus first because any increase leaves room to go back. Example: chosenTime
        // 110, increment 15 and fpMax 120 give 125, which is clamped to 120 and disables plus.
        setEnabledDecrease(true);
        chosenTime += increment;

        if (chosenTime >= fpMax) {
            setEnabledIncrease(false);
            chosenTime = fpMax;
        }

        updateTimeEstimateAndCost();

        checkPlusButtonClicks();
    }

    /**
     * Sorts the list in place, then installs two adapters with different colours: one for the
     * closed spinner and one for its search dialog.
     */
    private void initVehicleSpinner(List<Vehicle> data) {
        Collections.sort(data);
        ArrayAdapter<Vehicle> adapter = new VehicleListHelper(getActivityInstance(),
                R.color.white, R.color.background_nav, R.color.white).getAdapter(data);
        vehicleRegSpinner.setAdapter(adapter);
        ArrayAdapter<Vehicle> dialogAdapter = new VehicleListHelper(getActivityInstance(),
                R.color.text_dark, R.color.text_dark_1, R.color.text_dark).getAdapter(data);
        vehicleRegSpinner.setDialogAdapter(dialogAdapter);

        // Restores the previously used vehicle only when both the plate and the organisation id
        // match; when several match, the last one wins.
        if (PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getString("previous_licplate", null) != null) {
            String previousLicPlate = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getString("previous_licplate", null);
            int previousOrgId = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getInt("previous_orgid", 0);
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).licPlate.equals(previousLicPlate) && data.get(i).organisationId == previousOrgId) {
                    vehicleRegSpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Decides whether area selection is offered. With only areas enabled it always is; once bays
     * are enabled as well, areas appear only when areaAndBayActive is set. With neither enabled it
     * returns false.
     */
    private boolean isAreasAvail() {
        return (areasAvail && !baysAvail)
                || (baysAvail && !areasAvail && areaAndBayActive)
                || (baysAvail && areasAvail && areaAndBayActive);
    }

    /**
     * Bay selection is offered only while areaAndBayActive is false, so that flag switches a
     * region with bays between bay entry and area entry.
     */
    private boolean isBaysAvail() {
        return baysAvail && !areaAndBayActive;
    }

    /**
     * Opens an extension purchase for the user's own bay coupon. The new start is the actual end
     * when present, and the earlier start prefers the base start, so repeated extensions chain
     * from the first purchase. A cost is passed only when positive.
     */
    private void launchExtensionActivityForExistingCurrentBayCoupon(Coupon coupon) {
        Intent intent = new Intent(getActivityInstance(), ParkingPurchaseActivity.class);
        intent.putExtra("BAY_NUMBER", BayHelper.getDesc(coupon.bayNumber));

        String startDate = coupon.actualEndDate != null ? coupon.actualEndDate : coupon.endDate;
        intent.putExtra("STARTDATE", startDate);

        String previousStartDate = coupon.baseStartDate != null ? coupon.baseStartDate : coupon.startDate;
        intent.putExtra("PREVIOUS_START", previousStartDate);
        intent.putExtra("RECEIPT", coupon.receipt);
        intent.putExtra("LIC_PLATE", coupon.licPlate);
        intent.putExtra("ORGANISATION_ID", coupon.organisationId);

        if (coupon.subTotal > 0) {
            intent.putExtra("PREVIOUS_COST", coupon.subTotal);
        }

        if (isAdded()) {
            getParentFragment().startActivityForResult(intent, PURCHASE_FLOW);
        }
    }

    /**
     * Extends a meter purchase. The bay label comes from prevSelBay, so a bay must have been
     * selected, and METER_EXTENSION tells the purchase screen which kind this is.
     */
    private void launchExtensionActivityForExistingMeterBayCoupon(Coupon coupon) {
        Intent intent = new Intent(getActivityInstance(), ParkingPurchaseActivity.class);
        intent.putExtra("BAY_NUMBER", prevSelBay.baydescription);
        intent.putExtra("STARTDATE", coupon.endDate);
        intent.putExtra("PREVIOUS_START", coupon.startDate);
        intent.putExtra("METER_EXTENSION", true);

        getParentFragment().startActivityForResult(intent, PURCHASE_FLOW);
    }

    /**
     * Runs on every resume. For a logged-in user with the favourites toggle on (default true),
     * favourites are fetched on an IO thread and shown on the main thread; errors are swallowed,
     * so the sheet keeps its last state. Otherwise the sheet is hidden.
     */
    private void loadUserFavorite() {
        if (UserUtils.isLoggedIn(getActivityInstance())) {
            boolean showUserFavorite = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).
                    getBoolean("favorite_display_toggle", true);

            if (showUserFavorite) {
                Disposable disposable = CommunicationsInterface
                        .getRxCpService(getActivityInstance())
                        .getUserFavorites(PreferenceManager.getDefaultSharedPreferences(getContext()).
                                getString("authentication_token", null))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess(response -> onReceiveUserFavouriteResponse(response))
                        .onErrorComplete()
                        .subscribe();

                this.disposables.add(disposable);
            } else {
                showUserFavorite(false);
            }
        } else {
            showUserFavorite(false);
        }
    }

    /**
     * Rebuilds all duration limits and controls from currentLocation and is called after every
     * selection change. Example: minimum 30 and maximum 20 lower the minimum to 20 so chosenTime
     * starts at 20; a maximum of 0 sets chosenTime to 0 and disables plus.
     */
    private void locationChange() {
        if (currentLocation != null) {
            setPurchaseButtonVisibility(true);
            rootview.findViewById(R.id.parking_amount_label).setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.button_fixed_period).setEnabled(true);
            rootview.findViewById(R.id.button_start_stop).setEnabled(true);

            ssMax = currentLocation.getMaximumPeriod(getActivityInstance(), false);

            ((TextView) rootview.findViewById(R.id.max_parking_duration)).setText(FormHelper.getTimeString(ssMax));
            ((TextView) rootview.findViewById(R.id.tv_minimum_cost)).setText("Minimum charge $" + String.format(Locale.ENGLISH, "%.2f", currentLocation.getMinimumODCost()));
            setEnabledDecrease(false);
            setEnabledIncrease(true);

            fpMinimumTime = currentLocation.getMinimumPeriod();

            fpMax = currentLocation.getMaximumPeriod(getActivityInstance(), false);

            if (fpMax == 0) {
                chosenTime = 0;
                setEnabledIncrease(false);
            } else {
                if (fpMinimumTime > fpMax) {
                    fpMinimumTime = fpMax;
                }

                chosenTime = Math.min(fpMinimumTime, fpMax);
            }

            // A location without an increment steps in 15-minute units, so the plus/minus
            // arithmetic never divides by zero.
            if (currentLocation.getIncrement() == 0) {
                increment = 15;
            } else {
                increment = currentLocation.getIncrement();
            }

            // The first selection chooses the mode: a logged-in user gets the saved choice,
            // start-stop when none is saved, and others get fixed period. Later selections keep
            // the current mode but recompute its times.
            if (mode == null) {
                if (UserUtils.isLoggedIn(getActivityInstance())) {
                    setDefaultSelection(getActivityInstance());
                } else {
                    setMode(Mode.FIXED_PERIOD);
                }
            } else {
                setMode(mode);
            }

            updateTimeEstimateAndCost();
        } else {
            // With no location, the mode highlight is cleared and the fixed block shown, all
            // controls are disabled, and the duration reads the 15-minute placeholder.
            setMode(null);
            rootview.findViewById(R.id.parking_amount_label).setVisibility(
                    View.INVISIBLE);
            rootview.findViewById(R.id.button_fixed_period).setEnabled(false);
            rootview.findViewById(R.id.button_start_stop).setEnabled(false);
            rootview.findViewById(R.id.parking_limit_label).setVisibility(View.GONE);
            ((TextView) rootview.findViewById(R.id.parking_duration)).setText("15 mins");
            ((TextView) rootview.findViewById(R.id.tv_minimum_cost)).setText("");
            displayMinimumCostLabel(false);
            setEnabledDecrease(false);
            setEnabledIncrease(false);

            if (btnPurchase != null) {
                setDeselectedText();
            }

            setPurchaseButtonVisibility(false);
        }
    }

    /**
     * Builds the meter-purchase message. When the bay's extension allowance exceeds what normal
     * purchasing leaves, it also names the latest reachable end time. Example: limit 120, existing
     * 60 and extension maximum 180 with 30 remaining give 150 > 60, so 60 minutes are added to the
     * coupon's local end.
     */
    private String messageForExistingMeterCouponDialog(Coupon coupon, int existingCouponTime) {
        String msg;

        if(currentLocation != null) {
            int max = currentLocation.getMaximumPeriod(getActivityInstance(), true);
            int extensionTimeRemaining = (currentLocation.getMaximumPeriod(getActivityInstance(), false) - coupon.getRemaining());
            int normalTimeRemaining = (max - existingCouponTime);
            boolean canExtend = (extensionTimeRemaining > normalTimeRemaining);

            Log.d("ATPF", "extendable time: " + max);

            if(max != 0 && canExtend) {
                Log.d("ATPF", "Following time limit path");

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);

                String newTimeLimitStr = null;
                // A failure to parse the coupon end date is only printed; the message is still
                // built without a computed time.
                try {
                    Date existingApprovedPurchaseEnd = sdf.parse(coupon.getLocalEndDate());
                    int minToAdd = max - existingCouponTime;
                    cal.setTime(existingApprovedPurchaseEnd);
                    cal.add(Calendar.MINUTE, minToAdd);
                    SimpleDateFormat timeOnly = new SimpleDateFormat("h:mma", Locale.ENGLISH);
                    newTimeLimitStr = timeOnly.format(cal.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                msg = "There is already a meter purchase for this bay, ending at " +
                        coupon.getEndText() + "\n\nNew arrivals: push NEW to make a purchase for up to max time allowed" +
                        "\nTo extend: push EXT to make a purchase for up to " + FormHelper.getTimeString(max - existingCouponTime) +
                        " until " + newTimeLimitStr;
            } else {
                Log.d("ATPF", "Following no time limit path");

                msg = "There is already a meter purchase for this bay, ending at " +
                        coupon.getEndText() + "\n\nNew arrivals: push NEW to make a purchase for up to max time allowed" +
                        "\n" + "To extend: push EXT to make a purchase";
            }
        } else {
            msg = "There is already a meter purchase for this bay, ending at " +
                    coupon.getEndText() + "\n\nNew arrivals: push NEW to make a purchase for up to max time allowed" +
                    "\n" + "To extend: push EXT to make a purchase";
        }

        return msg;
    }

    /**
     * Stops the loading indicator for the scene type, explains the failure, and clears the entry.
     * A previous bay with a penalty time other than 0 and 999 gets the free-bay dialog instead of
     * the generic error. Any exception is printed.
     */
    private void onFailedToLoadParkingLocation(Throwable t) {
        Timber.d("Failed to load parking location with error: " + t.toString());

        try {
            if (currentType == LocationType.BAY) {
                setBayLoading(false);
            } else if (currentType == LocationType.AREA) {
                setAreaLoading(false);
            }

            if ((prevSelBay != null) && (prevSelBay.penaltyTime != 0) && (prevSelBay.penaltyTime != 999)) {
                showFreeBayDialog(prevSelBay.penaltyTime);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivityInstance());
                AlertDialog alert = builder.setTitle(
                        "Location validation failed").setIconAttribute(
                        android.R.attr.alertDialogIcon).create();
                alert.setMessage("Unable to check whether selected location is available. Try again later.\n\n" +
                                "If this problem persists, please choose another payment option");
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (DialogInterface.OnClickListener) null);
                alert.show();
            }

            clearLocationInput();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs when the bay's coupon check fails. It stops the bay spinner and says availability could
     * not be confirmed; exceptions, for example after the fragment has left its activity, are
     * swallowed.
     */
    private void onGetBayCouponError(Throwable t) {
        try {
            setBayLoading(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivityInstance());
            AlertDialog alert = builder.setTitle("Location validation failed")
                    .setIconAttribute(android.R.attr.alertDialogIcon).create();
            alert.setMessage("Unable to check whether selected location is available. Try again later.\n\n" +
                            this.getResources().getString(R.string.choose_other_method_text));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (DialogInterface.OnClickListener) null);
            alert.show();
        }
        catch(Exception ex) {

        }
    }

    /**
     * UserFavoriteFacade interprets the response: a final result goes to onOneClickPaymentResult,
     * and a follow-up request is sent again through startOneClickPurchaseFlow.
     */
    private void onOneClickPaymentResponseReceived(OneClickPurchaseRequest request, OneClickPurchaseResponse response) {
        new UserFavoriteFacade(getActivityInstance())
                .handleResponse(request, response, (result) -> {
                    onOneClickPaymentResult(request, response, result);
                }, (newRequest) -> {
                    startOneClickPurchaseFlow(newRequest);
                });
    }

    /**
     * Converts the one-tap outcome into result screen extras. On success the actual cost, receipt
     * and free minutes are passed on; on failure the cost is 0 and the server message is passed
     * only when non-empty.
     */
    private void onOneClickPaymentResult(OneClickPurchaseRequest request, OneClickPurchaseResponse response, boolean result) {
        if (result) {
            ResultFragment.PurchaseType type = getType(request);
            ResultFragment.PurchaseMethod method = getMethod(request.oneClickPurchase.userFavourite.getPaymentType());

            showPaymentResult(type, method, true, null, response.Coupon.actualCost,
                    response.Coupon.receipt, request.oneClickPurchase.userFavourite.getOrganisationId(), response.Coupon.freeMinutes);
        } else {
            PaymentStatus status = response.Coupon.paymentStatus;
            String userMessage = status != null && status.getMessage() != null
                    && status.getMessage().length() > 0 ? status.getMessage() : null;

            ResultFragment.PurchaseType type = getType(request);
            ResultFragment.PurchaseMethod method = getMethod(request.oneClickPurchase.userFavourite.getPaymentType());
            showPaymentResult(type, method, false, userMessage, 0.0d, null, request.oneClickPurchase.userFavourite.getOrganisationId(), null);
        }
    }

    /**
     * Fills the favourites sheet from the response, for example showing only the first 4 of 6
     * favourites when 4 rows fit. An empty or missing list hides the sheet.
     */
    private void onReceiveUserFavouriteResponse(UserFavoriteResponse response) {
        if (response.userFavorites != null) {
            // show as many favorite entries as fit in 60% of the screen
            mUserFavorites = response.userFavorites.size() >= mVisibleFavoriteCount ?
                    response.userFavorites.subList(0, mVisibleFavoriteCount) : response.userFavorites;
        } else {
            mUserFavorites = response.userFavorites;
        }

        if (mUserFavorites == null || mUserFavorites.size() == 0) {
            showUserFavorite(false);
        } else {
            showUserFavorite(true);
            mUserFavoriteListView.setVisibility(View.VISIBLE);
            mUserFavoriteListAdapter.setUserFavoriteList(mUserFavorites);
            mUserFavoriteListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Explains start-stop parking; the single button only closes the dialog.
     */
    private void openStartStopDialog() {
        new AlertDialog.Builder(getActivityInstance())
                .setTitle("Start-Stop parking")
                .setMessage(getResources().getString(R.string.start_stop_text))
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private void performTransitionEndedOperations() {
        // Called after each scene transition, and from the purchase button when no location is
        // loaded, to bind the views of the current scene. Listeners come first so the plus, minus
        // and block controls work in the new scene.
        reattachListeners();
        if (rootview.findViewById(R.id.select_bay_entry) != null) {
            ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry))
                    .addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                                  int arg3) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                                      int arg3) {
                        }

                        @Override
                        public void afterTextChanged(Editable arg0) {
                            // Every edit checks the typed bay number, so a location loads as soon
                            // as the text matches a bay.
                            bayNumberEntered(arg0.toString());
                        }
                    });


            ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry))
                    .setThreshold(1);

            ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry))
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                            Log.d("AHPF", "Editor action " + actionId);
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                Log.d("AHPF", "in case");
                                ((AutoCompleteTextView) view).dismissDropDown();
                            }
                            // Returning false lets the default Done handling, such as closing the
                            // keyboard, still run after the drop-down is dismissed.
                            return false;
                        }
                    });

            ((AutoCompleteTextView) rootview
                    .findViewById(R.id.select_bay_entry))
                    .setAdapter(new BayAdapter(getActivityInstance(),
                            R.layout.list_item_bay, BayHelper.getBayObjList()));

            ((AutoCompleteTextView) rootview
                    .findViewById(R.id.select_bay_entry))
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                                long arg3) {
                            InputMethodManager imm = (InputMethodManager) getActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rootview.findViewById(R.id.select_bay_entry)
                                    .getWindowToken(), 0);
                        }
                    });

            int length = ((AutoCompleteTextView) rootview
                    .findViewById(R.id.select_bay_entry)).getText().length();
            // Existing text, such as a bay restored by setUsingBay, is checked again at once.
            // Outside the day boundary the empty text is checked too, which keeps the location
            // cleared.
            if ((length != 0) || !DayBoundaryHelper.insideDayBoundary()) {
                // force the retrieve of bay selection
                bayNumberEntered(((AutoCompleteTextView) rootview
                        .findViewById(R.id.select_bay_entry)).getText().toString());
            }
        }

        // The area spinner exists only in area scenes; its presence triggers a download of the
        // area list before it is filled.
        if (rootview.findViewById(R.id.zone_select_spinner) != null) {
            setupAreaSpinner();
        }

        boolean areaBySearch = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_area_by_search", false);

        // Regions that search areas by text get the watcher, the downloaded suggestions and the
        // length limit, but only when the by-search layout is on screen.
        if (areaBySearch && (rootview.findViewById(R.id.select_area_entry) != null)) {
            setUpAutoCompleteAreaBySearchTextField();
            setUpAreaAutoComplete();
            setMaxLengthOfAutoComplete();
        }

        // Reapplies the previous bay or area for this scene type, then refreshes the controls; the
        // initial and free-parking scenes leave currentType null and skip both steps.
        if (currentType == LocationType.BAY) {
            setUsingBay();
        } else if (currentType == LocationType.AREA) {
            setUsingArea();
        }

        if (currentType != null) {
            locationChange();
        }
    }

    private void reattachListeners() {
        // The scene-switch blocks get click handlers only for the modes this region offers.
        if (isAreasAvail()) {
            rootview.findViewById(R.id.select_zone_block).setOnClickListener(
                    this);
        }

        if (isBaysAvail()) {
            rootview.findViewById(R.id.select_bay_block).setOnClickListener(
                    this);
        }

        // Mode, plus and minus controls exist only in bay and area scenes, so they are wired only
        // when a location type is set.
        if(currentType != null) {
            rootview.findViewById(R.id.button_fixed_period)
                    .setOnClickListener(this);
            rootview.findViewById(R.id.button_start_stop).setOnClickListener(
                    this);
            rootview.findViewById(R.id.plus_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdvancedTimedParkingFragment2.this.increaseTime();
                        }
                    });
            rootview.findViewById(R.id.plus_button).setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press jumps straight to fpMax without passing through the
                            // increments, so minus becomes usable and plus is disabled.
                            AdvancedTimedParkingFragment2.this
                                    .setEnabledDecrease(true);
                            AdvancedTimedParkingFragment2.this.chosenTime = fpMax;
                            AdvancedTimedParkingFragment2.this
                                    .setEnabledIncrease(false);
                            updateTimeEstimateAndCost();
                            return true;
                        }
                    });

            rootview.findViewById(R.id.minus_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AdvancedTimedParkingFragment2.this.decreaseTime();
                        }
                    });
        }
    }

    /**
	 * Refreshes the 'park from x till y' label
	 */
	private void refreshParkTillLabel() {
        // Computes and shows the end time. Timing starts at the next parking period when it begins
        // in the future, otherwise now. Example: at 7:40 with a period starting at 8:00 and 60
        // minutes chosen, the label reads "Park till 9:00AM".
        Date now = currentTime(getContext());

        Date nextPeriodStart = null;
        if (currentLocation != null) {
            nextPeriodStart = currentLocation.getNextParkingPeriod(getActivityInstance()).getPeriodStart();
        }

        Date periodStart = nextPeriodStart != null && !(nextPeriodStart.before(now)) ? nextPeriodStart : now;

		Calendar endCal = Calendar.getInstance();
        endCal.setTime(periodStart);
		endCal.add(Calendar.MINUTE, chosenTime);

        // An end at minute 59 is moved up to the whole hour so the label shows the round time the
        // session really ends at.
        Calendar roundedEndCal = roundMinToNearestHour(endCal);
        if (roundedEndCal != null) {
            endCal = roundedEndCal;
        }

        calculatedEndDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(endCal.getTime());

        // With no time available (chosenTime 0) the end label is cleared and the duration reads
        // "Not available".
        if (chosenTime > 0) {
            try {
                String endDateString = null;
                endDateString = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(calculatedEndDate));

                // The end date makes a round trip through two string formats, then the 12-hour
                // format without an explicit locale gives the label.
                String endTime = new SimpleDateFormat("h:mma").format(new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH).parse(endDateString));
                ((TextView) rootview.findViewById(R.id.park_till_label)).setText("Park till " + endTime);
            } catch (ParseException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            String time = FormHelper.getTimeString(chosenTime);
            ((TextView) rootview.findViewById(R.id.parking_duration)).setText(time);
        } else {
            ((TextView) rootview.findViewById(R.id.park_till_label)).setText("");
            ((TextView) rootview.findViewById(R.id.parking_duration)).setText("Not available");
        }
	}

    /**
     * Shows the rate text for the chosen time and the time limit label; it assumes currentLocation
     * is set.
     */
    private synchronized void refreshRateLimitUI() {
        ((TextView) rootview.findViewById(R.id.parking_amount_label)).setText(currentLocation.getRateStringCompat(getActivityInstance(), chosenTime));

        ParkingPeriod pp = currentLocation.periodActiveAtTime(new Date());

        if (pp == null) {
            pp = currentLocation.getNextParkingPeriod();
        }

        // A parkable period with maxMinutes 0 has no limit, so the limit label is hidden;
        // otherwise it shows the location's time-limit text and hides when that text is null.
        if (pp != null && !pp.isNotParkable() && pp.maxMinutes == 0) {
            rootview.findViewById(R.id.parking_limit_label).setVisibility(View.GONE);
        } else {
            String time;

            time = currentLocation.getTimeLimitStringAt(currentTime(getContext()));

            if (time != null) {
                rootview.findViewById(R.id.parking_limit_label).setVisibility(View.VISIBLE);
                ((TextView) rootview.findViewById(R.id.parking_limit_label)).setText(time);

            } else {
                rootview.findViewById(R.id.parking_limit_label).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after a purchase screen returns. It clears the cached start-stop session when the
     * location now entered matches it in the same region, so handleTopupSession will not offer it
     * again. Exceptions are printed.
     */
    private void removeSessionParkingLocation() {
        try {
            SessionParkingLocation sessionLocation = (SessionParkingLocation) PMPCache.get(getActivity()).cacheForKey(
                    "SESSION_PARKING_LOCATION",
                    new TypeToken<SessionParkingLocation>() {
                    }.getType());

            if (sessionLocation == null) {
                return;
            }

            String sessionLocationId = sessionLocation.getParkingLocationId();
            if (sessionLocationId == null) {
                return;
            }

            String currentLocationId = null;
            String parkingType = sessionLocation.getParkingType();
            int regionId = sessionLocation.getRegionId();

            if (parkingType != null && regionId == PreferenceManager.getDefaultSharedPreferences(
                    getActivityInstance()).getInt("region_id", 0)) {
                if (SessionParkingLocation.TYPE_AREA.equals(parkingType)) {
                    String areaId = null;

                    boolean areaBySearch = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_area_by_search", false);

                    // The entered area is read either from the search text or from the spinner's
                    // selected item; both are names, converted to ids through the area summary
                    // lookup.
                    if (areaBySearch) {
                        areaId = ((AutoCompleteTextView) rootview.findViewById(R.id.select_area_entry)).getText()
                                .toString();
                    } else {
                        Spinner spinner = (Spinner) rootview.findViewById(R.id.zone_select_spinner);
                        spinner.getSelectedItemId();
                        areaId = (String) spinner.getAdapter().getItem(
                                spinner.getSelectedItemPosition());
                    }

                    ParkingAreaSummary s = AreaHelper.getAreaSummary(getActivityInstance(),
                            areaId);
                    if (s != null) {
                        currentLocationId = s.id + "";
                    }
                } else if (SessionParkingLocation.TYPE_BAY.equals(parkingType)) {
                    currentLocationId = ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).getText()
                            .toString();
                }
            }

            // When no current location id can be found, the cached session is left untouched.
            if (currentLocationId == null || currentLocationId.length() == 0) {
                return;
            }

            if (regionId == PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt("region_id", 0)
                    && sessionLocationId.equals(currentLocationId)) {
                // remove the session location
                PMPCache.get(getActivity()).clearCacheForKey("SESSION_PARKING_LOCATION");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rounds half-up to the given number of decimal places, and a negative count throws. The
     * double's exact binary value is rounded, so 1.005, stored slightly below 1.005, gives 1.0 at
     * two places.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Modifies and returns the given calendar: only an end at minute 59 changes. For example
     * 10:59:30 has its seconds cleared and a minute added, giving 11:00:00; null gives null.
     */
    private Calendar roundMinToNearestHour(Calendar cal) {
        if (cal == null) {
            return null;
        }

        if (cal.get(Calendar.MINUTE) == 59) {
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.MINUTE, 1);
        }

        return cal;
    }

    /**
     * Saves the current mode as 0 for fixed period, 1 for start-stop and -1 for none, using a
     * synchronous commit; setDefaultSelection reads it back.
     */
    private void saveDefaultSelection(Context context) {
        if (context == null) {
            return;
        }
        int result = -1;

        if (mode == Mode.FIXED_PERIOD) {
            result = 0;
        } else if (mode == Mode.START_STOP) {
            result = 1;
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("user_fixed_or_startstop", result)
                .commit();
    }

	/**
	 * The spinner is disabled only when the area progress bar exists in this scene, but it is
	 * enabled again whenever loading ends.
	 */
	private void setAreaLoading(boolean isLoading) {
		ProgressBar areaProgress = (ProgressBar) rootview.findViewById(R.id.area_progress);
        Spinner areaSpinner = (Spinner) rootview.findViewById(R.id.zone_select_spinner);

		if (isLoading) {
			if (areaProgress != null) {
				areaProgress.setVisibility(View.VISIBLE);
                if(areaSpinner != null) {
                    areaSpinner.setEnabled(false);
                }
			}
		} else {
			if (areaProgress != null) {
				areaProgress.setVisibility(View.GONE);
			}

            if(areaSpinner != null) {
                areaSpinner.setEnabled(true);
            }
        }
	}

	private void setBayLoading(boolean isLoading) {
		// Looked up again on every call because a scene switch replaces the bay progress view.
		bayProgress = (ProgressBar) rootview.findViewById(R.id.bay_progress);

		if (isLoading) {
			if (bayProgress != null) {
				bayProgress.setVisibility(View.VISIBLE);
			}
		} else {
			if (bayProgress != null) {
				bayProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Restores the saved mode: -1, meaning none saved, and 1 give start-stop, 0 gives fixed
	 * period, and any other value leaves the mode as it is.
	 */
	private void setDefaultSelection(Context context) {
		if (context == null) {
			return;
		}

		int defaultSelected = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("user_fixed_or_startstop", -1);

		if (defaultSelected == -1) {
			setMode(Mode.START_STOP);
		} else if (defaultSelected == 0) {
			setMode(Mode.FIXED_PERIOD);
		} else if (defaultSelected == 1) {
			setMode(Mode.START_STOP);
		}
	}

    /**
     * Prompt shown on the disabled purchase button while nothing is selected. Colons from the
     * region titles are removed, so the default "Bay:" becomes "Type Bay Number".
     */
    private void setDeselectedText() {
        String text = "";

        if (isBaysAvail()) {
            text = "Type " + BayHelper.getBayTitleText(getActivityInstance(), "Bay:") + " Number";
        } else if (isAreasAvail()) {
            if (isLargeList) {
                text = "Select " + AreaHelper.getAreaTitleText(getActivityInstance(), "Parking Area");
            } else {
                text = "Type " + AreaHelper.getAreaTitleText(getActivityInstance(), "Parking Area");
            }
        }

        text = text.replace(":", "");
        btnPurchase.setText(text);
    }

	/**
	 * Stores the validated location and refreshes the controls. A mobility bay also gets a warning
	 * dialog and icon, and an area gets a tick and its spinner stops loading.
	 */
	private void setLocationField(ParkingLocation location) {
        currentLocation = location;
        locationChange();
        if(currentLocation instanceof Bay) {
            if (currentLocation.mobility) {
                showMobilityWarningDialog();
                rootview.findViewById(R.id.iv_mobility_icon).setVisibility(View.VISIBLE);
            } else {
                rootview.findViewById(R.id.iv_mobility_icon).setVisibility(View.GONE);
            }
        } else if (currentLocation instanceof ParkingArea) {
            if (rootview.findViewById(R.id.tick_icon_area) != null) {
                rootview.findViewById(R.id.tick_icon_area).setVisibility(View.VISIBLE);
            }

            setAreaLoading(false);
        }
    }

	/**
	 * Replaces all filters on the area search field with one length limit from AreaHelper.
	 */
	private void setMaxLengthOfAutoComplete() {
		((TextView) rootview.findViewById(R.id.select_area_entry)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(AreaHelper.getMaxLengthOfAreaAutoComplete())});
	}

	/**
	 * Sets the parking mode (fixed period or start stop)
	 * 
	 * @param pMode Parking mode to set
	 */
	private void setMode(Mode pMode) {
		// Applies a mode while attached; detached calls change nothing, not even the field.
		// Example for fixed period: minimum 30 and fpMax 120 reset chosenTime to 30 with minus off
		// and plus on, while fpMax 30 turns plus off as well.
		if(!isAdded()) {
			return;
		}
		this.mode = pMode;
		
		View unselectedButton = null;
		View selectedButton = null;
		View removeBlock = null;
		View addBlock = null;
		
		// A null mode removes both highlights and shows the fixed block, giving the neutral look
		// used when no location is selected.
		if (pMode == null) {
			selectedButton = rootview.findViewById(R.id.button_start_stop);
			unselectedButton = rootview.findViewById(R.id.button_fixed_period);
			if (selectedButton != null && unselectedButton != null) {
				selectedButton.setBackgroundDrawable(null);
				unselectedButton.setBackgroundDrawable(null);
				removeBlock = rootview.findViewById(R.id.start_block);
				addBlock = rootview.findViewById(R.id.fixed_block);
				removeBlock.setVisibility(View.GONE);
				addBlock.setVisibility(View.VISIBLE);
			}
			return;
		}

		
		switch (pMode) {
		case FIXED_PERIOD:
			selectedButton = rootview.findViewById(R.id.button_fixed_period);
			unselectedButton = rootview.findViewById(R.id.button_start_stop);
			addBlock = rootview.findViewById(R.id.fixed_block);
			removeBlock = rootview.findViewById(R.id.start_block);
			chosenTime = Math.min(fpMinimumTime, fpMax);
			setEnabledDecrease(false);
			if (chosenTime != fpMax) {
				setEnabledIncrease(true);
			} else {
				setEnabledIncrease(false);
			}

			updateTimeEstimateAndCost();
			break;
		case START_STOP:
			selectedButton = rootview.findViewById(R.id.button_start_stop);
			unselectedButton = rootview.findViewById(R.id.button_fixed_period);
			removeBlock = rootview.findViewById(R.id.fixed_block);
			addBlock = rootview.findViewById(R.id.start_block);
			// Start-stop prices the whole allowed stay, so chosenTime jumps to ssMax and the
			// plus/minus buttons keep their current state.
			chosenTime = ssMax;

            updateTimeEstimateAndCost();

            if (currentType == LocationType.BAY) {
                ((TextView) rootview.findViewById(R.id.max_parking_text)).setText(R.string.max_parking_text_bay);
            } else if (currentType == LocationType.AREA) {
                ((TextView) rootview.findViewById(R.id.max_parking_text)).setText(R.string.max_parking_text_area);
            }

            startStopLink = (TextView) rootview.findViewById(R.id.start_stop_link);
            startStopLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            infoImage = (ImageView) rootview.findViewById(R.id.info_image);
            // The info icon is tinted white with a lighting filter before it is shown next to the
            // underlined link.
            Drawable infoDrawable = getResources().getDrawable(R.drawable.ic_info);
            infoDrawable.setColorFilter(new LightingColorFilter(Color.WHITE, Color.WHITE));
            infoImage.setImageDrawable(infoDrawable);

            startStopLinkLayout = (RelativeLayout) rootview.findViewById(R.id.start_stop_link_layout);
            startStopLinkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStartStopDialog();
                }
            });

			break;
		}

		// Only reached for the two real modes; the selected button gets the rounded background and
		// the other loses it.
		selectedButton.setBackgroundResource(R.drawable.rounded_opaque_background_button);
		unselectedButton.setBackgroundDrawable(null);
		removeBlock.setVisibility(View.GONE);
		addBlock.setVisibility(View.VISIBLE);
	}

	/**
	 * Selects a saved area by id. A non-numeric id becomes 0, and a lookup that finds no area or
	 * no name returns without changing anything.
	 */
	private void setParkingAreaLocationId(String locationId) {
		int locationIdInt = 0;
		try {
			locationIdInt = Integer.parseInt(locationId);
		}
		catch(NumberFormatException nex) {
			locationIdInt = 0;
		}

		ParkingAreaSummary areaSummary = AreaHelper.getAreaSummary(getActivityInstance(), locationIdInt);
		if(areaSummary == null || areaSummary.name == null) {
			return;
		}
		
		boolean areaBySearch = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_area_by_search", false);
		// In search mode, setting the text already fires the watcher, and areaBySearchEntered is
		// also called directly; in spinner mode the index comes from the description list, which
		// must be in the same order as the spinner items.
		if (areaBySearch) {
			((AutoCompleteTextView) rootview
					.findViewById(R.id.select_area_entry))
					.setText(areaSummary.name);
			((AutoCompleteTextView) rootview
					.findViewById(R.id.select_area_entry)).setSelection(areaSummary.name.length());
			areaBySearchEntered(areaSummary.name);
		} else {
			Spinner spinner = (Spinner) rootview.findViewById(R.id.zone_select_spinner);
			if (spinner == null) {
				return;
			}
			ArrayList<String> list = AreaHelper.getAreaDescriptionList(getActivityInstance());
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(areaSummary.name)) {
					spinner.setSelection(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Setting the text fires the bay watcher, and bayNumberEntered is also called directly so the
	 * saved bay loads even if the text did not change.
	 */
	private void setParkingBayLocationId(String locationId) {
		((AutoCompleteTextView) rootview
				.findViewById(R.id.select_bay_entry)).setText(locationId);
		((AutoCompleteTextView) rootview
				.findViewById(R.id.select_bay_entry)).setSelection(locationId.length());
		bayNumberEntered(locationId);
	}

	/**
	 * Selects the previously selected area in the dropdown
	 * @param s The area spinner we're working with
	 */
	private void setPreviouslySelectedArea(Spinner s){
		// Selects the spinner item equal to prevSelArea's name, last match winning; prevSelArea
		// must be non-null, which both callers check.
		if (s == null) {
			return;
		}
		SpinnerAdapter adapter = s.getAdapter();

		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(prevSelArea.name)) {
				s.setSelection(i);
			}
		}
	}

	/**
	 * Downloads the area list on a background thread because the call blocks. UI work is sent back
	 * to the UI thread, and the bay progress bar acts as the loading indicator.
	 */
	private void setUpAreaAutoComplete() {
		setBayLoading(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				WsCouponParkingInterface service = CommunicationsInterface
						.getCPInterface(getActivityInstance());
				try {
					AreaHelper.downloadAreaSummaryList(getActivityInstance(), service,
							true);
					if(getActivityInstance() != null) {
						getActivityInstance().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setBayLoading(false);
								fillAreaAutoComplete();
								// After a successful download the previously chosen area is loaded
								// again, so a scene rebuild does not lose the selection.
								if (prevSelArea != null) {
									parkingLocationSelected(
											prevSelArea);
								}
							}
						});
					}
				} catch (PMPDownloadError e) {
					e.printStackTrace();
					if(getActivityInstance() != null) {
						getActivityInstance().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setBayLoading(false);
								showAreaLoadFailDialog();
							}
						});
					}
				}

			}
		}).start();
	}
	
	/**
	 * Connects the area search field: each edit is looked up, suggestions start after one
	 * character, Done closes the drop-down, and tapping a suggestion hides the keyboard. Regions
	 * with numeric search get a number keyboard.
	 */
	private void setUpAutoCompleteAreaBySearchTextField() {
		((AutoCompleteTextView) rootview
				.findViewById(R.id.select_area_entry))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						areaBySearchEntered(s.toString());
					}
				});
		((AutoCompleteTextView) rootview
				.findViewById(R.id.select_area_entry)).setThreshold(1);
		((AutoCompleteTextView) rootview
				.findViewById(R.id.select_area_entry))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
						if (arg1 == EditorInfo.IME_ACTION_DONE) {
							((AutoCompleteTextView) arg0).dismissDropDown();
						}
						return false;
					}
				});
		int length = ((AutoCompleteTextView) rootview
				.findViewById(R.id.select_area_entry)).getText().length();

		((AutoCompleteTextView) rootview
				.findViewById(R.id.select_area_entry))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
											long arg3) {
						InputMethodManager imm = (InputMethodManager) getActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(rootview.findViewById(R.id.select_area_entry)
								.getWindowToken(), 0);
					}
				});

		boolean isStartedWithNumeric = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_numeric_search", false);
		if(isStartedWithNumeric) {
			((AutoCompleteTextView) rootview
					.findViewById(R.id.select_area_entry)).setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}

	/**
	 * Reads which location kinds the region supports (both default to true). The bay scene is
	 * preferred when offered, otherwise the area scene, each with the fast animation; the
	 * active/inactive state for today is then set.
	 */
	private void setUpBayOrArea() {
		baysAvail = PreferenceManager.getDefaultSharedPreferences(
				getActivityInstance()).getBoolean("region_bays_available", true);
		areasAvail = PreferenceManager.getDefaultSharedPreferences(
				getActivityInstance()).getBoolean("region_zones_available", true);


		if(isBaysAvail()) {
			switchUILocationToBay(R.anim.rearrange_parking_select_fast);
		} else if(isAreasAvail()) {
			switchUILocationToArea(R.anim.rearrange_parking_select_fast);
		}

        activateOrDeactivateUI();
	}

    /**
     * Builds the favourites bottom sheet. Its height is the fitting row count times 86.67 dp plus
     * 50 dp. Example: at density 3 a row is 260 px, so 4 rows give 1040 + 150 = 1190 px.
     */
    private void setUpUserFavorite() {
        mHourlyParkingLayout = rootview.findViewById(R.id.rl_hourly_parking);
        mBottomSheet = rootview.findViewById(R.id.bottom_sheet);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)mBottomSheet.getLayoutParams();
        float itemHeightDp = 86.67f;
        int itemHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                itemHeightDp, getActivityInstance().getResources().getDisplayMetrics());

        getVisibleCount(itemHeightPx);

        float extraDp = 50;
        int extraPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                extraDp, getActivityInstance().getResources().getDisplayMetrics());

        params.height = (itemHeightPx * mVisibleFavoriteCount) + extraPx;

        mBottomSheet.setLayoutParams(params);

        final BottomSheetBehavior behavior = BottomSheetBehavior.from(mBottomSheet);
        final ImageView chevronImage = (ImageView) rootview.findViewById(R.id.iv_chevron);
        TextView chevronTitle = (TextView) rootview.findViewById(R.id.tv_chevron_title);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the chevron or title toggles only between collapsed and expanded; other
                // states such as dragging are left alone.
                if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        };
        chevronTitle.setOnClickListener(clickListener);
        chevronImage.setOnClickListener(clickListener);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback(){

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The chevron points up when collapsed, down when expanded, and becomes a line
                // while dragging; the other states keep the last icon.
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        chevronImage.setImageResource(R.drawable.icon_chevron_up);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        chevronImage.setImageResource(R.drawable.icon_chevron_down);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        chevronImage.setImageResource(R.drawable.icon_chevron_line);
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });



        mUserFavoriteListView = (RecyclerView) rootview.findViewById(R.id.user_favorite_list);

        DividerItemDecoration decoration = new DividerItemDecoration(getActivityInstance(), DividerItemDecoration.VERTICAL);

        Drawable divider = ContextCompat.getDrawable(getActivityInstance(), R.drawable.user_favorite_divider);
        decoration.setDrawable(divider);

        mUserFavoriteListView.addItemDecoration(decoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            // make the list scrollable
            @Override
            public boolean canScrollVertically() {
                return true; //change to false to disable vertical scrolling
            }
        };

        mUserFavoriteListView.setLayoutManager(layoutManager);

        mOnRecyclerViewItemClickListener = new UserFavoriteListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Positions outside the current list are ignored, since a row can be tapped while
                // the list is being replaced.
                int position = mUserFavoriteListView.getChildAdapterPosition(view);
                if (position < 0 || position >= mUserFavorites.size()) {
                    return;
                }

                final UserFavorite favorite = mUserFavorites.get(position);
                Context context = getActivityInstance();

                // Favourites marked not available ignore taps and never reach the confirmation
                // dialog.
                if (favorite.isNotAvailable()) {
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                SpannableStringBuilder spannableStringBuilder = buildSpannableStringTitle(
                        "Purchase parking for vehicle: " + favorite.getLicplate(), 1.3f);

                alert.setTitle(spannableStringBuilder);

                spannableStringBuilder = buildSpannableStringMessage(favorite);

                alert.setMessage(spannableStringBuilder);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The one-tap request carries the stored auth token, the favourite, the
                        // receipt email and, when known, the device location.
                        OneClickPurchaseRequest request = new OneClickPurchaseRequest();

                        request.authenticationToken = PreferenceManager.getDefaultSharedPreferences(
                                getActivityInstance()).getString("authentication_token", null);
                        request.oneClickPurchase.userFavourite = favorite;

                        request.oneClickPurchase.emailAddress = UserUtils.recieptOrUserEmail(getActivityInstance());

                        Location location = RegionSelectionHelper.getInstance(getActivityInstance().getApplication()).getLocation();
                        if (location != null) {
                            request.oneClickPurchase.latitude = location.getLatitude();
                            request.oneClickPurchase.longitude = location.getLongitude();
                        }

                        startOneClickPurchaseFlow(request);
                    }
                });
                alert.setNegativeButton("Cancel", null);
                alert.create().show();
            }

            @Override
            public void onItemLongClick(View view) {

            }
        };

        mUserFavoriteListAdapter = new UserFavoriteListAdapter();
        mUserFavoriteListAdapter.setOnItemClickListener(mOnRecyclerViewItemClickListener);

        mUserFavoriteListView.setAdapter(mUserFavoriteListAdapter);
    }

    /**
     * Plate selection for free-parking regions. With an auth token it uses the account's vehicles,
     * cached or downloaded; without one the user types a plate of at most 6 letters and digits.
     */
    private void setUpVehicleSpinner() {
        vehicleRegSpinner = (SearchableSpinner) rootview.findViewById(R.id.plate_spinner);
        if (PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getString(
                "authentication_token", null) != null) {
            List<Vehicle> data = VehicleHelper.getVehicleList(getActivityInstance(), false, true);
            // No cached list starts a download that fills the spinner later, so the selection read
            // just below can still be null at this point.
            if (data == null) {
                Toast.makeText(getActivityInstance(), "Downloading vehicles", Toast.LENGTH_SHORT).show();
                VehicleHelper.refreshVehicleList(getActivityInstance(), new VehicleHelper.DownloadCallback() {

                    @Override
                    public void onDownloadSuccess(List<Vehicle> vehicles) {
                        initVehicleSpinner(vehicles);
                    }

                    @Override
                    public void onDownloadFail(String message) {
                        Toast.makeText(getActivityInstance(), "Could not download vehicles", Toast.LENGTH_SHORT).show();
                    }
                }, false, true);
            } else {
                initVehicleSpinner(data);
            }

            Vehicle selectedVehicle = (Vehicle) vehicleRegSpinner.getSelectedItem();
            // An existing selection enables the purchase button and sets the plate and
            // organisation used for the session check.
            if (selectedVehicle != null) {
                setPurchaseButtonVisibility(true);

                freeParkingPlate = ((Vehicle) vehicleRegSpinner.getSelectedItem()).licPlate;
                freeParkingOrgId = ((Vehicle) vehicleRegSpinner.getSelectedItem()).organisationId;

            }
            vehicleRegSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long Arg3) {
                            freeParkingPlate = ((Vehicle) vehicleRegSpinner.getItemAtPosition(position)).licPlate;
                            freeParkingOrgId = ((Vehicle) vehicleRegSpinner.getSelectedItem()).organisationId;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
        } else {
            vehicleReg = (EditText) rootview
                    .findViewById(R.id.select_plate_entry);

            InputFilter[] filters = new InputFilter[3];
            filters[0] = new InputFilter.AllCaps();
            filters[1] = new InputFilter.LengthFilter(6);
            filters[2] = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };

            vehicleReg.setFilters(filters);

            vehicleReg.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing enables the purchase button and emptying the field disables it, so a
                    // session check is never sent with a blank plate.
                    if (s.length() > 0) {
                        freeParkingPlate = s.toString();
                        setPurchaseButtonVisibility(true);
                    } else {
                        setPurchaseButtonVisibility(false);
                    }
                }
            });
        }
    }

	/**
	 * Marks the area type active and restores the spinner: the previous area when known and the
	 * adapter is loaded, otherwise the first entry.
	 */
	private void setUsingArea() {

		Spinner zoneSelectSpinner = null;

		currentType = LocationType.AREA;
		zoneSelectSpinner = (Spinner) rootview
				.findViewById(R.id.zone_select_spinner);

		if (zoneSelectSpinner != null) {
			// show toast if there is only one entry
			if ((AreaHelper.getAreaDescriptionList(getActivityInstance()).size() == 1) && isBaysAvail()) {
				Toast.makeText(getActivityInstance(), "There are no areas available, please select a bay",
						Toast.LENGTH_LONG).show();
			}
			if ((currentType == LocationType.AREA) && (prevSelArea != null)) {
				if (zoneSelectSpinner.getAdapter() != null) {
					setPreviouslySelectedArea(zoneSelectSpinner);
				}
			}
			else {
				zoneSelectSpinner.setSelection(0);
			}
		}
	}

	/**
	 * Marks the bay type active and, when bays are offered, puts the previous bay number back with
	 * the cursor at the end, its mobility icon, and a number keyboard for numeric regions.
	 */
	private void setUsingBay() {
        currentType = LocationType.BAY;
        if ((prevSelBay != null) && isBaysAvail()) {
            ((EditText) rootview.findViewById(R.id.select_bay_entry))
                    .setText(prevSelBay.baydescription);
            String s = ((EditText) rootview.findViewById(R.id.select_bay_entry))
                    .getText().toString();
            try {
                ((EditText) rootview.findViewById(R.id.select_bay_entry))
                        .setSelection(s.length());
            } catch (Exception ex) {

            }

            if (prevSelBay.mobility) {
                rootview.findViewById(R.id.iv_mobility_icon).setVisibility(View.VISIBLE);
            } else {
                rootview.findViewById(R.id.iv_mobility_icon).setVisibility(View.GONE);
            }

            boolean isStartedWithNumeric = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_numeric_search", false);
            if(isStartedWithNumeric) {
                ((EditText) rootview.findViewById(R.id.select_bay_entry)).setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    /**
     * Same background download as setUpAreaAutoComplete, but it fills the area spinner and uses
     * the area progress bar.
     */
    private void setupAreaSpinner() {
		setAreaLoading(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                WsCouponParkingInterface service = CommunicationsInterface
                        .getCPInterface(getActivityInstance());
                try {
                    AreaHelper.downloadAreaSummaryList(getActivityInstance(), service,
                            true);
                    if(getActivityInstance() != null) {
                        getActivityInstance().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                setAreaLoading(false);
                                fillAreaSpinner();
                                if (prevSelArea != null) {
                                    setPreviouslySelectedArea((Spinner) rootview
                                            .findViewById(R.id.zone_select_spinner));
                                }
                            }
                        });
                    }
                } catch (PMPDownloadError e) {
                    e.printStackTrace();
                    if(getActivityInstance() != null) {
                        getActivityInstance().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                setAreaLoading(false);
                                showAreaLoadFailDialog();
                            }
                        });
                    }
                }

            }
        }).start();
    }

	/**
	 * Failure dialog for area downloads; Retry starts the area download for the current scene
	 * again, and any exception while building the dialog is printed.
	 */
	private void showAreaLoadFailDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivityInstance());
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setTitle("Area download failed");
			builder.setMessage("Failed to download available parking areas." + getActivityInstance().getResources().getString(R.string.appendParkingText));

			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean areaBySearch = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_area_by_search", false);
					if (areaBySearch && rootview.findViewById(R.id.select_area_entry) != null) {
						setUpAreaAutoComplete();
					} else {
						setupAreaSpinner();
					}
				}
			});

			builder.setNegativeButton("Cancel", null);

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The created dialog is stored so bayNumberEntered can tell whether it is still on screen.
     */
    private void showBayMissDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivityInstance());
        alert.setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setTitle("Invalid bay number");
        alert.setMessage("The selected bay number is not valid. Please check your bay number on the kerb.");
        alert.setPositiveButton("Ok", null);

        bayMissDialog = alert.create();

        bayMissDialog.show();
    }

    /**
     * Existing-session dialog that acts at once instead of emitting a choice: extending launches
     * the extension, and every outcome clears the bay field, which also clears the selection.
     * Start-stop sessions only get an Ok.
     */
    private void showCurrentUserCurrentCouponDialog(final Coupon coupon) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());

        alert.setTitle("Parking in progress").setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
            }
        });

        if (!coupon.onDemand) {
            int maxTime = currentLocation != null && getActivityInstance() != null && !getActivityInstance().isDestroyed() ? currentLocation.getMaximumPeriod(getActivityInstance(), true) : 0;
            int existingCouponTime = coupon.getParkingLength();

            boolean atMaxTime = existingCouponTime >= maxTime;

            if (atMaxTime && maxTime > 0) {
                alert.setMessage("You already have a parking session in progress for this bay, ending at "
                        + coupon.getEndText() + ". This purchase has reached the maximum allowed for this bay.");

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
                    }
                });
            } else {
                alert.setMessage("You already have a parking session in progress for this bay, ending at "
                        + coupon.getEndText() + ". " + "Do you want to extend this purchase?");

                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        launchExtensionActivityForExistingCurrentBayCoupon(coupon);
                        ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
                    }
                });
            }
        } else {
            alert.setMessage("You already have a start-stop parking session in progress for this bay.");
            alert.setPositiveButton("Ok", null);
        }

        alert.create().show();
    }

    /**
     * Explains that the bay is free for the given minutes. The Start Timer button starts a local
     * countdown instead of a purchase.
     */
    private void showFreeBayDialog(final int penaltyTime) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
        alert.setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setTitle("Free Bay");
        alert.setMessage(getActivityInstance().getResources().getString(
                R.string.dialog_free_bay)
                + " " + penaltyTime + " minutes.");
        alert.setPositiveButton("Ok", null);

        alert.setNegativeButton("Start Timer", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startFreeBayTimer(penaltyTime);
            }
        });

        alert.create().show();
    }

    /**
     * Meter-purchase warning that acts at once: at a positive maximum nothing is shown, EXT
     * launches the meter extension and clears the bay, and New keeps the selection.
     */
    private void showMeterCurrentCouponDialog(final Coupon coupon) {
        // Check whether the maximum amount of time has been reached on the coupon
        int existingCouponTime = coupon.getParkingLength();
        int maxTime = currentLocation != null && getActivityInstance() != null && !getActivityInstance().isDestroyed() ? currentLocation.getMaximumPeriod(getActivityInstance(), true) : 0;
        boolean atMaxTime = existingCouponTime >= maxTime;

        if (atMaxTime && maxTime > 0) {
            return;
        }

        // Show warning that there is another meter coupon on this bay
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
        alert.setTitle("Meter parking in progress").setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
            }
        });
        alert.setMessage(messageForExistingMeterCouponDialog(coupon, existingCouponTime));
        alert.setPositiveButton("EXT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    launchExtensionActivityForExistingMeterBayCoupon(coupon);
                } catch (Exception e) {

                }
                ((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
            }
        });

        alert.setNegativeButton("New", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // user clicked OK to continue with a new parking session
            }
        });

        alert.create().show();
    }

    private void showMobilityWarningDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
        alert.setIcon(R.drawable.mobility_2);
        alert.setTitle("Mobility bay");
        alert.setMessage(R.string.dialog_message_mobility);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.create().show();
    }

    private void showOtherUserCurrentCouponWarningDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
        alert.setTitle("Check bay number").setIconAttribute(
                android.R.attr.alertDialogIcon);
        alert.setMessage("Please ensure your bay number is correct before continuing with your payment.");

        alert.setPositiveButton("Ok", null);

        alert.create().show();
    }

    /**
     * The loading spinner is stopped first because the load chain ends here without setting a
     * location.
     */
    private void showParkingLocationUnavailableDialog(ParkingLocation location) {
        hideProgressSpinner(location);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
        alert.setTitle(location.getParkingNotAvailableTitleAt(currentTime(getContext()))).setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setMessage(location.getParkingNotAvailableMessageAt(currentTime(getContext())));

        alert.setPositiveButton("Ok", null);

        alert.create().show();
    }

    /**
     * Emits true on Continue and false on Cancel, so parkingLocationSelected keeps or drops the
     * location according to the user's answer.
     */
    private Single<Boolean> showParkingLocationWarningDialogRx(final ParkingLocation location) {
        return Single.create(emitter -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivityInstance());
            alert.setTitle("Information").setIconAttribute(android.R.attr.alertDialogIcon);
            alert.setMessage(location.getParkingAvailableWarningMessageAt(currentTime(getContext())));

            alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    emitter.onSuccess(true);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    emitter.onSuccess(false);
                }
            });

            alert.create().show();
        });
    }

    /**
     * When the sheet is shown, the hourly layout gets a 50 dp bottom margin, the same 50 dp added
     * to the sheet height; hiding the sheet removes the margin.
     */
    private void showUserFavorite(boolean show) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)mHourlyParkingLayout.getLayoutParams();

        if (show) {
            float extraDp = 50;
            int extraPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    extraDp, getActivityInstance().getResources().getDisplayMetrics());

            params.bottomMargin = extraPx;
            mBottomSheet.setVisibility(View.VISIBLE);
        } else {
            params.bottomMargin = 0;
            mBottomSheet.setVisibility(View.GONE);
        }

        mHourlyParkingLayout.setLayoutParams(params);
    }

    /**
     * Replaces any running free-bay countdown with a new one from now. Example: 90 minutes give
     * 5,400,000 ms, 1 hour and 30 minutes. The millisecond product is int arithmetic, so minutes
     * must stay below 35,792 for it to fit.
     */
    private void startFreeBayTimer(int minutes) {
        FreeParkCountdownHelper freeParkCountdownHelper = ((PayMyParkApplication) ((BaseActivity)getActivityInstance()).getApplicationContext()).getFreeParkCountdownHelper();
        freeParkCountdownHelper.stop(true);

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (minutes * 60 * 1000));

        Coupon coupon = FreeParkCountdownHelper.prepareTimerCoupon(startDate, endDate, true, null);

        freeParkCountdownHelper.writeTimerToDB(getContext(),coupon);

        final WsCouponParkingInterface service = CommunicationsInterface.getCPInterface(getContext());

        // The current-parking list refresh blocks, so it runs on its own thread while the
        // countdown starts at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CurrentParkingHelper.downloadCurrentParkingList(getContext(), service, true, false);
            }
        }).start();

        freeParkCountdownHelper.start(minutes * 60 * 1000);


        FreeParkCountdownHelper.writeTimerDetailsToSP(getContext(), getHour(minutes), getMinutes(minutes), "5");
    }

    /**
     * Logs the one-tap attempt and sends it while a non-cancellable progress dialog is up. A
     * response is handed to the facade, a network error offers a retry with the same request, and
     * the dialog is dismissed in both cases.
     */
    private void startOneClickPurchaseFlow(final OneClickPurchaseRequest request) {
        ADREventLogger.getInstance().logEvent(
                new ADREvent("OneClickPurchase")
                        .putString("Vehicle", request.oneClickPurchase.userFavourite.getLicplate())
                        .putInt("BayAreaId", request.oneClickPurchase.userFavourite.getBayAreaId())
                        .putInt("CouponId", request.oneClickPurchase.userFavourite.getCouponId()));

        ProgressDialog dialog = ProgressDialog.show(getActivityInstance(), null, "Processing...", false, false);
        UserFavoriteFacade facade = new UserFavoriteFacade(getActivityInstance());

        Disposable disposable = CommunicationsInterface
                .getRxCpService(getActivityInstance())
                .oneClickPurchase(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onOneClickPaymentResponseReceived(request, response))
                .doOnError(throwable -> showConnectionFailedDialog(request))
                .doFinally(() -> dialog.dismiss())
                .onErrorComplete()
                .subscribe();

        this.disposables.add(disposable);
    }

	/**
	 * Builds the Purchase from the loaded location and chosenTime and asks PurchaseValidator to
	 * approve it; success arrives in onPurchaseValidationSuccess. In free-parking mode the
	 * selected plate must be non-empty.
	 */
	private void startPurchaseFlow() {
		Purchase purchase = new Purchase();
		purchase.userBayId = currentLocation.id + "";
		purchase.regionId = PreferenceManager.getDefaultSharedPreferences(
				getActivityInstance()).getInt("region_id", 0);
		purchase.minutes = chosenTime;
		purchase.authToken = PreferenceManager.getDefaultSharedPreferences(
				getActivityInstance()).getString("authentication_token", null);
		purchase.extensionFlow = false;
		purchase.itslXtn = false;
		purchase.vehicleMoved = false;
		purchase.locationClass = currentLocation.getClass();
		purchase.organisationId = freeParkingOrgId;

		if (freeParkingSessionSelectedPlate) {
			if (freeParkingPlate != null && !freeParkingPlate.isEmpty()) {
                PurchaseValidator.validatePurchase(getActivityInstance(), purchase, cost,
                        this, pd, freeParkingPlate, mode == Mode.START_STOP, false, false,
                        false,false, false);
			} else {
				Toast.makeText(getActivityInstance(), "Please enter a vehicle registration.", Toast.LENGTH_SHORT).show();
			}
		} else {
            PurchaseValidator.validatePurchase(getActivityInstance(), purchase, cost,
                    this, pd, null, mode == Mode.START_STOP, false, false, false,
                    false, false);
		}
	}

	/**
	 * Any selection is dropped before the scene changes, since the old views and their location go
	 * away. The listener rebinds the new scene when the animation ends, and users without a token
	 * never see the mode buttons.
	 */
	private void switchLocationUI(Scene viewScene, int anim) {
        // reset bay area selection
		if (currentLocation != null) {
            currentLocation = null;
            locationChange();
        }
		
		Transition mTransition = TransitionInflater.from(getActivityInstance()).inflateTransition(anim);

        mTransition.addListener(transitionListener);

        TransitionManager.go(viewScene, mTransition);

        if (PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getString(
                "authentication_token", null) == null) {
            if(rootview.findViewById(R.id.mode_buttons) != null) {
                rootview.findViewById(R.id.mode_buttons).setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Shows the area scene. When bays are also offered, a layout with a switch back to bays is
	 * used; otherwise nested, then large-list, then plain layouts are chosen, and search mode
	 * overrides all three.
	 */
	private void switchUILocationToArea(int anim) {
		View view = getActivityInstance().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivityInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),0);
		}

		Scene scene = null;

		ArrayList<String> areaList = AreaHelper.getAreaDescriptionList(getActivityInstance());

		isLargeList = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_large_list", false);
        isAreaNested = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_area_nested", false);

        if (isBaysAvail()) {
			scene = Scene.getSceneForLayout(
					(FrameLayout) rootview.findViewById(R.id.sceneRoot),
					R.layout.parking_select_area_to_bay, getActivityInstance());

		} else {
			if (isAreaNested){
				scene = Scene.getSceneForLayout(
						(FrameLayout) rootview.findViewById(R.id.sceneRoot),
						R.layout.parking_select_area_nested, getActivityInstance());

			} else if (isLargeList) {
				scene = Scene.getSceneForLayout(
						(FrameLayout) rootview.findViewById(R.id.sceneRoot),
						R.layout.parking_select_area_large, getActivityInstance());
			} else {
				scene = Scene.getSceneForLayout(
						(FrameLayout) rootview.findViewById(R.id.sceneRoot),
						R.layout.parking_select_area, getActivityInstance());
			}

			boolean areaBySearch = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("region_area_by_search", false);

			if(areaBySearch) {
				scene = Scene.getSceneForLayout(
						(FrameLayout) rootview.findViewById(R.id.sceneRoot),
						R.layout.parking_select_area_by_search, getActivityInstance());
			}
		}

		// currentType is set before the transition so the end-of-transition handler restores area
		// state.
		currentType = LocationType.AREA;
		switchLocationUI(scene, anim);

		if (isAreasAvail()) {
			TextView v = (TextView) rootview.findViewById(R.id.select_zone_text);
			if (v != null) {
                v.setText(AreaHelper.getAreaTitleText(getActivityInstance(), "Parking Area:"));
            }
		}
	}

	/**
	 * Shows the bay scene, with a switch to areas when areas are also offered.
	 */
	private void switchUILocationToBay(int anim) {
		Scene scene = null;
		if (isAreasAvail()) {
			scene = Scene.getSceneForLayout(
					(FrameLayout) rootview.findViewById(R.id.sceneRoot),
					R.layout.parking_select_bay_to_area, getActivityInstance());
		} else {
			scene = Scene.getSceneForLayout(
					(FrameLayout) rootview.findViewById(R.id.sceneRoot),
					R.layout.parking_select_bay, getActivityInstance());
		}

		currentType = LocationType.BAY;
		switchLocationUI(scene, anim);

		if (isBaysAvail()) {
			TextView v = (TextView) rootview.findViewById(R.id.select_bay_text);
			if (v != null) {
                v.setText(BayHelper.getBayTitleText(getActivityInstance(), "Bay: "));
            }
		}
	}

	/**
	 * Shows the plate selection scene, with the account vehicle list when an auth token exists and
	 * typed entry otherwise; currentType becomes null so no duration controls are wired.
	 */
	private void switchUILocationToFreeParkingSession(int anim) {
		Scene scene = null;
		if (PreferenceManager.getDefaultSharedPreferences(
			getActivityInstance()).getString("authentication_token", null) != null) {
			scene = Scene.getSceneForLayout(
				(FrameLayout) rootview.findViewById(R.id.sceneRoot),
				R.layout.parking_select_free_parking_session_account, getActivityInstance());
		} else {
			scene = Scene.getSceneForLayout(
				(FrameLayout) rootview.findViewById(R.id.sceneRoot),
				R.layout.parking_select_free_parking_selection, getActivityInstance());
		}

		currentType = null;

		switchLocationUI(scene, anim);

		TextView v = (TextView) rootview.findViewById(R.id.select_bay_text);
		if (v != null) {
            v.setText(BayHelper.getBayTitleText(getActivityInstance(), "Bay: "));
        }
	}

	/**
	 * Returns to the first bay-or-area choice, clearing the type and any selection.
	 */
	private void switchUILocationToInitialSelection(int anim) {
        Scene scene = Scene.getSceneForLayout((FrameLayout) rootview.findViewById(R.id.sceneRoot),
                R.layout.parking_select_bay_or_area, getActivityInstance());

        currentType = null;

        switchLocationUI(scene, anim);
    }

	/**
	 * Updates the time estimate, the cost and the purchase button text
	 * for the currently chosen time
	 */
	private void updateTimeEstimateAndCost() {
        // Recomputes labels and the price for chosenTime and sets the purchase button. When a
        // positive maxCost is reached before fpMax, the time jumps to fpMax and this method runs
        // once more. Example: cost hits the 10.00 cap at 150 minutes with fpMax 240, so pressing
        // plus jumps to 240 and disables plus.
        refreshParkTillLabel();
		refreshRateLimitUI();
		String time = FormHelper.getTimeString(chosenTime);
		
		((TextView) rootview.findViewById(R.id.parking_duration)).setText(time);

		// Display message if charge is less than minimum cost
        if (mode == Mode.START_STOP) {
            displayMinimumCostLabel(true);
        } else if (mode == Mode.FIXED_PERIOD) {
            cost = RecursiveCostCalculationKt.parkingCostAt(currentLocation, currentTime(getContext()), this.fpMinimumTime, true, false);
            if (cost < currentLocation.getMinimumODCost()) {
                displayMinimumCostLabel(true);
            } else {
                displayMinimumCostLabel(false);
            }
        }

        double newCost = RecursiveCostCalculationKt.parkingCostAt(this.currentLocation, currentTime(getContext()), this.chosenTime, this.mode == Mode.FIXED_PERIOD, this.mode == Mode.START_STOP);

        // At fpMax in fixed mode, a cost still under the minimum is computed again with the last
        // flag true, the same flag start-stop pricing uses.
        if (newCost < currentLocation.getMinimumODCost() && (chosenTime == fpMax && mode == Mode.FIXED_PERIOD)) {
            // If the new cost with chosenTime = fpMax is still below the minimum cost
            newCost = RecursiveCostCalculationKt.parkingCostAt(this.currentLocation, currentTime(getContext()), this.chosenTime, this.mode == Mode.FIXED_PERIOD, true);
        }
        cost = newCost;

		// Button order: no price or no time disables it as "Not available", a price under the
		// minimum disables it with that minimum, step tariffs enable a plain "Buy", and otherwise
		// the price is shown.
		if (cost <= 0 || time.equals("Not available")) {
            setPurchaseButtonVisibility(false);
            btnPurchase.setText("Not available");
		}
        else if(cost < currentLocation.getMinimumODCost()) {
            setPurchaseButtonVisibility(false);
            btnPurchase.setText("Minimum cost $" + String.format(Locale.ENGLISH, "%.2f", (double) currentLocation.getMinimumODCost()));
        }
        else if (currentLocation.isStepTariff()) {
            setPurchaseButtonVisibility(true);
            btnPurchase.setText("Buy");
        }
        else {
            setPurchaseButtonVisibility(true);
            btnPurchase.setText("Buy for $" + String.format(Locale.ENGLISH, "%.2f", (double) cost));
        }

        // The second call returns here without recursing again, because chosenTime then equals
        // fpMax.
        if (currentLocation != null && cost == currentLocation.maxCost && chosenTime != fpMax && currentLocation.maxCost > 0.0d) {
			cost = currentLocation.maxCost;
			chosenTime = fpMax;
			setEnabledIncrease(false);
			updateTimeEstimateAndCost();
		}
	}

    /**
     * Decrements the time, and updated the time estimate and cost.
     */
    private synchronized void decreaseTime() {
        // Steps back one increment and re-enables plus. At fpMax the time first snaps to a whole
        // increment: fpMax 130 with increment 15 gives 120. When the price was capped at maxCost,
        // it instead drops to the first time priced below the cap.
        setEnabledIncrease(true);

        if (chosenTime == fpMax && chosenTime%increment != 0) {
            if (currentLocation != null && currentLocation.getMaxCost() > 0.0d && this.cost == currentLocation.maxCost) {
                chosenTime = getFirstTimeUnderMax();
            } else {
                chosenTime = (chosenTime/increment)*increment;
            }
        } else {
            if (currentLocation != null && currentLocation.getMaxCost() > 0.0d && chosenTime == fpMax && cost == currentLocation.maxCost) {
                chosenTime = getFirstTimeUnderMax();
            } else {
                chosenTime -= increment;
            }
        }

        // Minus is disabled once the time reaches the minimum, so the next press cannot be made.
        if (chosenTime <= fpMinimumTime) {
            setEnabledDecrease(false);
        }

        updateTimeEstimateAndCost();
    }

	/**
	 * Resets whichever entry views the current scene has. Clearing the bay or area text fires
	 * their watchers, which clear currentLocation and the controls as well.
	 */
	public void clearLocationInput() {
		if (rootview.findViewById(R.id.zone_select_spinner) != null) {
			((Spinner) rootview.findViewById(R.id.zone_select_spinner)).setSelection(0);
		}

		if (rootview.findViewById(R.id.select_bay_entry) != null) {
			((AutoCompleteTextView) rootview.findViewById(R.id.select_bay_entry)).setText("");
		}

		if (rootview.findViewById(R.id.select_area_entry) != null) {
			((AutoCompleteTextView) rootview.findViewById(R.id.select_area_entry)).setText("");
		}
	}

	/**
	 * Shows or hides the minimum charge note under the duration.
	 */
	public void displayMinimumCostLabel(boolean display) {
		rootview.findViewById(R.id.tv_minimum_cost).setVisibility(display ? View.VISIBLE : View.GONE);
	}

    /**
     * Fills the area spinner from the downloaded list, or hands nested regions to fillAreaNested.
     * The selected position indexes AreaHelper.getAreaList(), the same list used by the adapter.
     */
    public void fillAreaSpinner() {
		if (isAreaNested) {
            fillAreaNested();
            return;
        }

		Spinner spinner = (Spinner) rootview
				.findViewById(R.id.zone_select_spinner);
		
		ParkingAreaListAdapter adapter;
		if (isLargeList) {
			adapter = new ParkingAreaListAdapter(getActivityInstance(), R.layout.parking_area_list_item_large, AreaHelper.getAreaList());
		} else {
			adapter = new ParkingAreaListAdapter(getActivityInstance(), R.layout.parking_area_list_item, AreaHelper.getAreaList());
		}

		if (spinner != null) {
			spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                    ParkingAreaSummary summary = (ParkingAreaSummary) AreaHelper.getAreaList().get(position);
                    if (summary != null) {
                        parkingLocationSelected(summary);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
		}
		else {
			Toast.makeText(getActivityInstance(),
					"Failed to download available parking areas.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After any returning activity, the cached session entry matching the entered location is
	 * removed first; only a successful purchase leads to the current-parking screen. Exceptions
	 * are swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
            removeSessionParkingLocation();
			if (requestCode == PURCHASE_FLOW && resultCode == Activity.RESULT_OK) {
				((BaseActivity)getActivity()).goToCurrentParking();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the attaching context as the activity that getActivityInstance returns from now on.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (Activity) context;
	}

	/**
	 * Mode buttons switch the parking mode. Tapping a selection block changes scene only when
	 * another type is showing, so a second tap does not reset the entry.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_fixed_period:
			setMode(Mode.FIXED_PERIOD);
			break;
		case R.id.button_start_stop:
			setMode(Mode.START_STOP);
			break;
        case R.id.select_zone_block:
            if (currentType != LocationType.AREA) {
                switchUILocationToArea(R.anim.rearrange_parking_select);
            }

            break;
        case R.id.select_bay_block:
            if (currentType != LocationType.BAY) {
                switchUILocationToBay(R.anim.rearrange_parking_select);
            }

            break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated only the first time, so a recreated view keeps its entered state.
        if (rootview == null) {
            rootview = inflater.inflate(
                    R.layout.fragment_advanced_hourly_parking, container, false);
        }

        ButterKnife.bind(this, rootview);

        getResources().getDisplayMetrics();

        // A background image saved for the region is preferred; otherwise some region names map to
        // bundled drawables, and any other name keeps the layout's image.
        Bitmap bitmap = RegionUtils.getRegionImageFileFromInternalStorage(getActivityInstance(), "hourly_parking_background_");
        if (bitmap != null) {
            ImageView backgroundImageView = (ImageView) rootview.findViewById(R.id.hourly_parking_background);
            backgroundImageView.setImageBitmap(bitmap);
        }
        else {
            String regionName = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getString("region_name", "");
            switch (regionName) {

            case "Tauranga City Council":
                ((ImageView) rootview.findViewById(R.id.hourly_parking_background)).setImageResource(R.drawable.hourly_parking_background_3);
                break;
            case "New Plymouth District Council":
                ((ImageView) rootview.findViewById(R.id.hourly_parking_background)).setImageResource(R.drawable.hourly_parking_background_6);
                break;

            case "Wellington City":
                ((ImageView) rootview.findViewById(R.id.hourly_parking_background)).setImageResource(R.drawable.hourly_parking_background_9);
                break;
            case "Timaru District Council":
                ((ImageView) rootview.findViewById(R.id.hourly_parking_background)).setImageResource(R.drawable.hourly_parking_background_12);
                break;
            }
        }

        boolean freeParkingEnabled = PreferenceManager.getDefaultSharedPreferences(getActivityInstance())
            .getBoolean("free_parking", false);

        // Regular regions go straight to bay or area selection; free-parking regions first ask for
        // a plate, and the location scene follows after the session check in
        // purchaseButtonClicked.
        if (!freeParkingEnabled) {
            rootview.findViewById(R.id.select_zone_block).setOnClickListener(this);
            rootview.findViewById(R.id.select_bay_block).setOnClickListener(this);
            setUpBayOrArea();
        } else {
            switchUILocationToFreeParkingSession(R.anim.rearrange_parking_select_fast);
            setUpVehicleSpinner();

            addVehicleButton = (ImageView) rootview.findViewById(R.id.add_vehicle);
            if (addVehicleButton != null) {
                addVehicleListener();
            }

            // The same free_parking preference as freeParkingEnabled is read, so in this branch it
            // is true and the button asks for a plate.
            boolean hideFreeParkingDetails = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("free_parking", false);
            if (hideFreeParkingDetails) {
                btnPurchase.setText("SELECT PLATE");
            }
        }

        setUpUserFavorite();

        return rootview;
    }

	/**
	 * Ends every tracked Rx chain so no dialog or view update runs after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        this.disposables.dispose();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        Log.d("ADPF", "View being destroyed");
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Stores the balance and escrow returned by validation, then opens the purchase screen with
	 * the validated dates and net cost.
	 */
	@Override
	public void onPurchaseValidationSuccess(ApprovedPurchase approvedPurchase,
			Purchase purchase, String plate, SessionCost mTargetOption) {
		SharedPrefsUtils.saveBalance(getActivityInstance(),
				approvedPurchase.balance, approvedPurchase.escrow);
		gotoPurchaseFlow(approvedPurchase.startDate, approvedPurchase.endDate,
				approvedPurchase.netCost, plate, purchase);
	}

	/**
	 * Favourites are reloaded each time the fragment becomes visible, so changes made elsewhere
	 * appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
        loadUserFavorite();
	}

	/**
	 * A saved start-stop session is checked on each start so an interrupted flow can resume.
	 */
	@Override
	public void onStart() {
		super.onStart();
		handleTopupSession();
	}
	
	/**
	 * Entry point for any bay or area choice. It records the choice, clears the old location while
	 * loading, and starts the load chain. Errors and refusals finish the chain empty, so
	 * setLoading(false) always runs at the end.
	 */
	public void parkingLocationSelected(ParkingLocationSummary pSelected) {
        if (pSelected instanceof BaySummary) {
			prevSelBay = (BaySummary) pSelected;
		} else if (pSelected instanceof ParkingAreaSummary) {
			prevSelArea = (ParkingAreaSummary) pSelected;
		}

        currentLocation = null;
        locationChange();

        if (pSelected instanceof BaySummary) {
            setBayLoading(true);
        } else if (pSelected instanceof ParkingAreaSummary) {
            setAreaLoading(true);
        }

        if (rootview.findViewById(R.id.tick_icon_area) != null) {
            rootview.findViewById(R.id.tick_icon_area).setVisibility(View.INVISIBLE);
        }

        if (rootview.findViewById(R.id.tick_icon) != null) {
            rootview.findViewById(R.id.tick_icon).setVisibility(View.INVISIBLE);
        }

        // In bay mode, a bay with a penalty time other than 0 and 999 is a free bay: the dialog
        // replaces the lookup and the entry is cleared.
        if (isBaysAvail() && (prevSelBay.penaltyTime != 0) && (prevSelBay.penaltyTime != 999)) {
            showFreeBayDialog(prevSelBay.penaltyTime);
            clearLocationInput();
            setBayLoading(false);
            return;
        }

        // Loads on an IO thread, shows results on the main thread, drops the location when an
        // availability dialog refuses it, stores it, and for a bay checks for an existing coupon
        // before finishing.
        Disposable disposable = ParkingHelper.getParkingLocationRx(getActivityInstance(), pSelected)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> onFailedToLoadParkingLocation(throwable))
                .onErrorComplete()
                .compose(MaybeTransformers.filterAsync(location -> getShouldContinueWithParkingLocation(location)))
                .doOnSuccess(location -> setLocationField(location))
                .flatMapCompletable(location -> location instanceof Bay ?
                        checkForPreviousCouponForBay((Bay) location) : Completable.complete())
                .doOnComplete(() -> setLoading(false, pSelected))
                .subscribe();

        this.disposables.add(disposable);
    }

    /**
     * Multiple quick taps are ignored. In the normal flow a loaded location is required, and pd is
     * shown before validation. In free-parking mode the plate's current session is looked up
     * first.
     */
    @OnClick(R.id.btn_purchase)
    public void purchaseButtonClicked(View v) {
        if (AppHelper.isMultipleClick()) {
            return;
        }

        boolean freeParkingEnabled = PreferenceManager.getDefaultSharedPreferences(getActivityInstance()).getBoolean("free_parking", false);

        if (!freeParkingEnabled || freeParkingSessionSelectedPlate) {
            // With no loaded location the scene bindings run again, which checks the bay text once
            // more so a retry can succeed.
            if (currentLocation == null) {
                Toast.makeText(getActivityInstance(), "Failed to retrieve parking details", Toast.LENGTH_SHORT).show();
                performTransitionEndedOperations();
                return;
            }

            pd = ProgressDialog.show(getActivityInstance(), null, "Validating purchase");
            startPurchaseFlow();
            saveDefaultSelection(getActivityInstance());

            return;
        }

        if (freeParkingPlate != null && !freeParkingPlate.isEmpty()) {
            final Context context = getActivityInstance();

            // The session check is keyed by region and plate; a failed call is ignored and leaves
            // the user on the plate step.
            CommunicationsInterface.getCPInterface(context).getCurrentParkingSession(
                    PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0),
                    freeParkingPlate,
                    new Callback<CurrentParkingSession>() {
                        @Override
                        public void success(CurrentParkingSession response, Response response2) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Current Parking Session");
                            builder.setMessage(response.message);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog can't be cancelled, so Ok is the only way on: it
                                    // records the plate choice, opens the bay/area scene and
                                    // resumes any saved session.
                                    freeParkingSessionSelectedPlate = true;
                                    setUpBayOrArea();
                                    handleTopupSession();
                                }
                            });
                            Dialog responseDialog = builder.create();
                            responseDialog.setCancelable(false);
                            responseDialog.setCanceledOnTouchOutside(false);
                            responseDialog.show();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
        } else {
            Toast.makeText(getActivityInstance(), "You need to enter your vehicle registration", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be set before setUpBayOrArea runs, because isAreasAvail and isBaysAvail read it when
     * choosing the scene.
     */
    public void setAreaAndBayActive(boolean active) {
		this.areaAndBayActive = active;
	}
	
	/**
	 * Disabled plus/minus buttons are drawn at 40% opacity as well as being made unclickable.
	 */
	public void setEnabledDecrease(boolean enabled) {
		rootview.findViewById(R.id.minus_button).setAlpha(enabled ? 1.0f : 0.4f);
		rootview.findViewById(R.id.minus_button).setEnabled(enabled);
	}

	public void setEnabledIncrease(boolean enabled) {
		rootview.findViewById(R.id.plus_button).setAlpha(enabled ? 1.0f : 0.4f);
		rootview.findViewById(R.id.plus_button).setEnabled(enabled);
	}
	
	/**
	 * Sends the loading state to the area or bay indicator according to the summary's type.
	 */
	public void setLoading(boolean loading, ParkingLocationSummary location) {
        if (location instanceof ParkingAreaSummary) {
            setAreaLoading(loading);
        } else if (location instanceof BaySummary) {
            setBayLoading(loading);
        }
    }

	/**
	 * Only enables or disables the purchase button; it stays visible either way.
	 */
	public void setPurchaseButtonVisibility(boolean visible) {
		btnPurchase.setEnabled(visible);
	}

    /**
     * Retry sends the same one-tap request again, including its original auth token and location.
     */
    public void showConnectionFailedDialog(final OneClickPurchaseRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityInstance());
        builder.setTitle("Network failure");
        builder.setMessage("Failed to purchase parking. Please check your internet connection and press retry");

        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startOneClickPurchaseFlow(request);
            }
        });

        builder.setNegativeButton("Cancel", null);

        builder.create().show();
    }
	
	public void showInitialSelection() {
       switchUILocationToInitialSelection(R.anim.rearrange_parking_select);
	}

    /**
     * Opens the one-tap result screen. Type and method are sent as enum ordinals, so the receiver
     * must use the same enum order; freeMinutes may be null.
     */
    public void showPaymentResult(ResultFragment.PurchaseType type, ResultFragment.PurchaseMethod method, boolean result,
                                  String messageForUser, double finalCost, String receipt, int organisationId, Integer freeMinutes) {

        Intent intent = new Intent(getActivityInstance(), OneClickPurchaseActivity.class);
        intent.putExtra("OCP_INTENT_TYPE", type.ordinal());
        intent.putExtra("OCP_INTENT_METHOD", method.ordinal());
        intent.putExtra("OCP_INTENT_RESULT", result);
        intent.putExtra("OCP_INTENT_MESSAGE", messageForUser);
        intent.putExtra("OCP_INTENT_AMOUNT", finalCost);
        intent.putExtra("OCP_INTENT_RECEIPT", receipt);
        intent.putExtra("OCP_INTENT_ORGID", organisationId);
        intent.putExtra("OCP_INTENT_FREE_MINUTES", freeMinutes);

        getActivityInstance().startActivity(intent);
    }

	/**
	 * Uses the interface's default handling for an expired session.
	 */
	@Override
	public void onPurchaseValidationSessionExpired(Purchase purchase) {
        PurchaseValidator.PurchaseValidationCallback.super.onPurchaseValidationSessionExpired(purchase);
    }

    /**
     * Checks the bay for an existing coupon and carries out the chosen action. A lookup error
     * shows a dialog and ends the check quietly; a found coupon shows the tick. The dialog only
     * runs while the fragment is attached, and the chain always completes.
     */
    private Completable checkForPreviousCouponForBay(Bay location) {
        return BayHelper.getBayCouponRx(getActivityInstance(), location.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> onGetBayCouponError(throwable))
                .onErrorComplete()
                .doOnSuccess(coupon -> {
                    Timber.d("Retrieved coupon: " + coupon.toString());
                    if (rootview.findViewById(R.id.tick_icon) != null) {
                        rootview.findViewById(R.id.tick_icon).setVisibility(View.VISIBLE);
                    }
                })
                .filter(coupon -> isAdded())
                .flatMapSingle(coupon -> this.getActionForExistingBayCoupon(coupon).zipWith(Single.just(coupon), Pair::create))
                .doOnSuccess(actionCouponPair -> {
                    BayCouponCheckAction action = actionCouponPair.first;
                    Coupon coupon = actionCouponPair.second;

                    switch (action) {
                        case STOP:
                            clearLocationInput();
                            break;
                        case CONTINUE:
                            break;
                        case EXTEND:
                            clearLocationInput();
                            // Only the user's own coupons and meter purchases can be extended; an
                            // EXTEND for any other status just clears the entry.
                            if (coupon.status.StartStatus == Constants.StartStatus.RESULT_OWNED_COUPON.ordinal()) {
                                launchExtensionActivityForExistingCurrentBayCoupon(coupon);
                            } else if (coupon.status.StartStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
                                launchExtensionActivityForExistingMeterBayCoupon(coupon);
                            }
                            break;
                    }
                })
                .onErrorComplete()
                .ignoreElement();
    }

    /**
     * Pairs a location with whether the flow should go on with it; its accessors are private to
     * the enclosing fragment.
     */
    public class ParkingLocationValidationResult {
        public Boolean continueFlag;
        public ParkingLocation location;

        private ParkingLocationValidationResult(Boolean continueFlag, ParkingLocation location) {
            this.continueFlag = continueFlag;
            this.location = location;
        }

        private ParkingLocation getLocation() {
            return this.location;
        }

        private Boolean shouldContinue() {
            return this.continueFlag;
        }
    }

    /**
     * Counts every plus tap and shows the long-press tip once, on the fourth tap, for example;
     * after that the flag stops further tips for this fragment instance.
     */
    private void checkPlusButtonClicks() {
        mPlusButtonClicks++;
        if (mHasShowPlusButtonTips) { // tips has been shown before, no need to recheck
            return;
        } else {
            if (mPlusButtonClicks > 3) { // show tips and update the indicator
                mHasShowPlusButtonTips = true;
                Toast.makeText(getActivityInstance(), "Long press to select maximum period", Toast.LENGTH_LONG).show();
            }
        }
    }
}
