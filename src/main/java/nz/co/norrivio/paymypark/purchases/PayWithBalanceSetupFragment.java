/*
 * Shows a payment screen that charges a parking purchase to the user's stored balance, or to an
 * organisation's balance when one is set. It also offers a credit-card route when the cost is
 * above zero and the purchase is neither on demand nor for an organisation. setDetails fills the
 * purchase fields, and onAttach also sets selectedCoupon from the intent extras, so whichever runs
 * last decides the coupon. The balance button builds a Purchase, validates it with
 * PurchaseValidator, then runs doPurchaseRx. The credit button fetches a session cost and hands
 * the fetched cards and cost onward. Both flows share the pd progress dialog field.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.util.PaymentRequestHelper;

import com.google.common.base.Optional;

import app.purchase.CouponPurchaseErrorConsumer;
import app.purchase.PayWithBalanceCardsFunction;
import app.purchase.PayWithBalanceSuccessConsumer;
import app.purchase.PayWithBalanceValidationErrorConsumer;
import app.purchase.CreditCardsPairConsumer;
import app.purchase.SessionExpiredFilter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.ApprovedPurchase;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Organisation;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.Purchase;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.Crashlytics;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.NumberHelper;
import nz.co.norrivio.paymypark.utils.Operator;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.TimeHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiRequestEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiResponseEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

import org.javatuples.Pair;

/**
 * invalidAlertTimer, called before each balance payment, is inherited, since this class does not
 * declare it.
 */
public class PayWithBalanceSetupFragment extends BaseAlertPaymentFragment {

    /**
     * May be null; the balance purchase then sends coupon type id 0 and the cost request sends
     * "0".
     */
    private CouponType selectedCoupon;
    /**
     * Starts as the value given to setDetails and is replaced by the approved net cost in
     * doPurchaseRx; a value above zero wires up the credit-card button.
     */
    private double cost;
    private String purchaseDescription;
    private ResultFragment.PurchaseType purchaseType;
    private String licplate;
    private String email;
    /**
     * Both dates are parsed with the pattern yyyy-MM-dd HH:mm:ss, so they must use that form;
     * doPurchaseRx replaces them with the approved dates.
     */
    private String startDate;
    private String endDate;
    private boolean vehicleMoved;
    /**
     * When non-null, the balance purchase targets a bay rather than the area.
     */
    private String bayNumber;
    private boolean moveAsked;
    private boolean monthShortAsked;
    private boolean changeMonth;
    /**
     * A non-null receipt marks the balance purchase as an extension flow.
     */
    private String extendedReceipt;
    private ParkingAreaSummary area;
    private boolean otherExtension;
    private boolean onDemand;

    private View rootview;
    private Organisation organisation;
    private String jobCode;
    private boolean saveFavorite;

    /**
     * Each flow replaces this with a new dialog, so a second flow started before the first ends
     * loses the reference to the earlier dialog.
     */
    private ProgressDialog pd;

    /**
     * Keeps the last location read in fetchLatitudeLongitude.
     */
    private Location mLocation;

