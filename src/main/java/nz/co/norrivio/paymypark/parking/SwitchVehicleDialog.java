/*
 * Lets the user move a running parking session or coupon to another registered plate. For personal
 * coupons, it can also register a new plate on the spot. The caller must pass the coupon, its
 * optional type and a Handler through setCouponDetails before the dialog is created; they live
 * only in fields, so without them an error dialog is returned instead. getVehicles builds the
 * choice list for initVehicleSpinner. Switch sends the selected plate and the coupon receipt
 * through setCouponVehicle; success posts the plate to the Handler once the user confirms, and
 * failure offers a Retry that repeats the request.
 */
package nz.co.norrivio.paymypark.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.WsCouponParkingInterface;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.models.CouponType;
import nz.co.norrivio.paymypark.models.Vehicle;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.VehicleHelper;
import nz.co.norrivio.paymypark.vehicles.VehicleListHelper;
import nz.co.norrivio.paymypark.widgets.searchablespinner.SearchableSpinner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SwitchVehicleDialog extends DialogFragment {

    private Coupon coupon;
    private CouponType couponType;
    private Handler handler;
    /**
     * Switching window in minutes; when above zero it is quoted in the dialog message, otherwise
     * the standard enabled message is shown. The value only affects that text.
     */
    private int changePlateMinutes;

    /**
     * Filled by the generated binding, which looks it up as an optional view.
     */
    @BindView(R.id.switch_vehicle_dialog_spinner)
    public SearchableSpinner mSpinner;
    @BindView(R.id.add_vehicle_button)
    public ImageView addVehicleButton;
    /**
     * Shared by the add-vehicle and switch flows; each assigns a new progress dialog before its
     * request and dismisses it in the request callbacks.
     */
    private ProgressDialog pd;
    private View rootview;



    /**
     * An organisationId of zero marks a personal coupon; any other value is treated as an
     * organisation coupon.
     */
    private String getDisabledString() {
        if (coupon.organisationId == 0) {
            return "You don't have any more personal plates to switch to.";
        }
        return "You don't have any more organisation plates to switch to.";
    }

    /**
     * A set coupon type means the session is a coupon, otherwise it is worded as parking, for
     * example "Failed to switch vehicle for this parking: ...".
     */
    private String getTypeString() {
        return couponType!=null ? "coupon" : "parking";
    }

    /**
     * Personal coupons draw from the general list, restricted to trade vehicles when the coupon
     * type is tradeOnly; organisation coupons draw from organisation vehicles. Example: a coupon
     * for org 5 on plate ABC123 with vehicles ABC123 (org 5), XYZ9 (org 7) and DEF4 (org 5) leaves
     * only DEF4.
     */
    private List<Vehicle> getVehicles() {
        List<Vehicle> vehicles;
        if(coupon.organisationId == 0) {
            vehicles = VehicleHelper.getVehicleList(getActivity(), couponType!=null ? couponType.tradeOnly : false, false);
        } else {
            vehicles = VehicleHelper.getOnlyOrgVehicles(getActivity());
        }
        // Matches are collected first and removed after the loop, because removing inside the
        // indexed loop would shift later items and skip some.
        List<Vehicle> dup = new ArrayList<Vehicle>();
        for (int i = 0; i < vehicles.size(); i++) {
            if (coupon.organisationId > 0 && vehicles.get(i).organisationId != coupon.organisationId) {
                dup.add(vehicles.get(i));
            }
            // Dropping the coupon's current plate means it is never offered as a switch target.
            if (vehicles.get(i).licPlate.equals(coupon.licPlate)) {
                dup.add(vehicles.get(i));
            }
        }

        for (Vehicle dummy : dup) {
            vehicles.remove(dummy);
        }

        return vehicles;
    }

    private void initVehicleSpinner(List<Vehicle> vehicles) {
        // Sorts the caller's list in place, so index positions in that list match the spinner
        // order; addVehicle relies on this when selecting the new plate.
        Collections.sort(vehicles);

        VehicleListHelper vehicleListHelper = new VehicleListHelper(getActivity(), R.color.text_dark, R.color.text_dark_1,R.color.text_dark);

        ArrayAdapter<Vehicle> adapter = vehicleListHelper.getAdapter(vehicles);

        if(adapter != null) {
            mSpinner.setAdapter(adapter);
            // The spinner gets two separate adapters built from the same list, one for its own
            // display and one for its search dialog.
            mSpinner.setDialogAdapter(vehicleListHelper.getAdapter(vehicles));

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                           long id) {
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    //nothing
                }
            });
        }
        else {
            // A null adapter leaves the spinner without items and only shows a toast; the dialog
            // is still built.
            Toast.makeText(getContext(), "Could not retrieve vehicles at this time. Try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        rootview = getActivity().getLayoutInflater().inflate(R.layout.switch_vehicle_dialog, null);
        ButterKnife.bind(this,rootview);

        // coupon is set only by setCouponDetails and is not saved in instance state, so a fragment
        // rebuilt by the system reaches this branch and gets an error dialog that can only be
        // closed with Ok.
        if(coupon == null) {
            AlertDialog failDialog = new AlertDialog.Builder(getActivity())
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle("Create dialog failed")
                    .setMessage("The app instance has been collected by the os")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismiss();
                        }
                    }).create();
            failDialog.setCancelable(false);
            failDialog.setCanceledOnTouchOutside(false);
            return failDialog;
        }

        List<Vehicle> vehicles = getVehicles();
        initVehicleSpinner(vehicles);

        // Adding a vehicle is offered only for personal coupons; for organisation coupons the
        // button is hidden.
        if(coupon.organisationId == 0) {
            addVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addVehicle();
                }
            });
        }else {
            addVehicleButton.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.switch_vehicle_dialog_title);
        // With no candidate plates the spinner view and Switch are left out, and only the
        // getDisabledString message and Ok are shown.
        if (vehicles.size() > 0) {
            // Example: changePlateMinutes of 15 gives "The vehicle can only be switched within 15
            // minutes from the start of your parking."
            if (changePlateMinutes > 0) {
                builder.setMessage("The vehicle can only be switched within " + changePlateMinutes + " minutes from the start of your parking.");
            } else {
                builder.setMessage(R.string.switch_vehicle_message_enabled);
            }
            builder.setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switchCoupon(getActivity());
                }
            });

            builder.setView(rootview);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        } else {
            builder.setMessage(getDisabledString());
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        }
        return builder.create();
    }

    public void setChangePlateMinutes(int changePlateMinutes) {
        this.changePlateMinutes = changePlateMinutes;
    }

    /**
     * Must be called before the dialog is created. coupon supplies organisationId, licPlate and
     * receipt; couponType decides the tradeOnly filter and the wording; handler receives the
     * switched plate.
     */
    public void setCouponDetails(Coupon coupon, CouponType couponType, Handler handler) {
        this.coupon = coupon;
        this.couponType = couponType;
        this.handler = handler;
    }

    private void addVehicle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("New vehicle");

        final EditText licPlateInput = new EditText(getActivity());
        licPlateInput.requestFocus();
        licPlateInput.setTextColor(getActivity().getResources().getColor(R.color.background_dark));
        licPlateInput.setHintTextColor(getActivity().getResources().getColor(R.color.text_dark_1));

        licPlateInput.setHint("Registration");
        licPlateInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // The maximum plate length comes from the "country_plate_length" preference, defaulting to
        // 6, and a stored 0 also falls back to 6.
        int plateLength = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getInt("country_plate_length", 6);

        if (0 == plateLength) {
            plateLength = 6;
        }

        // Filters run in array order: upper-casing, then the length cap, then the
        // letters-and-digits check.
        licPlateInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(plateLength),
                new InputFilter() { //Rejects input containing non-alphanumeric characters
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // If any character in the inserted chunk is not a letter or digit, the
                        // whole chunk is dropped, so pasting "AB-12" inserts nothing; returning
                        // null accepts the input unchanged.
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetterOrDigit(source.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                }});
        builder.setView(licPlateInput);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String value = licPlateInput.getText().toString();
                // Only an empty entry is refused; any non-empty value within the filters is sent.
                if (value.equals("") == false) {
                    pd = ProgressDialog.show(getActivity(), null, "Saving vehicle");
                    WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(getActivity());
                    CommsWrapper commsWrapper = new CommsWrapper();
                    commsWrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                            getString("authentication_token", null);
                    Vehicle reqdVehicle = new Vehicle(value);
                    commsWrapper.reqdVehicle = reqdVehicle;
                    // The new plate is sent with the stored authentication token; on success the
                    // local vehicle list is refreshed before the spinner is rebuilt.
                    cpInterface.addVehicle(commsWrapper, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            VehicleHelper.refreshVehicleList(getActivity(), new VehicleHelper.DownloadCallback() {
                                @Override
                                public void onDownloadSuccess(List<Vehicle> vehicleList) {
                                    // The refreshed list is passed through getVehicles, so the
                                    // same filtering as the initial list applies.
                                    List<Vehicle> vehicles = getVehicles();
                                    initVehicleSpinner(vehicles);
                                    // Selects the newly added plate; the last match wins, and if
                                    // the plate was filtered out, the first item stays selected.
                                    int position = 0;
                                    for (int i = 0; i < vehicles.size(); i++) {
                                        if (vehicles.get(i).licPlate.equals(value)) {
                                            position = i;
                                        }
                                    }
                                    mSpinner.setSelection(position);
                                    pd.dismiss();
                                    Toast.makeText(getActivity(), "Successfully added vehicle", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onDownloadFail(String errorMessage) {
                                    // On a failed reload the progress dialog is closed without
                                    // any message to the user.
                                    pd.dismiss();
                                }
                            }, false, false);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            pd.dismiss();
                            Toast.makeText(getActivity(), "Failed to add vehicle. Try again.", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), "Cannot save blank vehicle registration", Toast.LENGTH_SHORT).show();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Retry calls switchCoupon again with the same context, which reads the spinner selection
     * afresh.
     */
    private void showChangePlateErrorDialog(final Context context, String error) {
        new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("Vehicle switch failed")
                .setMessage("Failed to switch vehicle for this " + getTypeString() + ": " + error)
                .setPositiveButton("Retry", (dialog, which) -> {
                    switchCoupon(context);
                })
                .setNegativeButton("Cancel", null).create().show();
    }

    private void switchCoupon(final Context context) {
        pd = new ProgressDialog(context);
        pd = ProgressDialog.show(context, null, "Switching vehicle", true);
        WsCouponParkingInterface cpInterface = CommunicationsInterface.getCPInterface(context);
        final CommsWrapper comms = new CommsWrapper();
        comms.authenticationToken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null);
        // The region id is sent as a string; a missing "region_id" preference gives "0".
        comms.regionId = "" + PreferenceManager.getDefaultSharedPreferences(context).getInt("region_id", 0);
        final String licPlate;
        // The target plate is whatever the spinner shows as selected when the request starts, and
        // the receipt tells the server which coupon to change.
        final Vehicle selectedVehicle = (Vehicle) mSpinner.getSelectedItem();
        licPlate = selectedVehicle.licPlate;
        comms.licplate = licPlate;
        comms.receipt = coupon.receipt;

        cpInterface.setCouponVehicle(comms, new Callback<Coupon>() {
            @Override
            public void success(Coupon newCoupon, Response response) {
                pd.dismiss();
                // Success is judged by the status in the returned coupon, compared with the
                // ordinal of RESULT_SUCCESS; any other value goes to the error dialog with the
                // server message.
                if (newCoupon.status.GenStatus == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_tick)
                            .setTitle("Vehicle switch succeeded")
                            .setMessage("Successfully switched the vehicle for this " + getTypeString() + " to " + licPlate)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The new plate is posted to the caller's Handler only after
                                    // the user taps OK, not when the response arrives.
                                    Message createDialogMessage = Message.obtain();
                                    createDialogMessage.obj = licPlate;
                                    createDialogMessage.setTarget(handler);
                                    createDialogMessage.sendToTarget();
                                }
                            }).create().show();
                } else {
                    // An empty server message yields text ending in "for this coupon: " with
                    // nothing after the colon.
                    showChangePlateErrorDialog(context, !TextUtils.isEmpty(newCoupon.message) ? newCoupon.message : "");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                pd.dismiss();
                showChangePlateErrorDialog(context, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "");
            }
        });
    }

}
