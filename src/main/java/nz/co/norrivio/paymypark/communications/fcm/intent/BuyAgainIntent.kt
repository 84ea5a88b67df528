/*
 * Carries a buy-again push notification's data into the activity intent and later turns it into a
 * next-month coupon purchase. The parser builds an instance from string extras and calls start,
 * which writes them back onto the same intent under the shared keys, with ids as ints.
 * handleMonthly later reads those extras from the activity's intent and checks that the notified
 * region matches the saved one. It then asks CouponPurchaseValidator.doGAPAgain for the approved
 * purchase behind a progress dialog and opens ParkingPurchaseActivity from the fragment. A region
 * mismatch shows showOutOfRegionDialog instead of buying.
 */
package nz.co.norrivio.paymypark.communications.fcm.intent

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import nz.co.norrivio.paymypark.app.BaseActivity
import nz.co.norrivio.paymypark.models.ApprovedPurchase
import nz.co.norrivio.paymypark.models.Purchase
import nz.co.norrivio.paymypark.purchases.CouponPurchaseValidator
import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity
import nz.co.norrivio.paymypark.utils.BalanceHelper
import nz.co.norrivio.paymypark.utils.RegionUtils
import timber.log.Timber

class BuyAgainIntent(
    val couponTypeId: String?,
    val regionId: String?,
    val regionName: String?,
    val licplate: String?,
    val organisationId: String?
) : PushNotificationIntent(ActionType.BUY_AGAIN) {

    companion object {
        /**
         * Call this only after start has filled the activity's intent. A null activity or missing
         * extras fall to the defaults below, and the guard then returns silently.
         */
        fun handleMonthly(activity: Activity?, fragment: Fragment?) {
            try {
                val extras = activity?.intent?.extras
                // -1 marks a missing id for the guard below, while the organisation id defaults to
                // 0 and is passed on as it is.
                val couponTypeId = extras?.getInt(KEY_COUPON_TYPE_ID, -1) ?: -1
                val regionId = extras?.getInt(KEY_REGION_ID, -1) ?: -1
                val regionName = extras?.getString(KEY_REGION_NAME, null) ?: ""
                val licplate = extras?.getString(KEY_LICENSE_PLATE, null)
                val organisationId = extras?.getInt(KEY_ORGANISATION_ID, 0) ?: 0

                Timber.d("couponTypeId=$couponTypeId, regionId=$regionId, licplate=$licplate, organisationId=$organisationId")

                if (licplate == null || couponTypeId == -1 || regionId == -1) return

                // The saved "region_id" defaults to 0, so with nothing saved any nonzero region
                // differs. Example: notified region 5 with saved region 3 offers a switch and
                // returns without buying.
                val currentRegion = PreferenceManager.getDefaultSharedPreferences(activity).getInt("region_id", 0)
                if (regionId != currentRegion) {
                    showOutOfRegionDialog(activity, regionId, regionName, "buying")
                    return
                }

                val purchase = Purchase()
                purchase.couponTypeId = couponTypeId
                purchase.regionId = regionId
                purchase.deviceVersion = "138"

                val mProgressDialog = ProgressDialog.show(
                    activity, null, "Checking for the next month's coupon..."
                )

                // The callback's two Boolean arguments are ignored; only the approved purchase's
                // dates and net cost are used.
                CouponPurchaseValidator.doGAPAgain(
                    activity,
                    { approvedPurchase: ApprovedPurchase, _: Boolean, _: Boolean ->
                        mProgressDialog.dismiss()
                        // This runs on approval. The dialog is dismissed first, then the balance
                        // is refreshed, and the dates and cost travel as extras with the two
                        // change-month flags. A null fragment means no screen opens.
                        BalanceHelper.refreshBalance(activity, null)
                        val i = Intent(activity, ParkingPurchaseActivity::class.java)
                        i.putExtra("COUPONTYPE_ID", couponTypeId)
                        i.putExtra("COUPON_REGION_ID", regionId)
                        i.putExtra("STARTDATE", approvedPurchase.startDate)
                        i.putExtra("ENDDATE", approvedPurchase.endDate)
                        i.putExtra("AMOUNT", approvedPurchase.netCost)
                        i.putExtra("MONTH_SHORT_ASKED", true)
                        i.putExtra("CHANGE_MONTH", true)
                        fragment?.startActivityForResult(i, 1)
                    }, licplate, true, true, organisationId, purchase
                )

            } catch (e: Exception) {
                // Any exception is printed and swallowed, so the caller gets no result or signal.
                e.printStackTrace()
            }
        }

        fun showOutOfRegionDialog(context: Context?, regionId: Int, regionName: String, operation: String) {
            AlertDialog.Builder(context)
                .setTitle("Location validation failed")
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage("You need to switch to region $regionName before $operation. Switch to $regionName?")
                .setPositiveButton("Yes") { dialogInterface, i ->
                    val region = RegionUtils.getRegionFromCache(context, regionId)
                    // The switch proceeds only when the cached region's name equals the notified
                    // name. A missing cache entry or a different name makes "Yes" do nothing.
                    if (region?.regionName == regionName) {
                        RegionUtils.saveRegionToSharedPreferences(
                            context, region, false, false,
                            ProgressDialog.show(context, null, "Switching region")
                        )
                    }
                }
                .setNegativeButton("No", null)
                .create().show()
        }
    }

    override fun start(activity: BaseActivity, intent: Intent) {
        try {
            // The action's own name is the key, e.g. "BUY_AGAIN" = true.
            intent.putExtra(actionType.value, true)
            // Ids arrive as strings and are stored as ints, so handleMonthly can read them with
            // getInt. A null id becomes -1, so that guard stops it.
            intent.putExtra(KEY_COUPON_TYPE_ID, if (couponTypeId == null) -1 else (couponTypeId.toInt()))
            // This is the same key the parser read as a string, so the int replaces that string.
            intent.putExtra(KEY_REGION_ID, if (regionId == null) -1 else (regionId.toInt()))
            intent.putExtra(KEY_REGION_NAME, regionName)
            intent.putExtra(KEY_LICENSE_PLATE, licplate)
            // A missing organisation id becomes 0, which matches handleMonthly's default.
            intent.putExtra(KEY_ORGANISATION_ID, if (organisationId == null) 0 else (organisationId.toInt()))
        } catch (e: Exception) {
            // A non-numeric id makes toInt throw, so the extras after it are not written.
            e.printStackTrace()
        }
    }
}
