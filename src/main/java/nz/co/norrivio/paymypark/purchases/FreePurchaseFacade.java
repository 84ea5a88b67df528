/*
 * Pays for free parking through the balance flow in two asynchronous steps: makeFreeParkingPayment
 * shows a progress dialog, builds a Purchase from the details given to setDetails and sends it to
 * PurchaseValidator with this object as callback. On validation success, the approved dates, cost
 * and offering are sent to CouponPurchaseInterface.purchaseCouponWithBalance, whose success or
 * failure callback shows the result on the activity and dismisses the shared progress dialog.
 * setDetails must be called before makeFreeParkingPayment, because both steps read data directly.
 * An expired session is passed to ParkingSessionExpiredFacade instead.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.ProgressDialog;
import android.location.Location;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.TimeHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ThrowableEvent;

/**
 * Handles purchases of free parking, paid through the balance flow.
 */

public class FreePurchaseFacade implements PurchaseValidator.PurchaseValidationCallback, CouponPurchaseInterface.Callback {

    /**
     * Purchase details collected by the activity; startDate and endDate feed the minute count, and
     * bayNumber or area picks the location.
     */
    public static class Data {
        public String licplate;
        public ParkingAreaSummary area;
        public String bayNumber;
        public String startDate;
        public String endDate;
        public boolean onDemand;
        public String email;
        public String jobCode;
        public String extendedReceipt;
        public boolean moveAsked;
        public boolean vehicleMoved;
        public boolean saveFavourite;
        public boolean otherExtension;
        public int organisationId;
    }

    private ParkingPurchaseActivity mParkingPurchaseActivity;

    private ProgressDialog mProgressDialog;

    /**
     * Null until setDetails is called; makeFreeParkingPayment and onPurchaseValidationSuccess
     * dereference it without a check.
     */
    private FreePurchaseFacade.Data data;

    public FreePurchaseFacade(ParkingPurchaseActivity parkingPurchaseActivity) {
        mParkingPurchaseActivity = parkingPurchaseActivity;
    }

    public void makeFreeParkingPayment() {
        //progress dialog
        mProgressDialog = ProgressDialog.show(mParkingPurchaseActivity, null, "Payment processing", false, false);

        //create the Purchase Object
        Purchase obj = new Purchase();

        // Null when no token is stored in the default shared preferences.
        obj.authToken = PreferenceManager.getDefaultSharedPreferences(mParkingPurchaseActivity).getString("authentication_token", null);
        obj.couponTypeId = 0;

        // Length of the requested session, from the requested start and end strings rather than
        // the validated ones.
        obj.minutes = TimeHelper.getMinutesDiff(data.startDate, data.endDate);
        // Falls back to 0 when no region has been saved.
        obj.regionId = PreferenceManager.getDefaultSharedPreferences(mParkingPurchaseActivity).getInt("region_id", 0);

        //check parking type
        if (data.bayNumber != null) {
            // A bay number wins over an area; appending "" turns the numeric id into the string
            // field.
            obj.userBayId = BayHelper.getId(data.bayNumber) + "";
        } else if (data.area != null) {
            obj.userBayId = data.area.id + "";
        } else {
            obj.userBayId = null;
        }

        obj.usingSessionCost = false;
        // Any extended receipt or other extension marks the purchase as an extension.
        obj.extensionFlow = data.extendedReceipt != null || data.otherExtension;
        obj.itslXtn = data.otherExtension;
        obj.vehicleMoved = data.vehicleMoved;
        // Anything without a bay number is classed as ParkingArea, including the case where area
        // is also null.
        obj.locationClass = data.bayNumber != null ? Bay.class : ParkingArea.class;
        obj.organisationId = data.organisationId;
        obj.uniqueId = PreferenceManager.getDefaultSharedPreferences(mParkingPurchaseActivity).getString("PURCHASE_UNIQUE_ID", null);

        // Passes a cost of 0.0 and this object as callback; the progress dialog is handed on so
        // the validator can use it too.
        PurchaseValidator.validatePurchase(mParkingPurchaseActivity, obj, 0.0, this, mProgressDialog,
                data.licplate, data.onDemand, data.moveAsked, false, false, true, true);
    }

