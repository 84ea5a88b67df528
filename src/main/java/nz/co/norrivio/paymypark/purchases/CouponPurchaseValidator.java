/*
 * Validates a coupon purchase with the parking web service before it is bought, and walks the user
 * through dialogs until the purchase is confirmed or dropped. validateCouponPurchase sends the
 * first request. A success status either goes straight to the caller's callback or passes through
 * a month-confirmation dialog, while any other status goes to handleError. handleError may ask
 * which month or how many fixed periods are wanted, and the month answer triggers doGAPAgain, a
 * second request with the month flags set, whose reply opens a final confirmation dialog.
 * Confirmation reaches the caller through CouponValidationSuccessCallback.onCouponPurchaseSuccess.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import app.purchase.CouponSuccessClickListener;
import app.purchase.CouponDefaultClickListener;
import app.purchase.CouponInputClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.ParkingHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

/**
 * Holds only static methods and no state; each call gets its context, callback and purchase data
 * as arguments, and the anonymous listeners capture them as finals.
 */
public class CouponPurchaseValidator {
    /**
     * Repeats the approved-purchase request for the same coupon type and device version, this time
     * with the month flags chosen in showMonthlyDialog. Region and token are read again from
     * default shared preferences, giving region 0 and a null token if unset. A network failure
     * shows a connection alert and nothing else.
     */
    public static void doGAPAgain(final Context context, final CouponValidationSuccessCallback callback, final String regNumber, final Boolean useNextMonth, final boolean useFixedPeriod, Integer period, final Purchase couponPurchase) {
        WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(context);
        wsCouponParkingInterface.getApprovedPurchase(couponPurchase.couponTypeId, PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0), 0, null, null, PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null), regNumber, null, null, period, couponPurchase.deviceVersion, false, useNextMonth, useFixedPeriod, null, new Callback<ApprovedPurchase>() {
            @Override
            public void success(ApprovedPurchase approvedPurchase, Response response) {
                // The coupon type is looked up locally by id and region. A fixed-period type gets
                // the status-checking period dialog, while any other type, including one not found
                // (null), gets a month dialog chosen by useFixedPeriod.
                CouponType couponWithId = ParkingHelper.getCouponWithId(context, couponPurchase.couponTypeId, couponPurchase.regionId);
                if (couponWithId != null && couponWithId.isFixedPeriodCoupon()) {
                    showPeriodPurchaseDialog(context, callback, approvedPurchase, useNextMonth, useFixedPeriod);
                } else {
                    // showMonthlyDialog passes true here when the user typed next month's
                    // abbreviation, so the reply is confirmed as a next-month purchase; the
                    // current-month answer passes false.
                    if (useFixedPeriod) {
                        showNextMonthMonthlyPurchaseDialog(context, callback, approvedPurchase, useNextMonth, useFixedPeriod);
                    } else {
                        showCurrentMonthMonthlyPurchaseDialog(context, callback, approvedPurchase, useNextMonth, useFixedPeriod);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setTitle("Coupon purchase failed");
                builder.setMessage("Could not purchase coupon: unable to connect to server. Please check your internet connection and try again");
                builder.setPositiveButton("Ok", null);
                builder.create().show();
            }
        });
    }

