/*
 * Validates a parking purchase with the server, then pays for it with either a saved card or newly
 * entered card details. setParkingDetails stores the session values, and a pay-button handler
 * stores the card input before calling performFinalPurchaseValidation. That method shows a
 * progress dialog, builds a Purchase from the fields and shared preferences, and chains the
 * reactive validation into one of the two purchase methods, chosen by selectedMode. Each purchase
 * method builds a ParkingRequest, logs a tracker event, and hands the provider's response or error
 * to consumer objects built with this fragment. Once a new-card purchase is subscribed,
 * purchaseCalled stays true for the life of the fragment, so later validations start no further
 * purchase of either kind.
 */
package nz.co.norrivio.paymypark.purchases.credit;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import app.common.util.PaymentRequestHelper;

import app.purchases.credit.listeners.ExistingCardErrorConsumer;
import app.purchases.credit.listeners.ExistingCardResponseConsumer;
import app.purchases.credit.listeners.NewCardResponseConsumer;
import app.purchases.credit.listeners.NewCardErrorConsumer;
import app.purchases.credit.listeners.SessionValidPredicate;
import app.purchases.credit.listeners.ValidationFailedConsumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentInput;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.ParkingRequest;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.purchases.ParkingSessionExpiredFacade;
import nz.co.norrivio.paymypark.purchases.PurchaseValidator;
import nz.co.norrivio.paymypark.purchases.ResultFragment;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.CreditCardUtils;
import nz.co.norrivio.paymypark.utils.TimeHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiRequestEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

import org.javatuples.Pair;

