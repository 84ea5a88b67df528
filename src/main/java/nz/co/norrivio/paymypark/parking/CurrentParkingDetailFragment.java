package nz.co.norrivio.paymypark.parking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.parking.listener.BackPressDialogListener;
import app.parking.listener.LocationConsentDialogListener;
import app.parking.listener.ParkingDetailCloseListener;
import app.parking.listener.ParkingDetailDialogListener;
import app.parking.listener.ParkingListRefreshListener;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.LocationForegroundService;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.BayHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.NetworkHelper;
import nz.co.norrivio.paymypark.utils.OrgUtils;
import nz.co.norrivio.paymypark.utils.ParkingHelper;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.VehicleHelper;

/**
 * Details of one current parking, with the actions that apply to it: find the car on a map,
 * switch the vehicle, be reminded when back at the vehicle (start-stop parking), extend (fixed
 * period) and stop (start-stop). setDetails must be called before the fragment is shown.
 */
public class CurrentParkingDetailFragment extends Fragment {

    private static final String KEY_COUPON = "coupon";
    private static final String KEY_FREE_MINUTES = "freeMinutes";
    private static final int EXTEND_PARKING = 1;
    private static final int LOCATION_ACCESS_CODE = 102;
    /**
     * The remaining time is redrawn this often while the screen is showing.
     */
    private static final long TIMER_REFRESH_MILLIS = 15000;

    @BindView(R.id.wheres_my_car_layout)
    public RelativeLayout wheresMyCarLayout;
    @BindView(R.id.switch_vehicle)
    public RelativeLayout switchVehicleButton;
    @BindView(R.id.ll_closed_to_vehicle)
    public LinearLayout mBlockClosedtoVehicle;

    Coupon coupon;
    ProgressDialog progressDialog;
    private Integer freeMinutes;
    private View rootview;
    private Unbinder unbinder;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerTick = this::onTimerTick;

