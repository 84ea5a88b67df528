/*
 * Handles the case where a start-stop parking is already running for a plate. It refreshes the
 * current-parking list behind a blocking progress dialog, then looks for an active on-demand
 * coupon with that exact plate. If it finds one, it shows the coupon's details and offers to stop
 * it through a terminate request. After a successful stop, it refreshes the balance and the
 * parking list. Every failure path, including a missing context or plate or no matching coupon,
 * ends in the same short toast.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;
import nz.co.norrivio.paymypark.utils.sessiontracker.AdrSessionTracker;
import nz.co.norrivio.paymypark.utils.sessiontracker.event.UserInterEvent;

public class StartStopParkingStopper {
    public static void showDialog(final Context context, final String licencePlate) {
        // A null plate with a valid context still shows the failure toast. With a null context
        // there is nothing to show it on, so it just returns.
        if (context == null || licencePlate == null) {
            if (context != null) {
                Toast.makeText(context, "Get previous parking data failed", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // With the final false, the progress dialog cannot be cancelled by the user, so it stays
        // up until one of the callbacks dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, "Getting previous parking data", false, false);
        CurrentParkingHelper.refreshCurrentParkingList(context, new CurrentParkingHelper.CurrentParkingCallback() {
            @Override
            public void onCurrentParkingRefreshFailed(String error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (context != null) {
                    Toast.makeText(context, "Get previous parking data failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCurrentParkingRefreshed() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (context == null) {
                    return;
                }
                Coupon coupon = null;
                // If several coupons match, the loop keeps the last one in list order. Coupons
                // with an empty plate, a different plate, an EXPIRED state or that are not
                // on-demand are skipped.
                for (Coupon couponItem : CurrentParkingHelper.getCurrentParkingList(context)) {
                    if (couponItem.onDemand &&
                            couponItem.getState() != Coupon.State.EXPIRED &&
                            !TextUtils.isEmpty(couponItem.licPlate) &&
                            couponItem.licPlate.equals(licencePlate)) {
                        coupon = couponItem;
                    }
                }
                if (coupon == null) {
                    Toast.makeText(context, "Get previous parking data failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Parking already in progress");
                dialog.setIconAttribute(android.R.attr.alertDialogIcon);
                // The same text is shown to the user and logged to the session tracker, so the log
                // records which parking was offered for stopping.
                final String message = "There is already a start-stop purchase for " + licencePlate +
                        ", please stop this parking below, and continue with the new purchase.\n\n" +
                        "Start: " + coupon.getStartText() + "\n" +
                        "End: " + coupon.getEndText() + "\n" +
                        coupon.getLocationText(context, ':') +
                        "\nVehicle: " + licencePlate;
                dialog.setMessage(message);
                AdrSessionTracker.getInstance()
                        .log(new UserInterEvent(message));
                // A final copy is needed because the click listener below captures it, and the
                // loop variable coupon is not effectively final.
                final Coupon finalCoupon = coupon;
                dialog.setPositiveButton("Stop parking", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdrSessionTracker.getInstance()
                                .log(new UserInterEvent("[Parking already in progress]-Stop parking clicked"));
                        final ProgressDialog progressDialog = ProgressDialog.show(context, null, "Stopping parking");
                        // The terminate request gets a fresh Coupon that carries only the region
                        // id and receipt of the matched parking.
                        Coupon coupon = new Coupon();
                        coupon.regionId = finalCoupon.regionId;
                        coupon.receipt = finalCoupon.receipt;
                        CouponPurchaseInterface.terminateParking(context, coupon, new CouponPurchaseInterface.TerminateCallback() {
                            @Override
                            public void onCouponTerminateSuccess(TerminateParkingResponse terminateParkingResponse) {
                                progressDialog.dismiss();
                                BalanceHelper.refreshBalance(context, null);
                                // Refreshing the balance and the parking list makes the stopped
                                // session and any charge show up elsewhere without a manual
                                // reload.
                                CurrentParkingHelper.refreshCurrentParkingList(context, null, false);
                                Toast.makeText(context, "Your previous parking has been stopped.", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCouponTerminateFailure(int statusCode, String message) {
                                // On failure only a generic toast is shown. The status code and
                                // message from the server are not displayed.
                                progressDialog.dismiss();
                                Toast.makeText(context, "Stop parking failed.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AdrSessionTracker.getInstance()
                                .log(new UserInterEvent("[Parking already in progress]-Cancel clicked"));
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        }, false);
    }
}
