/*
 * Builds the settings screen from several preference XML resources. It shows the account
 * preferences when an authentication token is stored and the casual preferences otherwise, then
 * appends the notification, data refresh, optional debug, region and consent sections and the
 * Smart Lock switch. sendToApi holds name and email edits in fields, and they only reach the
 * server when saveChangesToApi asks for the current password and calls editUser. Region switching,
 * password changes, data refresh and Smart Lock confirmation each run behind the one shared pd
 * progress dialog and report through alert dialogs or toasts. The card summary row is refreshed
 * both by loadUserDetails and by counts pushed from SavedCardFragment, whose subscriptions stay in
 * disposables until onDestroy.
 */
package nz.co.norrivio.paymypark.registration;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.transition.TransitionManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CommsWrapper;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.communications.PasswordEncryptOr;
import nz.co.norrivio.paymypark.communications.User;
import nz.co.norrivio.paymypark.communications.payments.PaymentProviderFactory;
import nz.co.norrivio.paymypark.models.CardReference;
import nz.co.norrivio.paymypark.models.CouponUser;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.AppHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.CreditCardHelper;
import nz.co.norrivio.paymypark.utils.RegionSelectionHelper;
import nz.co.norrivio.paymypark.utils.RegionUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Must be hosted by a SettingsActivity, because sendToApi and the Smart Lock callbacks cast
 * getActivity() to it; any other host throws ClassCastException when those paths run.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Working copies of the user's name and email. loadUserDetails fills them first and sendToApi
     * edits overwrite them; saveChangesToApi sends these fields, not the stored preferences.
     */
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Set to true only when sendToApi accepts an email edit; while false, saveChangesToApi sends
     * an empty email address instead of the email field.
     */
    private boolean emailChanged;
    /**
     * Cards of the current payment provider from the last loadUserDetails response, or null before
     * any response has arrived.
     */
    private List<CardReference> creditCards;
    /**
     * Assigned only by a successful loadRegionList response; getRegion iterates it, so region
     * lookups depend on that response having arrived.
     */
    private List<Region> regionList;

    /**
     * Holds the card count subscriptions made in gotoSaveCard; it is disposed in onDestroy so
     * SavedCardFragment emissions stop updating this fragment's preferences.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Shared by every async flow in this class. Each ProgressDialog.show replaces the reference,
     * and each callback dismisses whichever dialog the field holds when it runs.
     */
    private ProgressDialog pd;

    /**
     * Listener for region_name, attached through bindPreferenceSummaryToValue. It always mirrors
     * the value into the summary, and it runs the region switch only when the new value differs
     * from the stored one.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            preference.setSummary(stringValue);

            // Read before the framework persists the new value, so this is still the previous
            // region. On the first call from bindPreferenceSummaryToValue with a stored value,
            // both strings match and the switch is skipped.
            String prefValue = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).getString(preference.getKey(), null);

            if (preference.getKey().equals("region_name") && !stringValue.equals(prefValue)) {
                // This progress dialog is handed to RegionUtils.saveRegionToSharedPreferences
                // below; this listener does not dismiss it itself.
                pd = ProgressDialog.show(getActivity(), null, "Switching region");

                SharedPreferences prefs
                        = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()
                );
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(preference.getKey(), stringValue);
                // commit writes synchronously, so the new region name is already stored when the
                // region data is saved in the following steps.
                edit.commit();

                // Wipe and re-do region settings
                Region region = getRegion(value.toString());

                // Passes the Region that getRegion found by name in regionList; getRegion returns
                // null when no entry has that exact name.
                RegionUtils.saveRegionToSharedPreferences(getActivity(), region,
                        false, false, pd);

                // Reset the region selection state
                try {
                    // Clears the helper's cached selection after the switch. Any exception from
                    // getting or clearing the helper is printed and ignored, so the preference
                    // change still goes through.
                    RegionSelectionHelper.getInstance((getActivity().getApplication()))
                            .clearRegionSelectoinHelperState();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            //reset the user details
            PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit()
                    .remove("first_name")
                    .remove("last_name")
                    .remove("email").commit();

            // The user-detail keys removed just above are cleared on every change, whether or not
            // the region switched. Returning true lets the framework persist the new value.
            return true;
        }
    };

    /**
     * Linear, case-sensitive search that returns the first region whose regionName equals name, or
     * null when none matches; regionList must already be loaded.
     */
    private Region getRegion(String name) {
        for (Region r : regionList) {
            if (r.regionName.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Attached to first_name, last_name and email only after loadUserDetails succeeds. Edits are
     * kept in fields rather than sent, and the host activity is told through setChanged so that
     * saveChangesToApi can push them later.
     */
    private Preference.OnPreferenceChangeListener sendToApi = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            //set the local value
            switch (preference.getKey()) {
                case "first_name": firstName = (String) value; break;
                case "last_name": lastName = (String) value; break;
                case "email": {
                    String emailText = (String) value;
                    // Any value containing a space, even a trailing one, is rejected. Returning
                    // false makes the framework discard the edit, leaving email and emailChanged
                    // as they were.
                    if (emailText.contains(" ")) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.email_warning), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    email = emailText;
                    emailChanged = true;
                    break;
                }
            }

            //set the immediate values (they are stored in preferences but we might not save them just yet
            findPreference("first_name").setSummary(firstName);
            // All three summaries are refreshed from the fields, so entries that were not edited
            // keep showing the values loaded from the server.
            findPreference("last_name").setSummary(lastName);
            findPreference("email").setSummary(email);

            PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit()
                    .remove("first_name")
                    .remove("last_name")
                    .remove("email").commit();

            ((SettingsActivity)getActivity()).setChanged();

            // Returning true lets the preference keep the accepted edit.
            return true;

        }
    };

    /**
     * Switch listener for smart_lock_toggle. When signed in, it opens a password dialog and
     * returns false instead of flipping the switch, and the outcome goes to
     * SettingsActivity.saveCredential or deleteCredential. When signed out, the change is accepted
     * as it is.
     */
    private Preference.OnPreferenceChangeListener smartLockOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Boolean isActive = (Boolean) value;
            PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit().putBoolean("smart_lock_toggle", isActive);

        /* Show an authentication dialog when smartLock is enabling/disabling */
        /* Ask users current password */
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("authentication_token", null) != null) {
                // isActive is the switch's requested new state: true asks to enable Smart Lock and
                // save credentials, false asks to disable it and delete them.
                if (isActive) {
                    showConfirmDialog("Enable Smart Lock", "Your PayMyPark password can be saved to your Google account. Type your PayMyPark password below to enable Google Smart Lock.", "Enable", new OnAuthenticateCallback() {
                        @Override
                        public void onFailed() {
                            showErrorDialog("Enable Smart Lock failed", "Authentication failed.");
                        }

                        @Override
                        public void onRequestFailed() {
                            showErrorDialog("Enable Smart Lock failed", "Authentication failed. Please try it again.");
                        }

                        // emailAddress comes from the stored emailAddress preference, and password
                        // has already passed through PasswordEncryptOr in showConfirmDialog; it is
                        // not the typed text.
                        @Override
                        public void onSuccess(String emailAddress, String password) {
                            ((SettingsActivity)getActivity()).saveCredential(emailAddress, password);
                        }
                    });
                } else {
                    showConfirmDialog("Disable Smart Lock", "Are you sure you want to disable Smart Lock? The PayMyPark password saved to your Google account will be deleted.", "Disable", new OnAuthenticateCallback() {
                        @Override
                        public void onFailed() {
                            showErrorDialog("Disable Smart Lock failed", "Authentication failed.");
                        }

                        @Override
                        public void onRequestFailed() {
                            showErrorDialog("Disable Smart Lock failed", "Authentication failed. Please try it again.");
                        }

                        @Override
                        public void onSuccess(String emailAddress, String password) {
                            ((SettingsActivity)getActivity()).deleteCredential(emailAddress, password);
                        }
                    });
                }
            } else {
                return true;
            }
            // Returning false keeps the switch in its old state while the dialog runs;
            // setSmartLockPreference can set it afterwards.
            return false;
        }
    };

    /**
     * Request code passed to ActivityCompat.requestPermissions on the activity, so the result
     * arrives at the host activity with this code, not at this fragment.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Does nothing when fine location is already granted. Otherwise it either asks the system
     * directly or shows a snackbar that leads to the app's settings page.
     */
    private void doLocationPermissionCheck() {
        // ask for location permissions
        if (ContextCompat.checkSelfPermission(SettingsFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true only after an earlier denial without "don't ask again".
            // It is false both before any request and after a permanent denial, and both of those
            // cases take the snackbar branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(SettingsFragment.this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(SettingsFragment.this.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
            } else {
                //Show permission explanation dialog...
                Snackbar.make(getView(), "This Feature Requires Location Permission to Function", Snackbar.LENGTH_LONG)
                        .setAction("Enable", view -> {
                            // open the app's system settings page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI built from this app's package name makes
                            // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own settings
                            // page.
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    /**
     * Records that the consent question was asked, whatever the new switch value, and then checks
     * location permission; the check also runs when consent is switched off. Returning true keeps
     * the switch change.
     */
    public boolean onAutoswitchRegionsConsentChanged(Preference preference, Object value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("user_consent_asked_autoswitch_regions", true);
        // apply writes to disk asynchronously, unlike the commit calls elsewhere in this class;
        // reads from the same SharedPreferences see the flag at once.
        editor.apply();
        doLocationPermissionCheck();
        return true;
    }

    /**
     * Same steps as the autoswitch handler, but it records the saved parking location consent
     * flag.
     */
    public boolean onSaveParkingLocationConsentChanged(Preference preference, Object value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("user_consent_asked_save_parking_location", true);
        editor.apply();
        doLocationPermissionCheck();
        return true;
    }

    /**
     * Same steps again, but it records the find-car current location consent flag.
     */
    public boolean onCurrentLocationConsentChanged(Preference preference, Object value) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("user_consent_asked_current_location_find_car", true);
        editor.apply();
        doLocationPermissionCheck();
        return true;
    }

    /**
     * Bind the preference's summary to its value
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()
                ).getString(preference.getKey(), ""));
    }

    /**
     * Adds preference resources in a fixed order. Each findPreference here must come after the
     * resource that defines its key, or it returns null and the chained call throws.
     */
    private void loadScreen() {
        String authToken = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.
                getActivity()).getString("authentication_token", null);

        // The stored token decides which section appears. loadUserDetails and the password and
        // card click handlers are set up only in this branch.
        if (authToken != null) {
            addPreferencesFromResource(R.xml.account_preferences);

            // Opens a dialog with three fields: the current password, the new password and its
            // confirmation.
            findPreference("change_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                    alertDialog.setTitle("Change password");
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
                    alertDialog.setView(dialogView);
                    final EditText currentPasswordField = (EditText) dialogView.findViewById(R.id.editText);
                    final EditText newPasswordField = (EditText) dialogView.findViewById(R.id.editText2);
                    final EditText confirmPasswordField = (EditText) dialogView.findViewById(R.id.editText3);

                    alertDialog.setPositiveButton("Change password", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before validation, so each failing
                            // check below has to dismiss it before showing its alert.
                            pd = ProgressDialog.show(SettingsFragment.this.getActivity(), null, "Changing password");

                            // Exact string comparison, so "abc" and "abc " count as a mismatch.
                            if (newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {

                                // Check if password meets policy.
                                if (AppHelper.meetsPasswordPolicy(newPasswordField.getText().toString())) {
                                    CommsWrapper wrapper = new CommsWrapper();
                                    User u = new User();
                                    // The new password goes in user.password and the current one
                                    // in wrapper.password, both through PasswordEncryptOr, along
                                    // with the stored token.
                                    u.password = PasswordEncryptOr.getEncryptedPassword(newPasswordField.getText().toString());
                                    wrapper.user = u;
                                    wrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.
                                            getActivity()).getString("authentication_token", null);
                                    wrapper.password = PasswordEncryptOr.getEncryptedPassword(currentPasswordField.getText().toString());
                                    CommunicationsInterface.getCPInterface(getActivity()).editUser(wrapper, new Callback<Object>() {
                                        @Override
                                        public void failure(RetrofitError error) {
                                            pd.dismiss();
                                            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());

                                            alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                            alertdialogbuilder.setTitle("Change password failed");
                                            alertdialogbuilder.setMessage("Failed to change password: " + error.getMessage());
                                            alertdialogbuilder.setPositiveButton("Ok", null);

                                            AlertDialog alert1 = alertdialogbuilder.create();
                                            alert1.show();
                                        }

                                        @Override
                                        public void success(Object o, Response response) {
                                            pd.dismiss();
                                            // Gson turns the untyped response into nested
                                            // LinkedTreeMaps and JSON numbers into Double, hence
                                            // the casts; a GenStatus of 2 arrives as 2.0 and
                                            // intValue gives 2.
                                            LinkedTreeMap resultData = (LinkedTreeMap) o;
                                            int resultCode = ((Double) ((LinkedTreeMap) resultData.get("status")).get("GenStatus")).intValue();
                                            // Status codes are matched against enum ordinals, so
                                            // the order of Constants.GenStatus must match the
                                            // server's numbering. For example, if RESULT_SUCCESS
                                            // were the third constant, only a GenStatus of 2 would
                                            // count as success.
                                            if (resultCode == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                                                Toast.makeText(SettingsFragment.this.getActivity(), "Successfully changed password", Toast.LENGTH_SHORT).show();
                                            } else {
                                                AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());

                                                alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                                alertdialogbuilder.setTitle("Change password failed");
                                                alertdialogbuilder.setMessage("Failed to change password");
                                                alertdialogbuilder.setPositiveButton("Ok", null);
                                                AlertDialog alert1 = alertdialogbuilder.create();
                                                alert1.show();
                                            }
                                        }
                                    });
                                } else {
                                    // On a policy failure, the progress dialog is closed and the
                                    // policy text from resources is appended to the message.
                                    pd.dismiss();
                                    AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());

                                    alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                    alertdialogbuilder.setTitle("Password change failed");
                                    alertdialogbuilder.setMessage("New password does not meet password requirements. " + getResources().getString(R.string.password_policy));
                                    alertdialogbuilder.setPositiveButton("Ok", null);
                                    AlertDialog alert1 = alertdialogbuilder.create();
                                    alert1.show();
                                }
                            } else {
                                pd.dismiss();
                                AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());

                                alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                alertdialogbuilder.setTitle("Password mismatch");
                                alertdialogbuilder.setMessage("New password and confirmation do not match");
                                alertdialogbuilder.setPositiveButton("Ok", null);
                                AlertDialog alert1 = alertdialogbuilder.create();
                                alert1.show();
                            }

                        }
                    });
                    alertDialog.setNegativeButton("Cancel", null);
                    AlertDialog alert1 = alertDialog.create();
                    alert1.show();
                    return true;
                }
            });

            findPreference("redacted_card_number").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Animates layout changes in the fragment's root view as the screen moves to
                    // the saved card list.
                    TransitionManager.beginDelayedTransition((ViewGroup) getView());

                    gotoSaveCard();
                    return true;
                }
            });

            // Fetches names, email and cards. The name and email preferences get their change
            // listener only when that call succeeds.
            loadUserDetails();

        } else {
            addPreferencesFromResource(R.xml.casual_preferences);
        }

        // One click listener serves both notification_settings and debug_settings. It swaps
        // R.id.container to the matching sub-screen and names the back stack entry after its
        // string resource.
        Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.getKey().equals("notification_settings")) {
                    NotificationsSettingsFragment fragment = new NotificationsSettingsFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.addToBackStack(getString(R.string.notification_settings));
                    ft.commit();

                } else if (preference.getKey().equals("debug_settings")) {
                    DebugSettingsFragment fragment = new DebugSettingsFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.addToBackStack(getString(R.string.debug_settings));
                    ft.commit();
                }
                // Returns false in both cases, after the transaction has already been committed.
                return false;
            }
        };

        // The notification and refresh sections are added for signed-in and casual users alike.
        addPreferencesFromResource(R.xml.notification_settings);
        findPreference("notification_settings").setOnPreferenceClickListener(clickListener);

        addPreferencesFromResource(R.xml.refresh_data_preferences);
        findPreference("refresh_data").setOnPreferenceClickListener(refreshDataClickListener);

        // Debug settings only when multiple server URLs are available
        if (getResources().getBoolean(R.bool.multiple_urls_available)) {
            addPreferencesFromResource(R.xml.debug_settings_preferences);
            findPreference("debug_settings").setOnPreferenceClickListener(clickListener);
        }


        // region_name must already be defined by one of the resources added above. Binding calls
        // the listener once with the stored value, which matches and so only sets the summary;
        // loadRegionList then fills the choices asynchronously.
        bindPreferenceSummaryToValue(findPreference("region_name"));
        loadRegionList();

        addPreferencesFromResource(R.xml.consent_preferences);
        // The three consent switches are kept in locals because reset_consents below switches them
        // off by reference.
        SwitchPreference spOnConsentGrantedAutoswitchRegions = (SwitchPreference) findPreference("user_consent_granted_autoswitch_regions");
        spOnConsentGrantedAutoswitchRegions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object isConsentGranted) {
                return onAutoswitchRegionsConsentChanged(preference, isConsentGranted);
            }
        });

        SwitchPreference spOnConsentGrantedSaveParkingLocation = (SwitchPreference) findPreference("user_consent_response_save_parking_location");
        spOnConsentGrantedSaveParkingLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object isConsentGranted) {
                return onSaveParkingLocationConsentChanged(preference, isConsentGranted);
            }
        });

        SwitchPreference spOnConsentGrantedCurrentLocation = (SwitchPreference)findPreference("user_consent_granted_current_location_find_car");
        spOnConsentGrantedCurrentLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object isConsentGranted) {
                return onCurrentLocationConsentChanged(preference, isConsentGranted);
            }
        });

        // setChecked changes and persists each switch without calling its change listener, so a
        // reset neither sets the consent-asked flags nor runs the permission check.
        findPreference("reset_consents").setOnPreferenceClickListener(preference -> {
            // switch all consents off again
            spOnConsentGrantedSaveParkingLocation.setChecked(false);
            spOnConsentGrantedAutoswitchRegions.setChecked(false);
            spOnConsentGrantedCurrentLocation.setChecked(false);
            return true;
        });

        // smart_lock_toggle must exist in one of the resources added above.
        findPreference("smart_lock_toggle").setOnPreferenceChangeListener(smartLockOnPreferenceChangeListener);

  }

    /**
     * Public listener for refresh_data. It reloads app data behind a progress dialog and reports
     * the outcome.
     */
    public Preference.OnPreferenceClickListener refreshDataClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

                // The two false arguments make the dialog not indeterminate and not cancellable,
                // so it stays up until a callback below dismisses it.
                pd = ProgressDialog.show(getActivity(), null, "Reloading app data", false, false);
                // The flags and the new Handler are passed to
                // CommunicationsInterface.downloadAppData as they stand; every one of the four
                // callbacks dismisses pd.
                CommunicationsInterface.downloadAppData(getActivity(),
                        true, true, true,
                        new CommunicationsInterface.AppDataDownloadCallback() {
                            @Override
                            public void onAppDataDownloadSuccess() {
                                pd.dismiss();

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                                alertDialog.setTitle("Refresh Data");
                                alertDialog.setMessage("Refresh data succeed");
                                alertDialog.setPositiveButton("Ok", null);
                                AlertDialog alert1 = alertDialog.create();
                                alert1.show();
                            }

                            @Override
                            public void onAppDataDownloadFailed(String message, boolean terminated) {
                                pd.dismiss();

                                showErrorDialog("Refresh Data", "Refresh data failed");
                            }

                            // The below-minimum-version and maintenance outcomes only close the
                            // progress dialog; no message is shown for them here.
                            @Override
                            public void onAppBelowMinVersion(String message, String updateURL) {
                                pd.dismiss();
                            }

                            @Override
                            public void onAppMaintenanceMode(String message) {
                                pd.dismiss();
                            }
                        },
                                new Handler(),
                        true,
                        true);

            return true;
        }
    };

    /**
     * Fetches regions from the server. On success it fills the choices for region_name and enables
     * it; on failure the preference is left as its resource defined it.
     */
    private void loadRegionList() {
        CommunicationsInterface.getCPInterface(this.getActivity()).getRegionList(new Callback<List<Region>>() {
            @Override
            public void success(List<Region> regionList, Response response) {
                SettingsFragment.this.regionList = regionList;
                ListPreference lp = (ListPreference) findPreference("region_name");
                lp.setEnabled(true);

                // Entries and entry values use the same names, so the value stored for region_name
                // is the region name that getRegion later matches. For example, three regions give
                // a three-item list whose labels equal their values.
                String[] regionNames = new String[regionList.size()];
                for (int i = 0; i < regionList.size(); ++i) {
                    regionNames[i] = regionList.get(i).regionName;
                }

                lp.setEntryValues(regionNames);
                lp.setEntries(regionNames);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Sets the activity title and builds the whole screen through loadScreen; savedInstanceState
     * and rootKey are not used.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getActivity().setTitle("Settings");
        loadScreen();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Keeps the list view that the base class builds and only sets its background colour.
        final View layout = super.onCreateView(inflater, container, savedInstanceState);
        layout.setBackgroundColor(getResources().getColor(R.color.background_dark));

        return layout;
    }

    /**
     * Disposing the card count subscriptions here stops them from updating preferences of a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
    }

    /**
     * Opens SavedCardFragment and mirrors its card count into the redacted_card_number row for as
     * long as this fragment lives.
     */
    public void gotoSaveCard() {
        final SavedCardFragment fragment = new SavedCardFragment();
        // Each emitted count updates the row: 0 shows the no-card summary, 1 shows "1 saved card"
        // and 3 shows "3 saved cards". An error ends the stream quietly through onErrorComplete.
        final Disposable disposable = fragment.getCardCountSubject().doOnNext(count -> {
            if(count == 0) {
                showNoSavedCards();
            } else {
                showSavedCardCount(count);
            }
        }).onErrorComplete().subscribe();
        // Kept so that onDestroy can dispose it; each call to this method adds one more
        // subscription.
        this.disposables.add(disposable);

        getFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(getString(R.string.saved_card_frag)).commit();

    }

    /**
     * Sets the title and a summary that depends on whether the current payment provider can save a
     * card on its own. Unlike showSavedCardCount, it leaves the row's enabled state untouched.
     */
    private void showNoSavedCards() {
        findPreference("redacted_card_number").setTitle("Credit cards");
        if (PaymentProviderFactory.getCurrentProvider(getActivity()).canProviderDoStandaloneCardSave()) {
            findPreference("redacted_card_number").setSummary(getString(R.string.settings_no_card_add));
        } else {
            findPreference("redacted_card_number").setSummary(getString(R.string.settings_no_card));
        }
    }

    /**
     * Enables the row and picks singular or plural text: 1 gives "1 saved card" and 2 gives "2
     * saved cards".
     */
    private void showSavedCardCount(int count) {
        findPreference("redacted_card_number").setTitle("Credit cards");
        findPreference("redacted_card_number").setEnabled(true);
        if (count == 1) {
            findPreference("redacted_card_number").setSummary("1 saved card");
        } else {
            findPreference("redacted_card_number").setSummary(count + " saved cards");
        }
    }

    /**
     * Fetches the signed-in user's details and fills the fields, the stored preferences, the
     * summaries and the card row. It needs the account section loaded, because it looks up
     * first_name, last_name, email and redacted_card_number.
     */
    public void loadUserDetails() {
        // Empties any previous list in place before the request is sent.
        if (creditCards != null) {
            creditCards.clear();
        }

        String authToken = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).getString("authentication_token", null);

        CommunicationsInterface.getCPInterface(getActivity()).getUserDetailsAsync(authToken, new Callback<CouponUser>() {

            @Override
            public void success(CouponUser couponUser, Response response) {
                // Skips all UI work when the fragment has no activity by the time the response
                // arrives.
                if (SettingsFragment.this.getActivity() != null) {
                    firstName = couponUser.firstName;
                    lastName = couponUser.lastName;
                    email = couponUser.emailAddress;

                    //set the user's credit cards...
                    if (couponUser.userCards != null) {
                        // Only cards of the current provider are kept. A null list and an empty
                        // list both show the no-card summary; any other size shows its count.
                        creditCards = CreditCardHelper.getProviderCards(PaymentProviderFactory.getCurrentProviderId(SettingsFragment.this.getActivity()), couponUser.userCards);
                        if (creditCards != null) {
                            if (creditCards.size() == 0) {
                                showNoSavedCards();
                            } else {
                                showSavedCardCount(creditCards.size());
                            }
                        } else {
                            showNoSavedCards();
                        }
                    } else {
                        showNoSavedCards();
                    }

                    // The stored copies are removed and then rewritten with the server values,
                    // both synchronously through commit.
                    PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit()
                            .remove("first_name")
                            .remove("last_name")
                            .remove("email").commit();
                    PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit()
                            .putString("first_name", firstName)
                            .putString("last_name", lastName)
                            .putString("email", email).commit();

                    findPreference("first_name").setSummary(firstName);
                    findPreference("last_name").setSummary(lastName);
                    findPreference("email").setSummary(email);

                    findPreference("first_name").setEnabled(true);
                    findPreference("last_name").setEnabled(true);
                    findPreference("email").setEnabled(true);

                    // The listener is attached only now, so edits start from the server values;
                    // before this point, edits do not go through sendToApi.
                    findPreference("first_name").setOnPreferenceChangeListener(sendToApi);
                    findPreference("last_name").setOnPreferenceChangeListener(sendToApi);
                    findPreference("email").setOnPreferenceChangeListener(sendToApi);
                }
            }

            // A failed request leaves the name, email and card rows as they were.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Tells the caller when it may leave the screen after saveChangesToApi. It is called after a
     * successful save and after the network-failure alert closes, but not for server-reported
     * errors or when the password dialog is cancelled.
     */
    public interface ExitCallback {
        void onAllowedToExit();
    }

    /**
     * Asks for the current password and sends the pending name and email edits with it through
     * editUser. When the activity is null or destroyed, it does nothing and never calls
     * exitCallback.
     */
    public void saveChangesToApi(final ExitCallback exitCallback) {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsFragment.this.getActivity());
            alertDialog.setTitle("Enter password");
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_enter_password, null);
            alertDialog.setView(dialogView);
            final EditText passwordField = (EditText) dialogView.findViewById(R.id.editText);

            alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //reset the user details
                    PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.getActivity()).edit()
                            .remove("first_name")
                            .remove("last_name")
                            .remove("email").commit();

                    pd = ProgressDialog.show(SettingsFragment.this.getActivity(), null, "Saving changes");

                    //ok, send the new user details to the api
                    User u = new User();
                    // Names are always sent as the fields hold them. The email is sent only when
                    // sendToApi accepted an email edit; otherwise an empty string is sent.
                    u.firstName = SettingsFragment.this.firstName;
                    u.lastName = SettingsFragment.this.lastName;
                    if (SettingsFragment.this.emailChanged) {
                        u.emailAddress = SettingsFragment.this.email;
                    } else {
                        u.emailAddress = "";
                    }
                    CommsWrapper wrapper = new CommsWrapper();
                    wrapper.user = u;
                    // The typed password is encrypted and sent alongside the stored token to
                    // authorise the change.
                    wrapper.password = PasswordEncryptOr.getEncryptedPassword(passwordField.getText().toString());
                    wrapper.authenticationToken = PreferenceManager.getDefaultSharedPreferences(SettingsFragment.this.
                            getActivity()).getString("authentication_token", null);
                    CommunicationsInterface.getCPInterface(getActivity()).editUser(wrapper, new Callback<Object>() {
                        @Override
                        public void failure(RetrofitError error) {
                            pd.dismiss();
                            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());

                            alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                            alertdialogbuilder.setTitle("Change details failed");
                            alertdialogbuilder.setMessage("Failed to change user details: " + error.getMessage());
                            // Both pressing Ok and cancelling the alert release the caller, so a
                            // network failure does not keep the user on this screen.
                            alertdialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitCallback.onAllowedToExit();
                                }
                            });
                            alertdialogbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    exitCallback.onAllowedToExit();
                                }
                            });

                            AlertDialog alert1 = alertdialogbuilder.create();
                            alert1.show();
                        }

                        @Override
                        public void success(Object o, Response response) {
                            pd.dismiss();

                            LinkedTreeMap result = (LinkedTreeMap)o;
                            int status = ((Double) ((LinkedTreeMap) result.get("status")).get("GenStatus")).intValue();
                            // Compared by enum ordinal, as in the password change flow. Only
                            // success releases the caller; the two error branches below keep the
                            // user here so they can try again.
                            if (status == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                                Toast.makeText(SettingsFragment.this.getActivity(), "Successfully edited user details", Toast.LENGTH_SHORT).show();
                                exitCallback.onAllowedToExit();
                            } else if(status == Constants.GenStatus.RESULT_USER_EXISTS.ordinal()) {
                                AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());


                                alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                alertdialogbuilder.setTitle("Change details failed");
                                // Shows the email held in the field, which is the address the
                                // server reported as taken.
                                alertdialogbuilder.setMessage("Failed to change user details: " + SettingsFragment.this.email + " is already in use");
                                alertdialogbuilder.setPositiveButton("Ok", null);

                                AlertDialog alert1 = alertdialogbuilder.create();
                                alert1.show();

                            } else {
                                AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(SettingsFragment.this.getActivity());


                                alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                                alertdialogbuilder.setTitle("Change details failed");
                                // The server signals a wrong password with
                                // RESULT_INVALID_AUTH_TOKEN, so this status is reported to the
                                // user as an invalid password.
                                if (((Double) ((LinkedTreeMap) result.get("status")).get("GenStatus")).intValue() == Constants.GenStatus.RESULT_INVALID_AUTH_TOKEN.ordinal()) {
                                    alertdialogbuilder.setMessage("Failed to change user details: Invalid password entered. Please try again");
                                } else {
                                    alertdialogbuilder.setMessage("Failed to change user details");
                                }
                                alertdialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                AlertDialog alert1 = alertdialogbuilder.create();
                                alert1.show();
                            }
                        }
                    });
                }
            });
            alertDialog.setNegativeButton("Cancel", null);
            AlertDialog alert1 = alertDialog.create();
            alert1.show();
        }
    }

    /**
     * setChecked does not call the switch's change listener, so setting the state here opens no
     * Smart Lock dialog. It needs smart_lock_toggle to have been added by loadScreen.
     */
    public void setSmartLockPreference(boolean result) {
        SwitchPreference smartLockSwitchPreference = (SwitchPreference) findPreference("smart_lock_toggle");
        smartLockSwitchPreference.setChecked(result);
    }

    /**
     * Enables or disables the Smart Lock switch without changing whether it is checked.
     */
    public void setSmartLockPreferenceEnable(boolean result) {
        SwitchPreference smartLockSwitchPreference = (SwitchPreference) findPreference("smart_lock_toggle");
        smartLockSwitchPreference.setEnabled(result);
    }

    /**
     * Shows a plain alert with a warning icon and a single Ok button that only closes it.
     */
    private void showErrorDialog(String title, String msg) {
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(getActivity());

        alertdialogbuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        alertdialogbuilder.setTitle(title);
        alertdialogbuilder.setMessage(msg);
        alertdialogbuilder.setPositiveButton("Ok", null);
        AlertDialog alert1 = alertdialogbuilder.create();
        alert1.show();
    }

    /**
     * Password prompt for Smart Lock. It checks the typed password by logging in with the stored
     * emailAddress preference and reports the result through authCallback. The dialog closes on
     * either button, so an empty password shows a toast and the prompt is gone.
     */
    private void showConfirmDialog(String title, String msg, String buttonName, final OnAuthenticateCallback authCallback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_smart_lock, null);
        alertDialog.setView(dialogView);
        final EditText passwordField = (EditText) dialogView.findViewById(R.id.et_password);
        final TextView messageView = (TextView) dialogView.findViewById(R.id.tv_message);
        messageView.setText(msg);

        alertDialog.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the dialog closes; the Cancel button does the same.
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                if (passwordField != null && passwordField.getText().toString().length() != 0) {
                    pd = ProgressDialog.show(SettingsFragment.this.getActivity(), null, "Processing...", false, false);

                    User u = new User();
                    // The address comes from the emailAddress preference and is an empty string
                    // when none is stored.
                    u.emailAddress = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("emailAddress", "");
                    u.password = PasswordEncryptOr.getEncryptedPassword(passwordField.getText().toString());
                    CommsWrapper wrapper = new CommsWrapper();
                    wrapper.user = u;

                    CommunicationsInterface.getCPInterface(getActivity()).loginUser(wrapper, new Callback<Object>() {
                        @Override
                        public void failure(RetrofitError error) {
                            pd.dismiss();
                            authCallback.onRequestFailed();
                        }

                        @Override
                        public void success(Object o, Response response) {
                            pd.dismiss();

                            // Same status parsing as the other calls. Success means the password
                            // is correct, any other status calls onFailed, and a transport failure
                            // calls onRequestFailed instead.
                            int resultValue = ((Double) ((LinkedTreeMap) ((LinkedTreeMap) o).get("status")).get("GenStatus")).intValue();
                            if (resultValue == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
                                authCallback.onSuccess(u.emailAddress, u.password);
                            } else {
                                authCallback.onFailed();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_no_password), Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            }
        });
        AlertDialog alert1 = alertDialog.create();
        alert1.show();
    }

    /**
     * The three outcomes of showConfirmDialog: a verified password, a login the server rejected,
     * or a request that failed to complete.
     */
    public interface OnAuthenticateCallback {
        void onSuccess(String emailAddress, String password);
        void onFailed();
        void onRequestFailed();
    }
}
