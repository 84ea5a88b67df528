/*
 * Handles a stop-parking notification by opening the activity's current parking; start ignores the
 * receipt and region id.
 */
package nz.co.norrivio.paymypark.communications.fcm.intent

import android.content.Intent
import nz.co.norrivio.paymypark.app.BaseActivity

class StopParkingIntent(
    val receipt: String?,
    val regionId: String?
) : PushNotificationIntent(ActionType.STOP_PARKING) {
    override fun start(activity: BaseActivity, intent: Intent) {
        activity.goToCurrentParking()
    }
}
