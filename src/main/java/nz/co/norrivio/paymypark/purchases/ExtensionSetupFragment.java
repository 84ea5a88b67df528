/*
 * Lets the user extend a current parking purchase, or queue a new one after it, by choosing extra
 * minutes with plus and minus buttons and paying for them. The host calls setDetails with the
 * current purchase and location, and setCallbacksListener, before the view is created. Once the
 * view exists, configureForLocationInfo sends a bay straight to time selection. For an area it may
 * first ask whether the vehicle moved and whether it is still in the same area, and it may fetch
 * and pick a new area. Every time change runs through updateTimeEstimateAndCost, which recomputes
 * end time, rate and price from chosenTime, minimumTime, maximumTime and increment. Pressing buy
 * builds a Purchase for PurchaseValidator, and a successful validation saves balances and reports
 * to the host through Callbacks.
 */
package nz.co.norrivio.paymypark.purchases;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.ParkingLocation;
import nz.co.norrivio.paymypark.models.ParkingPeriod;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.RecursiveCostCalculationKt;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.AreaHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;
import nz.co.norrivio.paymypark.utils.SharedPrefsUtils;
import nz.co.norrivio.paymypark.utils.TimeHelper;
import nz.co.norrivio.paymypark.utils.TimeUtilityKt;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiRequestEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiResponseEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ThrowableEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;
import nz.co.norrivio.paymypark.widgets.ParkingAreaListAdapter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds the extension state shared by all methods: chosenTime, minimumTime, maximumTime and
 * increment are minutes, and startDate is the moment the new time starts, which the code treats as
 * the current purchase's expiry.
 */
public class ExtensionSetupFragment extends Fragment implements View.OnClickListener, PurchaseValidator.PurchaseValidationCallback {

    /**
     * Callback to parent activity
     */
    public interface Callbacks{
        /**
         * Receives the validated start and end, net cost and balances. switchedArea is given
         * movedVehicle, locationId is the area id or 0 for a bay, minutes is the requested time
         * and cost is the locally estimated price.
         */
        void onExtensionSetupComplete(String startTime, String endTime, double purchaseAmount, double remainingBalance, double remainingEscrow, int locationId, boolean switchedArea, boolean movedAsked, String jobNote, int minutes, double cost, Integer freeMinutes);
    }

    //------------------------INSTANCE VARIABLES----------------------------------------

    private ParkingLocation selectedLocation;
    /**
     * Minutes being bought, kept between minimumTime and maximumTime by the plus, long-press and
     * minus handlers.
     */
    private int chosenTime;
    private int minimumTime;
    /**
     * Upper bound from calculateMaximumTime; it can be zero, and then the purchase button shows
     * "Not available".
     */
    private int maximumTime;
    /**
     * Step in minutes for each plus or minus press, copied from the selected location in
     * initTimeSelectUi.
     */
    private int increment;
    private View rootview;
    /**
     * Latest estimated price; shown on the button, passed to the validator and reported to the
     * host on success.
     */
    private double cost;
    /**
     * End of the new time, startDate plus chosenTime, in "yyyy-MM-dd HH:mm:ss" form.
     */
    private String calculatedEndDate;
    /**
     * Progress dialog shown while validating; it is handed to PurchaseValidator and dismissed here
     * on success.
     */
    private ProgressDialog pd;
    private Callbacks mCallbacksListener;
    public @BindView(R.id.park_till_label) TextView parkTill;
    public @BindView(R.id.btn_purchase) Button purchaseButton;
    public @BindView(R.id.moved_question_block) View movedBlock;
    public @BindView(R.id.button_moved_yes) TextView movedYes;
    public @BindView(R.id.button_moved_no) TextView movedNo;
    public @BindView(R.id.area_question_block) View sameBlock;
    public @BindView(R.id.button_same_yes) TextView sameYes;
    public @BindView(R.id.button_same_no) TextView sameNo;
    public @BindView(R.id.choose_area_block)
    View chooseBlock;
    public @BindView(R.id.extend_bay_block)
    View bayBlock;
    public @BindView(R.id.extend_area_block)
    View areaBlock;
    public @BindView(R.id.selected_area_block) View selBlock;
    public @BindView(R.id.switched_area_block) ViewGroup movedAreaText;
    public @BindView(R.id.area_1) ViewGroup areaFirst;
    public @BindView(R.id.tv_area_1) TextView areaFirstLong;
    public @BindView(R.id.area_2) ViewGroup areaSecond;
    public @BindView(R.id.tv_area_2) TextView areaSecondLong;
    public @BindView(R.id.area_question_text) TextView areaQuestionText;
    public @BindView(R.id.extend_progress) ProgressBar areaProgress;
    public @BindView(R.id.select_area_spinner) Spinner areaSpinner;
    public @BindView(R.id.extend_tick) ImageView areaTick;
    /**
     * True when the vehicle is treated as moved; it changes how maximum and used minutes are
     * measured and is sent with the purchase.
     */
    private boolean movedVehicle;
    /**
     * Area id from setDetails that differs from the current area; when positive and nothing is
     * selected, its details are fetched during view setup.
     */
    private int newAreaId;
    /**
     * Spinner entries; index 0 holds null so the spinner starts with no area chosen.
     */
    private ArrayList<ParkingAreaSummary> areaList;
    /**
     * Created on the UI thread in the click handler, so work posted from the worker thread runs
     * back on that thread.
     */
    private Handler handler;
    /**
     * Start of the new time, in "yyyy-MM-dd HH:mm:ss" form; getMinsTillExpiry measures the minutes
     * left until it.
     */
    private String startDate;
    /**
     * Receipt of the current purchase; null together with a false itslXtn titles the screen as
     * queueing rather than extending.
     */
    private String prevReceipt;
    /**
     * Start of the current purchase, used with startDate to count minutes already used in a
     * period.
     */
    private String prevStart;
    /**
     * Area of the current purchase; set only when setDetails receives a ParkingArea.
     */
    private ParkingArea previousLocation;
    private String licplate;
    private boolean itslXtn;
    public @BindView(R.id.current_expiry_label) TextView currentExpiry;
    /**
     * True once the user has answered the moved question; sent to the validator and to the host.
     */
    private boolean movedAsked;
    /**
     * Amount already paid for the current purchase; fed to the cost calculation and subtracted
     * from the area's cost cap.
     */
    private double prevPurchaseValue;
    private String jobNote;
    /**
     * Whether the long-press tip has been shown; once true, later plus taps show nothing.
     */
    private Boolean mHasShowPlusButtonTips = false;
    /**
     * Number of plus taps, counted even after the time is clamped at the maximum.
     */
    private int mPlusButtonClicks = 0;

