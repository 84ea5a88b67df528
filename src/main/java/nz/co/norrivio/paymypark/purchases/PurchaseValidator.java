package nz.co.norrivio.paymypark.purchases;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.purchase.PurchaseValidationResults;
import app.purchase.PurchaseValidationSubscriber;
import app.purchase.SessionExpiredClickListener;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.BaseActivity;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.models.SessionParkingLocation;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.PMPCache;
import nz.co.norrivio.paymypark.utils.UserUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the server to approve a timed parking purchase (getApprovedPurchase) before it is paid.
 * An approval goes to PurchaseValidationCallback.onPurchaseValidationSuccess with the approved
 * dates and cost; every other answer is explained to the user in a dialog, after which the flow
 * ends or starts again with the user's answer. The progress dialog passed in is dismissed before
 * any dialog; on success it is left to the caller.
 *
 * A low balance offers a top-up. For start-stop parking the purchase is first kept in PMPCache
 * under SESSION_PARKING_LOCATION, so the parking screen can resume it once the top-up is done.
 */
public class PurchaseValidator {

    /**
     * How long a purchase kept for a top-up may be resumed.
     */
    private static final long SESSION_TIMEOUT_MINUTES = 30;

    public interface PurchaseValidationCallback {
        /**
         * sessionCost is the cost with fees for the approved dates; it is null unless the
         * purchase asked for it (Purchase.usingSessionCost) and the server sent it.
         */
        void onPurchaseValidationSuccess(ApprovedPurchase approvedPurchase, Purchase purchase, String licplate, SessionCost sessionCost);

        /**
         * The purchase session is no longer valid on the server, so the purchase must start
         * again. Does nothing unless overridden.
         */
        default void onPurchaseValidationSessionExpired(Purchase purchase) {
        }

        /**
         * No answer could be had from the server. The user has already been told. Does nothing
         * unless overridden.
         */
        default void onPurchaseValidationFailure(Throwable throwable) {
        }
    }

    /**
     * What validatePurchaseRx emits: a PurchaseValidationSuccess or a
     * PurchaseValidationSessionExpired.
     */
    public abstract static class PurchaseValidationResult {
        private final Purchase purchase;

        protected PurchaseValidationResult(Purchase purchase) {
            this.purchase = purchase;
        }

        public Purchase getPurchase() {
            return purchase;
        }

        public boolean isSuccess() {
            return this instanceof PurchaseValidationSuccess;
        }

        public boolean isSessionExpired() {
            return this instanceof PurchaseValidationSessionExpired;
        }

        /**
         * Throws IllegalArgumentException for a result that is not a success.
         */
        public PurchaseValidationSuccess forceToSuccess() {
            return PurchaseValidationResults.forceSuccess(this);
        }
    }

    public static class PurchaseValidationSuccess extends PurchaseValidationResult {
        public final ApprovedPurchase approvedPurchase;
        public final SessionCost sessionCost;

        public PurchaseValidationSuccess(ApprovedPurchase approvedPurchase, Purchase purchase, SessionCost sessionCost) {
            super(purchase);
            this.approvedPurchase = approvedPurchase;
            this.sessionCost = sessionCost;
        }
    }

    public static class PurchaseValidationSessionExpired extends PurchaseValidationResult {
        public PurchaseValidationSessionExpired(Purchase purchase) {
            super(purchase);
        }
    }

    /**
     * @param amount           the cost the user was shown; kept with a purchase saved for a top-up
     * @param licplate         the vehicle, or null when not chosen yet
     * @param onDemand         start-stop parking
     * @param movedAsked       the user has already said whether the vehicle moved
     * @param monthShortAsked  the user has already answered the short-month question
     * @param changeMonth      the answer to it: buy for the next month
     * @param inPurchaseFlow   called from the purchase screens, which close when the purchase
     *                         session has expired
     * @param warningsAccepted the user already confirmed the changes the server makes to the
     *                         purchase (later start, shorter period, minimum charge), so an
     *                         approval with such changes goes straight to success
     */
    public static void validatePurchase(final Context context,
                                        final Purchase purchase,
                                        final double amount,
                                        final PurchaseValidationCallback callback,
                                        final ProgressDialog progressDialog,
                                        final String licplate,
                                        final boolean onDemand,
                                        final boolean movedAsked,
                                        final boolean monthShortAsked,
                                        final boolean changeMonth,
                                        final boolean inPurchaseFlow,
                                        final boolean warningsAccepted) {
        CommunicationsInterface.getCPInterface(context).getApprovedPurchase(purchase.couponTypeId,
                purchase.regionId,
                purchase.minutes,
                String.valueOf(onDemand),
                purchase.userBayId,
                purchase.authToken,
                licplate,
                String.valueOf(purchase.extensionFlow),
                String.valueOf(purchase.vehicleMoved),
                purchase.organisationId > 0 ? purchase.organisationId : null,
                purchase.deviceVersion,
                movedAsked,
                monthShortAsked,
                changeMonth,
                purchase.uniqueId,
                new ApprovedPurchaseCallback(new Request(context, purchase, amount, callback, progressDialog, licplate,
                        onDemand, movedAsked, monthShortAsked, changeMonth, inPurchaseFlow, warningsAccepted)));
    }

