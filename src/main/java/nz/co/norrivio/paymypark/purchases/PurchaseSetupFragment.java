/*
 * Collects the vehicle, receipt email, job note, favourite flag and parking-location choice for a
 * parking purchase, then passes them to a Callbacks listener when Next is pressed. setDetails must
 * run before the view is built, because onCreateView and onViewCreated read the coupon, previous
 * receipt, moved and onDemand values it stores. With an authentication_token in shared preferences
 * the vehicle is picked from a downloaded, sorted spinner list; otherwise it is typed into a
 * filtered text field. Shared preferences also remember the receipt switch, the last chosen
 * vehicle and the location consent answers between runs. A GPS provider listener and the host
 * ParkingPurchaseActivity handle the location-saving rows and updates.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.utils.ADREvent;
import nz.co.norrivio.paymypark.utils.ADREventLogger;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.FormHelper;
import nz.co.norrivio.paymypark.utils.UserUtils;
import nz.co.norrivio.paymypark.utils.VehicleHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.ThrowableEvent;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;
import nz.co.norrivio.paymypark.vehicles.VehicleListHelper;
import nz.co.norrivio.paymypark.widgets.searchablespinner.SearchableSpinner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Setup step of the purchase flow; onClick handles both the add-vehicle button and the Next
 * button.
 */
public class PurchaseSetupFragment extends BaseAlertPaymentFragment implements View.OnClickListener {

    /**
     * Same value as the literal request code passed by requestLocationPermission.
     */
    public static final int LOCATION_ACCESS_CODE = 0;