    //------------------------INSTANCE METHODS-----------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating and binding come first so the bound fields used in onViewCreated are set.
        rootview = inflater.inflate(R.layout.fragment_extend_parking, container, false);
        ButterKnife.bind(ExtensionSetupFragment.this, rootview);

        //Set the background based on region chosen
        Bitmap backgroundImage = RegionUtils.getRegionImageFileFromInternalStorage(getActivity(), "hourly_parking_background_");
        // A downloaded region image takes priority; otherwise a bundled background is picked by
        // the stored region name, and any other name keeps the layout's own image.
        if(backgroundImage != null) {
            ((ImageView) rootview.findViewById(R.id.hourly_parking_background)).setImageBitmap(backgroundImage);
        } else {
            String regionName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("region_name","");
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

        return rootview;
    }

    /**
     * Sets the title: no previous receipt and itslXtn false means queueing. It wires the buttons,
     * and runs configureForLocationInfo last because that needs both the bound views and the
     * details given by setDetails.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        if(prevReceipt == null && ! itslXtn) {
            getActivity().setTitle("Queue parking");
        } else {
            getActivity().setTitle("Extend parking");
        }

        AdrSessionTracker.getInstance().log(new UserInterEvent("[Ext]onViewCreated" + ((selectedLocation != null)?" locationId:" + selectedLocation.id:"")));

        purchaseButton.setOnClickListener(this);

        rootview.findViewById(R.id.plus_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                increaseTime();
            }
        });

        // A long press jumps straight to maximumTime. It returns true so the press is consumed and
        // the click handler does not also add an increment.
        rootview.findViewById(R.id.plus_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setEnabledDecrease(true);
                chosenTime = maximumTime;
                setEnabledIncrease(false);
                updateTimeEstimateAndCost();
                return true;
            }
        });

        rootview.findViewById(R.id.minus_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decreaseTime();
            }
        });

        configureForLocationInfo();
    }

    public ExtensionSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Decrease the requested time by one increment and recalculate
     */
    private void decreaseTime(){
        // Picks one of three cases. If the time is at a maximum that is not a whole number of
        // increments and there is no cost cap, it rounds down: maximum 100 with increment 30 gives
        // 90, not 70. If the time is at the maximum and the area has a cost cap, stepping back one
        // increment could still cost the cap, so it searches for the first cheaper time. Otherwise
        // it subtracts one increment. Minus is disabled once the time is at or below minimumTime.
        setEnabledIncrease(true);

        //If chosen time is max value and not a multiple of the increment
        if(chosenTime == maximumTime && chosenTime % increment != 0 && !(selectedLocation != null && selectedLocation instanceof ParkingArea && ((ParkingArea) selectedLocation).maxCost > 0)){
            //set to a multiple of the increment
            chosenTime = (chosenTime/increment)*increment;
        } else if(selectedLocation != null && selectedLocation instanceof ParkingArea && ((ParkingArea) selectedLocation).maxCost > 0 && chosenTime == maximumTime) {
            // If the selected time is max time and max cost has been defined, and we are decreasing, it will
            // always need to be reduced to the first time under the max cost.
            chosenTime = getFirstTimeUnderMax();
        } else {
            //Otherwise subtract one increment
            chosenTime = chosenTime - increment;
        }

        //Don't allow to decrease time below minimum
        if(chosenTime <= minimumTime){
            setEnabledDecrease(false);
        }

        updateTimeEstimateAndCost();
    }

    /**
     * Set the 'minus' button as enabled or disabled
     * @param enabled True if enabled, false otherwise
     */
    public void setEnabledDecrease(boolean enabled){
            // Dims the button to 40% alpha as well as disabling it, so the state is visible.
            rootview.findViewById(R.id.minus_button).setAlpha(enabled ? 1.0f : 0.4f);
            rootview.findViewById(R.id.minus_button).setEnabled(enabled);
    }

