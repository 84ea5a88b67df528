package nz.co.norrivio.paymypark.utils

import android.content.Context
import androidx.preference.PreferenceManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The time the parking screens work with. When the debug time travel ("tardis") switch is on and
 * a time is stored, that stored time is returned as it is, without advancing; otherwise the device
 * clock. The stored format is the one DebugSettingsFragment writes, "yyyy-MM-dd HH:mm:ss" in the
 * default time zone. A stored value that cannot be parsed falls back to the device clock.
 */
fun currentTime(context: Context?): Date {
    if (context == null) {
        return Date()
    }
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    val travelledTime = preferences.getString(Constants.TARDIS_CURRENT_TIME, null)
    if (!preferences.getBoolean(Constants.TARDIS_TOGGLE, false) || travelledTime == null) {
        return Date()
    }
    return try {
        SimpleDateFormat(Constants.COMMS_DATE_FORMAT, Locale.ENGLISH).parse(travelledTime) ?: Date()
    } catch (e: ParseException) {
        Date()
    }
}