    private LocationForegroundService mService = null;
    private boolean mBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((LocationForegroundService.LocalBinder) service).getService();
            mBound = true;
            // The reminder label depends on whether the service is tracking this coupon.
            if (rootview != null) {
                updateView();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * A vehicle switch reports the new plate (msg.obj) once the user has read the success dialog.
     * The receipt stays the same, so the coupon is updated here and the list is refreshed in the
     * background.
     */
    private final Handler vehicleSwitchHandler = new Handler(Looper.getMainLooper(), (Message msg) -> {
        coupon.licPlate = (String) msg.obj;
        if (rootview != null) {
            updateView();
        }
        if (getActivity() != null) {
            CurrentParkingHelper.refreshCurrentParkingList(getActivity(), null, false);
        }
        return true;
    });

    public void setDetails(Coupon coupon) {
        this.coupon = coupon;
    }

    /**
     * Free minutes applied over the whole purchase chain; null when there are none.
     */
    public void setFreeMinutes(Integer freeMinutes) {
        this.freeMinutes = freeMinutes;
    }

    public static void triggerTerminateParking(CurrentParkingDetailFragment fragment) {
        fragment.terminateParking();
    }

    public static void triggerCouponReload(CurrentParkingDetailFragment fragment) {
        fragment.reloadCoupon();
    }

    public static Context getHostContext(CurrentParkingDetailFragment fragment) {
        return fragment.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system has lost what setDetails and setFreeMinutes gave it.
        if (savedInstanceState != null) {
            coupon = savedInstanceState.getParcelable(KEY_COUPON);
            if (savedInstanceState.containsKey(KEY_FREE_MINUTES)) {
                freeMinutes = savedInstanceState.getInt(KEY_FREE_MINUTES);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_COUPON, coupon);
        if (freeMinutes != null) {
            outState.putInt(KEY_FREE_MINUTES, freeMinutes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_current_parking_detail, container, false);
        unbinder = ButterKnife.bind(this, rootview);

        wheresMyCarLayout.setOnClickListener(v -> showCarLocation());
        switchVehicleButton.setOnClickListener(v -> switchVehicle());
        rootview.findViewById(R.id.btn_extend_parking).setOnClickListener(v -> extendParking());
        rootview.findViewById(R.id.btn_stop_parking).setOnClickListener(v -> confirmStopParking());

        updateView();
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mBound) {
            mBound = getActivity().bindService(new Intent(getActivity(), LocationForegroundService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        timerHandler.postDelayed(timerTick, TIMER_REFRESH_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerTick);
        if (mBound) {
            getActivity().unbindService(mServiceConnection);
            mBound = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        rootview = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    private void onTimerTick() {
        if (rootview != null) {
            updateView();
        }
        timerHandler.postDelayed(timerTick, TIMER_REFRESH_MILLIS);
    }

    /**
     * Shows the given coupon, as reloaded from the server.
     */
    void showCoupon(Coupon refreshed) {
        coupon = refreshed;
        if (rootview != null) {
            updateView();
        }
    }

    /**
     * Fills in the details and shows only the actions that apply to the coupon in its current
     * state; everything is worked out again on each timer tick.
     */
    void updateView() {
        getActivity().setTitle(coupon.licPlate);
        Coupon.State state = coupon.getState();

        TextView timeRemaining = rootview.findViewById(R.id.time_remaining);
        View timeRing = rootview.findViewById(R.id.time_ring);
        // The same ring colours and labels as the rows of the current parking list.
        switch (state) {
            case QUEUED:
                timeRing.setBackgroundResource(R.drawable.coupon_list_time_ring_blue);
                timeRemaining.setText("QUE");
                break;
            case IN_PROGRESS:
                timeRing.setBackgroundResource(R.drawable.coupon_list_time_ring_green);
                timeRemaining.setText(coupon.getTimerText("H:mm", "short"));
                break;
            case EXPIRED:
                timeRing.setBackgroundResource(R.drawable.coupon_list_time_ring_red);
                timeRemaining.setText("EXP");
                break;
        }

        ((TextView) rootview.findViewById(R.id.vehicle_registration)).setText(coupon.licPlate);
        ((TextView) rootview.findViewById(R.id.description)).setText(coupon.getDescription(getActivity()) + "\n" + coupon.regionName);
        ((TextView) rootview.findViewById(R.id.tv_desc)).setText(coupon.getTypeAmountDescription(getActivity()));
        // A start-stop parking has no end until it is stopped, so its end is only shown once over.
        TextView endText = rootview.findViewById(R.id.tv_end_date);
        endText.setText("Ends: " + coupon.getEndText());
        endText.setVisibility((!coupon.onDemand ? state != Coupon.State.EXPIRED : state == Coupon.State.EXPIRED) ? View.VISIBLE : View.GONE);
        ((TextView) rootview.findViewById(R.id.tv_receipt)).setText("Receipt: " + coupon.receipt);

        TextView organisation = rootview.findViewById(R.id.tv_organisation);
        organisation.setText("Paid by " + OrgUtils.getNameForId(coupon.organisationId));
        organisation.setVisibility(coupon.organisationId > 0 ? View.VISIBLE : View.GONE);

        TextView freeMinutesText = rootview.findViewById(R.id.tv_free_minutes);
        if (freeMinutes != null && freeMinutes > 0) {
            freeMinutesText.setText("Free minutes applied: " + freeMinutes + (freeMinutes > 1 ? " mins" : " min"));
            freeMinutesText.setVisibility(View.VISIBLE);
        } else {
            freeMinutesText.setVisibility(View.GONE);
        }

        boolean hasCarLocation = coupon.latitude != null && coupon.longitude != null;
        wheresMyCarLayout.setVisibility(hasCarLocation ? View.VISIBLE : View.GONE);
        switchVehicleButton.setVisibility(CurrentParkingHelper.getChangePlateMins(getActivity(), coupon) > 0 ? View.VISIBLE : View.GONE);

        // The reminder needs the car's position and a parking that is still running.
        boolean startStopRunning = coupon.onDemand && state == Coupon.State.IN_PROGRESS;
        mBlockClosedtoVehicle.setVisibility(startStopRunning && hasCarLocation ? View.VISIBLE : View.GONE);
        ((TextView) rootview.findViewById(R.id.tv_closed_to_vehicle)).setText(isReminderRunning()
                ? "Reminder on: you will be asked to stop parking when you are back at your vehicle"
                : "Remind me to stop parking when I am back at my vehicle");

        rootview.findViewById(R.id.btn_stop_parking).setVisibility(startStopRunning ? View.VISIBLE : View.GONE);
        boolean canExtend = !coupon.onDemand && coupon.isHourlyRate() && state == Coupon.State.IN_PROGRESS
                && coupon.registeredPurchase && UserUtils.isLoggedIn(getActivity());
        rootview.findViewById(R.id.btn_extend_parking).setVisibility(canExtend ? View.VISIBLE : View.GONE);
    }

    private boolean isReminderRunning() {
        return mService != null && mService.isRunning() && mService.getCoupon() != null
                && mService.getCoupon().id == coupon.id;
    }

    private void showCarLocation() {
        CarLocationFragment fragment = new CarLocationFragment();
        fragment.setDetails(coupon);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Vehicles can only be switched in the region the app is set to, as in the current parking
     * list.
     */
    private void switchVehicle() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (coupon.regionId != preferences.getInt("region_id", 0)) {
            CurrentParkingHelper.showCurrentParkingOutOfRegionDialog(getActivity(), coupon, "switching");
            return;
        }
        final CouponType couponType = ParkingHelper.getCouponWithId(getActivity(), coupon.couponTypeId, coupon.regionId);
        final int changePlateMins = CurrentParkingHelper.getChangePlateMins(getActivity(), coupon);
        List<Vehicle> vehicleList = VehicleHelper.getVehicleList(getActivity(), false, true);
        if (vehicleList != null && vehicleList.size() > 0) {
            showSwitchVehicleDialog(couponType, changePlateMins);
            return;
        }
        // The dialog lists the cached vehicles, so an empty cache is filled first.
        final ProgressDialog downloadProgress = ProgressDialog.show(getActivity(), null, "Downloading vehicles");
        disposables.add(VehicleHelper.refreshVehicleListRx(getActivity(), false, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(vehicles -> {
                    downloadProgress.dismiss();
                    if (isAdded()) {
                        showSwitchVehicleDialog(couponType, changePlateMins);
                    }
                }, throwable -> {
                    downloadProgress.dismiss();
                    Toast.makeText(getActivity(), "Failed to download available vehicle list", Toast.LENGTH_SHORT).show();
                }));
    }

    private void showSwitchVehicleDialog(CouponType couponType, int changePlateMins) {
        SwitchVehicleDialog switchVehicleDialog = new SwitchVehicleDialog();
        switchVehicleDialog.setCouponDetails(coupon, couponType, vehicleSwitchHandler);
        switchVehicleDialog.setChangePlateMinutes(changePlateMins);
        switchVehicleDialog.show(getFragmentManager(), "SWITCH_VEHICLE");
    }

    /**
     * Opens the purchase flow as an extension of this parking, with the same extras as extending
     * from the bay check on Buy parking. CurrentParkingDetailActivity closes this screen when the
     * extension succeeds.
     */
    private void extendParking() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (coupon.regionId != preferences.getInt("region_id", 0)) {
            CurrentParkingHelper.showCurrentParkingOutOfRegionDialog(getActivity(), coupon, coupon.getEndText());
            return;
        }
        Intent intent = new Intent(getActivity(), ParkingPurchaseActivity.class);
        if (coupon.bayNumber != 0) {
            intent.putExtra("BAY_NUMBER", BayHelper.getDesc(coupon.bayNumber));
        } else {
            intent.putExtra("AREA_ID", coupon.areaNumber);
        }
        // The extension starts where the parking ends now, and the chain keeps its first start.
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
        getActivity().startActivityForResult(intent, EXTEND_PARKING);
    }

    private void confirmStopParking() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Stop parking")
                .setMessage("Stop parking for " + coupon.licPlate + " now? Any unused time is refunded.")
                .setPositiveButton("Stop parking", (dialog, which) -> terminateParking())
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Stops the parking on the server; StopParkingCallback reports the outcome. Tracking
     * the distance to the car ends with the parking.
     */
    private void terminateParking() {
        if (isReminderRunning()) {
            mService.removeLocationUpdates();
        }
        progressDialog = ProgressDialog.show(getActivity(), null, "Stopping parking", false, false);
        CouponPurchaseInterface.terminateParking(getActivity(), coupon, new StopParkingCallback(this));
    }

    /**
     * Downloads the current parking list again; ParkingReloadCallback shows the new state
     * of this parking.
     */
    private void reloadCoupon() {
        CurrentParkingHelper.getCurrentParkingList(getActivity(), new ParkingReloadCallback(this), false);
    }

    /**
     * Turns the back-at-your-vehicle reminder on or off. Turning it on first explains the use of
     * location (once) and asks for the location permission.
     */
    @OnClick(R.id.ll_closed_to_vehicle)
    public void showClosedToVehicleDialog() {
        if (isReminderRunning()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Vehicle reminder")
                    .setMessage("Turn off the reminder to stop parking when you are back at your vehicle?")
                    .setPositiveButton("Turn off", (dialog, which) -> {
                        mService.removeLocationUpdates();
                        updateView();
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
            return;
        }
        disposables.add(askLocationDisclosure()
                .subscribe(accepted -> {
                    if (accepted) {
                        startReminderWithPermission();
                    }
                }));
    }

    /**
     * Emits true once the user has accepted how the reminder uses location; the acceptance is
     * stored, so the explanation is shown only once.
     */
    private Single<Boolean> askLocationDisclosure() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("user_consent_disclosed_start_stop_reminder_uses_location", false)) {
            return Single.just(true);
        }
        return Single.create(emitter -> new AlertDialog.Builder(getActivity())
                .setTitle("Use of your location")
                .setMessage("To remind you to stop parking when you are back at your vehicle, the app uses your location while this parking runs, also when the app is closed or not in use.")
                .setPositiveButton("Continue", new LocationConsentDialogListener(this, emitter))
                .setNegativeButton("Not now", (dialog, which) -> emitter.onSuccess(false))
                .setOnCancelListener(dialog -> emitter.onSuccess(false))
                .create()
                .show());
    }

    private void startReminderWithPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startReminder();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_ACCESS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_ACCESS_CODE) {
            // An empty result means the request was cancelled, which counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startReminder();
            } else {
                Toast.makeText(getActivity(), "The reminder needs access to your location.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The location service notifies the user near the car, with a Stop Parking action, once the
     * parking is ten minutes old.
     */
    private void startReminder() {
        // The service is bound in onResume; until it connects there is nothing to start.
        if (mService == null) {
            Toast.makeText(getActivity(), "Unable to start the reminder, please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        mService.requestLocationUpdates(coupon);
        updateView();
        Toast.makeText(getActivity(), "You will be reminded to stop parking when you are back at your vehicle.", Toast.LENGTH_LONG).show();
    }

    /**
     * Reports the result of stopping parking from the detail screen. A failure offers Retry (stop
     * again) or Cancel (refresh the current parking list); any answer from the server refreshes the
     * balance and reloads the parking so the screen shows its new state.
     */
    public static class StopParkingCallback implements CouponPurchaseInterface.TerminateCallback {
        public final CurrentParkingDetailFragment fragment;

        public StopParkingCallback(CurrentParkingDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCouponTerminateFailure(int couponId, String error) {
            dismissProgress();
            // The progress dialog is dismissed first so it never outlives a detached fragment.
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
            // The server may have stopped the parking already (for example from the notification),
            // which counts as stopped.
            if ("Already Terminated".equals(error)) {
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle("Parking already stopped")
                        .setIcon(R.drawable.ic_tick)
                        .setPositiveButton("Ok", null)
                        .create()
                        .show();
                BalanceHelper.refreshBalance(fragment.getActivity(), null);
                CurrentParkingDetailFragment.triggerCouponReload(fragment);
                return;
            }
            // A null error means the server could not be reached.
            String message = error == null
                    ? "Unable to stop parking: could not connect to server. Please check your internet connection and try again."
                    : "Unable to stop parking: " + error;
            NetworkHelper.showNetworkFailureRetryDialog(fragment.getActivity(), "Stop parking failed", message,
                    new ParkingDetailDialogListener(this), new ParkingListRefreshListener(this));
        }

        @Override
        public void onCouponTerminateSuccess(TerminateParkingResponse response) {
            dismissProgress();
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
            BalanceHelper.refreshBalance(fragment.getActivity(), null);
            CurrentParkingDetailFragment.triggerCouponReload(fragment);

            Coupon coupon = fragment.coupon;
            // The status arrives as a number and is compared with GenStatus ordinals, as on the
            // current parking list.
            int status = (int) response.status;
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setPositiveButton("Ok", null);
            if (status == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                // A positive organisationId means the refund went to that organisation's account.
                String refundedAccount = coupon.organisationId > 0 ? OrgUtils.getNameForId(coupon.organisationId) + "'s account has" : "Your account has";
                AlertDialog dialog = builder.setTitle("Parking stopped")
                        .setIcon(R.drawable.ic_tick)
                        .setMessage("Parking for " + coupon.licPlate + " has been stopped. " + refundedAccount + " been refunded $" + response.refundAmount + "." + response.getFreeMinutesText())
                        .create();
                // The refund message stays until Ok is pressed.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else if (status == Constants.GenStatus.RESULT_LESS_THAN_MIN_PERIOD.ordinal()) {
                builder.setTitle("Unable to stop parking")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("Parking for " + coupon.licPlate + " cannot be stopped: less than minimum period.")
                        .create()
                        .show();
            } else if (status == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal() || status == Constants.GenStatus.RESULT_INTIALISED.ordinal()) {
                builder.setTitle("Stop parking failed")
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage("Unable to stop parking. Please try again from the website or contact help@company.example")
                        .create()
                        .show();
            }
        }

        private void dismissProgress() {
            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                fragment.progressDialog.dismiss();
            }
        }
    }

    /**
     * Receives the reloaded current parking list for the detail screen. The parking is looked up by
     * its receipt; once it is no longer current the screen closes. A failed reload offers Retry or
     * Close.
     */
    public static class ParkingReloadCallback implements CurrentParkingHelper.CurrentParkingCallback {
        public final CurrentParkingDetailFragment fragment;

        public ParkingReloadCallback(CurrentParkingDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCurrentParkingRefreshed() {
            // The download can finish after the user has left the screen.
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
            Coupon refreshed = CurrentParkingHelper.getCoupon(fragment.coupon.receipt);
            if (refreshed != null) {
                fragment.showCoupon(refreshed);
            } else {
                fragment.getActivity().onBackPressed();
            }
        }

        @Override
        public void onCurrentParkingRefreshFailed(String message) {
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle("Unable to refresh parking")
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage("Could not load the latest details of this parking. Please check your internet connection and try again.")
                    .setPositiveButton("Retry", new ParkingDetailCloseListener(this))
                    .setNegativeButton("Close", new BackPressDialogListener(this))
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }
}
