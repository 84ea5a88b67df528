/*
 * Keeps the app's push notification setup in one place: it reads notification preferences from the
 * default shared preferences, turns them into the values the server expects, and sends them with
 * the stored device token and authentication token. registerToken fetches the FCM token, stores it
 * under "fcm_device_token" and then uploads the settings. mutePushNotification and
 * uploadPushNotificationSettings quietly do nothing until both tokens exist. createChannel builds
 * the Android notification channel whose id is a prefix plus a counter kept in preferences;
 * getChannelId reads the same counter back and sends it to the server, so both must agree on it.
 * usePushNotification and needLocalNotification decide whether a coupon is alerted locally or by
 * push.
 */
package nz.co.norrivio.paymypark.communications.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import nz.co.norrivio.paymypark.R
import nz.co.norrivio.paymypark.app.NotificationHelper
import nz.co.norrivio.paymypark.communications.CommunicationsInterface
import nz.co.norrivio.paymypark.communications.dto.fcm.MuteNotificationRequest
import nz.co.norrivio.paymypark.communications.dto.fcm.NotificationSettingsRequest
import nz.co.norrivio.paymypark.models.Coupon
import nz.co.norrivio.paymypark.models.Status
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import timber.log.Timber

internal object FirebaseMessageUtils {
    private const val TAG = "FirebaseMessageUtils"

    const val ACTION_PARKING = "PUSH_ACTION_PARKING"

    /**
     * Vibration timings in milliseconds, alternating off and on and starting with an initial
     * delay; used only for the Vibrate channel.
     */
    private val VIBRATE_PATTERN = longArrayOf(100, 200, 200, 200, 200, 200, 200)
    /**
     * The channel counter is appended to this prefix, e.g. counter 3 gives "pmp_push_channel_3".
     */
    private const val CHANNEL_ID_PREFIX = "pmp_push_channel_"

    private const val NOTIFICATION_SOUND_VIBRATE = "Vibrate"
    const val NOTIFICATION_SOUND_DEFAULT = "Default"