    /**
     * Holds the credit-card cost request, which is the only subscription added here; onDestroy
     * disposes it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The cast requires the fragment to be attached to an Activity; missing extras fall back to id
     * 0 for both coupon type and region.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        int couponTypeId = activity.getIntent().getIntExtra("COUPONTYPE_ID", 0);
        int couponRegionId = activity.getIntent().getIntExtra("COUPON_REGION_ID", 0);
        selectedCoupon = ParkingHelper.getCouponWithId(getContext(), couponTypeId, couponRegionId);
    }

    private void makeParkingPaymentWithBalance() {
        // Shown before validation starts; every path through the chain below ends in completion
        // and so reaches safeDismissProgressDialog.
        pd = ProgressDialog.show(getActivity(), null, "Payment processing", false, false);

        Purchase p = new Purchase();
        p.authToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null);
        p.couponTypeId = selectedCoupon != null ? selectedCoupon.couponTypeId : 0;
        // Duration is derived from the start and end strings, not taken from the coupon.
        p.minutes = TimeHelper.getMinutesDiff(startDate, endDate);
        p.regionId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("region_id", 0);
        // The bay id wins over the area id; with neither set, userBayId stays null.
        p.userBayId = bayNumber != null ? PaymentRequestHelper.buildIdString(new StringBuilder(), BayHelper.getId(bayNumber), "") : area == null ? null : PaymentRequestHelper.buildIdString(new StringBuilder(), area.id, "");

        p.usingSessionCost = false;
        // An extension is either a continuation of an existing receipt or otherExtension, and
        // itslXtn carries only the latter.
        p.extensionFlow = extendedReceipt != null || otherExtension;
        p.itslXtn = otherExtension;
        p.vehicleMoved = vehicleMoved;
        // Chooses Bay.class whenever a bay number is set, even if an area is also present,
        // matching the precedence used for userBayId.
        p.locationClass = bayNumber != null ? Bay.class : ParkingArea.class;
        p.organisationId = organisation != null ? organisation.id : 0;
        // Read from preferences and may be null.
        p.uniqueId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("PURCHASE_UNIQUE_ID", null);

        // Validation runs on the io scheduler and results are handled on the main thread. An error
        // is passed to PayWithBalanceValidationErrorConsumer and then turned into completion. A
        // result rejected by SessionExpiredFilter also completes empty. In both cases doPurchaseRx
        // is skipped and the dialog is still dismissed.
        PurchaseValidator.validatePurchaseRx(getActivity(), p,
                cost, pd, licplate, onDemand, moveAsked, monthShortAsked, changeMonth, true,
                true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new PayWithBalanceValidationErrorConsumer(this))
                .onErrorComplete()
                .filter(new SessionExpiredFilter(this))
                .map(PurchaseValidator.PurchaseValidationResult::forceToSuccess)
                .flatMapCompletable(this::doPurchaseRx)
                .doOnComplete(this::safeDismissProgressDialog)
                .subscribe();
    }

    /**
     * Logs the failure under the GSC tag, then shows an alert with the throwable's message and an
     * Ok button that only closes it.
     */
    private void onGetSessionCostForCreditCardFailed(final Throwable throwable) {
        AdrSessionTracker.getInstance().logNetworkThrowable("GSC",
                throwable);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("Failed to get cost");
        builder.setMessage("Server failed to calculate purchase cost: " + throwable.getMessage());

        builder.setPositiveButton("Ok", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reached from the filter below when the cost response is absent or its status is not a
     * success; it logs the response, or null when absent.
     */
    private void onReceiveInvalidSessionCostForCreditCard(final Optional<SessionCost> session) {
        AdrSessionTracker.getInstance().log(
                new ApiResponseEvent("[GSC]failed:",
                        session.orNull()));
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle("Fee retrieval failed");
        builder.setMessage("Failed to retrieve fees for this transaction from the server. Please try again later.\n\nIf this problem persists, please contact help@support.example");
        PaymentRequestHelper.addPositiveButton(builder, "Ok", null);
    }

    /**
     * The Listener for the Pay using credit card button. This should calculate cost.
     */
    private void onPayByCreditButtonClicked(final View v) {

        AdrSessionTracker.getInstance().log(
                new UserInterEvent("[PWB]onClick pay with credit card"));

        {             // Parses both dates only so that malformed values get reported
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
                SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                // Throws ParseException when startDate does not match yyyy-MM-dd HH:mm:ss; the
                // converted strings are not used afterwards.
                String convertedStartDate = dateFormat.format(dateFormatLocal.parse(startDate));
                String convertedEndDate = dateFormat.format(dateFormatLocal.parse(endDate));
            } catch (Exception e1) {
                e1.printStackTrace();
                Crashlytics.logException(e1);
            }
        }
        // Replaces pd; doOnEvent below dismisses it on both success and error, before the filter
        // runs.
        pd = ProgressDialog.show(getActivity(), null, "Calculating cost");

        AdrSessionTracker.getInstance().log(
                new ApiRequestEvent("[GSC]"));

        // Sends the region as a string and the coupon type as an id string or "0". The location is
        // the area id first, then the bay id, then 0, which is the reverse of the bay-first order
        // in the balance purchase.
        Disposable disposable = CommunicationsInterface
                .getRxCpService(getActivity())
                .getSessionCost(
                        PreferenceManager.getDefaultSharedPreferences(
                                getActivity()).getInt("region_id", 0)
                                + "",
                        selectedCoupon != null ? PaymentRequestHelper
                                .buildIdString(new StringBuilder(),
                                        selectedCoupon.couponTypeId, "")
                                : "0",
                        DateHelper.getCommsDate(startDate),
                        DateHelper.getCommsDate(endDate),
                        null,
                        area != null ? area.id
                                : bayNumber != null ? BayHelper
                                .getId(bayNumber) : 0,
                        PaymentProviderFactory
                                .getCurrentProviderId(getActivity()),
                        licplate, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((payWithBalanceResultOptional, throwable) -> safeDismissProgressDialog(payWithBalanceResultOptional, throwable))
                .doOnError(this::onGetSessionCostForCreditCardFailed)
                .onErrorComplete()
                .filter(payWithBalanceResultOptional -> {
                    // Valid only when a response is present and its GenStatus equals the
                    // RESULT_SUCCESS ordinal; any other status shows the fee alert and ends the
                    // chain without reaching the card step.
                    boolean isValid =
                            payWithBalanceResultOptional.isPresent() &&
                                    (payWithBalanceResultOptional.get().status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal());

                    if (isValid) {
                        AdrSessionTracker.getInstance().log(
                                new ApiResponseEvent("[GSC]success status:",
                                        payWithBalanceResultOptional.get().status));
                    } else {
                        onReceiveInvalidSessionCostForCreditCard(payWithBalanceResultOptional);
                    }
                    return isValid;
                })
                .map(Operator::forceUnwrap)
                .flatMapSingle(new PayWithBalanceCardsFunction(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new CreditCardsPairConsumer(this))
                .subscribe();
        disposables.add(disposable);
    }

    /**
     * isMultipleClick drops repeated taps before anything is logged or a dialog is shown.
     */
    private void onPaymentButtonClicked(final View v) {
        if (AppHelper.isMultipleClick())
            return;

        AdrSessionTracker.getInstance().log(
                new UserInterEvent("[PWB]onClick"));
        invalidAlertTimer();
        makeParkingPaymentWithBalance();
    }

    /**
     * pd is null until the first flow starts, so the check lets completion handlers call this at
     * any time.
     */
    private void safeDismissProgressDialog() {
        if (pd == null)
            return;
        pd.dismiss();
    }

    /**
     * Writes the approved start, end and net cost into the fields first, so the request uses the
     * server-approved values. Single.defer postpones date parsing and the network call until
     * subscription. A ParseException or a failed purchase then goes to CouponPurchaseErrorConsumer
     * and is turned into completion. The returned Completable therefore completes in every case.
     */
    public Completable doPurchaseRx(PurchaseValidator.PurchaseValidationSuccess purchaseValidationSuccess) {

        ApprovedPurchase approvedPurchase = purchaseValidationSuccess.approvedPurchase;
        startDate = approvedPurchase.startDate;
        endDate = approvedPurchase.endDate;
        cost = approvedPurchase.netCost;
        // Fetched eagerly on the caller's thread, which is the main thread in the balance chain.
        Pair<Double, Double> latLongPair = fetchLatitudeLongitude();

        return Single.defer(() -> CouponPurchaseInterface
                .purchaseCouponWithBalanceRx(getActivity(),
                        selectedCoupon, licplate, email, cost, new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss").parse(startDate),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .parse(endDate), bayNumber,
                        extendedReceipt, onDemand,
                        purchaseValidationSuccess.approvedPurchase.offeringId,
                        organisation != null ? organisation.id : 0,
                        latLongPair.getValue0(),
                        latLongPair.getValue1(),
                        jobCode, saveFavorite))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new PayWithBalanceSuccessConsumer(this))
                .doOnError(new CouponPurchaseErrorConsumer(this))
                .onErrorComplete()
                .ignoreElement();
    }

    /**
     * Fetches a latitude and longitude from the location data available.
     *
     * @return a pair of: latitude - longitude || null - null
     */
    public Pair<Double, Double> fetchLatitudeLongitude() {
        // The host must be a ParkingPurchaseActivity. The bay's own coordinates win. The device
        // location is used only when saving location is allowed and a fix is available; otherwise
        // both values are null.
        ParkingPurchaseActivity activity = (ParkingPurchaseActivity) getActivity();
        if (activity != null && activity.getUseBayLocation()) {
            return Pair.with(activity.getLat(), activity.getLng());
        }
        if (activity != null && activity.getAllowSaveLocation()) {
            mLocation = activity.fetchLocation();
            if (mLocation != null) {
                return Pair.with(mLocation.getLatitude(), mLocation.getLongitude());
            }
        }
        return Pair.with(null, null);
    }

    /**
     * Copies the purchase fields into a new ParkingCreditCardFragment with purchase type COUPON.
     * It swaps that fragment into fragment_container with slide animations and adds it to the back
     * stack, so Back returns to this screen.
     */
    public void gotoCreditCardFrag(@Nullable List<CardReference> creditCards, SessionCost sc) {
        ParkingCreditCardFragment frag = new ParkingCreditCardFragment();
        frag.setParkingDetails(selectedCoupon, cost, ResultFragment.PurchaseType.COUPON, licplate, email, startDate, endDate,
                bayNumber, extendedReceipt, onDemand, sc, otherExtension, area, purchaseDescription, vehicleMoved, moveAsked,
                monthShortAsked, changeMonth, creditCards, getActivity(), saveFavorite);

        // commitAllowingStateLoss lets the swap go ahead after the activity has saved its state;
        // the transaction may then be lost if the activity is restored.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, frag)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void onCouponPurchaseFailure(CouponPurchaseInterface.CouponPurchaseFailure response) {
        // A reused unique id ends the method silently, with no result screen; the progress
        // dialog is dismissed.
        if (response.status == Constants.GenStatus.RESULT_UNIQUE_ID_ALREADY_USED.ordinal()) {
            pd.dismiss();
            return;
        }

        // Any other status shows a failed result carrying the server's error message, a zero
        // amount and the BALANCE method.
        Log.d("PWBSF", "Failure");
        ParkingPurchaseActivity activity = (ParkingPurchaseActivity) getActivity();
        activity.showPaymentResult(false, response.errorMessage, 0.0, ResultFragment.PurchaseMethod.BALANCE, null);

        // If handleStatusCode throws, the exception is swallowed and pd.dismiss is skipped.
        try {
            AppHelper.handleStatusCode(response.status, getActivity());
            pd.dismiss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated view in rootview because onViewCreated reads the description and
        // button text views through it.
        getActivity().setTitle("Payment");
        rootview = inflater.inflate(R.layout.fragment_pay_with_balance_setup, container, false);

        return rootview;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a credit-card cost request still in flight so its callbacks do not touch a
        // destroyed fragment.
        disposables.dispose();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ParkingPurchaseActivity activity = (ParkingPurchaseActivity) getActivity();
        // This local pd is the description text and hides the progress dialog field inside this
        // method.
        String pd = activity.buildPurchaseDescription(selectedCoupon, cost);
        ((TextView) rootview.findViewById(R.id.purchase_description)).setText(
                PaymentRequestHelper.appendText(pd, "\nPurchase for ").append(licplate).toString()
        );

        AdrSessionTracker.getInstance().log(
                new UserInterEvent("[PWB]onViewCreated"));

        // The available organisation balance is balance minus escrow to two decimals; for example,
        // balance 50 and escrow 12.5 show $37.50.
        if (organisation != null) {
            double balance = organisation.balance;
            double escrow = organisation.escrow;

            Log.d("PWBSF", "Balance " + balance + " escrow " + escrow);

            ((TextView) view.findViewById(R.id.balance_text)).setText(PaymentRequestHelper.startText("$").append
                    (String.format(Locale.ENGLISH, "%.2f", balance - escrow)).toString());
            view.findViewById(R.id.org_block).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.org_label)).setText(organisation.organisationName);
        } else {
            // Without an organisation, balance and escrow come from preference strings defaulting
            // to "0.00", so a fresh install shows $0.00.
            double currentBalance = NumberHelper.parseDoubleTL(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("balance", "0.00"));
            double currentEscrow = NumberHelper.parseDoubleTL(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("escrow", "0.00"));

            Log.d("PWBSF", "Balance " + currentBalance + " escrow " + currentEscrow);
            ((TextView) view.findViewById(R.id.balance_text)).setText(PaymentRequestHelper.startText("$").append
                    (String.format(Locale.ENGLISH, "%.2f", currentBalance - currentEscrow)).toString());
        }

        view.findViewById(R.id.btn_payment).setOnClickListener(this::onPaymentButtonClicked);
        View creditCardView = view.findViewById(R.id.btn_pay_with_credit_card);
        // A zero or negative cost hides the credit-card button, because there is nothing to charge
        // to a card.
        if (cost > 0.0) {
            creditCardView.setOnClickListener(PayWithBalanceSetupFragment.this::onPayByCreditButtonClicked);
        } else {
            creditCardView.setVisibility(View.GONE);
        }


        ((TextView) rootview.findViewById(R.id.btn_text)).setText(PaymentRequestHelper.startText("Pay with balance ($").append
                (String.format(Locale.ENGLISH, "%.2f", cost)).append(")").toString());


        // Credit card payment is hidden for on-demand or organisation purchases
        if (onDemand || organisation != null) {
            creditCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before onViewCreated, which reads cost, licplate, organisation and onDemand to
     * build the screen.
     */
    public void setDetails(CouponType selectedCoupon, double cost, String purchaseDescription,
                           ResultFragment.PurchaseType purchaseType, String licplate, String email,
                           String startDate, String endDate, String bayNumber,
                           String extendedReceipt, boolean onDemand, boolean otherExtension,
                           ParkingAreaSummary area, boolean vehicleMoved,
                           boolean moveAsked, boolean monthShortAsked, boolean changeMonth,
                           Organisation organisation, String jobCode, boolean saveFavorite) {
        this.purchaseType = purchaseType;
        this.selectedCoupon = selectedCoupon;
        this.purchaseDescription = purchaseDescription;
        this.cost = cost;
        this.licplate = licplate;
        this.email = email;
        this.startDate = startDate;
        this.endDate = endDate;
        this.bayNumber = bayNumber;
        this.extendedReceipt = extendedReceipt;
        this.onDemand = onDemand;
        this.otherExtension = otherExtension;
        this.area = area;
        this.vehicleMoved = vehicleMoved;
        this.moveAsked = moveAsked;
        this.monthShortAsked = monthShortAsked;
        this.changeMonth = changeMonth;
        this.organisation = organisation;
        this.jobCode = jobCode;
        this.saveFavorite = saveFavorite;
    }

    /**
     * Matches the (value, error) shape of doOnEvent and ignores both arguments.
     */
    private <T> void safeDismissProgressDialog(T result, Throwable throwable) {
        safeDismissProgressDialog();
    }

}