    /**
     * The same validation as a Single, started when subscribed. A failed request is an error; a
     * refusal shows its dialog and emits nothing.
     */
    @SuppressWarnings("unchecked")
    public static Single<PurchaseValidationResult> validatePurchaseRx(Context context,
                                                                      Purchase purchase,
                                                                      double amount,
                                                                      ProgressDialog progressDialog,
                                                                      String licplate,
                                                                      boolean onDemand,
                                                                      boolean movedAsked,
                                                                      boolean monthShortAsked,
                                                                      boolean changeMonth,
                                                                      boolean inPurchaseFlow,
                                                                      boolean warningsAccepted) {
        return Single.create(new PurchaseValidationSubscriber(context, purchase, amount, progressDialog, licplate,
                onDemand, movedAsked, monthShortAsked, changeMonth, inPurchaseFlow, warningsAccepted));
    }

    /**
     * The arguments of one validatePurchase call, kept so it can be asked again.
     */
    private static class Request {
        final Context context;
        final Purchase purchase;
        final double amount;
        final PurchaseValidationCallback callback;
        final ProgressDialog progressDialog;
        final String licplate;
        final boolean onDemand;
        final boolean movedAsked;
        final boolean monthShortAsked;
        final boolean changeMonth;
        final boolean inPurchaseFlow;
        final boolean warningsAccepted;

        Request(Context context, Purchase purchase, double amount, PurchaseValidationCallback callback,
                ProgressDialog progressDialog, String licplate, boolean onDemand, boolean movedAsked,
                boolean monthShortAsked, boolean changeMonth, boolean inPurchaseFlow, boolean warningsAccepted) {
            this.context = context;
            this.purchase = purchase;
            this.amount = amount;
            this.callback = callback;
            this.progressDialog = progressDialog;
            this.licplate = licplate;
            this.onDemand = onDemand;
            this.movedAsked = movedAsked;
            this.monthShortAsked = monthShortAsked;
            this.changeMonth = changeMonth;
            this.inPurchaseFlow = inPurchaseFlow;
            this.warningsAccepted = warningsAccepted;
        }

        void dismissProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Asks again, after the user said whether the vehicle has moved.
         */
        void askAgainWithMoved(boolean moved) {
            purchase.vehicleMoved = moved;
            validatePurchase(context, purchase, amount, callback, progressDialog, licplate, onDemand, true,
                    monthShortAsked, changeMonth, inPurchaseFlow, warningsAccepted);
        }
    }

    private static class ApprovedPurchaseCallback implements Callback<ApprovedPurchase> {
        private final Request request;

        ApprovedPurchaseCallback(Request request) {
            this.request = request;
        }

        @Override
        public void success(ApprovedPurchase approvedPurchase, Response response) {
            if (approvedPurchase == null || approvedPurchase.status == null) {
                request.dismissProgress();
                showMessage(request.context, "Parking not available", getUnknownErrorMessage(request.context));
                return;
            }
            handleApprovedPurchase(request, approvedPurchase);
        }

        @Override
        public void failure(RetrofitError error) {
            request.dismissProgress();
            showMessage(request.context, "Parking not available",
                    "Could not check the parking with the server. Please check your internet connection and try again.");
            request.callback.onPurchaseValidationFailure(error);
        }
    }

    /**
     * Fetches the cost with fees for the approved dates, then reports the approval. Without the
     * cost the approval is still reported, with a null session cost.
     */
    private static class SessionCostCallback implements Callback<SessionCost> {
        private final Request request;
        private final ApprovedPurchase approvedPurchase;

        SessionCostCallback(Request request, ApprovedPurchase approvedPurchase) {
            this.request = request;
            this.approvedPurchase = approvedPurchase;
        }

        @Override
        public void success(SessionCost sessionCost, Response response) {
            boolean valid = sessionCost != null && sessionCost.status != null
                    && sessionCost.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal();
            request.callback.onPurchaseValidationSuccess(approvedPurchase, request.purchase, request.licplate, valid ? sessionCost : null);
        }