    /**
     * Null until registerToken or onNewToken has stored a token; callers treat null as not
     * registered and return early.
     */
    private fun getDeviceToken(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_device_token", null)

    /**
     * Defaults to true both when the key is missing and when reading fails, for example when the
     * stored value is not a boolean.
     */
    private fun getEndOfDayNotifyStatus(context: Context): Boolean {
        return try {
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("end_of_day_notification", true)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The preference is stored as a string: a missing key gives "3", which becomes 3, while a
     * non-numeric value makes toInt throw and the result falls to 0.
     */
    private fun getMonthlyCouponDays(context: Context): Int {
        return try {
            val value = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_more_1_day", "3")
            value!!.toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Same string-to-int rule, with "0" as the default for a missing key and 0 on any parse
     * failure.
     */
    private fun getParkingExpiryMinutes(context: Context): Int {
        return try {
            val value = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_less_1_day", "0")
            value!!.toInt()
        } catch (e: Exception) {
            0
        }
    }

    private fun getParkingExpiryStatus(context: Context): Boolean {
        return try {
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("parking_expired_notification", true)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Maps the sound name shown to the user to the file name sent to the server. "None" and
     * "Vibrate" both map to silent.mp3 so the push plays nothing, and any unrecognised name falls
     * back to carhorn.mp3, the same as the default.
     */
    private fun getSound(context: Context): String {
        return when (getSoundName(context)) {
            "Ping" -> "sound1.mp3"
            "Fall & Rise" -> "sound2.mp3"
            "Whistle" -> "sound3.mp3"
            "Bell" -> "sound4.mp3"
            "High Beep" -> "sound5.mp3"
            "Low Bell" -> "sound6.mp3"
            "Boop" -> "sound7.mp3"
            "Harp" -> "sound8.mp3"
            "Car Horn" -> "carhorn.mp3"
            "Default" -> "default"
            "None", "Vibrate" -> "silent.mp3"
            else -> "carhorn.mp3"
        }
    }

    /**
     * Falls back to "Car Horn" when the key is missing or cannot be read.
     */
    private fun getSoundName(context: Context): String {
        return try {
            PreferenceManager.getDefaultSharedPreferences(context).getString("notification_sounds", "Car Horn")!!
        } catch (e: Exception) {
            "Car Horn"
        }
    }

    /**
     * Encodes the choice as a number: "Off" gives 0, "2 hour warning" or any unknown value gives
     * -2, and "Every x mins" gives the stored int (e.g. 15 gives 15, or 0 if that int is missing).
     */
    private fun getStartStopWarningMinutes(context: Context): Int {
        return try {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            when (sharedPref.getString("start_stop_notification", "2 hour warning")) {
                "Off" -> 0
                "2 hour warning" -> -2
                "Every x mins" -> sharedPref.getInt("start_stop_every_x_mins_notification", 0)
                else -> -2
            }
        } catch (e: Exception) {
            -2
        }

    }

    /**
     * A missing key gives "1", which becomes 1; a non-numeric value gives 0.
     */
    private fun getWeeklyCouponDays(context: Context): Int {
        return try {
            val value = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_weekly_coupon_expiry", "1")
            value!!.toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Android fixes a channel's sound once the channel is created, so a sound change needs
     * needRecreate=true. That deletes the old channel and bumps the counter, e.g. from 2 to 3,
     * giving a fresh "pmp_push_channel_3". Without recreating, creating the same id again leaves
     * the existing channel's sound in place.
     */
    fun createChannel(context: Context, needRecreate: Boolean) {
        try {
            val soundName = getSoundName(context)

            val notificationManager = context.getSystemService(NotificationManager::class.java)

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            var channelId = sharedPref.getInt("notification_push_channel_id", 0)

            if (needRecreate) {
                notificationManager!!.deleteNotificationChannel(CHANNEL_ID_PREFIX + channelId)
                // The counter is saved before the new channel is created, so getChannelId, and
                // with it the server upload, names the new channel.
                channelId++
                sharedPref.edit().putInt("notification_push_channel_id", channelId).apply()
            }

            val channel =
                    NotificationChannel(CHANNEL_ID_PREFIX + channelId,
                            context.getString(R.string.parking_expired_notification),
                            NotificationManager.IMPORTANCE_HIGH
                    )

            when (soundName) {
                NOTIFICATION_SOUND_VIBRATE -> {
                    channel.vibrationPattern = VIBRATE_PATTERN
                    channel.enableVibration(true)
                    // Clearing the sound leaves the channel with only the vibration pattern.
                    channel.setSound(null, null)
                }
                // Leaving the sound untouched keeps the channel on the system default notification
                // sound.
                NOTIFICATION_SOUND_DEFAULT -> {
                }
                else -> {
                    // Other names resolve to a sound URI through NotificationHelper and play with
                    // alarm usage.
                    channel.setSound(NotificationHelper.getPrefSoundResourceId(context, null, soundName),
                            AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build())
                }
            }
            channel.description = context.getString(R.string.palestine_display_name)
            notificationManager!!.createNotificationChannel(channel)
        } catch (error: Exception) {
            // Any failure, including a missing notification service, is only logged, so the caller
            // gets no signal that the channel was not created.
            Timber.tag(TAG).d("recreateChannel error: %s", error.toString())
        }
    }

    /**
     * Returns an empty string below Android O, where channels do not exist. Otherwise it returns
     * the same prefix plus counter that createChannel used, e.g. "pmp_push_channel_0" before any
     * recreate.
     */
    internal fun getChannelId(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return ""
        }
        return try {
            CHANNEL_ID_PREFIX + PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("notification_push_channel_id", 0)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Silently skips the call when either token is missing. The server's reply is ignored in both
     * callbacks, so nothing reports whether the mute took effect.
     */
    fun mutePushNotification(context: Context, receipt: String, muted: Boolean) {
        val deviceToken = getDeviceToken(context) ?: return

        val authtoken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null)
                ?: return

        CommunicationsInterface.getCPInterface(context).mutePushNotification(MuteNotificationRequest(authtoken,
                deviceToken,
                receipt,
                muted),
                object : Callback<Status> {
                    override fun success(status: Status?, response: Response?) {}

                    override fun failure(retrofitError: RetrofitError?) {}
                })
    }

    /**
     * Manual timers always get a local alert, as do on-demand coupons when the start/stop setting
     * is "Ongoing". Every other coupon is alerted locally only when push is not in use.
     */
    fun needLocalNotification(context: Context, coupon: Coupon): Boolean {
        return when {
            coupon.isManualTimer -> true
            coupon.onDemand && PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("start_stop_notification", "") == "Ongoing" -> true
            else -> !usePushNotification(context)
        }
    }

    fun registerToken(context: Context) {
        // Token retrieval is asynchronous, so the listener runs later; a failed task is logged and
        // leaves the stored token as it was.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.tag(TAG).w(task.exception, "Fetching FCM registration token failed")
                return@OnCompleteListener
            }

            val token = task.result

            Timber.tag(TAG).d("token:%s", token)

            // Saving first means later mute calls can find the token even if the upload below
            // returns early for lack of an auth token.
            saveDeviceTokenToLocal(context, token)
            uploadPushNotificationSettings(context, token)
        })
    }

    fun saveDeviceTokenToLocal(context: Context, token: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fcm_device_token", token).apply()
    }

    fun uploadPushNotificationSettings(context: Context, token: String?) {
        // A passed token wins over the stored one. With neither, or without an auth token, nothing
        // is sent.
        val deviceToken = token ?: getDeviceToken(context) ?: return

        val authtoken = PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null)
                ?: return

        val monthlyCouponDays = getMonthlyCouponDays(context)
        val weeklyCouponDays = getWeeklyCouponDays(context)
        val startStopWarningMinutes = getStartStopWarningMinutes(context)
        val parkingExpiryMinutes = getParkingExpiryMinutes(context)
        val parkingExpiryStatus = getParkingExpiryStatus(context)
        val endOfDayNotifyStatus = getEndOfDayNotifyStatus(context)
        val sound = getSound(context)
        // Empty below Android O, matching getChannelId's rule.
        val channelId = getChannelId(context)

        CommunicationsInterface.getCPInterface(context).updatePushNotification(NotificationSettingsRequest(authtoken,
                deviceToken,
                monthlyCouponDays,
                weeklyCouponDays,
                startStopWarningMinutes,
                parkingExpiryMinutes,
                parkingExpiryStatus,
                endOfDayNotifyStatus,
                sound,
                channelId),
                object : Callback<Status> {
                    override fun success(status: Status?, response: Response?) {}

                    override fun failure(retrofitError: RetrofitError?) {}
                })
    }

    /**
     * Push counts as on only when the "fcm_enabled" flag is set and an authentication token is
     * stored.
     */
    fun usePushNotification(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fcm_enabled", false)
                && PreferenceManager.getDefaultSharedPreferences(context).getString("authentication_token", null) != null
    }
}