    @BindView(R.id.ll_favorite)
    public LinearLayout favoirteLineLayout;
    @BindView(R.id.save_favorite_switch)
    public SwitchCompat favoriteSwitch;
    @BindView(R.id.save_location_switch)
    public SwitchCompat locationSwitch;
    @BindView(R.id.save_location_text)
    public TextView saveLocationText;
    @BindView(R.id.no_vehicle)
    public TextView tvNoVehicle;
    @BindView(R.id.btn_next)
    public RelativeLayout btnNext;
    @BindView(R.id.add_vehicle_button)
    public ImageView addVehicle;
    /**
     * Set by setDetails; with a previous receipt, false hides both save-location rows in
     * onCreateView.
     */
    private boolean moved;
    private boolean enableLocationSaveOnGrantedPermission = false;
    @BindView(R.id.vehicle_registration_text)
    public EditText mEtVehicleRegistration;
    @BindView(R.id.purchase_description)
    public TextView pDesc;
    @BindView(R.id.receipt_switch)
    public SwitchCompat receiptSwitch;
    @BindView(R.id.vehicle_registration_spinner)
    public SearchableSpinner mEtVehicleRegistrationSpinner;
    @BindView(R.id.save_location)
    public RelativeLayout saveLocationLayout;
    @BindView(R.id.enable_location)
    public LinearLayout disabledLocationLayout;
    @BindView(R.id.enable_location_text)
    public TextView locationText;
    @BindView(R.id.org_job_code_layout)
    public RelativeLayout orgLayout;
    @BindView(R.id.org_job_code)
    public EditText orgJobCode;
    @BindView(R.id.bottom_o_job_code)
    public View underJobCodeLine;
    /**
     * Created by showReceiptEmailRow, so it stays null until the receipt row has been shown once.
     */
    private EditText emailEditText;
    /**
     * Builds the "Enable" link for the disabled-location row; both the GPS-off branch of
     * setUpSaveLocation and onProviderDisabled use it.
     */
    private SpannableString getEnableLocationLink() {
        final SpannableString s =
                new SpannableString("Location is currently disabled. Enable");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location settings. If mLocationListener is registered,
                // switching GPS on there is reported to onProviderEnabled.
                startActivity(i);
            }
        };
        // The prefix "Location is currently disabled. " is 32 characters, so indexes 32 to 38
        // cover exactly the six letters of "Enable".
        s.setSpan(clickableSpan, 32, 38,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return s;
    }
    /**
     * Shared between addVehicle and its nested callbacks; either refresh callback dismisses it.
     */
    private ProgressDialog pd;
    /**
     * Null when the purchase is not a coupon; its tradeOnly flag hides the add button and is
     * passed to every vehicle-list refresh.
     */
    private CouponType selectedCoupon;
    private Context mContext;
    /**
     * Mirrors the receipt switch; validateForm and onClick read it to decide whether an email is
     * needed.
     */
    private boolean mReceiveReceiptEmail;
    private Callbacks mCallbacksListener;
    private double couponCost;
    /**
     * Holds the vehicle download subscription so onDestroy can cancel it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * licplate and prevReceipt, with organisationId, describe an earlier purchase whose vehicle
     * must be preselected and locked in the spinner.
     */
    private String purchaseDescription, licplate, prevReceipt;
    /**
     * useBayLocation is recomputed on each Next press; onDemand keeps the favourite row visible.
     */
    private boolean useBayLocation, onDemand;
    private int organisationId;
    public Button resetEmailButton;
    private View rootview;
    /**
     * Assigned only by setUpSaveLocation, so it stays null when the save-location rows are hidden;
     * hence the null checks before removeUpdates.
     */
    private LocationManager mLocationManager;
    private Boolean saveLocationEnabled;
    /**
     * Only provider on/off changes matter here; location fixes themselves are ignored.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
            // Reverses the disabled state so the user can opt in again once GPS is back.
            disabledLocationLayout.setVisibility(View.GONE);
            locationSwitch.setEnabled(true);
            locationSwitch.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProviderDisabled(String s) {
            // Mirrors the GPS-off branch of setUpSaveLocation: unchecks and locks the switch and
            // shows the settings link.
            disabledLocationLayout.setVisibility(View.VISIBLE);
            locationSwitch.setChecked(false);
            locationSwitch.setEnabled(false);
            locationText.setText(getEnableLocationLink());
            locationText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    };

    /**
     * Shows a dialog for a new registration and nickname. After the server accepts it, the vehicle
     * list is downloaded again and the new plate is selected in the spinner.
     */
    private void addVehicle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New vehicle");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_vehicle, null);
        builder.setView(view);

        final EditText registrationEditText = view.findViewById(R.id.et_registration);

        registrationEditText.setHint("Registration");
        registrationEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);


        // Plate length comes from preferences, default 6; a stored 0 also falls back to 6, so for
        // example a value of 7 caps input at 7 characters.
        int plate_length = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("country_plate_length", 6);
        if (plate_length == 0) {
            plate_length = 6;
        }
        // Filters run in order: upper-case, cap the length, then reject the whole inserted chunk
        // if any character is not a letter or digit. Pasting "AB-12" inserts nothing, while
        // returning null keeps the source as is.
        registrationEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(plate_length), new InputFilter() {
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
        }});
        registrationEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        final EditText nicknameEditText = view.findViewById(R.id.et_nickname);
        // The nickname allows letters, digits, spaces and apostrophes, up to 20 characters.
        setNicknameEditTextFilter(nicknameEditText);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final String registration = registrationEditText.getText().toString();
                final String nickname = nicknameEditText.getText().toString();

                // Only an empty string is rejected; the input filter already prevents spaces and
                // symbols.
                if (registration.equals("")) {
                    Toast.makeText(getActivity(), "Cannot save blank vehicle registration", Toast.LENGTH_SHORT).show();
                } else {
                    pd = ProgressDialog.show(getActivity(), null, "Saving vehicle");

                    Vehicle v = new Vehicle(registration);
                    v.nickname = nickname;
                    // Logs the plate and nickname for session tracking before the network call.
                    AdrSessionTracker.getInstance().log(
                            new UserInterEvent("PurchaseSetup->AddVehicle p=" + v.licPlate + ", n=" + v.nickname));
                    VehicleHelper.addVehicle(getActivity(), v, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            // Downloads the list again instead of adding locally, so the spinner
                            // shows the server's list; the tradeOnly flag and true are passed as
                            // in refreshOrgAndVehicles.
                            VehicleHelper.refreshVehicleList(getActivity(), new VehicleHelper.DownloadCallback() {
                                @Override
                                public void onDownloadFail(String errorMessage) {
                                    pd.dismiss();

                                    Toast.makeText(getActivity(), "Added vehicle failed", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onDownloadSuccess(List<Vehicle> result) {
                                    initVehicleSpinner(result);

                                    // If no plate matches exactly, index 0 stays selected.
                                    int selectIndex = 0;
                                    for (int i = 0; i < result.size(); i++) {
                                        // Matches on plate only, not organisation, so the first
                                        // vehicle with this plate wins.
                                        if (result.get(i).licPlate.equals(registration)) {
                                            selectIndex = i;
                                            break;
                                        }
                                    }
                                    // Shows the spinner in place of the no-vehicle text.
                                    setNoVehicleVisible(false);
                                    mEtVehicleRegistrationSpinner.setSelection(selectIndex);

                                    pd.dismiss();

                                    Toast.makeText(getActivity(), "Successfully added vehicle", Toast.LENGTH_LONG).show();
                                }
                            }, selectedCoupon != null && selectedCoupon.tradeOnly, true);
                        }

                        @Override
                        public void failure(RetrofitError e) {
                        }
                    });
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for initVehicleSpinner, which can run later from an async download.
        mContext = context;
    }

    /**
     * Sorts the list, installs adapters, then preselects a vehicle: the locked previous vehicle
     * for free parking or an extension, otherwise the last vehicle used. An empty list shows the
     * no-vehicle text.
     */
    private void initVehicleSpinner(List<Vehicle> result) {
        if (result == null) {
            return;
        }

        // Sorts in place by Vehicle's natural order, so every index passed to setSelection below
        // refers to the sorted order.
        Collections.sort(result);

        // Falls back to the activity's static instance when the fragment has no context; without
        // either, nothing is shown.
        if (mContext == null) {
            mContext = ParkingPurchaseActivity.getInstance();
            if (mContext == null) {
                return;
            }
        }

        // mContext must be an Activity for this cast.
        VehicleListHelper helper = new VehicleListHelper((Activity) mContext, R.color.text_dark, R.color.text_dark_1, R.color.text_dark);
        ArrayAdapter<Vehicle> adapter = helper.getAdapter(result);
        if (adapter != null) {
            mEtVehicleRegistrationSpinner.setAdapter(adapter);
            // The search dialog gets its own adapter built from the same list.
            mEtVehicleRegistrationSpinner.setDialogAdapter(helper.getAdapter(result));
        } else {
            Toast.makeText(mContext, "Could not retrieve vehicles at this time. Try again.", Toast.LENGTH_SHORT).show();
        }

        // Free parking locks the spinner to the given plate and organisation and hides the add
        // button. The early return skips the item listener, so the job-note row never appears, and
        // skips the empty-list check.
        boolean freeParking = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("free_parking", false);

        if (freeParking) {
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).licPlate.equals(licplate) && result.get(i).organisationId == organisationId) {
                    mEtVehicleRegistrationSpinner.setSelection(i);
                    break;
                }
            }
            mEtVehicleRegistrationSpinner.setEnabled(false);
            rootview.findViewById(R.id.add_vehicle_button).setVisibility(View.GONE);
            return;
        } else {
            // Shows the job-note row only for organisation vehicles whose jobNotesLevel is
            // non-zero; validateForm later reads this visibility.
            mEtVehicleRegistrationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Vehicle vehicle = (Vehicle) mEtVehicleRegistrationSpinner.getSelectedItem();
                    // Show the job note field only for organisation vehicles that use job notes
                    if(vehicle.organisationId != 0 && vehicle.jobNotesLevel != 0){
                        orgLayout.setVisibility(View.VISIBLE);
                        underJobCodeLine.setVisibility(View.VISIBLE);
                    }else if (orgLayout.getVisibility() == View.VISIBLE){
                        orgLayout.setVisibility(View.GONE);
                        underJobCodeLine.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // check license plate against list of retrieved plates
            if (prevReceipt != null) {
                // With a previous receipt the same plate and organisation must be selected; a
                // match needs both fields equal.
                boolean found = false;
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).licPlate.equals(licplate) && result.get(i).organisationId == organisationId) {
                        mEtVehicleRegistrationSpinner.setSelection(i);
                        found = true;
                        break;
                    }
                }
                // Not in the list: add the previous vehicle to it
                if (!found) {
                    // The vehicle is appended after sorting, so it sits at the end of the list,
                    // and both adapters are rebuilt to include it.
                    Vehicle vehicle = new Vehicle(licplate);
                    vehicle.organisationId = organisationId;
                    result.add(vehicle);
                    adapter = helper.getAdapter(result);
                    mEtVehicleRegistrationSpinner.setAdapter(adapter);
                    mEtVehicleRegistrationSpinner.setDialogAdapter(helper.getAdapter(result));
                    adapter.notifyDataSetChanged();
                    //  And check whether the plate is in the list.

                    for (int i = 0; i < result.size(); i++) {
                        if (result.get(i).licPlate.equals(licplate) && result.get(i).organisationId == organisationId) {
                            mEtVehicleRegistrationSpinner.setSelection(i);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ADREventLogger.getInstance().logEvent(new ADREvent("Extension_vehicle_find_failure")
                                .putString("Vehicle", licplate)
                                .putString("Previous_receipt", prevReceipt)
                                .putString("Region", PreferenceManager.getDefaultSharedPreferences(mContext).getString("region_name", null)));
                    }
                }

                // Extensions may not change vehicle, so the spinner is disabled and the add button
                // removed.
                mEtVehicleRegistrationSpinner.setEnabled(false);
                rootview.findViewById(R.id.add_vehicle_button).setVisibility(View.GONE);
            } else if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("previous_licplate", null) != null) {
                String licPlate = PreferenceManager.getDefaultSharedPreferences(mContext).getString("previous_licplate", null);
                int previousOrg = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("previous_orgid", 0);
                for (int i = 0; i < result.size(); i++) {
                    if (result.get(i).licPlate.equals(licPlate) && result.get(i).organisationId == previousOrg) {
                        mEtVehicleRegistrationSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        // Reached only on the non-free-parking path.
        if (result.size() == 0) {
            setNoVehicleVisible(true);
        }
    }

    /**
     * Runs after onCreateView, so bindings and the setDetails values are in place; restores the
     * receipt-email state and wires the buttons.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().setTitle("Vehicle details");

        pDesc.setText(this.purchaseDescription);
        AdrSessionTracker.getInstance().log(
                new UserInterEvent("PurchaseSetup->Description:" + purchaseDescription));
        // The switch is restored before its listener is attached, so restoring does not rewrite
        // the preference or add a second email row.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("sendReceipt", false)) {
            receiptSwitch.setChecked(true);
            showReceiptEmailRow(true);
            mReceiveReceiptEmail = true;
        }
        receiptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning off clears the preference and removes the email row.
                if (!b) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("sendReceipt").commit();
                    showReceiptEmailRow(false);
                    mReceiveReceiptEmail = false;
                }

                // Turning on acts only when the preference is not yet set, which keeps a second
                // email row from being added.
                if (b && !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("sendReceipt", false)) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("sendReceipt", true).commit();
                    showReceiptEmailRow(b);
                    mReceiveReceiptEmail = b;
                }
            }
        });
        btnNext.setOnClickListener(this);
        if (addVehicle != null) {
            addVehicle.setOnClickListener(this);

            // INVISIBLE keeps the button's layout space while stopping coupon purchases from
            // adding vehicles.
            if (selectedCoupon != null && selectedCoupon.tradeOnly) {
                // this is a coupon so prevent adding vehicle
                addVehicle.setVisibility(View.INVISIBLE);
            }
        }

        // initVehicleSpinner hides this button again for a previous receipt when it runs.
        if (prevReceipt != null) {
            addVehicle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the account or guest layout by whether an authentication_token is stored, so some
     * bound views exist in only one layout (hence null checks elsewhere). Then it starts the
     * vehicle setup and decides how to offer location saving.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null) != null) {
            rootview = inflater.inflate(R.layout.fragment_purchase_setup_account, container, false);
        } else {
            rootview = inflater.inflate(R.layout.fragment_purchase_setup, container, false);
        }
        // Binding must come before refreshOrgAndVehicles, which touches the bound views.
        ButterKnife.bind(this, rootview);

        // With a token this starts an async list download; without one it sets the text-field
        // filters.
        refreshOrgAndVehicles();
        boolean askLocationPreference = true;
        boolean hasPermission;
        // The host must be a ParkingPurchaseActivity.
        ParkingPurchaseActivity parkingPurchaseActivity = ((ParkingPurchaseActivity) getActivity());

        // A known bay latitude and longitude mean the location is already saved, so no consent
        // prompt is shown.
        Double lat = parkingPurchaseActivity.getLat();
        if (lat != null && parkingPurchaseActivity.getLng() != null) {
            locationSwitch.setVisibility(View.GONE);
            saveLocationText.setText("Your parking location has been saved");
            disabledLocationLayout.setVisibility(View.GONE);
            askLocationPreference = false;
        }

        // previous receipt and can't move, show nothing
        if (prevReceipt != null && !moved) {
            saveLocationLayout.setVisibility(View.GONE);
            disabledLocationLayout.setVisibility(View.GONE);

            askLocationPreference = false;
        } else {
            setUpSaveLocation();
        }

        // Consent table: consented with permission starts GPS updates; consented without
        // permission unchecks the switch; not yet asked with permission or rationale shows the
        // prompt; otherwise the rows are hidden.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // if we haven't dealt with the lat lng yet
        if (askLocationPreference) {
            // if the user consented at a prev point in time
            boolean userConsented = defaultSharedPreferences.getBoolean(
                    "user_consent_response_save_parking_location",
                    false);
            // if the user was asked for their consent in the past
            boolean userConsentAsked = defaultSharedPreferences.getBoolean(
                    "user_consent_asked_save_parking_location",
                    false);

            hasPermission = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;

            boolean shouldShowRequestPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(getActivity(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION);


            if (userConsented && hasPermission) {
                parkingPurchaseActivity.requestGPSLocationUpdates();
            } else if (userConsented) {
                // but don't have permission, don't ask
                locationSwitch.setChecked(false);
            } else {
                // user didn't consent, see if we can present a choice
                if (!userConsentAsked
                        && (hasPermission || shouldShowRequestPermissionRationale)) {
                    // user hasn't been asked yet
                    promptConsentSaveLocation();
                } else {
                    // otherwise don't offer saving the location
                    hideLocationLayout();
                }
            }
        }

        // The favourite row is shown only for on-demand or coupon purchases.
        if (favoirteLineLayout != null) {
            if (!onDemand && selectedCoupon == null) {
                favoirteLineLayout.setVisibility(View.GONE);
            }
        }

        if (mEtVehicleRegistrationSpinner != null) {
            mEtVehicleRegistrationSpinner.setTitle(getResources().getString(R.string.select_vehicle));
            mEtVehicleRegistrationSpinner.setPositiveButton("OK");
        }

        return rootview;
    }

    /**
     * Null-checks both views so it tolerates a layout where either is unbound.
     */
    public void hideLocationLayout() {
        if (saveLocationLayout != null) {
            saveLocationLayout.setVisibility(View.GONE);
        }
        if (disabledLocationLayout != null) {
            disabledLocationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores that the question was asked along with the answer, so the prompt is not shown again.
     * apply writes in the background.
     */
    private void onUserConsentSaveLocationResponse(boolean consent) {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("user_consent_asked_save_parking_location", true);
        edit.putBoolean("user_consent_response_save_parking_location", consent);
        edit.apply();

        if (!consent) {
            hideLocationLayout();
        } else {
            // user consented, check if we have permission
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // we don't have permission, ask the user for location services
                requestLocationPermission();
            }
        }
    }

    /**
     * Cancelling the dialog without a button records nothing, so "asked" stays false and the
     * prompt can appear on the next visit.
     */
    private void promptConsentSaveLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_request_permission_save_parking_location_title);
        builder.setMessage(R.string.dialog_request_permission_save_parking_location_message);
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            onUserConsentSaveLocationResponse(false);
        });
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            onUserConsentSaveLocationResponse(true);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With a token, the vehicle list loads on the io scheduler and is delivered on the main
     * thread. Errors are logged and turned into completion by onErrorComplete, so subscribe needs
     * no error handler. Without a token, the registration field gets the same plate filters as
     * addVehicle.
     */
    private void refreshOrgAndVehicles() {
        String auth_token = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString("authentication_token", null);

        if (auth_token != null) {
            // Download vehicles
            final Disposable disposable = VehicleHelper.refreshVehicleListRx(getActivity(), selectedCoupon != null ? selectedCoupon.tradeOnly : false, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(result -> initVehicleSpinner(result))
                    .doOnError(throwable -> AdrSessionTracker.getInstance().log(new ThrowableEvent(throwable)))
                    .onErrorComplete()
                    .subscribe();
            // Kept so onDestroy can dispose it and stop a late result from touching the view.
            disposables.add(disposable);
        } else {
            int plate_length = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("country_plate_length", 6);
            if (plate_length == 0) {
                plate_length = 6;
            }

            mEtVehicleRegistration.setFilters(new InputFilter[]{new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(plate_length), new InputFilter() {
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
            }});
        }
    }

    /**
     * Only starts the system dialog; the result goes to the activity's permission handler.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    /**
     * Next validates, gathers every field and sends it to the listener; the add button opens the
     * add-vehicle dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_vehicle_button:
                addVehicle();
                break;
            case R.id.btn_next:
                // Ignores repeated taps so the purchase step is not triggered twice.
                if(AppHelper.isMultipleClick())return;
                if (validateForm()) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    String vehicle = null;
                    int organisationId = 0;
                    if (sharedPreferences.getString("authentication_token", null) != null) {
                        // validateForm has ensured a valid selection; its plate and organisation
                        // are saved so initVehicleSpinner can preselect them next time.
                        vehicle = ((Vehicle) mEtVehicleRegistrationSpinner.getSelectedItem()).licPlate;
                        organisationId = ((Vehicle) mEtVehicleRegistrationSpinner.getSelectedItem()).organisationId;
                        sharedPreferences.edit().putString("previous_licplate",vehicle).putInt("previous_orgid",organisationId).commit();
                    } else {
                        // Guests have no organisation, so organisationId stays 0.
                        vehicle = mEtVehicleRegistration.getText().toString();
                    }

                    String email = null;

                    // The email stays null unless the receipt switch is on and the row exists.
                    if (mReceiveReceiptEmail) {
                        if(emailEditText != null) {
                            email = emailEditText.getText().toString();
                        }
                    }

                    // Saving the location needs both the stored consent and the switch checked.
                    if (sharedPreferences.getBoolean(
                            "user_consent_response_save_parking_location", false)
                            && (locationSwitch.isChecked())) {
                        saveLocationEnabled = true;
                    } else {
                        saveLocationEnabled = false;
                    }

                    ParkingPurchaseActivity activity = (ParkingPurchaseActivity) getActivity();
                    // True when the activity already holds a bay latitude and longitude.
                    useBayLocation = activity.getLat() != null && activity.getLng() != null;

                    String note = "";
                    // A job note is sent only for organisation vehicles; otherwise an empty string
                    // is sent.
                    if(organisationId != 0){
                        note = orgJobCode.getText().toString();
                    }

                    boolean favorite = false;
                    if (favoriteSwitch != null) {
                        favorite = favoriteSwitch.isChecked();
                    }
                    AdrSessionTracker.getInstance().log(
                            new UserInterEvent("PurchaseSetup->Next plate=" + vehicle
                                    + ", email=" + email + ", orgId=" + organisationId));
                    // done with lat lng
                    if (mCallbacksListener != null) {
                        // GPS provider tracking stops before handing off, since this step is
                        // finished.
                        if (mLocationManager != null) {
                            mLocationManager.removeUpdates(mLocationListener);
                        }
                        // Without a registered listener, Next validates but does nothing further.
                        mCallbacksListener.onParkingSetupComplete(vehicle, email, organisationId, saveLocationEnabled, useBayLocation,note ,favorite);

                    }
                }
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Keeps the soft keyboard hidden when the fragment becomes visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Caps nicknames at 20 characters and rejects any inserted chunk containing something other
     * than letters, digits, spaces or apostrophes; "O'Neil 2" passes, "car#1" is dropped.
     */
    private void setNicknameEditTextFilter(final EditText nicknameEditText) {
        nicknameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isLetterOrDigit(c) && c != ' ' && c != '\'') {
                        return "";
                    }
                }
                return null;
            }
        }});
    }

    /**
     * Shows either the no-vehicle text or the spinner, never both.
     */
    private void setNoVehicleVisible(boolean isNoVehicle) {
        if (isNoVehicle) {
            tvNoVehicle.setVisibility(View.VISIBLE);
            mEtVehicleRegistrationSpinner.setVisibility(View.GONE);
        } else {
            tvNoVehicle.setVisibility(View.GONE);
            mEtVehicleRegistrationSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns location saving on by default, links the switch to permission and GPS updates, and
     * tracks whether the GPS provider is enabled.
     */
    private void setUpSaveLocation() {
        mLocationManager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Checked and started before the listener is attached, so this setChecked does not call
        // the listener.
        locationSwitch.setChecked(true);
        ((ParkingPurchaseActivity) getActivity()).requestGPSLocationUpdates();
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                final ParkingPurchaseActivity activity = (ParkingPurchaseActivity) getActivity();

                // Switching on asks for permission if it was denied, otherwise starts updates;
                // switching off stops them.
                if (b) {
                    if (ContextCompat
                            .checkSelfPermission(getContext(),
                                    android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_DENIED) {
                        requestLocationPermission();
                    } else {
                        activity.requestGPSLocationUpdates();

                    }
                } else {
                    activity.stopGPSLocationUpdates();
                }
            }
        });

        // setChecked(false) here comes after the listener, so it also calls
        // stopGPSLocationUpdates.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationSwitch.setChecked(false);
            locationSwitch.setEnabled(false);
            locationText.setText(getEnableLocationLink());
            locationText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            disabledLocationLayout.setVisibility(View.GONE);
        }

        // The provider listener is registered only with permission, on the main looper, so its
        // callbacks may touch views.
        if(ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
        }
    }

    /**
     * Displays or hides the email address text field if the receipt email option is toggled on or off
     * @param showReceiptEmail true if the email address text field should be displayed, false otherwise
     */

    private void showReceiptEmailRow(boolean showReceiptEmail) {

        // Needs getView, so it only works after onCreateView has returned.
        LinearLayout receiptEmailContainer = getView().findViewById(R.id.receipt_email_container);

        if (showReceiptEmail) {
            View view = View.inflate(getActivity(), R.layout.form_row_receipt_email, null);

            emailEditText = view.findViewById(R.id.receipt_email_text);

            // Rejects any inserted chunk containing a space character, with a warning; accepted
            // input resets the red colour set by validateForm.
            emailEditText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (Character.isSpaceChar(source.charAt(i))) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.email_warning), Toast.LENGTH_SHORT).show();
                            return "";
                        }
                    }

                    emailEditText
                            .setTextColor(getResources().getColor(R.color.black));

                    return null;
                }
            }});

            // Prefills the receipt email from UserUtils.
            emailEditText.setText(UserUtils.recieptOrUserEmail(getActivity()));

            resetEmailButton = view.findViewById(R.id.btn_reset_email);
            resetEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset restores the stored emailAddress preference.
                    emailEditText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("emailAddress", null));
                }
            });
            receiptEmailContainer.addView(view);
        } else {
            // Expects the email row added above to be the container's second child, at index 1.
            receiptEmailContainer.removeViewAt(1);
        }
    }

    /**
     * Checks the registration or spinner choice, the receipt email if requested, and a required
     * job note; it shows a toast on the first failure.
     */
    private boolean validateForm() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null) == null) {
            // The length check rejects an empty registration.
            if (mEtVehicleRegistration.getText().equals("") || mEtVehicleRegistration.getText().length() < 1) {
                Toast.makeText(getActivity(), "Please enter a vehicle registration", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            // Fails with no adapter, no selection (-1), or a position equal to the item count.
            if (mEtVehicleRegistrationSpinner.getAdapter() == null ||
                    mEtVehicleRegistrationSpinner.getSelectedItemPosition() == -1 ||
                    mEtVehicleRegistrationSpinner.getSelectedItemPosition() ==
                            mEtVehicleRegistrationSpinner.getAdapter().getCount()) {
                // there is an issue, so just toast if there is no vehicle
                Toast.makeText(getActivity(), "Please select a vehicle registration", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (mReceiveReceiptEmail) {
            try {
                // Looks the field up again from the current view. If anything throws, the error is
                // logged and the email check is skipped rather than failed.
                emailEditText = getView().findViewById(R.id.receipt_email_text);
                String email = emailEditText.getText().toString();

                if (email.equals("")) {
                    Toast.makeText(getActivity(), "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    if (!FormHelper.isValidEmail(email)) {
                        emailEditText.setTextColor(getResources().getColor(R.color.iconic_red));
                        Toast.makeText(getActivity(), "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AdrSessionTracker.getInstance().log(new ThrowableEvent(e));
            }
        }
        if(orgLayout!= null && orgLayout.getVisibility() == View.VISIBLE){
            Vehicle vehicle = (Vehicle)mEtVehicleRegistrationSpinner.getSelectedItem();
            // Level 2 makes the job note required; other non-zero levels show the field but allow
            // it empty.
            if(vehicle.jobNotesLevel == 2 && orgJobCode.getText().toString().equals("")){
                Toast.makeText(getActivity(), "Please enter a job note", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Stops GPS provider tracking and cancels any pending vehicle download.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        disposables.dispose();
    }

    /**
     * Receives the collected setup values when Next passes validation.
     */
    public interface Callbacks {
        void onParkingSetupComplete(String vehicle, String email, int organisationId, boolean saveLocation, boolean useBayLocation, String jobCode, boolean favorite);
    }

    /**
     * Must be called before the view is created; purchaseType is accepted but not stored.
     */
    public void setDetails(CouponType selectedCoupon, double couponCost, String purchaseDescription,
                    ResultFragment.PurchaseType purchaseType, String prevReceipt, String licplate,
                    int organisationId, boolean moved, boolean onDemand) {
        this.selectedCoupon = selectedCoupon;
        this.couponCost = couponCost;
        this.purchaseDescription = purchaseDescription;
        this.prevReceipt = prevReceipt;
        this.organisationId = organisationId;
        this.licplate = licplate;
        this.moved = moved;
        this.onDemand = onDemand;


    }

    /**
     * Without a listener, Next does nothing after validation.
     */
    public void setCallbacksListener(Callbacks callbacks) {
        mCallbacksListener = callbacks;
    }



}
