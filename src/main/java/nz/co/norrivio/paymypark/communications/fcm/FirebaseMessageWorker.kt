/*
 * Background job queued by the messaging service whenever a push carries a data payload; it only
 * logs and reports success.
 */
package nz.co.norrivio.paymypark.communications.fcm

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

class FirebaseMessageWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "FirebaseMessageWorker"
    }

    override fun doWork(): Result {
        Timber.tag(TAG).d("Performing long running task in scheduled job")
        return Result.success()
    }

}
