/*
 * A debug preference screen with three controls: it switches the backend environment, overrides
 * the payment provider, and sets a "tardis" date-time that is stored in default shared preferences
 * as "tardis_current_time". onCreatePreferences loads the XML, and each bind method then attaches
 * a change listener and calls it once by hand, so the summary shows the stored value when the
 * screen opens. A real environment change logs the user out and deletes every local purchase row.
 * It then downloads app data again and either restarts into the launch activity or restarts the
 * whole process. The tardis and phone-time switches go through small static helpers to the picker
 * dialog, the system date settings or disableTardis.
 */
package nz.co.norrivio.paymypark.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.app.DynamicLaunchActivity;
import nz.co.norrivio.paymypark.app.NotificationInterface;
import nz.co.norrivio.paymypark.communications.CommsURLSwitcher;
import nz.co.norrivio.paymypark.communications.CommunicationsInterface;
import nz.co.norrivio.paymypark.database.DatabaseGetter;

public class DebugSettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Fragment manager tag for the picker, so a picker that is already attached can be found and
	 * reused instead of a second one being made.
	 */
	private static final String TAG_DATETIME_FRAGMENT = "TAG_DATETIME_FRAGMENT";

	/**
	 * Assigned only in showDateTimePickerDialog, either from the fragment manager by tag or as a
	 * new instance.
	 */
	private SwitchDateTimeDialogFragment dateTimeFragment;

    /**
     * Static forwarders, so the anonymous listeners below can reach the private picker, disable
     * and settings methods through an explicit instance.
     */
    public static void openDateTimePicker(DebugSettingsFragment self) {

        self.showDateTimePickerDialog();

    }

    public static void disableTardisFor(DebugSettingsFragment self) {

        self.disableTardis();

    }

	/**
	 * The value must be one of the URLs from environmentUrls, because its index selects both the
	 * display name and the web URL. This relies on the names, comm URL and web URL arrays sharing
	 * one order.
	 */
	private Preference.OnPreferenceChangeListener environmentChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {

			String stringValue = value.toString();

			List<String> urls = Arrays.asList(CommsURLSwitcher.environmentUrls(getResources(), R.array.comm_url_options, "paymypark.commUrl."));
			int selectedUrlIndex = urls.indexOf(stringValue);

			preference.setSummary(getResources().getStringArray(R.array.comm_url_options_names)[selectedUrlIndex]);

			// The stored URL is compared with the new one. When bindPreferenceSummaryToValueString
			// passes in the stored value itself, the two match, so opening the screen only sets
			// the summary and never switches the environment.
			String currentApiUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(preference.getKey(), getActivity().getResources().getString(R.string.api_url));
			// The same index is used for the web URL list, so the Nth comm URL always pairs with
			// the Nth web URL.
			int selectedWebUrlIndex = selectedUrlIndex;

			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("url_override", stringValue);

			if (!stringValue.equals(currentApiUrl)) {

				// The dialog stays up until one of the download callbacks below dismisses it.
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Switching environment");

				NotificationInterface.cancelAllNotification(getActivity());

				// Log out
                final SharedPreferences.Editor editorRemove = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // These removals clear the session and account values, and the new comm and web
                // overrides are written in the same edit.
                editorRemove.remove("authentication_token").remove("emailAddress").remove("balance").remove("escrow");
                editorRemove.remove("region_name");
                editorRemove.putString("url_override", stringValue);
                editorRemove.putString("web_url_override", CommsURLSwitcher.environmentUrls(getResources(), R.array.web_url_options, "paymypark.webUrl.")[selectedWebUrlIndex]);
				// commit writes synchronously, so the new overrides and the removed token are
				// stored before the download below starts.
				editorRemove.commit();

				// A null where clause and null arguments delete every row in LocalPurchase, so
				// purchases from the old environment are dropped.
				DatabaseGetter.getDatabaseInstance(getActivity()).delete("LocalPurchase", null, null);

				CommunicationsInterface.clearCPService();

				// Every outcome first dismisses the progress dialog. Success relaunches
				// DynamicLaunchActivity with CLEAR_TOP and finishes this activity; each other
				// outcome restarts the whole process with ProcessPhoenix.
				CommunicationsInterface.AppDataDownloadCallback appDataDownloadCallback = new CommunicationsInterface.AppDataDownloadCallback() {
					@Override
					public void onAppDataDownloadSuccess() {

						progressDialog.dismiss();
						final Context context = getActivity().getApplicationContext();
						Intent mStartActivity = new Intent(context, DynamicLaunchActivity.class);

						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						DebugSettingsFragment.this.startActivity(mStartActivity);
						getActivity().finish();

					}

					@Override
					public void onAppBelowMinVersion(String message, String storeLink) {

						progressDialog.dismiss();
						ProcessPhoenix.triggerRebirth(getActivity().getApplicationContext());
					}

					@Override
					public void onAppMaintenanceMode(String message) {

						progressDialog.dismiss();
						ProcessPhoenix.triggerRebirth(getActivity().getApplicationContext());
					}

					@Override
					public void onAppDataDownloadFailed(String message, boolean hasInternet) {

						progressDialog.dismiss();
						// region_id is committed away synchronously before the process restart, so
						// the removal is stored before the restart.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("region_id").commit();
						ProcessPhoenix.triggerRebirth(getActivity().getApplicationContext());

					}
				};

				CommunicationsInterface.downloadAppData(getActivity(), true, true, false, appDataDownloadCallback, new Handler(), false, false);

			}

			// Returning false keeps the ListPreference from saving the value itself. The stored
			// value changes only through the committed editor above, and only when the URL really
			// changed.
			return false;
		}
	};

	/**
	 * Maps a provider name to its index in payment_provider_names and stores that index as a
	 * string. For example, if "B" is second in the array, "1" is stored. As with the environment
	 * listener, returning false leaves the saving to this code.
	 */
	private Preference.OnPreferenceChangeListener providerChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {

			String stringValue = value.toString();

			List<String> providerNames = Arrays.asList(getResources().getStringArray(R.array.payment_provider_names));
			int selectedIndex = providerNames.indexOf(stringValue);
			preference.setSummary(getResources().getStringArray(R.array.payment_provider_names)[selectedIndex]);

			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("payment_provider_override", "" + selectedIndex);
			editor.commit();

			return false;
		}
	};

	/**
	 * The index comes from "payment_provider_override", or failing that from "current_provider_id"
	 * (default 1), and is looked up in the names array. The listener is then called with that
	 * name. For example, with no override and current_provider_id 2, names[2] is passed and "2" is
	 * written back, so opening the screen always stores an override.
	 */
	private void bindPreferenceSummaryToValueInteger(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(providerChangeListener);

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		int currentProviderId = defaultSharedPreferences.getInt("current_provider_id", 1);
		int providerId = Integer.valueOf(defaultSharedPreferences.getString("payment_provider_override", "" + currentProviderId));
		preference.setDefaultValue("1");

		providerChangeListener.onPreferenceChange(preference, getResources().getStringArray(R.array.payment_provider_names)[providerId]);
	}

	/**
	 * Runs the environment listener once with the stored value of this preference's key, which
	 * fills in the summary.
	 */
	private void bindPreferenceSummaryToValueString(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(environmentChangeListener);

		environmentChangeListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}

	/**
	 * Returns false, so a tap never changes the switch state directly. Turning it on opens the
	 * picker, which checks the switch only when Enable is pressed. Turning it off clears the
	 * stored travel time.
	 */
	private Preference.OnPreferenceChangeListener tardisOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object o) {
			if((boolean)o == true) {
				openDateTimePicker(DebugSettingsFragment.this);
			}
			else {
				disableTardisFor(DebugSettingsFragment.this);
			}
            return false;
        }
    };

    /**
     * Returns true, so this switch saves its own state. Turning it on opens the system date
     * settings, then unchecks, clears and greys out the tardis switch. Turning it off makes the
     * tardis switch usable again.
     */
    private Preference.OnPreferenceChangeListener usePhoneTimeOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            SwitchPreference tardis = (SwitchPreference)findPreference("tardis_toggle");

            if((boolean)o == true) {
                openTimeSettingsFor(DebugSettingsFragment.this);
                if(tardis != null){
                    tardis.setEnabled(false);
                    disableTardisFor(DebugSettingsFragment.this);
                }
            }
            else {
                if(tardis != null){
                    tardis.setEnabled(true);
                }
            }
            return true;
        }
    };

    public static void openTimeSettingsFor(DebugSettingsFragment self) {

	    self.gotoTimeSetting();

    }

	@androidx.annotation.Nullable
	private String currentTimeString(Date date){
        String currentTimeFormattedString = null;
        try
        {
            currentTimeFormattedString = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
            currentTimeFormattedString += ":00";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return currentTimeFormattedString;
    }

    public static String formatTardisTime(DebugSettingsFragment self, Date date) {
	    return self.currentTimeString(date);
    }

    /**
     * setChecked(false) on this androidx TwoStatePreference also saves false under
     * "tardis_toggle". The summary-on text is set to "Off", and the stored travel time is removed.
     * If the preference is not found, nothing changes.
     */
    private void disableTardis() {

        final TwoStatePreference tardis = (SwitchPreference)findPreference("tardis_toggle");

        if(tardis != null) {
            tardis.setChecked(false);
            tardis.setSummaryOn("Off");
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("tardis_current_time").commit();
        }

    }

    private void gotoTimeSetting() {

        // Opens the system date and time settings screen with request code 20.
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);

        startActivityForResult(intent, 20);
    }

	/**
	 * Returns early when there is no activity, no tardis switch, or a picker with this tag is
	 * already added, so at most one picker is shown at a time. The selectable range runs from the
	 * start of 2010 to the end of 2030 in 24-hour mode.
	 */
	private void showDateTimePickerDialog(){

		final FragmentActivity activity = getActivity();

		if(activity == null)
			return;

		final SwitchPreference tardis = (SwitchPreference)findPreference("tardis_toggle");

		if(tardis == null)
			return;

		// Init DateTimePicker
		// Get fragment if exist
		dateTimeFragment = (SwitchDateTimeDialogFragment) getFragmentManager().findFragmentByTag(TAG_DATETIME_FRAGMENT);
		if(dateTimeFragment == null) {
			dateTimeFragment = SwitchDateTimeDialogFragment.newInstance(
					"Select a DateTime to travel",
					"Enable",
					"Disable",
					null
			);
		}
		if(dateTimeFragment.isAdded())
			return;

		// One editor, created here, is shared by both button handlers below.
		final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		// Define new day and month format
		try {
			dateTimeFragment.setTimeZone(TimeZone.getDefault());
			dateTimeFragment.set24HoursMode(true);
			dateTimeFragment.setHighlightAMPMSelection(true);
			dateTimeFragment.setMinimumDateTime(new GregorianCalendar(2010, Calendar.JANUARY, 1).getTime());
			dateTimeFragment.setMaximumDateTime(new GregorianCalendar(2030, Calendar.DECEMBER, 31).getTime());
			dateTimeFragment.setSimpleDateMonthAndDayFormat(new SimpleDateFormat("MMMM dd", Locale.getDefault()));
		} catch (SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException e) {
			e.printStackTrace();
		}

		// Set listener
		dateTimeFragment.setOnButtonClickListener(new SwitchDateTimeDialogFragment.OnButtonWithNeutralClickListener() {
			@Override
			public void onPositiveButtonClick(Date date) {
				String timeMessage = formatTardisTime(DebugSettingsFragment.this, date);
				if(timeMessage == null || prefsEditor == null)
					return;
				else {
					// The switch is checked, shows the chosen time as its summary, and both the
					// flag and the formatted time are committed.
					tardis.setChecked(true);
					tardis.setSummaryOn(timeMessage);
					prefsEditor.putBoolean("tardis_toggle", true).putString("tardis_current_time", timeMessage).commit();
				}
			}

			@Override
			public void onNegativeButtonClick(Date date) {
				if(prefsEditor == null)
					return;
				else {
					// Cancelling stores the flag as false and then clears the switch and the
					// stored time through disableTardis.
					prefsEditor.putBoolean("tardis_toggle", false).commit();
					disableTardisFor(DebugSettingsFragment.this);
				}
			}

			@Override
			public void onNeutralButtonClick(Date date) {
				// No neutral button is used
			}
		});

		// Display, starting at the calendar view.
		dateTimeFragment.startAtCalendarView();
		// Shown with the tag, so a later call finds this instance through findFragmentByTag.
		dateTimeFragment.show(getFragmentManager(), TAG_DATETIME_FRAGMENT);

	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		getActivity().setTitle(getString(R.string.debug_settings));

		addPreferencesFromResource(R.xml.debug_preferences);

		((ListPreference) findPreference("url_override")).setEntryValues(CommsURLSwitcher.environmentUrls(getResources(), R.array.comm_url_options, "paymypark.commUrl."));
		bindPreferenceSummaryToValueString(findPreference("url_override"));

		bindPreferenceSummaryToValueInteger(findPreference("payment_provider_override"));

		final SwitchPreference tardis = (SwitchPreference)findPreference("tardis_toggle");

		if(tardis != null){
			tardis.setOnPreferenceChangeListener(tardisOnPreferenceChangeListener);
			// After a restart, a checked switch gets back the saved travel time as its summary.
			if(tardis.isChecked()) {
			    final String currentTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("tardis_current_time", null);
			    if(currentTime != null){
			        tardis.setSummaryOn(currentTime);
                }
            }
		}

        final SwitchPreference use_phone_time = (SwitchPreference)findPreference("use_phone_time_toggle");

        if(use_phone_time != null)
            use_phone_time.setOnPreferenceChangeListener(usePhoneTimeOnPreferenceChangeListener);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The view created by the preference base class gets a dark background colour.
		view.setBackgroundColor(getResources().getColor(R.color.background_dark));

		return view;
	}

}