public class ParkingCreditCardFragment extends AbstractCreditCardFragment
        implements CouponPurchaseInterface.Callback, PurchaseValidator.PurchaseValidationCallback {

    public static final int DEFAULT_STATE = 0;

    private CouponType couponType;

    private ProgressDialog pd;
    /**
     * Starts as the amount passed to setParkingDetails and is sent to validation; the validation
     * chain replaces it with the approved purchase's net cost.
     */
    private double amount;
    private String licplate;
    private String email;
    private String startDate;
    private String endDate;
    private String bayNumber;
    private String extendedReceipt;
    private boolean onDemand;
    private boolean vehicleMoved;
    private boolean moveAsked;

    private ParkingAreaSummary area;
    private boolean otherExtension;
    private boolean monthShortAsked;
    private boolean changeMonth;
    private boolean saveFavorite;

    private CardReference cardDetails;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Location mLocation;

    /**
     * Set only when a new-card purchase is subscribed and never cleared in this class; the
     * validation chain drops its result while it is true.
     */
    private boolean purchaseCalled = false;

    /**
     * Holds the new-card input from purchaseButtonClickedNewCard; the saved-card path replaces it
     * with a fresh instance carrying only the existing card.
     */
    private PaymentInput paymentInput;

    /**
     * Builds the request shared by both payment paths from the stored session fields and the
     * stored token and region. Coordinates of 0.0 mean unknown, because getLatLong returns (0.0,
     * 0.0) when no location is available. For a session that is not on demand, sessionCost must be
     * non-null, because its total is sent as the amount.
     */
    private ParkingRequest buildParkingRequest(int offeringId, String billingId, double latitude,
            double longitude) {

        ParkingRequest request = new ParkingRequest();
        request.authenticationToken =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString(
                                "authentication_token", null);
        request.emailAddress = email;
        request.extended = extendedReceipt;
        // Both coordinates must be nonzero; a real fix with either value exactly 0.0 is also left
        // out of the request.
        if (latitude != 0.0 && longitude != 0.0) {
            request.latitude = latitude;
            request.longitude = longitude;
        }

        request.billingId = billingId;
        request.offeringId = offeringId;
        request.regionId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("region_id", 0);
        // On-demand sessions send no amount. Otherwise the total uses the English locale so the
        // decimal separator is always a dot, e.g. a total of 4.5 becomes "4.50".
        if (!onDemand) {
            request.purchaseAmount =
                    String.format(Locale.ENGLISH, "%.2f", sessionCost.getTotalCost());
        }
        request.saveFavorite = saveFavorite;
        return request;
    }

    /**
     * Charges a saved card through the current provider, passing instanceId, and observes the
     * response on the main thread. onErrorComplete turns a failure into plain completion after
     * ExistingCardErrorConsumer runs. The subscriber in performFinalPurchaseValidation has no
     * error handler, so this lets its doOnComplete still run.
     */
    private Completable makePurchaseWithExistingCreditCard(
            int offeringId,
            String billingId,
            double latitude,
            double longitude,
            CardReference existingCard) {
        ParkingRequest request = buildParkingRequest(offeringId, billingId, latitude, longitude);

        paymentInput = new PaymentInput();
        paymentInput.existingCard = existingCard;

        Single<PurchaseResponse> obs =
                PaymentProviderFactory.getCurrentProvider(getActivity())
                        .doParkingPurchaseWithSavedCardRx(
                                getActivity(), request, paymentInput, instanceId);

        // The logged text carries the card reference, or an empty string when no card was given.
        AdrSessionTracker.getInstance()
                .log(
                        new ApiRequestEvent(
                                PaymentRequestHelper.createBuilder("[PWExistCard]cardRef:")
                                        .append(
                                                existingCard != null
                                                        ? existingCard.cardReference
                                                        : "")
                                        .toString()));

        return obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new ExistingCardResponseConsumer(this))
                .doOnError(new ExistingCardErrorConsumer(this))
                .onErrorComplete()
                .ignoreElement();
    }

    /**
     * Charges newly entered card details; billingId is null because there is no saved card
     * reference to bill. Error handling matches the saved-card path.
     */
    private Completable makePurchaseWithNewCreditCard(
            int offeringId, double latitude, double longitude, PaymentInput input) {
        ParkingRequest request = buildParkingRequest(offeringId, null, latitude, longitude);
        Single<PurchaseResponse> obs =
                PaymentProviderFactory.getCurrentProvider(getActivity())
                        .doParkingPurchaseWithNewCardRx(
                                getActivity(), request, input, instanceId);

        // Logs at most the first five characters of the card number: a 16-digit number logs its
        // first five, while a number of five or fewer characters logs an empty string.
        AdrSessionTracker.getInstance()
                .log(
                        new ApiRequestEvent(
                                PaymentRequestHelper.createBuilder("[PWNewCard]number(5digits):")
                                        .append(
                                                input != null && input.cardNumber != null
                                                                && input.cardNumber.length() > 5
                                                        ? input.cardNumber.substring(0, 5)
                                                        : "")
                                        .toString()));
        return obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> purchaseCalled = true)
                .doOnSuccess(new NewCardResponseConsumer(this))
                .doOnError(new NewCardErrorConsumer(this))
                .onErrorComplete()
                .ignoreElement();
    }

    /**
     * Runs server validation and, if it passes, the actual charge. The dialog shown here is not
     * cancelable, and safeDismissPd closes it when the chain completes.
     */
    private void performFinalPurchaseValidation() {
        pd =
                ProgressDialog.show(
                        getActivity(),
                        null,
                        getResources().getString(R.string.payment_processing),
                        false,
                        false);

        Purchase purchase = new Purchase();
        purchase.authToken =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("authentication_token", null);
        // Without a coupon type, 0 is sent as the type id.
        purchase.couponTypeId = couponType != null ? couponType.couponTypeId : 0;
        purchase.minutes = TimeHelper.getMinutesDiff(startDate, endDate);
        purchase.regionId =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getInt("region_id", 0);
        // Uses the bay's id when a bay number was given; otherwise it uses the area id; with
        // neither it is null.
        purchase.userBayId =
                bayNumber != null
                        ? PaymentRequestHelper.buildIdString(
                                new StringBuilder(), BayHelper.getId(bayNumber), "")
                        : (area == null
                                ? null
                                : PaymentRequestHelper.buildIdString(
                                        new StringBuilder(), area.id, ""));
        purchase.usingSessionCost = true;
        // Counts as an extension when an extended receipt is present or otherExtension is set.
        purchase.extensionFlow = extendedReceipt != null || otherExtension;
        purchase.itslXtn = otherExtension;
        purchase.vehicleMoved = vehicleMoved;
        // Must agree with userBayId: Bay when a bay number drives the id, ParkingArea otherwise.
        purchase.locationClass = bayNumber != null ? Bay.class : ParkingArea.class;
        purchase.uniqueId =
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("PURCHASE_UNIQUE_ID", null);

        // Callback form of the validation, with this fragment as the callback; in this class its
        // success method is empty and its session-expired method saves the expired session.
        PurchaseValidator.validatePurchase(
                getActivity(),
                purchase,
                amount,
                this,
                pd,
                licplate,
                false,
                moveAsked,
                monthShortAsked,
                changeMonth,
                true,
                true);

        // Reactive form, which drives the purchase. An error goes to ValidationFailedConsumer and
        // then ends the chain empty. SessionValidPredicate drops results that should not proceed,
        // and the remaining ones are forced to the success type.
        PurchaseValidator.validatePurchaseRx(
                        getActivity(),
                        purchase,
                        amount,
                        pd,
                        licplate,
                        false,
                        moveAsked,
                        monthShortAsked,
                        changeMonth,
                        true,
                        true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new ValidationFailedConsumer(this))
                .onErrorComplete()
                .filter(SessionValidPredicate.INSTANCE)
                .map(PurchaseValidator.PurchaseValidationResult::forceToSuccess)
                // Do not attempt to purchase a second time if there was already purchase in
                // progress
                .filter(success -> !purchaseCalled)
                .doOnSuccess(success -> {
                    // The approved dates and net cost replace the values the user picked; a null
                    // session cost in the result keeps the current one.
                    startDate = success.approvedPurchase.startDate;
                    endDate = success.approvedPurchase.endDate;
                    amount = success.approvedPurchase.netCost;
                    SessionCost sessionCost = success.sessionCost;
                    if (sessionCost != null) {
                        this.sessionCost = sessionCost;
                    }
                })
                .flatMapCompletable(success -> {
                    // The location is read only now, just before charging, so the request carries
                    // the freshest fix available.
                    Pair<Double, Double> latLong = getLatLong();
                    // Mode 1 pays with the saved cardDetails, whose reference doubles as the
                    // billing id; any other mode uses the stored new-card input.
                    return selectedMode == 1
                            ? makePurchaseWithExistingCreditCard(
                                    success.approvedPurchase.offeringId,
                                    cardDetails.cardReference,
                                    latLong.getValue0(),
                                    latLong.getValue1(),
                                    cardDetails)
                            : makePurchaseWithNewCreditCard(
                                    success.approvedPurchase.offeringId,
                                    latLong.getValue0(),
                                    latLong.getValue1(),
                                    paymentInput);
                })
                .doOnComplete(this::safeDismissPd)
                .subscribe();
    }

    /**
     * Returns (0.0, 0.0) unless the host activity allows saving location and fetchLocation returns
     * a fix. The host activity must be a ParkingPurchaseActivity because of the casts.
     */
    public Pair<Double, Double> getLatLong() {
        double latitude = 0.0;
        double longitude = 0.0;

        if (((ParkingPurchaseActivity) getActivity()).getAllowSaveLocation()) {
            mLocation = ((ParkingPurchaseActivity) getActivity()).fetchLocation();
            if (mLocation != null) {
                latitude = mLocation.getLatitude();
                longitude = mLocation.getLongitude();
                Log.d(
                        "myLocation",
                        PaymentRequestHelper.createBuilder("Succussfully obtained locations, they are: ")
                                .append(mLocation)
                                .toString());
            }
        }

        return Pair.with(latitude, longitude);
    }

    @Override
    public void onCouponPurchaseFailure(int statusCode, String errorMessage) {
        // A status meaning the unique id was already used shows no result. The button stays
        // disabled and the dialog is dismissed.
        if (statusCode == Constants.GenStatus.RESULT_UNIQUE_ID_ALREADY_USED.ordinal()) {
            pd.dismiss();
            return;
        }

        // For any other failure the button is re-enabled so the user can retry, the failure result
        // is shown, and AppHelper handles the status code.
        btnPayment.setEnabled(true);

        ((ParkingPurchaseActivity) getActivity())
                .showPaymentResult(
                        false, errorMessage, 0, ResultFragment.PurchaseMethod.CREDIT_CARD, null);
        AppHelper.handleStatusCode(statusCode, getActivity());
        pd.dismiss();
    }

    @Override
    public void onCouponPurchaseSuccess(PurchaseResponse response) {
        // Re-enables the button, then shows the successful result with the provider's response.
        btnPayment.setEnabled(true);

        ((ParkingPurchaseActivity) getActivity())
                .showPaymentResult(
                        true, null, ResultFragment.PurchaseMethod.CREDIT_CARD, response);
        pd.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onPurchaseValidationSuccess(
            ApprovedPurchase successResponse,
            Purchase purchase,
            String customMessage,
            SessionCost sessionCost) {}

    @Override
    public void onPurchaseValidationSessionExpired(Purchase purchase) {
        // Saves the purchase as an expired parking session.
        new ParkingSessionExpiredFacade().saveParkingSessionExpired(getActivity(), purchase);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AdrSessionTracker.getInstance().log(new UserInterEvent("[PCC]onViewCreated"));
    }

    @Override
    public void purchaseButtonClickedNewCard(PaymentInput paymentInput) {
        // Disabled before anything else to block repeated taps while validation and payment run.
        btnPayment.setEnabled(false);

        this.paymentInput = paymentInput;
        invalidAlertTimer();
        performFinalPurchaseValidation();
    }

    @Override
    public void purchaseButtonClickedSavedCard(CardReference cardDetails) {
        // Disabled first; the expired-card branch re-enables it because no purchase is attempted.
        // A null card skips the expiry check and goes on to validation.
        btnPayment.setEnabled(false);

        this.cardDetails = cardDetails;
        if (cardDetails != null
                && CreditCardUtils.isExpired(cardDetails.expiryMonth, cardDetails.expiryYear)) {
            ExpiredCreditCardDialog newFragment = new ExpiredCreditCardDialog();
            newFragment.setOrganisationId(getOrganisationId());
            newFragment.show(getActivity().getFragmentManager(), "Credit card expired!");
            btnPayment.setEnabled(true);
            return;
        }
        invalidAlertTimer();
        performFinalPurchaseValidation();
    }

    /**
     * pd stays null until a validation starts, so this can be called earlier without failing.
     */
    public void safeDismissPd() {
        if (pd == null) {
            return;
        }
        pd.dismiss();
    }

    /**
     * Stores every value the request and the validation read later, so it must be called before
     * the pay button is used. tcMessage, sessionCost, availableCards and context go to
     * initPurchase.
     */
    public void setParkingDetails(
            CouponType couponType,
            double amount,
            ResultFragment.PurchaseType purchaseType,
            String licplate,
            String email,
            String startDate,
            String endDate,
            String bayNumber,
            String extendedReceipt,
            boolean onDemand,
            SessionCost sessionCost,
            boolean otherExtension,
            ParkingAreaSummary area,
            String tcMessage,
            boolean vehicleMoved,
            boolean moveAsked,
            boolean monthShortAsked,
            boolean changeMonth,
            List<CardReference> availableCards,
            Context context,
            boolean saveFavorite) {
        this.couponType = couponType;
        this.amount = amount;
        this.licplate = licplate;
        this.email = email;
        this.startDate = startDate;
        this.endDate = endDate;
        this.bayNumber = bayNumber;
        this.extendedReceipt = extendedReceipt;
        this.onDemand = onDemand;
        this.sessionCost = sessionCost;
        this.otherExtension = otherExtension;
        this.area = area;
        this.vehicleMoved = vehicleMoved;
        this.moveAsked = moveAsked;
        this.monthShortAsked = monthShortAsked;
        this.changeMonth = changeMonth;
        initPurchase(tcMessage, sessionCost, availableCards, context);
        this.saveFavorite = saveFavorite;
    }

    @Override
    public boolean shouldShowTermsConditionsLink(Context context) {
        // The terms link shows only when no authentication token is stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("authentication_token", null)
                == null;
    }
}