        @Override
        public void failure(RetrofitError error) {
            error.printStackTrace();
            request.callback.onPurchaseValidationSuccess(approvedPurchase, request.purchase, request.licplate, null);
        }
    }

    private static void handleApprovedPurchase(final Request request, final ApprovedPurchase approvedPurchase) {
        final Context context = request.context;
        int genStatus = approvedPurchase.status.GenStatus;

        if (genStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
            List<String> warnings = getWarnings(approvedPurchase);
            if (request.warningsAccepted || warnings.isEmpty()) {
                approve(request, approvedPurchase);
            } else {
                request.dismissProgress();
                StringBuilder message = new StringBuilder("Requested purchase has been modified:\n");
                for (String warning : warnings) {
                    message.append(warning).append("\n");
                }
                message.append("\nConfirm you want to continue?");
                new AlertDialog.Builder(context)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle("Purchase modified")
                        .setMessage(message.toString())
                        .setPositiveButton("Continue", (dialog, which) -> approve(request, approvedPurchase))
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
            return;
        }

        request.dismissProgress();

        if (genStatus == Constants.GenStatus.RESULT_INVALID_AUTH_TOKEN.ordinal()) {
            AppHelper.handleStatusCode(genStatus, context);
        } else if (genStatus == Constants.GenStatus.RESULT_INSUFFICIENT_FUNDS.ordinal()) {
            showLowBalanceDialog(request, approvedPurchase);
        } else if (genStatus == Constants.GenStatus.RESULT_OPEN_ONDEMAND.ordinal() && request.licplate != null) {
            StartStopParkingStopper.showDialog(context, request.licplate);
        } else if (genStatus == Constants.GenStatus.RESULT_ASK_MOVED.ordinal()) {
            new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Vehicle moved?")
                    .setMessage(TextUtils.isEmpty(approvedPurchase.message)
                            ? "Has your vehicle moved since your last parking here?" : approvedPurchase.message)
                    .setPositiveButton("Yes", (dialog, which) -> request.askAgainWithMoved(true))
                    .setNegativeButton("No", (dialog, which) -> request.askAgainWithMoved(false))
                    .create().show();
        } else if (request.inPurchaseFlow
                && (genStatus == Constants.GenStatus.RESULT_OFFERING_TOO_OLD.ordinal()
                || genStatus == Constants.GenStatus.RESULT_UNIQUE_ID_ALREADY_USED.ordinal())) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Session expired")
                    .setMessage("This purchase has expired. Please start your purchase again.")
                    .setPositiveButton("Ok", new SessionExpiredClickListener(request.callback, request.purchase))
                    .create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (genStatus == Constants.GenStatus.RESULT_DUPLICATE_PURCHASE.ordinal()) {
            showMessage(context, "Duplicate purchase", TextUtils.isEmpty(approvedPurchase.message)
                    ? "You already have a purchase for this parking and vehicle" : approvedPurchase.message);
        } else {
            showMessage(context, "Parking not available", getRefusalMessage(context, approvedPurchase));
        }
    }

    /**
     * Reports the approval, first fetching the session cost when the purchase asks for it.
     */
    private static void approve(Request request, ApprovedPurchase approvedPurchase) {
        Purchase purchase = request.purchase;
        if (!purchase.usingSessionCost) {
            request.callback.onPurchaseValidationSuccess(approvedPurchase, purchase, request.licplate, null);
            return;
        }

        Integer locationId = null;
        try {
            locationId = purchase.userBayId != null ? Integer.valueOf(purchase.userBayId) : null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        CommunicationsInterface.getCPInterface(request.context).getSessionCost(
                String.valueOf(purchase.regionId),
                String.valueOf(purchase.couponTypeId),
                approvedPurchase.startDate,
                approvedPurchase.endDate,
                null,
                locationId,
                PaymentProviderFactory.getCurrentProviderId(request.context),
                request.licplate,
                true,
                new SessionCostCallback(request, approvedPurchase));
    }

    /**
     * The changes the server made to an approved purchase, one line each; empty when it is
     * approved as asked.
     */
    private static List<String> getWarnings(ApprovedPurchase approvedPurchase) {
        List<String> warnings = new ArrayList<>();
        String start = toLocalTime(approvedPurchase.startDate);
        String end = toLocalTime(approvedPurchase.endDate);
        String cost = String.format(Locale.ENGLISH, "%.2f", approvedPurchase.netCost);
        int startStatus = approvedPurchase.status.StartStatus;
        int periodStatus = approvedPurchase.status.PeriodStatus;

        if (startStatus == Constants.StartStatus.RESULT_SOD.ordinal()) {
            warnings.add("- Parking will start at " + start + ", and your end time will be " + end + ".");
        } else if (startStatus == Constants.StartStatus.RESULT_OTHER_EXT.ordinal()) {
            warnings.add("- There is a current meter purchase in progress here. Your parking will be queued to start when this ends at " + start + ".");
        } else if (startStatus == Constants.StartStatus.RESULT_PMP_EXT.ordinal()) {
            warnings.add("- There is a current PayMyPark purchase here for this vehicle. Your parking will be queued to start when this ends at " + start + ".");
        }

        if (periodStatus == Constants.PeriodStatus.RESULT_PERIOD_INSUFFICIENT.ordinal()
                || periodStatus == Constants.PeriodStatus.RESULT_MIN_CHARGE_APPLIED.ordinal()) {
            warnings.add("- Parking selected is less than the minimum period. You will be charged the minimum amount ($" + cost + ").");
        } else if (periodStatus == Constants.PeriodStatus.RESULT_EOD.ordinal()) {
            warnings.add("- The length of your parking has been restricted by the end of available parking. Your parking will end at " + end + ". The cost of your parking is now $" + cost + ".");
        } else if (periodStatus == Constants.PeriodStatus.RESULT_MAX_PERIOD.ordinal()) {
            warnings.add("- The length of your parking has been restricted by the maximum period. Your parking will end at " + end + ". The cost of your parking is now $" + cost + ".");
        } else if (periodStatus == Constants.PeriodStatus.RESULT_RESTRICT_BY_BALANCE.ordinal()) {
            double balance = approvedPurchase.organisation != null && approvedPurchase.organisation.id != 0
                    ? approvedPurchase.organisation.balance - approvedPurchase.organisation.escrow
                    : approvedPurchase.balance - approvedPurchase.escrow;
            warnings.add("- The available balance ($" + String.format(Locale.ENGLISH, "%.2f", balance)
                    + ") is less than the maximum cost of purchase. The maximum will be reduced to suit the balance and $"
                    + cost + " will be charged. Your parking will expire at " + end + ".");
        } else if (periodStatus == Constants.PeriodStatus.RESULT_PREVIOUS_PARKING.ordinal()
                || periodStatus == Constants.PeriodStatus.RESULT_PERIOD_CLOSURE.ordinal()) {
            if (!TextUtils.isEmpty(approvedPurchase.message)) {
                warnings.add("- " + approvedPurchase.message);
            }
        }
        return warnings;
    }

    /**
     * The server's message when it sent one, otherwise a text for the period status.
     */
    private static String getRefusalMessage(Context context, ApprovedPurchase approvedPurchase) {
        if (!TextUtils.isEmpty(approvedPurchase.message)) {
            return approvedPurchase.message;
        }
        int periodStatus = approvedPurchase.status.PeriodStatus;
        if (periodStatus == Constants.PeriodStatus.RESULT_FREE_PARKING.ordinal()) {
            return "Parking is currently free here." + context.getResources().getString(R.string.appendParkingText);
        } else if (periodStatus == Constants.PeriodStatus.RESULT_PERIOD_EXCEEDED.ordinal()) {
            return "Maximum parking period here has been reached";
        } else if (periodStatus == Constants.PeriodStatus.RESULT_NO_PARKING.ordinal()
                || periodStatus == Constants.PeriodStatus.RESULT_CLEARWAY.ordinal()
                || periodStatus == Constants.PeriodStatus.RESULT_BUSSTOP.ordinal()
                || periodStatus == Constants.PeriodStatus.RESULT_OUTSIDE_DAYBOUND.ordinal()) {
            return "Parking is not currently available here";
        } else if (periodStatus == Constants.PeriodStatus.RESULT_EOD.ordinal()) {
            return "Could not purchase parking here: end of day has passed";
        }
        return getUnknownErrorMessage(context);
    }

    private static String getUnknownErrorMessage(Context context) {
        return "Failed to validate parking details with server. Please try again later.\n\n"
                + context.getResources().getString(R.string.choose_other_method_text);
    }

    /**
     * Offers a top-up when the balance is too low. Start-stop parking is kept first, so the parking
     * screen can take the user back to it after the top-up.
     */
    private static void showLowBalanceDialog(final Request request, final ApprovedPurchase approvedPurchase) {
        final Context context = request.context;
        double available = approvedPurchase.balance - approvedPurchase.escrow;
        String message = !TextUtils.isEmpty(approvedPurchase.message) ? approvedPurchase.message
                : "Your available balance ($" + String.format(Locale.ENGLISH, "%.2f", available)
                + ") is too low for this parking. Top up your balance to continue.";

        new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Insufficient balance")
                .setMessage(message)
                .setPositiveButton("Top up", (dialog, which) -> {
                    if (request.onDemand) {
                        saveSessionParkingLocation(request, approvedPurchase);
                    }
                    openTopUp(context);
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    /**
     * Keeps the purchase under SESSION_PARKING_LOCATION. A bay is kept by its number and an area
     * by its id, as the parking screen selects them. Nothing is kept without a location.
     */
    private static void saveSessionParkingLocation(Request request, ApprovedPurchase approvedPurchase) {
        Purchase purchase = request.purchase;
        if (purchase.userBayId == null) {
            return;
        }

        SessionParkingLocation sessionLocation;
        if (purchase.locationClass != null && Bay.class.isAssignableFrom(purchase.locationClass)) {
            sessionLocation = new SessionParkingLocation(SessionParkingLocation.TYPE_BAY,
                    BayHelper.getDesc(Integer.parseInt(purchase.userBayId)));
        } else {
            sessionLocation = new SessionParkingLocation(SessionParkingLocation.TYPE_AREA, purchase.userBayId);
        }
        sessionLocation.setRegionId(purchase.regionId);
        sessionLocation.setLicplate(request.licplate);
        sessionLocation.setMinutes(purchase.minutes);
        sessionLocation.setPurchaseCost(request.amount);
        sessionLocation.setStartDate(approvedPurchase.startDate);
        sessionLocation.setEndDate(approvedPurchase.endDate);
        sessionLocation.setReceiptEmail(UserUtils.recieptOrUserEmail(request.context));
        sessionLocation.setSessionTimeout(new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(SESSION_TIMEOUT_MINUTES)));

        PMPCache.get(request.context).setCacheForKey("SESSION_PARKING_LOCATION", sessionLocation);
    }

    /**
     * Returns to the main screen on its top-up page, closing the screens above it. A main screen
     * that is already open gets the page directly, since it reads OPEN_TOPUP only when created.
     */
    private static void openTopUp(Context context) {
        Intent intent = new Intent(context, BaseActivity.class);
        intent.putExtra("OPEN_TOPUP", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        BaseActivity baseActivity = BaseActivity.getInstance();
        if (baseActivity != null && !baseActivity.isDestroyed()) {
            baseActivity.goToTopUp();
        }
    }

    /**
     * A server time ("yyyy-MM-dd HH:mm:ss", GMT) as a local time such as "2:30PM"; the text as it
     * came when it cannot be read.
     */
    private static String toLocalTime(String commsDate) {
        if (commsDate == null) {
            return "";
        }
        try {
            SimpleDateFormat standardFormat = new SimpleDateFormat(Constants.STANDARD_DATE_FORMAT, Locale.ENGLISH);
            SimpleDateFormat commsFormat = new SimpleDateFormat(Constants.COMMS_DATE_FORMAT, Locale.ENGLISH);
            String local = DateHelper.convertGMTToLocal(standardFormat.format(commsFormat.parse(commsDate)));
            return new SimpleDateFormat("h:mma", Locale.ENGLISH).format(standardFormat.parse(local));
        } catch (ParseException e) {
            e.printStackTrace();
            return commsDate;
        }
    }

    private static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .create().show();
    }

    /**
     * Validation callback that reports to a Single: an approval emits a PurchaseValidationSuccess, an
     * expired session a PurchaseValidationSessionExpired, and a failed request the error.
     */
    public static class SingleValidationCallback implements PurchaseValidator.PurchaseValidationCallback {
        public final SingleEmitter<PurchaseValidator.PurchaseValidationResult> emitter;

        public SingleValidationCallback(SingleEmitter<PurchaseValidator.PurchaseValidationResult> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onPurchaseValidationSuccess(ApprovedPurchase approvedPurchase, Purchase purchase, String licplate, SessionCost sessionCost) {
            this.emitter.onSuccess(new PurchaseValidator.PurchaseValidationSuccess(approvedPurchase, purchase, sessionCost));
        }

        @Override
        public void onPurchaseValidationSessionExpired(Purchase purchase) {
            this.emitter.onSuccess(new PurchaseValidator.PurchaseValidationSessionExpired(purchase));
        }

        @Override
        public void onPurchaseValidationFailure(Throwable throwable) {
            this.emitter.onError(throwable);
        }
    }
}