    /**
     * Shows the one dialog that fits a non-success reply, after dismissing the dialog passed in if
     * there is one. Checks run in order and the first match wins: ask-month and ask-fixed-period
     * lead to a further question, then invalid time and sold out, then the period statuses
     * end-of-day and free parking, and last any non-empty server message. A reply matching none of
     * these shows nothing.
     */
    public static void handleError(ApprovedPurchase approvedPurchase, Context context, String regNumber, ProgressDialog dialog, Integer period, final CouponValidationSuccessCallback callback, Purchase couponPurchase) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // Statuses arrive as ints and are compared with enum ordinals, so the order of constants
        // in Constants.GenStatus and Constants.PeriodStatus must match the server's numbering.
        if (approvedPurchase.status.GenStatus == Constants.GenStatus.RESULT_ASK_MONTH_SHORT.ordinal()) {
            showMonthlyDialog(context, regNumber, period, callback, approvedPurchase, couponPurchase);
        } else if (approvedPurchase.status.GenStatus == Constants.GenStatus.RESULT_ASK_FIXED_PERIOD_COUPON_SHORT.ordinal()) {
            showFixedPeriodDialog(context, regNumber, period, callback, approvedPurchase, couponPurchase);
        } else if (approvedPurchase.status.GenStatus == Constants.GenStatus.RESULT_INVALID_COUPON_TIME.ordinal()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Coupon not available");
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(approvedPurchase.message);
            builder.setPositiveButton("Ok", null);
            builder.create().show();

        } else if (approvedPurchase.status.GenStatus == Constants.GenStatus.RESULT_SOLD_OUT.ordinal()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.coupon_sold_out_dialog_title);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(R.string.coupon_sold_out_dialog_message);
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        } else if (approvedPurchase.status.PeriodStatus == Constants.PeriodStatus.RESULT_EOD.ordinal()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle("Coupon not available");
            builder.setMessage(TextUtils.isEmpty(approvedPurchase.message) ? "Could not purchase coupon: end of day has passed" : approvedPurchase.message);
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        } else if (approvedPurchase.status.PeriodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle("Coupon not available");
            builder.setMessage(TextUtils.isEmpty(approvedPurchase.message) ? "Could not purchase coupon: coupon not required on weekend (coupon parking area only) and public holidays" : approvedPurchase.message);
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        } else if (approvedPurchase.message != null && approvedPurchase.message.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle("Coupon purchase failed");
            builder.setMessage("Could not purchase coupon: " + approvedPurchase.message);
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        }
    }

    /**
     * Tells the user that a calendar-monthly coupon runs from today to the last day of this month.
     * Only Continue passes the purchase and the given flags to the callback; Cancel drops it.
     */
    public static void showCurrentMonthMonthlyPurchaseDialog(Context context, final CouponValidationSuccessCallback callback, final ApprovedPurchase approvedPurchase, final boolean nextMonth, final boolean fixedPeriod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("Monthly coupon");

        Calendar endDate = Calendar.getInstance();
        // getActualMaximum gives the month's real length, so a coupon bought on day 10 of a 30-day
        // month ends on day 30, and February follows leap years.
        endDate.set(Calendar.DATE, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));

        // The English locale keeps month names fixed whatever the device language; the pattern
        // shows the month name and day with no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.ENGLISH);

        builder.setMessage("Your monthly coupon is valid for the current calendar month. Your coupon will start today (" + sdf.format(Calendar.getInstance().getTime()) + ") and end on " + sdf.format(endDate.getTime()) + ".");

        builder.setPositiveButton("Continue", new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                callback.onCouponPurchaseSuccess(approvedPurchase, nextMonth, fixedPeriod);
            }
        });


        builder.setNegativeButton("Cancel", null);


        builder.create().show();
    }

    /**
     * Asks how many periods of a fixed-period coupon the user wants. The server message is shown
     * as HTML, and on Continue CouponInputClickListener gets the input field along with everything
     * needed to go on with the purchase.
     */
    public static void showFixedPeriodDialog(final Context context, final String regNumber, final Integer period, final CouponValidationSuccessCallback callback, final ApprovedPurchase approvedPurchase, final Purchase couponPurchase) {
        CouponType couponWithId = ParkingHelper.getCouponWithId(context, couponPurchase.couponTypeId, couponPurchase.regionId);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_fixed_period_coupon, null);

        TextView tv = (TextView) view.findViewById(R.id.tv_message);
        tv.setText(HtmlCompat.fromHtml(approvedPurchase.message, 0));

        final EditText editText = (EditText) view.findViewById(R.id.et_input);

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setIconAttribute(android.R.attr.alertDialogIcon);
        // Falls back to a plain title when the coupon type is not found locally.
        adb.setTitle(couponWithId != null ? couponWithId.couponName : "Coupon");
        adb.setView(view);
        adb.setPositiveButton("Continue", new CouponInputClickListener(editText, context, callback, regNumber, period, couponPurchase, approvedPurchase));
        adb.setNegativeButton("Cancel", null);

        // Not cancelable, so the back key cannot dismiss it; only Continue or Cancel closes it.
        adb.setCancelable(false);
        adb.create().show();
    }

    /**
     * Confirms a floating-monthly coupon using the start and end the server chose, passing both
     * Date objects as format arguments to the confirmation string.
     */
    public static void showFloatingMonthlyPurchaseDialog(Context context, final CouponValidationSuccessCallback callback, final ApprovedPurchase approvedPurchase) {
        Date startDate;
        Date endDate;
        try {
            // Dates are parsed in the device's default time zone. If either string fails to parse,
            // a warning is logged and the method returns without a dialog, so the callback is
            // never reached.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            startDate = sdf.parse(approvedPurchase.startDate);
            endDate = sdf.parse(approvedPurchase.endDate);
        } catch (ParseException e) {
            Timber.w(e);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.coupon_monthly_floating_confirm_title);
        builder.setMessage(context.getResources().getString(R.string.coupon_monthly_floating_confirm_message, startDate, endDate));

        // CouponDefaultClickListener gets only the callback and the purchase; unlike the other
        // month dialogs, no month flags are handed on.
        builder.setPositiveButton(R.string.response_affirmative, new CouponDefaultClickListener(callback, approvedPurchase));
        builder.setNegativeButton(R.string.response_negative, null);

        builder.create().show();
    }

    /**
     * Asks, when the server reports only a few days left in the month, whether to buy for this
     * month or the next by typing a month abbreviation. The server message is shown as that day
     * count.
     */
    public static void showMonthlyDialog(final Context context, final String regNumber, final Integer period, final CouponValidationSuccessCallback callback, final ApprovedPurchase approvedPurchase, final Purchase couponPurchase) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("Monthly coupon");

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_sdf = new SimpleDateFormat("MMM", Locale.ENGLISH);
        // Both names are English three-letter abbreviations in upper case. In December the current
        // name is DEC, and adding one month rolls over to JAN.
        final String currentMonthName = month_sdf.format(cal.getTime()).toUpperCase();
        cal.add(Calendar.MONTH, 1);
        final String nextMonthName = month_sdf.format(cal.getTime()).toUpperCase();

        builder.setMessage("There are only " + approvedPurchase.message + " days left in the month. Do you want to buy the coupon for the next month instead? Type " + nextMonthName + " to buy for the next month or type " + currentMonthName + " to buy for current month.");

        final EditText input = new EditText(context);
        input.requestFocus();
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setTextColor(context.getResources().getColor(R.color.background_dark));
        // The capitals flag and the length filter of 3 fit the three-letter code. The answer is
        // upper-cased again when read, so lower-case typing still matches.
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

        builder.setView(input);
        builder.setPositiveButton("Continue", new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                String s = input.getText().toString().toUpperCase();
                // An empty or unrecognised answer shows a hint and opens a fresh copy of this
                // dialog, since pressing the button has already closed the current one.
                if (s.isEmpty()) {
                    Toast.makeText(context, "Enter " + nextMonthName + " to purchase for next month or " + currentMonthName + " to purchase for this month.", Toast.LENGTH_SHORT).show();
                    showMonthlyDialog(context, regNumber, period, callback, approvedPurchase, couponPurchase);
                } else {
                    // Next month's code sends useFixedPeriod true and this month's sends false;
                    // doGAPAgain uses that flag to pick the next-month or current-month
                    // confirmation. useNextMonth is true in both cases.
                    if (s.equals(nextMonthName)) {
                        doGAPAgain(context, callback, regNumber, true, true, period, couponPurchase);
                    } else if (s.equals(currentMonthName)) {
                        doGAPAgain(context, callback, regNumber, true, false, period, couponPurchase);
                    } else {
                        Toast.makeText(context, "Incorrect month code, try again.", Toast.LENGTH_SHORT).show();
                        showMonthlyDialog(context, regNumber, period, callback, approvedPurchase, couponPurchase);
                    }
                }
            }
        });


        builder.setNegativeButton("Cancel", null);


        Dialog dialog = builder.create();
        // Touching outside does not dismiss it, but back still cancels because the dialog stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Tells the user the monthly coupon moves to next month. Continue forwards the purchase and
     * the flags unchanged to the callback.
     */
    public static void showNextMonthMonthlyPurchaseDialog(Context context, final CouponValidationSuccessCallback callback, final ApprovedPurchase approvedPurchase, final boolean nextMonth, final boolean fixedPeriod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("Coupon date modified");

        builder.setMessage("Your monthly coupon will be purchased for next month.");

        builder.setPositiveButton("Continue", new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCouponPurchaseSuccess(approvedPurchase, nextMonth, fixedPeriod);
            }
        });


        builder.setNegativeButton("Cancel", null);


        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Final step for fixed-period coupons. Only a RESULT_SUCCESS reply offers Continue, which goes
     * through CouponSuccessClickListener with the flags; any other status shows the server message
     * as a failure and goes no further.
     */
    public static void showPeriodPurchaseDialog(Context context, final CouponValidationSuccessCallback callback, final ApprovedPurchase approvedPurchase, final boolean nextMonth, final boolean fixedPeriod) {

        if (approvedPurchase.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {

            //Show confirmation dialog
            new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Coupon confirmed")
                    .setMessage(approvedPurchase.message)

                    .setPositiveButton("Continue", new CouponSuccessClickListener(callback, approvedPurchase, nextMonth, fixedPeriod))
                    .setNegativeButton("Cancel", null)

                    .create().show();


        } else {
            //Show error alert
            new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Coupon purchase failed")
                    .setMessage("Could not purchase coupon: " + approvedPurchase.message)
                    .setPositiveButton("Okay", null)
                    .create().show();

        }

    }

    /**
     * Starts validation by building a Purchase holding the coupon type id and the stored region (0
     * when unset). It then asks the server to approve it for the plate, with both month flags
     * false. The progress dialog may be null and is dismissed once a reply arrives.
     */
    public static void validateCouponPurchase(final Context context, final String regNumber, final CouponType couponType, final ProgressDialog progressDialog, final Integer period, final CouponValidationSuccessCallback callback) {
        WsCouponParkingInterface wsCouponParkingInterface = CommunicationsInterface.getCPInterface(context);

        final Purchase couponPurchase = new Purchase();
        couponPurchase.couponTypeId = couponType.couponTypeId;
        couponPurchase.regionId = PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);

        wsCouponParkingInterface.getApprovedPurchase(couponType.couponTypeId, couponPurchase.regionId, 0, null, null, PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null), regNumber, null, null, period, couponPurchase.deviceVersion, false, false, false, null, new Callback<ApprovedPurchase>() {

            @Override
            public void success(ApprovedPurchase approvedPurchase, Response arg1) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (approvedPurchase != null) {
                    // Only RESULT_SUCCESS counts as approval. Calendar-monthly is checked before
                    // monthly, so a type that reports both gets the current-month dialog.
                    if (approvedPurchase.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                        // Monthly coupons first confirm their dates in a dialog; other coupons
                        // go straight on.
                        if (couponType.isCalendarMonthly()) {
                            showCurrentMonthMonthlyPurchaseDialog(context, callback, approvedPurchase, false, false);
                        } else if (couponType.isMonthly()) {
                            showFloatingMonthlyPurchaseDialog(context, callback, approvedPurchase);
                        } else {
                            // Coupons that are not monthly skip confirmation and reach the
                            // callback with both flags false.
                            callback.onCouponPurchaseSuccess(approvedPurchase, false, false);
                        }
                    } else {//Approved purchase result message failure
                        // The purchase object is passed on so that a later month or period answer
                        // can repeat the request for the same coupon type.
                        handleError(approvedPurchase, context, regNumber, progressDialog, period, callback, couponPurchase);
                    }
                } else {//Approved purchase null
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);
                    builder.setTitle("Coupon purchase failed");
                    builder.setMessage("Could not purchase coupon: an unknown error occurred. Please try again later");
                    builder.setPositiveButton("Ok", null);
                    builder.create().show();
                }
            }

            // Retrofit network or conversion errors land here with a fixed connection message; the
            // error itself is not shown.
            @Override
            public void failure(RetrofitError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setTitle("Coupon purchase failed");
                builder.setMessage("Could not purchase coupon: unable to connect to server. Please check your internet connection and try again");
                builder.setPositiveButton("Ok", null);
                builder.create().show();
            }
        });
    }

    /**
     * Receives an approved purchase once the user confirms it. nextMonth and fixedPeriod carry the
     * choices made along the way, and both are false on the direct path.
     */
    public interface CouponValidationSuccessCallback {
        void onCouponPurchaseSuccess(ApprovedPurchase approvedPurchase, boolean nextMonth, boolean fixedPeriod);
    }
}
