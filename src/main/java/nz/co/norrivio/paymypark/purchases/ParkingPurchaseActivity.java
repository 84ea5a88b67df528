package nz.co.norrivio.paymypark.purchases;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.purchase.CreditCardsConsumer;
import app.purchase.CreditCardsFetchFunction;
import app.purchase.PurchaseInfoErrorConsumer;
import app.purchase.SessionCostPredicate;

import com.google.common.base.Optional;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.communications.payments.PurchaseResponse;
import nz.co.norrivio.paymypark.models.Bay;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.ParkingArea;
import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.models.ParkingLocation;
import nz.co.norrivio.paymypark.models.PurchaseUniqueId;
import nz.co.norrivio.paymypark.models.SessionCost;
import nz.co.norrivio.paymypark.purchases.credit.AbstractCreditCardFragment;
import nz.co.norrivio.paymypark.purchases.credit.ParkingCreditCardFragment;
import nz.co.norrivio.paymypark.utils.AreaHelper;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;
import nz.co.norrivio.paymypark.utils.DateHelper;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.Operator;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiRequestEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ApiResponseEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hosts one parking purchase, from the screen that opened it (bay or area parking, a coupon, or an
 * extension of an existing purchase) to the result. The purchase details arrive as intent extras.
 * A fresh purchase id (PURCHASE_UNIQUE_ID) is fetched first and starts a session of the session
 * tracker; then the flow is:
 * ExtensionSetupFragment (extensions only), PurchaseSetupFragment, then the free-parking purchase,
 * PayWithBalanceSetupFragment (logged in) or ParkingCreditCardFragment (logged out), and finally
 * ResultFragment. A successful purchase sets RESULT_OK, with did_successfully_extend for an
 * extension, so the caller can move to current parking.
 *
 * No anonymous classes are used here: the dialog listener is the nested class
 * FetchFailedCloseListener.
 */
