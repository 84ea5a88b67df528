/*
 * Routes an incoming notification intent to the handler for its action. parse reads the ActionType
 * extra and builds a BuyAgainIntent or StopParkingIntent from string extras. It then hands the
 * same intent, with this parser's activity, to that handler's start.
 */
package nz.co.norrivio.paymypark.communications.fcm.intent

import android.content.Intent
import android.text.TextUtils
import nz.co.norrivio.paymypark.app.BaseActivity
import timber.log.Timber

/**
 * Parse the intent, construct its own collection of data,
 * and delegate to their respective PushNotificationIntent for further handling
 */
class PushNotificationParser(val activity: BaseActivity) {
    companion object {
        private const val TAG = "PushNotificationParser"
    }

    fun parse(intent: Intent?) {
        val intentExtras = intent?.extras ?: return

        val actionType = intentExtras.getString(PushNotificationIntent.KEY_ACTION_TYPE)
        Timber.tag(TAG).d("actionType:%s", actionType)

        // A null or empty action type ends parsing with no effect, as do a null intent and one
        // without extras.
        if (TextUtils.isEmpty(actionType)) return
        var handler: PushNotificationIntent? = null
        if (actionType == PushNotificationIntent.ActionType.BUY_AGAIN.value) {
            handler = BuyAgainIntent(
                intentExtras.getString(PushNotificationIntent.KEY_COUPON_TYPE_ID),
                intentExtras.getString(PushNotificationIntent.KEY_REGION_ID),
                intentExtras.getString(PushNotificationIntent.KEY_REGION_NAME),
                intentExtras.getString(PushNotificationIntent.KEY_LICENSE_PLATE),
                intentExtras.getString(PushNotificationIntent.KEY_ORGANISATION_ID)
            )
        } else if (actionType == PushNotificationIntent.ActionType.STOP_PARKING.value) {
            handler = StopParkingIntent(
                intentExtras.getString(PushNotificationIntent.KEY_RECEIPT),
                intentExtras.getString(PushNotificationIntent.KEY_REGION_ID)
            )
        }
        // Unknown action types leave the handler null, so nothing happens. Extras must be read
        // before start, because BuyAgainIntent.start overwrites some of them with ints under the
        // same keys.
        handler?.start(activity, intent)
    }
}
