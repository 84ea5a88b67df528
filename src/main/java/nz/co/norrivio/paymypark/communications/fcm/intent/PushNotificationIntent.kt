package nz.co.norrivio.paymypark.communications.fcm.intent

import android.content.Intent
import nz.co.norrivio.paymypark.app.BaseActivity

/**
 * Base for actions carried by push notifications; each subclass copies its data into the intent or
 * acts on it.
 */
abstract class PushNotificationIntent(val actionType: ActionType) {
    companion object {
        //common keys
        const val KEY_ACTION_TYPE = "ActionType"
        /**
         * Shared by buy-again and stop-parking payloads.
         */
        const val KEY_REGION_ID = "RegionId"

        //buy again keys
        const val KEY_COUPON_TYPE_ID = "CouponTypeId"
        const val KEY_REGION_NAME = "RegionName"
        const val KEY_LICENSE_PLATE = "LicPlate"
        const val KEY_ORGANISATION_ID = "OrganisationId"

        //stop parking keys
        const val KEY_RECEIPT = "Receipt"
    }

    /**
     * value is the exact string expected under KEY_ACTION_TYPE in the notification extras.
     */
    enum class ActionType(val value: String) {
        BUY_AGAIN("BUY_AGAIN"),
        STOP_PARKING("STOP_PARKING")
    }

    /**
     * Handles this notification's action with the given activity and intent.
     */
    abstract fun start(activity: BaseActivity, intent: Intent)
}