    /**
     * Set the 'plus' button as enabled or disabled
     * @param enabled True if enabled, false otherwise
     */
    public void setEnabledIncrease(boolean enabled){
            rootview.findViewById(R.id.plus_button).setAlpha(enabled ? 1.0f : 0.4f);
            rootview.findViewById(R.id.plus_button).setEnabled(enabled);
    }

    /**
     * Increase the requested time by one increment and recalculate
     */
    private void increaseTime(){
        // Adds one increment and clamps to maximumTime. For example, with maximum 100 and
        // increment 30 the time goes 30, 60, 90, then 120 becomes 100 and plus is disabled.
        setEnabledDecrease(true);
        chosenTime = chosenTime + increment;
        if(chosenTime >= maximumTime){
            setEnabledIncrease(false);
            chosenTime = maximumTime;
        }

        updateTimeEstimateAndCost();
        checkPlusButtonClicks();
    }

    /**
     * Counts every plus tap; the fourth tap shows the long-press tip, and the flag stops it
     * appearing again for this fragment instance.
     */
    private void checkPlusButtonClicks() {
        mPlusButtonClicks = mPlusButtonClicks+1;

        // The tip has already been shown once, so don't show it again
        if(mHasShowPlusButtonTips) {
            return;
        }

        if(mPlusButtonClicks > 3) {
            mHasShowPlusButtonTips = true;

            Toast.makeText(getActivity(), "Long press to select maximum period", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Update the displayed time and cost estimates
     */
    private void updateTimeEstimateAndCost(){
        // Labels are refreshed first. The price is computed only for a positive time; at zero or
        // below, the button is disabled and reads "Not available". Step tariffs show "Buy" with no
        // amount, and other tariffs show the price to two decimals.
        refreshRateLimitUI();
        refreshParkTillLabel();

        if(chosenTime > 0) {
            // The remaining parking time is passed in so that the expiry portion is counted first
            cost = RecursiveCostCalculationKt.parkingExtensionCostAt(selectedLocation, new Date(
            ), getMinsTillExpiry(startDate), chosenTime, prevPurchaseValue);

            ((TextView) rootview.findViewById(R.id.btn_purchase)).setText(selectedLocation.isStepTariff() ?
                    "Buy" : "Buy for $" + String.format(Locale.ENGLISH, "%.2f", cost));
            ((TextView) rootview.findViewById(R.id.btn_purchase)).setEnabled(true);

            // Check if we have reached the maximum area cost. If we have, update UI and set time
            // to max time.
            if(selectedLocation != null && selectedLocation instanceof ParkingArea && cost == getMaxCost() && chosenTime != maximumTime) {
                // Once the price equals the area's remaining cap before the maximum is reached,
                // the time jumps to the maximum and this method runs again. That second pass stops
                // there because chosenTime now equals maximumTime. The check uses exact double
                // equality.
                cost = getMaxCost();
                chosenTime = maximumTime;
                setEnabledIncrease(false);
                updateTimeEstimateAndCost();
            }
        } else {
            ((TextView) rootview.findViewById(R.id.btn_purchase)).setText("Not available");
            ((TextView) rootview.findViewById(R.id.btn_purchase)).setEnabled(false);
        }
    }

    /**
     * As the information displayed is largely limit specific, this is done in a separate method
     * that can be called every time the minute label is updated
     */
    private void refreshRateLimitUI() {

        //Display the rate for the chosen time plus the time still left on the current purchase
        ((TextView) rootview.findViewById(R.id.parking_amount_label)).setText(selectedLocation.getRateStringCompat(getActivity(), chosenTime + getMinsTillExpiry(startDate)));


        //Show the time limit too, if there is one
        String timeLimit = selectedLocation.getTimeLimitStringAt(TimeUtilityKt.currentTime(getContext()));
        if(timeLimit != null){
            rootview.findViewById(R.id.parking_limit_label).setVisibility(View.VISIBLE);
            ((TextView) rootview.findViewById(R.id.parking_limit_label)).setText(timeLimit);
        } else {
            rootview.findViewById(R.id.parking_limit_label).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the most minutes that can be bought now. For a moved vehicle it is the location
     * maximum less the time still left, floored at zero: a 120 minute maximum with 30 minutes left
     * gives 90.
     */
    public int calculateMaximumTime(){
        if(movedVehicle) {
            // For a moved vehicle the maximum is the location's max parking less the time
            // still left on the current purchase.
            int maxMin = selectedLocation.maxParking - getMinsTillExpiry(startDate);
            return maxMin >= 0 ? maxMin : 0;
        } else {
            ParkingPeriod currPeriod = null;
            // Parses startDate as UTC; on a parse failure start stays null and the error is
            // logged.
            SimpleDateFormat formatter = (SimpleDateFormat) new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).clone();
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date start = null;
            try {
                start = formatter.parse(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            }

            // Find the current period
            // (note: it is possible there are none if the gap between periods is > 0, for eg,
            // there is a non chargeable period in the middle of the day)
            for (ParkingPeriod p : selectedLocation.periods) {
                // A later matching period overwrites an earlier one, so the last period containing
                // start is used.
                if(p.timeInPeriod(getActivity(), start)) {
                    currPeriod = p;
                }
            }

            // No current period, so no time can be bought
            if(currPeriod == null){
                // With no chargeable period at the start time, nothing can be bought.
                return 0;
            }

            //If current period is also unlimited, return maximum
            if(currPeriod.maxMinutes == 0){
                //If period limit is zero, return the location's max parking time less the time still left
                int maxMin = selectedLocation.maxParking - getMinsTillExpiry(startDate);
                // A period limit of zero falls back to the same floored location maximum used for
                // a moved vehicle.
                return maxMin >= 0 ? maxMin : 0;
            }

            //Gets time used corresponding to the time this location was purchased
            int usedTime = getMinsUsed(startDate, prevStart);

            //Return the time still remaining
            int timeRemaining = currPeriod.maxMinutes - usedTime;
            // Example: a 120 minute period limit with the current purchase starting 60 minutes
            // before startDate leaves 60; nothing is left once used time reaches the limit.
            if(timeRemaining <= 0){
                return 0;
            }

            //Find the remaining time within this period by adding the minutes left in current purchase then subtracting from the time until the end of this period
            int timeLeft = timeRemaining + getMinsTillExpiry(startDate);

            // timeLeft counts from now: 60 remaining with 20 minutes until expiry gives 80.
            Date end = null;
            try {
                end = ParkingPeriod.parseDate(currPeriod.eop);
            } catch (ParseException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            }
            // Minutes from now until the current period ends; if its end fails to parse, end stays
            // null.
            int timeUntilPeriodEnds = TimeHelper.getMinutesDiff(new Date(), end);

            //If time left is less than time until period ends then return remaining time
            if(timeLeft <= timeUntilPeriodEnds){
                // The whole remaining allowance fits before the period ends, for example 80 ≤ 380
                // returns 60.
                return currPeriod.maxMinutes - usedTime;
            } else {
                //If selected location has a next parking period, return its max parking time less the time still left
                if(selectedLocation.getNextParkingPeriod(getActivity(), currPeriod) != null){
                    // The allowance runs past the period's end. If another period follows, the
                    // location maximum less the time still left applies, with no zero floor here.
                    // If none follows, the time is capped by what remains of this period after the
                    // current expiry.
                    return selectedLocation.maxParking - getMinsTillExpiry(startDate);
                } else {
                    //If there is no next parking period for this selected bay return parking time until end of this period
                    return timeUntilPeriodEnds - getMinsTillExpiry(startDate);
                }
            }
        }
    }

    /**
     * Update the 'park till' label with the calculated end date
     */
    private void refreshParkTillLabel(){
        // Adds chosenTime minutes to startDate and stores the result as calculatedEndDate, so
        // 14:00 plus 90 gives 15:30. That value is converted from GMT to local time and shown as
        // "h:mma", for example "Park till 3:30PM" when the local time is 15:30.
        Date start;
        try {
            SimpleDateFormat dfTerminal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            start = dfTerminal.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
            AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            start = null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.add(Calendar.MINUTE, chosenTime);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        calculatedEndDate = df.format(c.getTime());

        // A non-positive time clears the park-till text and shows "Not available" as the duration.
        if(chosenTime > 0) {
            //Convert string to date and time
            try {
                SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date d = dfDate.parse(calculatedEndDate);

                dfDate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
                // Reformats to "HH:mm:ss dd-MM-yyyy" because that form is passed to the DateHelper
                // conversion and its result is parsed back with the same pattern.
                String updateGMTLocalDate = DateHelper.convertGMTToLocal(dfDate.format(d));

                SimpleDateFormat dfTerminal = new SimpleDateFormat("h:mma", Locale.ENGLISH);
                Date t = dfDate.parse(updateGMTLocalDate);
                String terminalTime = dfTerminal.format(t);
                parkTill.setText("Park till " + terminalTime);

            } catch (ParseException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            }


            String time = FormHelper.getTimeString(chosenTime);
            ((TextView) rootview.findViewById(R.id.parking_duration)).setText(time);
        } else {
            parkTill.setText("");
            ((TextView) rootview.findViewById(R.id.parking_duration)).setText("Not available");
        }
    }

    /**
     * Returns whole minutes from start to end, truncating seconds, so 59m59s gives 59. It is
     * negative when end is earlier than start and 0 on a parse failure. Callers pass the new
     * time's start as endDate and the previous purchase start as startDate. When movedVehicle is
     * set, the current time converted to GMT replaces that second argument.
     */
    private int getMinsUsed(String endDate, String startDate){
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date end;
        Date start;
        try {
            end = dfDate.parse(endDate);
            if(movedVehicle) {
                // For a moved vehicle the used time is measured from the current time converted to GMT.
                SimpleDateFormat dfDateGmt = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
                String updateGMTLocalDate = DateHelper.convertLocalToGMT(dfDateGmt.format(new Date()));
                start = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH).parse(updateGMTLocalDate);
            } else {
                // Otherwise it is measured from the start of the previous purchase.
                start = dfDate.parse(startDate);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            return 0;

        }

        Log.d("ESF", "PrevStart " + start + " PrevEnd " + end );

        long diff = end.getTime() - start.getTime();
        diff /= 1000;
        diff /= 60;

        return (int) diff;
    }

    /**
     * Rounds toward positive infinity at the given number of decimal places, working from the
     * exact binary value of the double: round(2.341, 2) gives 2.35 and round(-2.349, 2) gives
     * -2.34. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.CEILING);
        return bd.doubleValue();
    }

    /**
     * Returns whole minutes from now until endDate, so now 10:40 and end 11:00 gives 20. Now is
     * the device time converted to GMT through DateHelper and parsed back. The result is negative
     * once endDate has passed and 0 when parsing fails.
     */
    private int getMinsTillExpiry(String endDate){
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date end;
        Date current;
        try {
            end = dfDate.parse(endDate);
            //Convert string to date and time
            SimpleDateFormat dfDateGmt = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            String updateGMTLocalDate = DateHelper.convertLocalToGMT(dfDateGmt.format(new Date()));
            current = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH).parse(updateGMTLocalDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            return 0;

        }

        Log.d("ESF", "PrevStart " + current + " PrevEnd " + end );

        long diff = end.getTime() - current.getTime();
        diff /= 1000;
        diff /= 60;

        return (int) diff;
    }

    /**
     * Handles the moved and same-area questions. Both buttons of a pair lose their background
     * first so only the tapped one is highlighted.
     */
    @OnClick({R.id.button_moved_yes, R.id.button_moved_no, R.id.button_same_yes, R.id.button_same_no})
    public void switcherClicked(TextView view) {
        switch(view.getId()) {
            case R.id.button_moved_yes :
            case R.id.button_moved_no :
                movedYes.setBackgroundDrawable(null);
                movedNo.setBackgroundDrawable(null);

                // "No" means the vehicle stays in the previous area, so that area becomes selected
                // and the summary is shown.
                if(view.getId() == R.id.button_moved_no){
                    movedAsked = true;
                    movedVehicle = false;
                    movedNo.setBackgroundResource(R.drawable.rounded_opaque_background_button);
                    selectedLocation = previousLocation;
                    setAreaSelectedView();
                    crossFade(movedBlock, selBlock);
                } else {
                    movedAsked = true;
                    movedVehicle = true;
                    movedYes.setBackgroundResource(R.drawable.rounded_opaque_background_button);
                    // If a different area is already selected, the same-area question is skipped.
                    // Otherwise that question is asked, adding the word "area" before names of
                    // three characters or fewer.
                    if(selectedLocation != null){
                        setAreaSelectedView();
                        crossFade(movedBlock, selBlock);
                    } else {
                        if(previousLocation != null && previousLocation.name != null) {
                            if(previousLocation.name.length() > 3) {
                                areaQuestionText.setText("Are you still in " + previousLocation.name + "?");
                            } else {
                                areaQuestionText.setText("Are you still in area " + previousLocation.name + "?");
                            }
                        }
                        crossFade(movedBlock, sameBlock);
                    }

                }
                break;
            case R.id.button_same_yes :
            case R.id.button_same_no :
                sameYes.setBackgroundDrawable(null);
                sameNo.setBackgroundDrawable(null);

                // The chooser is shown at once while the area list loads on a worker thread; the
                // spinner stays disabled with the progress bar visible until the list arrives.
                if(view.getId() == R.id.button_same_no){
                    sameNo.setBackgroundResource(R.drawable.rounded_opaque_background_button);

                    areaProgress.setVisibility(View.VISIBLE);
                    areaSpinner.setEnabled(false);

                    handler = new Handler();
                    new Thread (
                        new Runnable() {
                            public void run() {
                                try {
                                    // This network call runs off the UI thread and asks for the
                                    // areas for the stored region id and the previous area id.
                                    List<ParkingAreaSummary> areas = CommunicationsInterface.getCPInterface(getActivity()).getAreaList(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("region_id", 0), previousLocation.id);
                                    areaList = new ArrayList<>();

                                    // A null placeholder comes first so the spinner starts empty
                                    // and selecting it does nothing.
                                    areaList.add(null);
                                    areaList.addAll(areas);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ParkingAreaListAdapter adapter;
                                            // The larger item layout is used when the first real
                                            // area's name is longer than three characters.
                                            if(areaList.size() > 1 && areaList.get(1).name.length() > 3) {
                                                adapter = new ParkingAreaListAdapter(getActivity(), R.layout.parking_area_list_item_large, areaList);
                                            } else {
                                                adapter = new ParkingAreaListAdapter(getActivity(), R.layout.parking_area_list_item, areaList);
                                            }
                                            areaSpinner.setAdapter(adapter);
                                            areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                    ParkingAreaSummary area = areaList.get(pos);

                                                    // Picking a real area fetches its details; the
                                                    // selection finishes in getAreaDetails' success
                                                    // handler.
                                                    if(area != null) {
                                                        getAreaDetails(area.id);
                                                    }
                                                }

                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    // Do nothing.
                                                }
                                            });

                                            areaSpinner.setEnabled(true);
                                            areaProgress.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
                                }
                            }
                        }
                    ).start();
                    crossFade(sameBlock, chooseBlock);
                }else{
                    // "Yes" keeps the previous area as the selected location.
                    sameYes.setBackgroundResource(R.drawable.rounded_opaque_background_button);
                    selectedLocation = previousLocation;
                    setAreaSelectedView();
                    crossFade(sameBlock, selBlock);
                }
                break;
        }
    }

    /**
     * Colour the area view using the summary of the given area
     */
    private void setAreaColour(ViewGroup group, int areaId) {
        // Colours a short-name badge from the area summary, with yellow and black given to
        // AppHelper.getColour as defaults, and sets its title. Without a summary the background is
        // left alone and the text is black.
        if (group == null) {
            return;
        }
        LinearLayout background = (LinearLayout) group.findViewById(R.id.ll_bg_area_list_item);
        ParkingAreaSummary areaSummary = AreaHelper.getAreaSummary(getActivity(), areaId);
        if (background != null && areaSummary != null) {
            // The drawable resource is set first so that the cast below works on the background it
            // creates.
            background.setBackgroundResource(R.drawable.parking_area_background);
            ((GradientDrawable) background.getBackground()).setColor(AppHelper.getColour(areaSummary.backgroundColour, Color.YELLOW));
        }
        int fontColour = areaSummary != null ? AppHelper.getColour(areaSummary.fontColour, Color.BLACK) : Color.BLACK;
        TextView title = (TextView) group.findViewById(R.id.tv_title);
        if (title != null) {
            title.setText(AreaHelper.getAreaTitleText(getContext(), "Parking Area"));
            title.setTextColor(fontColour);
        }
        TextView value = (TextView) group.findViewById(R.id.tv_value);
        if (value != null) {
            value.setTextColor(fontColour);
        }
    }

    /**
     * Shows the previous and selected areas side by side. Names longer than three characters use
     * plain text views, and shorter ones use coloured badges. When both ids match, the
     * switched-area row is hidden. It ends with initTimeSelectUi so limits and price are
     * recomputed for the chosen location.
     */
    private void setAreaSelectedView(){
        final TextView pref;
        if(previousLocation != null && previousLocation.name != null && previousLocation.name.length() > 3) {
           pref = areaFirstLong;
            areaFirst.setVisibility(View.GONE);
            areaFirstLong.setVisibility(View.VISIBLE);
        } else{
            pref = (TextView) areaFirst.findViewById(R.id.tv_value);
            areaFirstLong.setVisibility(View.GONE);
            setAreaColour(areaFirst, previousLocation.id);
        }
        final TextView sref;
        if(selectedLocation != null && selectedLocation.name.length() > 3) {
            sref = areaSecondLong;
            areaSecond.setVisibility(View.GONE);
            areaSecondLong.setVisibility(View.VISIBLE);
        } else {
            sref = (TextView) areaSecond.findViewById(R.id.tv_value);
            areaSecondLong.setVisibility(View.GONE);
            setAreaColour(areaSecond, selectedLocation.id);
        }
        pref.setText(previousLocation != null ? previousLocation.name : "");
        if(selectedLocation != null && previousLocation != null && selectedLocation.id == previousLocation.id) {
            movedAreaText.setVisibility(View.GONE);
        } else {
            sref.setText(selectedLocation != null ? selectedLocation.name : "");
        }

        initTimeSelectUi();
    }

    /**
     * An id of 0 and a failed request both show a dialog that cannot be cancelled, and its Ok
     * closes the activity. Other ids are fetched asynchronously with a Retrofit callback.
     */
    private void getAreaDetails(int areaId) {
        if(areaId == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle("Communications failure")
                    .setIconAttribute(android.R.attr.alertDialogIcon);
            AlertDialog alertDialog = null;
            builder.setMessage("Could not download parking area details from server. Please check your internet connection and try again");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.show();

        } else {
            AdrSessionTracker.getInstance().log(new ApiRequestEvent("[ExtGAD]areaId=" + areaId));
            areaProgress.setVisibility(View.VISIBLE);

            CommunicationsInterface cp = CommunicationsInterface.getCPInterface(getActivity());
            cp.getAreaDetails(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("region_id", 0), areaId, new Callback<ParkingArea>() {
                @Override
                public void failure(RetrofitError retrofitError) {
                    AdrSessionTracker.getInstance().logNetworkThrowable("ExtGAD", retrofitError);
                    areaProgress.setVisibility(View.INVISIBLE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder
                            .setTitle("Communications failure")
                            .setIconAttribute(android.R.attr.alertDialogIcon);
                    AlertDialog alertDialog = null;
                    builder.setMessage("Could not download parking area details from server. Please check your internet connection and try again");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });

                    builder.setCancelable(false);
                    alertDialog = builder.create();
                    alertDialog.show();
                }

                @Override
                public void success(ParkingArea parkingArea, Response response) {
                    if (parkingArea != null) {
                        AdrSessionTracker.getInstance().log(new ApiResponseEvent("[ExtGAD]Success"));
                        // Success makes the fetched area the selection, shows the tick and moves
                        // from the chooser to the summary.
                        selectedLocation = parkingArea;
                        areaProgress.setVisibility(View.INVISIBLE);
                        areaTick.setVisibility(View.VISIBLE);
                        setAreaSelectedView();
                        crossFade(chooseBlock, selBlock);
                    } else {
                        AdrSessionTracker.getInstance().log(new ApiResponseEvent("[ExtGAD]Empty response"));
                        // A null body is sent to the same failure dialog.
                        failure(null);
                    }
                }
            });
        }
    }

    /**
     * Walks down from chosenTime in whole increments, pricing each step with no remaining minutes
     * counted, and returns the first time whose price is below the remaining cap. With increment
     * 30, chosenTime 240 and a 30 minute minimum it tries 240, 210 … 60. If none is cheaper, it
     * returns the minimum period.
     */
    private int getFirstTimeUnderMax(){
        // We know this will always be selectedLocation instanceof ParkingArea because this is only
        // executed when there is a max cost set.
        for(int i = chosenTime/increment; i > selectedLocation.getMinimumPeriod()/increment; i--){
            // increment was copied from getIncrement in initTimeSelectUi, so this price and the
            // returned value use the same step.
            double aCost = RecursiveCostCalculationKt.parkingExtensionCostAt(selectedLocation, new Date(), 0, selectedLocation.getIncrement()*i, prevPurchaseValue);

            if(aCost < getMaxCost()){
                Log.d("ESF2", "GFTUM returning increment " + i + ", time " + FormHelper.getTimeString(selectedLocation.getIncrement()*i));
                return i*increment;
            }
        }

        Log.d("ESF2", "GFTUM returning min");
        return selectedLocation.getMinimumPeriod();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_purchase) {
            confirmPurchase();
        }
    }

