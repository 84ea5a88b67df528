/*
 * Receives Firebase pushes and acts on each part of the message separately. A data payload
 * enqueues a one-time FirebaseMessageWorker. A notification payload is turned into a local
 * notification using the channel id from FirebaseMessageUtils, a parsed or default colour and an
 * optional tap intent that carries the data as extras. A new token is stored and the notification
 * settings are uploaded with it, so the server learns the token right away.
 */
package nz.co.norrivio.paymypark.communications.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import nz.co.norrivio.paymypark.R
import nz.co.norrivio.paymypark.app.BaseActivity
import nz.co.norrivio.paymypark.app.NotificationHelper
import timber.log.Timber

class PMPFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PMPMessagingService"
    }

    /**
     * An empty or null colour gives the iconic_blue resource. Otherwise Color.parseColor reads
     * strings such as "#FF0000", and an unparseable value falls back to the same blue.
     */
    private fun getNotificationColour(context: Context, colour: String?): Int {
        return if (TextUtils.isEmpty(colour)) {
            ContextCompat.getColor(context, R.color.iconic_blue)
        } else try {
            Color.parseColor(colour!!)
        } catch (exception: Exception) {
            ContextCompat.getColor(context, R.color.iconic_blue)
        }

    }

    /**
     * Returns null when there is no click action, so the notification gets no tap target.
     */
    private fun getPendingIntent(context: Context, clickAction: String?, remoteMessage: RemoteMessage): PendingIntent? {
        if (TextUtils.isEmpty(clickAction)) {
            return null
        }
        val intent = Intent()
        when (clickAction) {
            // ACTION_PARKING points the intent at BaseActivity.
            FirebaseMessageUtils.ACTION_PARKING -> {
                intent.setClass(context, BaseActivity::class.java)
            }
        }

        val data = remoteMessage.data
        // Every data entry becomes a string extra, so the opened screen sees the same key/value
        // pairs the push carried.
        for (key in data.keys) {
            intent.putExtra(key, data[key])
        }

        val stackBuilder = TaskStackBuilder.create(context)
        // Adding the parent stack makes back navigation from the opened screen pass through
        // BaseActivity's declared parents.
        stackBuilder.addParentStack(BaseActivity::class.java)
        stackBuilder.addNextIntent(intent)

        // The message's own request code keeps each push's PendingIntent, and so its extras, apart
        // from earlier ones.
        return stackBuilder.getPendingIntent(remoteMessage.messageId.hashCode(), 0)
    }

    private fun scheduleJob() {
        val work = OneTimeWorkRequest.Builder(FirebaseMessageWorker::class.java).build()
        WorkManager.getInstance(this).beginWith(work).enqueue()
    }

    private fun sendNotification(context: Context, remoteMessage: RemoteMessage) {
        try {
            val notification = remoteMessage.notification
            // A null notification throws here, and the catch below swallows it, so no notification
            // is shown.
            val title = notification!!.title
            val message = notification.body
            val colour = notification.color
            val tag = notification.tag
            val clickAction = notification.clickAction
            Timber.tag(TAG).d("title:%s, message:%s, colour:%s, tag:%s, clickAction:%s",
                    title,
                    message,
                    colour,
                    tag,
                    clickAction)

            val pending = getPendingIntent(context, clickAction, remoteMessage)

            val channelId = FirebaseMessageUtils.getChannelId(context)

            val mBuilder = NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.icon_org)
                    .setColor(getNotificationColour(context, colour))
                    .setWhen(System.currentTimeMillis())

            // From Android O the channel decides the sound; on older versions NotificationHelper
            // applies the sound to the builder directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(channelId)
            } else {
                NotificationHelper.setNotificationSound(context, mBuilder)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id is always 1, so a new push replaces any shown one with the same tag
            // (including a null tag), while pushes with different tags stay side by side.
            notificationManager.notify(tag, 1, mBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Called when a message is received.
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.tag(TAG).d("From: %s", remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.tag(TAG).d("Message data payload: %s", remoteMessage.data)
            // The job is queued on every data payload, whatever its content.
            scheduleJob()
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Timber.tag(TAG).d("Message Notification Body: %s", remoteMessage.notification!!.body)
            // A message with both payloads runs both branches.
            sendNotification(this, remoteMessage)
        }

    }

    /**
     * The upload uses the passed token directly, and the saved copy serves later calls such as
     * mutePushNotification.
     */
    override fun onNewToken(token: String) {
        Timber.tag(TAG).d("onNewToken($token)")
        // Save the device token on local
        FirebaseMessageUtils.saveDeviceTokenToLocal(this@PMPFirebaseMessagingService, token)

        FirebaseMessageUtils.uploadPushNotificationSettings(this@PMPFirebaseMessagingService, token)
    }

}