public class ParkingPurchaseActivity extends AppCompatActivity implements PurchaseSetupFragment.Callbacks,
        ExtensionSetupFragment.Callbacks, BayHelper.BayDetailsCallback, AreaHelper.AreaDetailsCallback {

    /**
     * Request code of the location permission asked for by PurchaseSetupFragment.
     */
    public static final int LOCATION_ACCESS_CODE = 0;

    /**
     * The purchase activity currently alive, or null.
     */
    public static ParkingPurchaseActivity mActivity;

    protected FragmentManager fragmentManager;
    /**
     * Summary of the purchase shown on the setup and payment screens.
     */
    protected String purchaseDescription;
    /**
     * Length of the purchase in minutes (extra MINUTES, or the approved extension).
     */
    protected int purchaseDuration;
    /**
     * Cost of the purchase (extra AMOUNT, or the approved net cost of an extension).
     */
    protected double parkingLocation;
    /**
     * Licence plate (extra PLATE or LIC_PLATE), replaced by the vehicle chosen in setup.
     */
    protected String purchasePrice;
    /**
     * E-mail address the receipt goes to, chosen in setup; null for no receipt.
     */
    protected String vehiclePlate;
    /**
     * Start and end of the purchase, "yyyy-MM-dd HH:mm:ss" (extras STARTDATE and ENDDATE).
     */
    protected String startTime;
    protected String endTime;
    /**
     * Bay description of a bay purchase (extra BAY_NUMBER), otherwise null.
     */
    protected String regionId;
    /**
     * True for a start-stop (on-demand) purchase (extra STARTSTOP).
     */
    protected boolean zoneId;
    /**
     * Area id of an area purchase (extra AREA_ID), otherwise 0.
     */
    protected int area;

    private int organisationId;
    private CouponType couponType;
    private boolean monthShortAsked;
    private boolean changeMonth;
    private String receipt;
    private String previousStart;
    private double previousCost;
    private boolean meterExtension;
    private boolean extensionSetupDone;
    private boolean vehicleMoved;
    private boolean moveAsked;
    private String jobCode;
    private boolean saveFavorite;
    private boolean allowSaveLocation;
    private boolean useBayLocation;
    private Double lat;
    private Double lng;
    private SessionCost sessionCost;
    private ProgressDialog pd;

    private LocationManager mLocationManager;
    private Location mLocation;
    private final LocationListener mGpsListener = location -> mLocation = location;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static ParkingPurchaseActivity getInstance() {
        return mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_parking_purchase);
        fragmentManager = getSupportFragmentManager();

        readExtras(getIntent());

        // Only the first creation starts the flow; after a recreation the fragment manager
        // restores the screen that was showing.
        if (savedInstanceState == null) {
            fetchPurchaseId();
        }
    }

    @Override
    public void onDestroy() {
        stopGPSLocationUpdates();
        disposables.dispose();
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
        // Once the result shows there is nothing to go back to.
        if (current instanceof ResultFragment) {
            finish();
            return;
        }
        // The card screen first steps back from new-card entry to the saved cards.
        if (current instanceof AbstractCreditCardFragment && ((AbstractCreditCardFragment) current).handlesBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_ACCESS_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestGPSLocationUpdates();
        }
    }

    /**
     * Button of the result screen (android:onClick in fragment_purchase_result): the result is
     * already set, so the purchase screen just closes.
     */
    public void completionButtonPressed(View v) {
        finish();
    }

    private void readExtras(Intent intent) {
        startTime = intent.getStringExtra("STARTDATE");
        endTime = intent.getStringExtra("ENDDATE");
        purchaseDuration = intent.getIntExtra("MINUTES", 0);
        parkingLocation = intent.getDoubleExtra("AMOUNT", 0.0);
        purchasePrice = intent.getStringExtra("PLATE");
        organisationId = intent.getIntExtra("ORGANISATION_ID", 0);
        regionId = intent.getStringExtra("BAY_NUMBER");
        area = intent.getIntExtra("AREA_ID", 0);
        zoneId = intent.getBooleanExtra("STARTSTOP", false);

        // Extension of an earlier purchase, or of a meter purchase
        receipt = intent.getStringExtra("RECEIPT");
        previousStart = intent.getStringExtra("PREVIOUS_START");
        if (intent.hasExtra("LIC_PLATE")) {
            purchasePrice = intent.getStringExtra("LIC_PLATE");
        }
        previousCost = intent.getDoubleExtra("PREVIOUS_COST", 0.0);
        meterExtension = intent.getBooleanExtra("METER_EXTENSION", false);

        // Coupon purchase
        int couponTypeId = intent.getIntExtra("COUPONTYPE_ID", 0);
        if (couponTypeId != 0) {
            couponType = ParkingHelper.getCouponWithId(this, couponTypeId, intent.getIntExtra("COUPON_REGION_ID", 0));
        }
        monthShortAsked = intent.getBooleanExtra("MONTH_SHORT_ASKED", false);
        changeMonth = intent.getBooleanExtra("CHANGE_MONTH", false);

        // A bay with known coordinates gives the parking location without GPS. An unknown bay
        // reads as 0, 0 and is treated as having none.
        if (regionId != null) {
            int bayId = BayHelper.getId(regionId);
            double bayLat = BayHelper.getLat(bayId);
            double bayLng = BayHelper.getLng(bayId);
            if (bayLat != 0 && bayLng != 0) {
                lat = bayLat;
                lng = bayLng;
            }
        }
    }

    private boolean isExtension() {
        return receipt != null || meterExtension;
    }

    private ResultFragment.PurchaseType getPurchaseType() {
        if (couponType == null) {
            return ResultFragment.PurchaseType.HOURLY;
        }
        return couponType.tradeOnly ? ResultFragment.PurchaseType.TRADE : ResultFragment.PurchaseType.COUPON;
    }

    //region Purchase id and session

    /**
     * Every purchase gets a new id from the server, which the payment requests send so a purchase
     * cannot be made twice. The old id is removed first so it can never be reused. Without an id
     * the error dialog closes the screen.
     */
    private void fetchPurchaseId() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(Constants.PURCHASE_UNIQUE_ID).apply();
        pd = ProgressDialog.show(this, null, "Preparing purchase", false, false);

        Consumer<Throwable> purchaseInfoError = new PurchaseInfoErrorConsumer(this);
        Disposable disposable = Single.<PurchaseUniqueId>create(emitter ->
                        CommunicationsInterface.getCPInterface(this).getUniqueId(new UniqueIdCallback(emitter)))
                .doOnEvent((purchaseUniqueId, throwable) -> safeDismissProgressDialog())
                .doOnError(purchaseInfoError)
                .onErrorComplete()
                .subscribe(this::onPurchaseIdReceived);
        disposables.add(disposable);
    }

    private void onPurchaseIdReceived(PurchaseUniqueId purchaseUniqueId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(Constants.PURCHASE_UNIQUE_ID, purchaseUniqueId.uniqueId).apply();
        AdrSessionTracker.getInstance().newSession(prefs.getInt("region_id", 0), purchaseUniqueId.uniqueId);

        if (isExtension()) {
            loadExtensionLocation();
        } else {
            proceedToPurchaseSetup();
        }
    }

    /**
     * Hands the GetUniqueId reply to the Single; a reply without an id counts as a failure.
     */
    private static class UniqueIdCallback implements Callback<PurchaseUniqueId> {
        private final SingleEmitter<PurchaseUniqueId> emitter;

        UniqueIdCallback(SingleEmitter<PurchaseUniqueId> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void success(PurchaseUniqueId purchaseUniqueId, Response response) {
            if (purchaseUniqueId == null || purchaseUniqueId.uniqueId == null) {
                emitter.onError(new IllegalStateException("No purchase id in the reply"));
            } else {
                emitter.onSuccess(purchaseUniqueId);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            emitter.onError(error);
        }
    }

    //endregion

    //region Screens

    /**
     * Replaces the screen; later screens go on the back stack so back returns to the one before.
     * Nothing is shown once the activity is going away.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (addToBackStack) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .addToBackStack(null);
        }
        transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the vehicle details screen. After an extension set-up it goes on the back stack.
     */
    public void proceedToPurchaseSetup() {
        purchaseDescription = buildPurchaseDescription(couponType, parkingLocation);
        PurchaseSetupFragment fragment = new PurchaseSetupFragment();
        fragment.setDetails(couponType, parkingLocation, purchaseDescription, getPurchaseType(), receipt,
                purchasePrice, organisationId, vehicleMoved, zoneId);
        fragment.setCallbacksListener(this);
        showFragment(fragment, extensionSetupDone);
    }

    /**
     * An extension needs the full details of the bay or area being extended, fetched from the
     * server, before its set-up screen can show.
     */
    private void loadExtensionLocation() {
        pd = ProgressDialog.show(this, null, "Loading parking details", false, false);
        if (regionId != null) {
            BayHelper.getBayDetails(this, BayHelper.getId(regionId), this);
        } else {
            AreaHelper.getAreaDetails(this, area, this);
        }
    }

    private void showExtensionSetup(ParkingLocation location) {
        ExtensionSetupFragment fragment = new ExtensionSetupFragment();
        fragment.setDetails(location, startTime, receipt, previousStart, purchasePrice, meterExtension, area, this,
                previousCost, jobCode);
        fragment.setCallbacksListener(this);
        showFragment(fragment, false);
    }

    private void onExtensionLocationFailed() {
        safeDismissProgressDialog();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Communications failure")
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage("Could not download parking details from server. Please check your internet connection and try again")
                .setPositiveButton("Ok", (dialog, which) -> finish())
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onBayDetailsSuccess(Bay bay) {
        // A successful reply can still carry no bay.
        if (bay == null) {
            onBayDetailsFail();
            return;
        }
        safeDismissProgressDialog();
        showExtensionSetup(bay);
    }

    @Override
    public void onBayDetailsFail() {
        onExtensionLocationFailed();
    }

    @Override
    public void onAreaDetailsSuccess(ParkingArea parkingArea) {
        safeDismissProgressDialog();
        showExtensionSetup(parkingArea);
    }

    @Override
    public void onAreaDetailsFail() {
        onExtensionLocationFailed();
    }

    /**
     * The approved extension replaces the times and cost; a new area chosen there replaces the
     * area. The vehicle details screen follows.
     */
    @Override
    public void onExtensionSetupComplete(String startTime, String endTime, double purchaseAmount, double remainingBalance,
                                         double remainingEscrow, int locationId, boolean switchedArea, boolean movedAsked,
                                         String jobNote, int minutes, double cost, Integer freeMinutes) {
        AdrSessionTracker.getInstance().log(new UserInterEvent("[PPA]onExtensionSetupComplete start=" + startTime
                + ", end=" + endTime + ", amount=" + purchaseAmount + ", locationId=" + locationId));
        this.startTime = startTime;
        this.endTime = endTime;
        this.parkingLocation = purchaseAmount;
        this.purchaseDuration = minutes;
        if (locationId != 0) {
            this.area = locationId;
        }
        this.vehicleMoved = switchedArea;
        this.moveAsked = movedAsked;
        this.jobCode = jobNote;
        this.extensionSetupDone = true;
        proceedToPurchaseSetup();
    }

    /**
     * Free-parking regions complete the purchase at once. Otherwise a logged-in user pays from a
     * balance (with a switch to card there), and a casual user pays by card.
     */
    @Override
    public void onParkingSetupComplete(String vehicle, String email, int organisationId, boolean saveLocation,
                                       boolean useBayLocation, String jobCode, boolean favorite) {
        this.purchasePrice = vehicle;
        this.vehiclePlate = email;
        this.organisationId = organisationId;
        this.allowSaveLocation = saveLocation;
        this.useBayLocation = useBayLocation;
        this.jobCode = jobCode;
        this.saveFavorite = favorite;

        if (!saveLocation) {
            stopGPSLocationUpdates();
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("free_parking", false)) {
            makeFreeParkingPayment();
        } else if (UserUtils.isLoggedIn(this)) {
            showPayWithBalanceSetup();
        } else {
            showCreditCardPayment();
        }
    }

    private void makeFreeParkingPayment() {
        FreePurchaseFacade.Data data = new FreePurchaseFacade.Data();
        data.licplate = purchasePrice;
        data.area = AreaHelper.getAreaSummary(this, area);
        data.bayNumber = regionId;
        data.startDate = startTime;
        data.endDate = endTime;
        data.onDemand = zoneId;
        data.email = vehiclePlate;
        data.jobCode = jobCode;
        data.extendedReceipt = receipt;
        data.moveAsked = moveAsked;
        data.vehicleMoved = vehicleMoved;
        data.saveFavourite = saveFavorite;
        data.otherExtension = meterExtension;
        data.organisationId = organisationId;

        FreePurchaseFacade facade = new FreePurchaseFacade(this);
        facade.setDetails(data);
        facade.makeFreeParkingPayment();
    }

    private void showPayWithBalanceSetup() {
        PayWithBalanceSetupFragment fragment = new PayWithBalanceSetupFragment();
        fragment.setDetails(couponType, parkingLocation, purchaseDescription, getPurchaseType(), purchasePrice,
                vehiclePlate, startTime, endTime, regionId, receipt, zoneId, meterExtension,
                AreaHelper.getAreaSummary(this, area), vehicleMoved, moveAsked, monthShortAsked, changeMonth,
                organisationId != 0 ? OrgUtils.getOrgForId(organisationId) : null, jobCode, saveFavorite);
        showFragment(fragment, true);
    }

    /**
     * Asks the server for the card cost (price plus fees), then fetches any saved cards and opens
     * the card screen. An invalid cost stops here with a dialog.
     */
    private void showCreditCardPayment() {
        pd = ProgressDialog.show(this, null, "Calculating cost");
        AdrSessionTracker.getInstance().log(new ApiRequestEvent("[GSC]"));

        Integer locationId = regionId != null ? Integer.valueOf(BayHelper.getId(regionId))
                : area != 0 ? Integer.valueOf(area) : null;
        String areaId = area != 0 ? String.valueOf(area) : null;
        Predicate<Optional<SessionCost>> validCost = new SessionCostPredicate(this);
        Function<SessionCost, Single<CreditCardHelper.UserCreditCardsResult>> fetchCards = new CreditCardsFetchFunction(this);
        Consumer<CreditCardHelper.UserCreditCardsResult> openCardScreen =
                new CreditCardsConsumer(this, areaId, startTime, endTime, UserUtils.isLoggedIn(this));

        Disposable disposable = CommunicationsInterface.getRxCpService(this)
                .getSessionCost(
                        PreferenceManager.getDefaultSharedPreferences(this).getInt("region_id", 0) + "",
                        couponType != null ? couponType.couponTypeId + "" : "0",
                        DateHelper.getCommsDate(startTime),
                        DateHelper.getCommsDate(endTime),
                        null,
                        locationId,
                        PaymentProviderFactory.getCurrentProviderId(this),
                        purchasePrice,
                        true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((result, throwable) -> safeDismissProgressDialog())
                .doOnError(this::onGetSessionCostFailed)
                .onErrorComplete()
                .filter(validCost)
                .map(Operator::forceUnwrap)
                .doOnSuccess(cost -> sessionCost = cost)
                .flatMapSingle(fetchCards)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(openCardScreen)
                .subscribe();
        disposables.add(disposable);
    }

    private void onGetSessionCostFailed(Throwable throwable) {
        AdrSessionTracker.getInstance().logNetworkThrowable("GSC", throwable);
        new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Failed to get cost")
                .setMessage("Server failed to calculate purchase cost: " + throwable.getMessage())
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }

    public void onReceiveInvalidSessionCostForCreditCard(Optional<SessionCost> session) {
        AdrSessionTracker.getInstance().log(new ApiResponseEvent("[GSC]failed:", session.orNull()));
        new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Fee retrieval failed")
                .setMessage("Failed to retrieve fees for this transaction from the server. Please try again later.\n\nIf this problem persists, please contact help@support.example")
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }

    /**
     * Opens the card screen for the session cost fetched in showCreditCardPayment. areaId is the
     * area of the purchase as text, or null; saved cards are offered only when showSaved is set.
     */
    public void gotoCreditCardFrag(List<CardReference> creditCards, String areaId, String sessionStart,
                                   String sessionEnd, boolean showSaved) {
        ParkingAreaSummary areaSummary = areaId != null ? AreaHelper.getAreaSummary(this, Integer.parseInt(areaId)) : null;
        ParkingCreditCardFragment fragment = new ParkingCreditCardFragment();
        fragment.setParkingDetails(couponType, parkingLocation, getPurchaseType(), purchasePrice, vehiclePlate,
                sessionStart, sessionEnd, regionId, receipt, zoneId, sessionCost, meterExtension, areaSummary,
                purchaseDescription, vehicleMoved, moveAsked, monthShortAsked, changeMonth,
                showSaved ? creditCards : null, this, saveFavorite);
        showFragment(fragment, true);
    }

    //endregion

    //region Result

    /**
     * Result of a successful (or failed) purchase from the server's purchase response.
     */
    public void showPaymentResult(boolean success, String errorMessage, ResultFragment.PurchaseMethod method,
                                  PurchaseResponse response) {
        showResult(success, errorMessage, response.amount, method, response.receipt, response.freeMinutes);
    }

    public void showPaymentResult(boolean success, String errorMessage, double amount,
                                  ResultFragment.PurchaseMethod method, String receipt) {
        showResult(success, errorMessage, amount, method, receipt, null);
    }

    /**
     * A success sets RESULT_OK for the caller, marks an extension as extended, and refreshes the
     * balance. The result replaces whatever screen is showing; back then closes the activity.
     */
    private void showResult(boolean success, String errorMessage, double amount, ResultFragment.PurchaseMethod method,
                            String receipt, Integer freeMinutes) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        stopGPSLocationUpdates();

        if (success) {
            Intent data = new Intent();
            if (isExtension()) {
                data.putExtra(Constants.DID_SUCCESSFULLY_EXTEND, true);
            }
            setResult(RESULT_OK, data);
            BalanceHelper.refreshBalance(this, null);
        }

        ResultFragment fragment = new ResultFragment();
        fragment.setResult(this, getPurchaseType(), method, success, errorMessage, amount, receipt,
                organisationId != 0 ? OrgUtils.getNameForId(organisationId) : null, freeMinutes);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    //endregion

    //region Description

    /**
     * For example "Daily Coupon $5.00" and its validity. Without a coupon type the timed parking
     * description is given instead.
     */
    public String buildPurchaseDescription(CouponType couponType, double cost) {
        if (couponType == null) {
            return buildPurchaseDescription(purchaseDuration, cost);
        }
        StringBuilder description = new StringBuilder(couponType.couponName)
                .append(couponType.tradeOnly ? " Trade Coupon" : " Coupon")
                .append(" $").append(String.format(Locale.ENGLISH, "%.2f", cost));
        Date start = DateHelper.stringToDate(startTime, Constants.COMMS_DATE_FORMAT);
        Date end = DateHelper.stringToDate(endTime, Constants.COMMS_DATE_FORMAT);
        if (start != null && end != null) {
            description.append("\nFrom ").append(DateHelper.dateToString(start, "h:mma d MMM yyyy"))
                    .append(" to ").append(DateHelper.dateToString(end, "h:mma d MMM yyyy"));
        }
        return description.toString();
    }

    /**
     * For example "Fixed Period 1 hr 30 mins $3.00" or "Start-stop parking", then the bay or area.
     */
    public String buildPurchaseDescription(int minutes, double cost) {
        StringBuilder description = new StringBuilder();
        if (isExtension()) {
            description.append("Extension - ");
        }
        if (zoneId) {
            description.append("Start-stop parking");
        } else {
            description.append("Fixed Period ").append(FormHelper.getTimeString(minutes))
                    .append(" $").append(String.format(Locale.ENGLISH, "%.2f", cost));
        }
        if (regionId != null) {
            description.append("\nBay ").append(regionId);
        } else if (area != 0) {
            ParkingAreaSummary areaSummary = AreaHelper.getAreaSummary(this, area);
            description.append("\n").append(areaSummary != null ? areaSummary.getDisplayName() : "Parking Area " + area);
        }
        return description.toString();
    }

    //endregion

    //region Location

    /**
     * Bay coordinates of a bay purchase, or null when the bay has none.
     */
    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    /**
     * Set in setup when the bay coordinates are to be sent as the parking location.
     */
    public boolean getUseBayLocation() {
        return useBayLocation;
    }

    /**
     * Set in setup when the user agreed to save the device location with the purchase.
     */
    public boolean getAllowSaveLocation() {
        return allowSaveLocation;
    }

    /**
     * The latest GPS fix since updates were requested, else the last known one; null without a
     * fix or without permission.
     */
    public Location fetchLocation() {
        if (mLocation == null && hasLocationPermission()) {
            mLocation = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return mLocation;
    }

    /**
     * Starts GPS updates on the main thread; does nothing without the location permission.
     */
    public void requestGPSLocationUpdates() {
        if (!hasLocationPermission()) {
            return;
        }
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsListener, Looper.getMainLooper());
    }

    public void stopGPSLocationUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mGpsListener);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    //endregion

    private void safeDismissProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * OK button of the "Fetch purchase info failed" dialog: without a purchase id no purchase can be
     * made, so the purchase screen closes.
     */
    public static class FetchFailedCloseListener implements DialogInterface.OnClickListener {
        public final ParkingPurchaseActivity activity;

        public FetchFailedCloseListener(ParkingPurchaseActivity parkingPurchaseActivity) {
            this.activity = parkingPurchaseActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            this.activity.finish();
        }
    }
}