    /**
     * Builds an extension purchase from stored preferences (auth token, region id, unique id) and
     * the current choice (location id as text, chosenTime, moved flags, location class). The
     * validator receives the progress dialog and the estimated cost, and answers through this
     * fragment's validation callbacks.
     */
    private void confirmPurchase(){

        pd = ProgressDialog.show(getActivity(), null, "Validating purchase");
        Purchase purchase = new Purchase();
        purchase.authToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null);
        purchase.couponTypeId = 0;
        purchase.minutes = chosenTime;
        purchase.regionId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("region_id", 0);
        purchase.userBayId = selectedLocation.id + "";
        purchase.extensionFlow = true;
        purchase.itslXtn = itslXtn;
        purchase.vehicleMoved = movedVehicle;
        purchase.locationClass = selectedLocation.getClass();
        purchase.uniqueId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("PURCHASE_UNIQUE_ID", null);
        PurchaseValidator.validatePurchase(getActivity(), purchase, cost, this, pd, licplate, false, movedAsked, false, false, true, false);
    }

    /**
     * Dismisses the progress dialog, stores the new balance and escrow, then hands the approved
     * times and amounts to the host; setCallbacksListener must have been called first.
     */
    @Override
    public void onPurchaseValidationSuccess(ApprovedPurchase approvedPurchase, Purchase purchaseRequest, String purchaserName, SessionCost sessionCost) {
        if (pd != null) {
            pd.dismiss();
        }

        SharedPrefsUtils.saveBalance(getActivity(), approvedPurchase.balance, approvedPurchase.escrow);

        mCallbacksListener.onExtensionSetupComplete(approvedPurchase.startDate, approvedPurchase.endDate, approvedPurchase.netCost, approvedPurchase.balance, approvedPurchase.escrow, selectedLocation instanceof ParkingArea? selectedLocation.id : 0, movedVehicle, movedAsked, jobNote, purchaseRequest.minutes, cost, approvedPurchase.freeMinutes);
    }

    /**
     * On an expired session, the purchase is handed to ParkingSessionExpiredFacade to be saved.
     */
    @Override
    public void onPurchaseValidationSessionExpired(Purchase purchase) {
        ParkingSessionExpiredFacade facade = new ParkingSessionExpiredFacade();
        facade.saveParkingSessionExpired(getActivity(), purchase);
    }

    /**
     * Set the callbacks listener to the parent activity for event communication
     * @param l The Callbacks object from the parent activity
     */
    public void setCallbacksListener(Callbacks l){
        // Must be set before a purchase can succeed, since the success handler calls it without a
        // null check.
        mCallbacksListener = l;
    }

    /**
     * Must run before the view is created, because onViewCreated reads these fields; location must
     * not be null since it is logged. For an area whose new areaId differs and that allows a
     * change, nothing is selected and newAreaId is kept for the view to resolve; otherwise the
     * current area stays selected. A bay is always selected, and any other location type leaves
     * both fields unset.
     */
    public void setDetails(ParkingLocation location, String startDate, String purchaseReceipt, String startTime, String licplate, boolean itslXtn, int areaId, Context context, double currentCost, String note){
        Log.d("ESF","SetDetails current " + location.id + " new " + areaId);
        this.startDate = startDate;
        this.prevReceipt = purchaseReceipt;
        this.prevStart = startTime;
        this.licplate = licplate;
        this.itslXtn = itslXtn;
        this.prevPurchaseValue = currentCost;
        
        if(location instanceof ParkingArea){
            previousLocation = (ParkingArea) location;
            if(location.id != areaId && location.canChangeLocation(context)) {
                newAreaId = areaId;
            } else {
                selectedLocation = location;
            }
        } else if(location instanceof Bay) {
            selectedLocation = location;
        }

        jobNote = note;
    }

    /**
     * A bay goes straight to time selection. The area branch reads previousLocation.id, so it
     * relies on setDetails having received a ParkingArea.
     */
    private void configureForLocationInfo(){
        if(selectedLocation instanceof Bay){
            configureForBay();
        } else {
            Log.d("ESF","In Area Block, selLoc " + (selectedLocation == null ? "not set" : selectedLocation.name) + " prevLoc " + (previousLocation == null ? "not set" : previousLocation.name));
            bayBlock.setVisibility(View.GONE);
            areaBlock.setVisibility(View.VISIBLE);

            TextView stub = (TextView) rootview.findViewById(R.id.select_zone_text);
            if (stub != null) {
                stub.setText(AreaHelper.getAreaTitleText(getContext(), "Parking Area:"));
            }

            // A selected area that differs from the previous one counts as a move, so the question
            // is skipped and the summary shown.
            if(selectedLocation != null && selectedLocation.id != previousLocation.id) {
                Log.d("ESF","AB1");
                movedVehicle = true;
                movedBlock.setVisibility(View.GONE);
                selBlock.setVisibility(View.VISIBLE);

                setAreaSelectedView();
            } else if(selectedLocation != null && selectedLocation.id == previousLocation.id && !selectedLocation.canChangeLocation(getActivity())){
                // If the location can't change and the user is staying in their previous purchased area then the choice is obvious.
                Log.d("ESF","AB0");
                // Same area and no permitted change: the vehicle is treated as not moved without
                // asking.
                movedVehicle = false;
                movedBlock.setVisibility(View.GONE);
                selBlock.setVisibility(View.VISIBLE);
                setAreaSelectedView();
            } else {
                Log.d("ESF","AB2");
                // Otherwise both time buttons stay disabled and the moved question remains. With
                // nothing selected and a positive newAreaId, a move is assumed, the chooser is
                // shown and the new area is fetched.
                setEnabledDecrease(false);
                setEnabledIncrease(false);
                if(selectedLocation != null && selectedLocation.id == previousLocation.id){
                    Log.d("ESF","AB2a");
                } else if(selectedLocation == null){
                    Log.d("ESF","AB2b");
                    if(newAreaId > 0) {
                        Log.d("ESF","AB2c");
                        movedVehicle = true;
                        movedBlock.setVisibility(View.GONE);
                        chooseBlock.setVisibility(View.VISIBLE);

                        getAreaDetails(newAreaId);
                    }

                    TextView stub2 = (TextView) rootview.findViewById(R.id.new_parkingtype_text);
                    if (stub2 != null) {
                        stub2.setText("New " + AreaHelper.getAreaTitleText(getContext(), "Parking Area:"));
                    }
                }
            }
        }

    }

    /**
     * Shows the bay block, starts time selection straight away and labels the bay with BayHelper's
     * title text.
     */
    private void configureForBay(){

        bayBlock.setVisibility(View.VISIBLE);
        areaBlock.setVisibility(View.GONE);

        TextView stub = (TextView) rootview.findViewById(R.id.select_bay_text);

        stub.setText("Bay: " + selectedLocation.name);

        initTimeSelectUi();

        stub = (TextView) rootview.findViewById(R.id.select_bay_text);

        if (stub != null) {
            stub.setText(BayHelper.getBayTitleText(getContext(), "Bay: ") + selectedLocation.name);
        }
    }

    /**
     * Fades show in and hide out over the platform's medium animation duration.
     */
    public void crossFade(final View hide, final View show) {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.

        int mShortAnimationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // show starts fully transparent but visible so it fades in rather than appearing at once.
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);

        // Clearing the listener removes any end listener left on this view by an earlier crossFade
        // that hid it; that listener would otherwise set it GONE when this fade finished.
        show.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);
        // hide becomes GONE only when its fade ends, so it keeps its space during the animation.
        hide.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hide.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * With a location, minimumTime comes from its minimum period and maximumTime from
     * calculateMaximumTime, and the time starts at the minimum. A maximum below the minimum lowers
     * the minimum: minimum 30 and maximum 20 gives 20 for both.
     */
    private void initTimeSelectUi() {
        if(selectedLocation != null) {
            rootview.findViewById(R.id.parking_amount_label).setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.btn_purchase).setEnabled(true);

            refreshRateLimitUI();

            setEnabledDecrease(false);
            setEnabledIncrease(true);

            minimumTime = selectedLocation.getMinimumPeriod();

            maximumTime = calculateMaximumTime();
            if(maximumTime < minimumTime){
                minimumTime = maximumTime;
            }

            //set to minimum chosen time
            chosenTime = minimumTime;
            increment = selectedLocation.getIncrement();
            Log.d("AHPF", "Min " + minimumTime + " max " + maximumTime + " chosen " + chosenTime + " incremnet " + increment);
            // When the minimum equals the maximum no step is possible, so plus is disabled; minus
            // was already disabled above.
            if (chosenTime == maximumTime) {
                setEnabledIncrease(false);
            }

            String minutesLabelText = "Current parking expires in " + FormHelper.getTimeString(getMinsTillExpiry(startDate));
            currentExpiry.setText(minutesLabelText);

            updateTimeEstimateAndCost();
        } else {
            // Without a location, the price is hidden, both buttons and purchase are disabled, and
            // the button asks the user to select a location.
            rootview.findViewById(R.id.parking_amount_label).setVisibility(View.GONE);
            parkTill.setText("");
            currentExpiry.setText("");
            rootview.findViewById(R.id.btn_purchase).setEnabled(false);

            setEnabledDecrease(false);
            setEnabledIncrease(false);

            purchaseButton.setText("SELECT LOCATION");
        }
    }

    /**
     * With a cap set, returns the cap left after what was already paid, so a 12.00 cap with 4.50
     * paid gives 7.50. Without a cap, the location's value is returned unchanged.
     */
    public double getMaxCost() {
        // If maximum area cost defined, return the maximum allowed cost above the value already paid
        // for this area.
        if(selectedLocation.maxCost > 0) {
            return selectedLocation.getMaxCost() - prevPurchaseValue;
        }

        return selectedLocation.getMaxCost();
    }
}
