/*
 * Downloads the app's reference data and the user's data in the background and reports the outcome
 * through a callback. doDataDownload starts one coroutine that runs each helper download as a
 * separate async child of a supervisorScope. It then awaits the children in order, allowing each
 * one 30 seconds. If every child completes, success is posted through the supplied Handler. The
 * first failure or timeout is posted as a failure instead.
 */
package nz.co.norrivio.paymypark.communications

import android.content.Context
import android.os.Handler
import androidx.preference.PreferenceManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import nz.co.norrivio.paymypark.app.PMPDownloadError
import nz.co.norrivio.paymypark.utils.ActivePaymentProviderUtils
import nz.co.norrivio.paymypark.utils.AreaHelper
import nz.co.norrivio.paymypark.utils.BayHelper
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper
import nz.co.norrivio.paymypark.utils.DayBoundaryHelper
import nz.co.norrivio.paymypark.utils.ParkingHelper
import nz.co.norrivio.paymypark.utils.RegionUtils
import nz.co.norrivio.paymypark.utils.TopUpHelper
import timber.log.Timber

/**
 * This handler only logs. Anything it receives never reaches the callback.
 */
private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
    Timber.d("exceptionHandler message:${exception.localizedMessage}, thread:${Thread.currentThread().name}")
}

fun doDataDownload(con: Context?,
                   handler: Handler?,
                   callback: CommunicationsInterface.AppDataDownloadCallback?,
                   forceRefresh: Boolean,
                   forceRefreshUserData: Boolean,
                   fromFirstLoad: Boolean) {
    // GlobalScope is not tied to any lifecycle, and no dispatcher is given, so the work runs on
    // Dispatchers.Default.
    GlobalScope.launch(exceptionHandler) {
        try {
            // Under supervisorScope, a failing child does not cancel its siblings. Its exception
            // is held in its Deferred until await rethrows it.
            supervisorScope {
            val cpInterface = CommunicationsInterface.getCPInterface(con)
            val requests: MutableList<Deferred<*>> = mutableListOf()

            // active payment provider
            requests.add(async {
                ActivePaymentProviderUtils.fetchActiveProviderFromApi(con, cpInterface)
            })

            // coupon requests
            requests.add(async {
                ParkingHelper.downloadCouponTypes(con, cpInterface, forceRefresh)
            })

            // day boundary
            requests.add(async {
                DayBoundaryHelper.downloadDayBoundaryList(con, cpInterface, forceRefresh)
            })

            // bay requests
            requests.add(async {
                // If con is null, this throws inside the async. The exception surfaces at await
                // and is reported through the generic catch.
                if (PreferenceManager.getDefaultSharedPreferences(con!!).getBoolean("region_bays_available", false)) {
                    BayHelper.downloadBayList(con, cpInterface, forceRefresh)
                }
            })

            // zone requests
            requests.add(async {
                // The default here is true, whereas bays default to false, so zones are downloaded
                // unless the flag says otherwise.
                if (PreferenceManager.getDefaultSharedPreferences(con!!).getBoolean("region_zones_available", true)) {
                    AreaHelper.downloadAreaSummaryList(con, cpInterface, forceRefresh)
                }
            })

            // top up requests
            requests.add(async {
                TopUpHelper.downloadTopUps(con, cpInterface, forceRefresh)
            })

            // user requests
            requests.add(async {
                // The two nested asyncs are children of this async, so its Deferred completes only
                // after both finish. A failure in either one fails this Deferred.
                if (fromFirstLoad) {
                    RegionUtils.updateRegionImages(con, null)
                } else {
                    async {
                        CurrentParkingHelper.downloadCurrentParkingList(con, cpInterface, forceRefreshUserData, false)
                    }

                    async {
                        CommunicationsInterface.doDownloadUserData(cpInterface, con, forceRefreshUserData)
                    }
                }
            })

            // get any terms updates
            requests.add(async {
                CommunicationsInterface.getTermsUpdate(cpInterface, con)
            })

            // ensure initial notification settings
            if (!PreferenceManager.getDefaultSharedPreferences(con!!).getBoolean("first_load", false)) {
                CommunicationsInterface.setDefaultNotificationSettings(con)
            }

            // wait for results
            requests.forEach {
                // Each await gets its own 30000 ms limit, so the total wait can exceed 30 s. A
                // timeout exits supervisorScope, which cancels the children still running.
                withTimeout(30000) {
                    it.await()
                }
            }
            }

            // If handler is null, no outcome is delivered.
            handler?.post { callback?.onAppDataDownloadSuccess() }

        } catch (e: PMPDownloadError) {
            handler?.post { callback?.onAppDataDownloadFailed(e.errorString, true) }
        } catch (e: Exception) {
            // A timeout's cancellation exception lands here, and localizedMessage may be null.
            handler?.post { callback?.onAppDataDownloadFailed(e.localizedMessage, true) }
        }
    }
}
