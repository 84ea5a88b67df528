package nz.co.norrivio.paymypark.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import nz.co.norrivio.paymypark.app.BaseActivity

/**
 * Carries a deep link from the launch intent to the main screen. A link arrives either as extras
 * (a push notification opened while the app was in the background, for example with a
 * DeepLinkUserKey extra) or as a VIEW uri. BaseActivity reads the extras once app data is ready;
 * a DeepLinkUserKey containing "androidHistory" opens the History page.
 */
class DeeplinkFacade {

    /**
     * The launch intent's extras and uri, both kept as they were received.
     */
    class ActionData(val extras: Bundle?, val uri: Uri?)

    companion object {
        const val KEY_DEEP_LINK_USER = "DeepLinkUserKey"

        /**
         * Null when the intent carries neither extras nor a uri, as a plain launcher start does.
         */
        fun getLink(intent: Intent?): ActionData? {
            if (intent == null || (intent.extras == null && intent.data == null)) {
                return null
            }
            return ActionData(intent.extras, intent.data)
        }

        /**
         * Opens the main screen and hands it the link. Without a link the main screen opens
         * normally. For a uri, its DeepLinkUserKey query parameter is passed on, or the whole uri
         * when it has none, unless the extras already hold a DeepLinkUserKey.
         */
        fun handleLink(activity: Activity, actionData: ActionData?) {
            val intent = Intent(activity, BaseActivity::class.java)
            if (actionData != null) {
                actionData.extras?.let { intent.putExtras(it) }
                val uri = actionData.uri
                if (uri != null && !intent.hasExtra(KEY_DEEP_LINK_USER)) {
                    val userKey = if (uri.isHierarchical) uri.getQueryParameter(KEY_DEEP_LINK_USER) else null
                    intent.putExtra(KEY_DEEP_LINK_USER, userKey ?: uri.toString())
                }
            }
            activity.startActivity(intent)
        }
    }
}
