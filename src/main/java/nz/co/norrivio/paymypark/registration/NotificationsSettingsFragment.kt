/*
 * Shows the notification settings page and keeps each preference's summary in step with its chosen
 * entry. The full or the casual preference XML is loaded depending on whether an
 * authentication_token is stored. A listener built in onCreatePreferences is registered in
 * onResume and removed in onPause, so changes are only handled while the page is showing. Most
 * changes start a background re-download of the current parking list, while a sound change plays
 * the sound and logs an event. Choosing "Every x mins" opens a dialog that stores an interval of 5
 * to 120 minutes under its own key.
 */
package nz.co.norrivio.paymypark.registration

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import nz.co.norrivio.paymypark.R
import nz.co.norrivio.paymypark.app.NotificationHelper
import nz.co.norrivio.paymypark.communications.CommunicationsInterface
import nz.co.norrivio.paymypark.utils.ADREvent
import nz.co.norrivio.paymypark.utils.ADREventLogger
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper
import retrofit.RetrofitError

/**
 * Settings page for notification preferences
 */
class NotificationsSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Assigned in onCreatePreferences, which has to run before onResume registers it.
     */
    private lateinit var listener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        activity!!.setTitle(getString(R.string.notification_settings))
        val initPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // A stored token selects the full preference set; without one the casual set is used.
        if (initPrefs.getString("authentication_token", null) != null) {
            addPreferencesFromResource(R.xml.notifications_preferences)
        } else {
            addPreferencesFromResource(R.xml.notifications_preferences_casual)
        }
        listener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
                // Keys that are not on this screen give no preference, so neither branch below
                // matches, although the download further down still runs.
                val preference = findPreference(key)

                // Returns early so that choosing a sound never triggers the parking list download.
                if (preference is ListPreference && key == "notification_sounds") {
                    preference.setSummary(preference.entry)
                    NotificationHelper.playNotificationSound(activity, preference.entry.toString())
                    ADREventLogger.getInstance().logEvent(
                            ADREvent("Select_Notification_Sound")
                                    .putString("AuthToken", PreferenceManager.getDefaultSharedPreferences(activity).getString("authentication_token", null))
                                    .putString("Sound", preference.entry.toString())
                    )
                    return
                }
                // Runs for every key other than the sound, including switch toggles and keys that
                // are not on this screen.
                downloadCurrentParkingList()
                if (preference is ListPreference) {
                    // The summary changes only for the entries listed, so any other entry text
                    // keeps the previous summary.
                    if (key == "notification_less_1_day") {
                        if (preference.entry.toString() == "Off") {
                            preference.setSummary("Off")
                        } else if (preference.entry.toString() == "5 minutes before") {
                            preference.setSummary("5 minutes before")
                        } else if (preference.entry.toString() == "10 minutes before") {
                            preference.setSummary("10 minutes before")
                        } else if (preference.entry.toString() == "15 minutes before") {
                            preference.setSummary("15 minutes before")
                        }
                    } else if (key == "notification_more_1_day") {
                        if (preference.entry.toString() == "Off") {
                            preference.setSummary("Off")
                        } else if (preference.entry.toString() == "1 day before") {
                            preference.setSummary("1 day before")
                        } else if (preference.entry.toString() == "3 days before") {
                            preference.setSummary("3 days before")
                        } else if (preference.entry.toString() == "5 days before") {
                            preference.setSummary("5 days before")
                        }
                    } else if (key == "notification_weekly_coupon_expiry") {
                        if (preference.entry.toString() == "Off") {
                            preference.setSummary("Off")
                        } else if (preference.entry.toString() == "1 day before") {
                            preference.setSummary("1 day before")
                        }
                    } else if (key == "start_stop_notification") {
                        if (preference.entry.toString() == "2 hour warning") {
                            preference.setSummary("2 hour warning")
                        } else if (preference.entry.toString() == "Every x mins") {
                            // No summary is set here; the dialog writes "Every N mins" once a
                            // valid value is entered.
                            showEveryXMinsDialog()
                        } else if (preference.entry.toString() == "Ongoing") {
                            preference.setSummary("Ongoing")
                        } else if (preference.entry.toString() == "Off") {
                            preference.setSummary("Off")
                        }
                    }
                } else if (preference is SwitchPreference) {
                    // These switches get literal "On"/"Off" summaries here, whereas onResume uses
                    // the preference's summaryOn and summaryOff.
                    if (key == "parking_expired_notification" || key == "end_of_day_notification") {
                        if (preference.isChecked()) {
                            preference.setSummary("On")
                        } else {
                            preference.setSummary("Off")
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        v.setBackgroundColor(resources.getColor(R.color.background_dark))
        return v
    }


    /**
     * The context is read before the thread starts. The download runs on a new thread with a
     * RetrofitError printed rather than rethrown, so a failed download leaves the screen as it is.
     */
    private fun downloadCurrentParkingList() {
        val context = activity
        val cpInterface = CommunicationsInterface.getCPInterface(context)
        Thread(Runnable {
            try {
                CurrentParkingHelper.downloadCurrentParkingList(context, cpInterface, true, true)
            } catch (e: RetrofitError) {
                e.printStackTrace()
            }
        }).start()
    }


    private fun showEveryXMinsDialog() {
        // Stores 0 before the dialog appears, so until a valid value is saved onResume shows
        // "Every x mins".
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("start_stop_every_x_mins_notification", 0).commit()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Every x mins")
        val view = activity!!.layoutInflater.inflate(R.layout.dialog_every_x_mins, null)
        builder.setView(view)
        val editText = view.findViewById<EditText>(R.id.et_every_x_mins)
        builder.setPositiveButton("Ok") { _, _ ->
            val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)

            val valueString = editText.text.toString()
            // Input that does not parse leaves value at 0, which fails the range check below.
            var value = 0

            try {
                value = Integer.parseInt(valueString)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            // Both ends are inclusive, so 5 and 120 are accepted and 4 or 121 are not.
            if (value >= 5 && value <= 120) {
                val stopStartPreference = findPreference("start_stop_notification") as ListPreference
                stopStartPreference.summary = "Every $value mins"

                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putInt("start_stop_every_x_mins_notification", value).commit()
                downloadCurrentParkingList()
            } else {
                Toast.makeText(activity, "Please type a value between 5-120", Toast.LENGTH_SHORT).show()
                // Opens the dialog again, which also resets the stored interval to 0.
                showEveryXMinsDialog()
            }
        }
        // With cancel disabled and Ok as the only button, the dialog keeps coming back until a
        // valid number is entered.
        builder.setCancelable(false)
        builder.create().show()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume so the listener is not called while the page is
        // hidden.
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager
                .sharedPreferences
                .registerOnSharedPreferenceChangeListener(listener)

        val lessThanPreference = findPreference("notification_less_1_day") as ListPreference
        val moreThanPreference = findPreference("notification_more_1_day") as ListPreference
        val weeklyCouponExpiryPreference = findPreference("notification_weekly_coupon_expiry") as ListPreference
        // Only this preference is looked up as optional, and its summary is skipped when it is not
        // on the screen.
        val stopStartPreference = findPreference("start_stop_notification") as ListPreference?
        val parkingExpiredPreference = findPreference("parking_expired_notification") as SwitchPreference

        lessThanPreference.summary = lessThanPreference.entry
        moreThanPreference.summary = moreThanPreference.entry
        weeklyCouponExpiryPreference.summary = weeklyCouponExpiryPreference.entry
        if (stopStartPreference != null) {
            if (stopStartPreference.entry == "Every x mins") {
                val everyXMins = PreferenceManager.getDefaultSharedPreferences(activity).getInt("start_stop_every_x_mins_notification", 0)
                // A stored 0 gives "Every x mins" and a stored 15 gives "Every 15 mins".
                stopStartPreference.summary = "Every " + (if (everyXMins > 0) everyXMins else "x") + " mins"
            } else {
                stopStartPreference.summary = stopStartPreference.entry
            }
        }

        // The initial switch summary comes from the preference's own summaryOn or summaryOff text.
        if (parkingExpiredPreference.isChecked()) {
            parkingExpiredPreference.setSummary(parkingExpiredPreference.summaryOn)
        } else {
            parkingExpiredPreference.setSummary(parkingExpiredPreference.summaryOff)
        }
        val notificationPreference = findPreference("notification_sounds") as ListPreference
        notificationPreference.summary = notificationPreference.entry
    }
}
