/*
 * Shows the outcome of a parking, coupon, trade or topup payment. The caller first passes the
 * outcome to setResult, which stores the type, receipt and success flag and builds the text to
 * show. onCreateView then reads these fields, so setResult has to run before the view is created.
 * On success the screen shows the charge sentence and receipt; on failure it shows the error or a
 * default message chosen by purchase type. A success counter and a rateAppPressed flag in default
 * shared preferences decide whether a rate-the-app button appears, and after a topup the screen
 * can send the user back to a pending parking purchase.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.NotificationHelper;
import nz.co.norrivio.paymypark.models.SessionParkingLocation;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;

public class ResultFragment extends Fragment {

    @BindView(R.id.rateAppButton)
    public Button rateAppButton;

    /**
     * Bound to button2. After a topup it is relabelled to go back to the parking purchase, and it
     * is hidden when the payment failed.
     */
    @BindView(R.id.button2)
    public Button currentBuyParkingButton;
    private View rootview;
    private String resultString;
    private String receipt;
    /**
     * Success flag from setResult. It picks the success or failure layout in onCreateView and
     * gates the work in onResume.
     */
    private boolean result;

    private PurchaseType pType;
    /**
     * Set to true only inside buildResultString on the success path. Together with the stored
     * counters, it decides whether the rate button is shown.
     */
    private boolean purchaseDidSucceed = false;

    public enum PurchaseType {
        HOURLY,
        COUPON,
        TRADE,
        TOPUP
    }

    public enum PurchaseMethod {
        BALANCE,
        CREDIT_CARD,
        ACCOUNT2ACCOUNT
    }

    /**
     * On failure it returns the error text unchanged, which may be null. On success it bumps the
     * stored success count and builds a sentence. For example, a null childName, CREDIT_CARD and
     * an amount of 12.5 give "Your credit card has been charged $12.50 at " followed by the
     * current time and date. A freeMinsApplied of 30 then appends a second line, "30 mins free
     * parking applied".
     */
    private String buildResultString(final Context context, final PurchaseType purchaseType, final PurchaseMethod purchaseMethod, final boolean success, final String error, final double amount, final String childName, final Integer freeMinsApplied) {
        String result = error;
        if (success) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int currentSuccessCount = 0;
            // Either branch stores the old count plus one, and an absent or zero value gives 1. A
            // stored 4 becomes 5, which reaches the threshold of five that onCreateView checks.
            // commit writes synchronously, so the new value is already saved when the view reads
            // it.
            if (prefs.getInt("successCount", 0) != 0) {
                currentSuccessCount = prefs.getInt("successCount", 0) + 1;
            } else {
                currentSuccessCount = 1;
            }
            prefs.edit().putInt("successCount", currentSuccessCount).commit();

            purchaseDidSucceed = true;

            String userDescription = "Your ";
            if (childName != null) {
                userDescription = childName + "'s ";
            }

            // Adds the payment source after the owner word, so the sentence reads, for example,
            // "Sam's account balance has been charged".
            switch (purchaseMethod) {
                case BALANCE:
                    userDescription += "account balance ";
                    break;
                case CREDIT_CARD:
                    userDescription += "credit card ";
                    break;
                case ACCOUNT2ACCOUNT:
                    userDescription += "account2account ";
                    break;
            }
            userDescription += "has been charged $";
            userDescription += String.format(Locale.ENGLISH, "%.2f", amount);
            userDescription += " at ";
            // Locale.ENGLISH keeps both the digits and the layout fixed whatever the device
            // locale, giving time first and then day-month-year.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
            userDescription += df.format(new Date());
            result = userDescription;

            // A null or non-positive value adds no free-minutes line.
            if (freeMinsApplied != null && freeMinsApplied > 0) {
                result += "\n" + freeMinsApplied + " mins free parking applied";
            }
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_purchase_result,
                container, false);
        this.rootview = v;
        String resultText = "Failure";
        if (result) {
            resultText = "Success";
        }
        getActivity().setTitle(resultText);
        // Clearing FLAG_SECURE lets this result window be captured in screenshots and shown on
        // non-secure displays.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Binding has to run after inflation and before currentBuyParkingButton is used below,
        // otherwise the field would still be unset.
        ButterKnife.bind(ResultFragment.this, v);

        // After a topup the button returns to the parking purchase
        if (pType == PurchaseType.TOPUP) {
            currentBuyParkingButton.setText("Buy Parking");
            currentBuyParkingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the host activity with RESULT_OK, so whatever started it receives a
                    // success result and can carry on with the parking purchase.
                    ResultFragment.this.getActivity().setResult(Activity.RESULT_OK);
                    ResultFragment.this.getActivity().finish();
                }
            });
        }

        if (result) {
            ((TextView) v.findViewById(R.id.payment_result_description)).setText(this.resultString);
            if (receipt != null) {
                ((TextView) v.findViewById(R.id.receipt_label)).setText("Receipt number: " + receipt);
            } else {
                ((TextView) v.findViewById(R.id.receipt_label)).setVisibility(View.GONE);
            }
        } else {
            v.findViewById(R.id.button2).setVisibility(View.GONE);
            ((ImageView) v.findViewById(R.id.ic_payment_result)).setImageResource(R.drawable.ic_payment_failure);
            ((TextView) v.findViewById(R.id.payment_result_description)).setTextColor(getResources().getColor(R.color.iconic_red));
            // On failure, resultString holds the error passed to setResult, because
            // buildResultString returns it as is. Any non-empty error wins over the resource
            // default. For example, HOURLY with a null error shows payment_parking_error, and a
            // null pType uses payment_error.
            String description = null;
            if (pType != null) {
                // COUPON and TRADE fall to the default case and use the general error text.
                switch (pType) {
                    case HOURLY:
                        description = this.resultString != null && this.resultString.length() > 0 ? this.resultString : getResources().getString(R.string.payment_parking_error);
                        break;
                    case TOPUP:
                        description = this.resultString != null && this.resultString.length() > 0 ? this.resultString : getResources().getString(R.string.payment_topup_error);
                        break;
                    default:
                        description = this.resultString != null && this.resultString.length() > 0 ? this.resultString : getResources().getString(R.string.payment_error);
                        break;
                }
            } else {
                description = this.resultString != null && this.resultString.length() > 0 ? this.resultString : getResources().getString(R.string.payment_error);
            }
            ((TextView) v.findViewById(R.id.payment_result_description)).setText(description);
            ((TextView) v.findViewById(R.id.payment_error_text)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.receipt_label)).setVisibility(View.GONE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The button appears only when the payment succeeded, the user has never pressed rate, and
        // at least five successes have been counted.
        if (purchaseDidSucceed && !prefs.getBoolean("rateAppPressed", false) && prefs.getInt("successCount", 0) >= 5) {
            Button rateAppButton = v.findViewById(R.id.rateAppButton);
            // Keeps the field on this button so that openURL can hide it after a tap.
            this.rateAppButton = rateAppButton;
            rateAppButton.setVisibility(View.VISIBLE);
            rateAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openURL();
                }
            });
        }
        // Runs on every view creation, whether the payment succeeded or failed.
        endLogParkingSession();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session dialog and the notification clearing happen only after a successful payment.
        if(result) {
            handleSessionParkingDialog();

            // Removes a delivered notification, identified by this fixed id, through the helper.
            NotificationHelper.clearDeliveredNotification(getActivity(), null, 80008001);
        }
    }

    /**
     * Only after a topup: it reads the cached parking session and, if one exists that has not been
     * shown yet, asks the user to go back and confirm the parking. Any exception thrown here ends
     * the method without a dialog.
     */
    private void handleSessionParkingDialog() {
        try {
            if (pType != PurchaseType.TOPUP) {
                return;
            }
            final SessionParkingLocation locationSession = (SessionParkingLocation) PMPCache.get(getActivity()).cacheForKey("SESSION_PARKING_LOCATION", new TypeToken<SessionParkingLocation>() {
            }.getType());
            if (locationSession == null) {
                return;
            }

            //应该只提示一次
            if (locationSession.isShowed()) {
                return;
            }

            // The session is marked as shown and saved before the dialog opens, so a later resume
            // will not show it again, whichever button is pressed.
            locationSession.setShowed(true);
            PMPCache.get(getActivity()).setCacheForKey("SESSION_PARKING_LOCATION", locationSession);

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Complete Your Purchase")
                    .setMessage("Your topup was successful. Please continue to return to your parking purchase and confirm the transaction. Your vehicle will remain unpaid until you have done this.")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On Cancel, the activity stays open and the cached session is saved
                            // with its continued flag set.
                            locationSession.setContinued(true);
                            PMPCache.get(getActivity()).setCacheForKey("SESSION_PARKING_LOCATION", locationSession);
                        }
                    }).create();

            alertDialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Tries the store app link first. If no activity can handle the market scheme, it falls back
     * to the web store page.
     */
    public void openURL() {
        String appPackageName = getString(R.string.app_package_name);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        // Storing rateAppPressed stops the button from appearing on any later result screen. The
        // button is then hidden right away.
        PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit().putBoolean("rateAppPressed", true).commit();
        rateAppButton.setVisibility(View.GONE);
    }

    /**
     * Must be called before the fragment's view is created. It stores the outcome and prebuilds
     * the display text, and on success it also updates the stored success count.
     */
    public void setResult(Context context, final PurchaseType pType, final PurchaseMethod purchaseMethod, boolean result, String error, double amount, String receipt, final String childName, final Integer freeMinutesApplied) {
        Log.w("TRF", "Result " + result + " error: " + error + " amount: " + amount);
        this.result = result;
        this.pType = pType;
        this.receipt = receipt;
        resultString = buildResultString(context, pType, purchaseMethod, result, error, amount, childName, freeMinutesApplied);
    }

    /**
     * The tracker session is ended for every purchase type except TOPUP, since after a topup the
     * user may return to the parking purchase.
     */
    private void endLogParkingSession() {
        if (pType != PurchaseType.TOPUP) {
            AdrSessionTracker.getInstance().endSession();
        }
    }
}