    //region Callback
    @Override
    public void onCouponPurchaseFailure(int resultCode, String message) {

        // A reused unique id ends the flow silently: no result is shown and the progress dialog is
        // dismissed.
        if (resultCode == Constants.GenStatus.RESULT_UNIQUE_ID_ALREADY_USED.ordinal()) {
            // Dismiss failures are ignored so the callback always returns.
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception ex) {
            }
            return;
        }

        if (mParkingPurchaseActivity != null) {
            // Failure is reported with an amount of 0.0 and no response object.
            mParkingPurchaseActivity.showPaymentResult(false, message, 0.0,
                    ResultFragment.PurchaseMethod.BALANCE,
                    null);
        }

        try {
            //handle status code
            AppHelper.handleStatusCode(resultCode, mParkingPurchaseActivity);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCouponPurchaseSuccess(PurchaseResponse purchaseResponse) {  //callback

        //[Analytics]
        ADREventLogger.getInstance().logEvent(new ADREvent("ecommerce_purchase")
                .putString("item_category", "Purchased parking")
                .putString("Purchase_CType", "Balance")
                .putString("receipt", purchaseResponse.receipt)
                .putString("currency", "NZD")
                .putDouble("value", purchaseResponse.amount)
        );

        if (mParkingPurchaseActivity != null) {
            // Shows the success result with the server response, after the analytics event has
            // been logged.
            mParkingPurchaseActivity.showPaymentResult(true, null,
                    ResultFragment.PurchaseMethod.BALANCE,
                    purchaseResponse);
        }
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }
    //endregion

    //region PurchaseValidationCallback
    @Override
    public void onPurchaseValidationSuccess(ApprovedPurchase validatePurchase, Purchase purchase, String couponCode,
                                            SessionCost sessionCost) {
        Date start = null;
        Date end = null;

        try {
            // If either date fails to parse, the exception is logged and the unparsed value stays
            // null, so null is passed on to the purchase call.
            start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(validatePurchase.startDate);
            end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(validatePurchase.endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
        }

        Double lat = null;
        Double lng = null;

        // Location priority: the bay's stored coordinates first, then the device location if
        // saving it is allowed, otherwise both stay null.
        if (mParkingPurchaseActivity != null && mParkingPurchaseActivity.getUseBayLocation()) {
            //use bay location
            lat = mParkingPurchaseActivity.getLat();
            lng = mParkingPurchaseActivity.getLng();
        } else if (mParkingPurchaseActivity != null && mParkingPurchaseActivity.getAllowSaveLocation()) {
            //use current location
            Location location = mParkingPurchaseActivity.fetchLocation();
            // fetchLocation can return null, in which case no coordinates are sent.
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
        }

        // Charges the netCost approved by the validator, not the 0.0 passed at validation, and
        // keeps this object as the callback for the result.
        CouponPurchaseInterface.purchaseCouponWithBalance(mParkingPurchaseActivity, null, this,
                couponCode, data.email, validatePurchase.netCost, start, end,
                null, data.extendedReceipt, false, validatePurchase.offeringId,
                data.organisationId, lat, lng, data.jobCode, false);
    }

    @Override
    public void onPurchaseValidationSessionExpired(Purchase purchase) {
        // The delegate finishes the activity only when the purchase is non-null and the activity
        // is neither finishing nor destroyed; the progress dialog is not dismissed here.
        new ParkingSessionExpiredFacade().saveParkingSessionExpired(mParkingPurchaseActivity, purchase);
    }
    //endregion

    public void setDetails(FreePurchaseFacade.Data data) {
        // Stores the reference as given, so later changes to the same Data object are seen by both
        // purchase steps.
        this.data = data;
    }
}
