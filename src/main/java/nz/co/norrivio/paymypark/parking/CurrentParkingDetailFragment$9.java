package nz.co.norrivio.paymypark.parking;

import android.app.AlertDialog;

import app.parking.listener.BackPressDialogListener;
import app.parking.listener.ParkingDetailCloseListener;

import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.CurrentParkingHelper;

/**
 * Receives the reloaded current parking list for the detail screen. The parking is looked up by
 * its receipt; once it is no longer current the screen closes. A failed reload offers Retry or
 * Close.
 */
public class CurrentParkingDetailFragment$9 implements CurrentParkingHelper.CurrentParkingCallback {
    public final CurrentParkingDetailFragment this$0;

    public CurrentParkingDetailFragment$9(CurrentParkingDetailFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onCurrentParkingRefreshed() {
        // The download can finish after the user has left the screen.
        if (this$0.getActivity() == null || !this$0.isAdded()) {
            return;
        }
        Coupon refreshed = CurrentParkingHelper.getCoupon(this$0.coupon.receipt);
        if (refreshed != null) {
            this$0.showCoupon(refreshed);
        } else {
            this$0.getActivity().onBackPressed();
        }
    }

    @Override
    public void onCurrentParkingRefreshFailed(String message) {
        if (this$0.getActivity() == null || !this$0.isAdded()) {
            return;
        }
        new AlertDialog.Builder(this$0.getActivity())
                .setTitle("Unable to refresh parking")
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage("Could not load the latest details of this parking. Please check your internet connection and try again.")
                .setPositiveButton("Retry", new ParkingDetailCloseListener(this))
                .setNegativeButton("Close", new BackPressDialogListener(this))
                .setCancelable(false)
                .create()
                .show();
    }
}
