package nz.co.norrivio.paymypark.parking;

import android.app.AlertDialog;

import app.parking.listener.ParkingDetailDialogListener;
import app.parking.listener.ParkingListRefreshListener;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.communications.CouponPurchaseInterface;
import nz.co.norrivio.paymypark.communications.payments.TerminateParkingResponse;
import nz.co.norrivio.paymypark.models.Coupon;
import nz.co.norrivio.paymypark.utils.BalanceHelper;
import nz.co.norrivio.paymypark.utils.Constants;
import nz.co.norrivio.paymypark.utils.NetworkHelper;
import nz.co.norrivio.paymypark.utils.OrgUtils;

/**
 * Reports the result of stopping parking from the detail screen. A failure offers Retry (stop
 * again) or Cancel (refresh the current parking list); any answer from the server refreshes the
 * balance and reloads the parking so the screen shows its new state.
 */
public class CurrentParkingDetailFragment$8 implements CouponPurchaseInterface.TerminateCallback {
    public final CurrentParkingDetailFragment this$0;

    public CurrentParkingDetailFragment$8(CurrentParkingDetailFragment fragment) {
        this.this$0 = fragment;
    }

    @Override
    public void onCouponTerminateFailure(int couponId, String error) {
        dismissProgress();
        // The progress dialog is dismissed first so it never outlives a detached fragment.
        if (this$0.getActivity() == null || !this$0.isAdded()) {
            return;
        }
        // The server may have stopped the parking already (for example from the notification),
        // which counts as stopped.
        if ("Already Terminated".equals(error)) {
            new AlertDialog.Builder(this$0.getActivity())
                    .setTitle("Parking already stopped")
                    .setIcon(R.drawable.ic_tick)
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
            BalanceHelper.refreshBalance(this$0.getActivity(), null);
            CurrentParkingDetailFragment.triggerCouponReload(this$0);
            return;
        }
        // A null error means the server could not be reached.
        String message = error == null
                ? "Unable to stop parking: could not connect to server. Please check your internet connection and try again."
                : "Unable to stop parking: " + error;
        NetworkHelper.showNetworkFailureRetryDialog(this$0.getActivity(), "Stop parking failed", message,
                new ParkingDetailDialogListener(this), new ParkingListRefreshListener(this));
    }

    @Override
    public void onCouponTerminateSuccess(TerminateParkingResponse response) {
        dismissProgress();
        if (this$0.getActivity() == null || !this$0.isAdded()) {
            return;
        }
        BalanceHelper.refreshBalance(this$0.getActivity(), null);
        CurrentParkingDetailFragment.triggerCouponReload(this$0);

        Coupon coupon = this$0.coupon;
        // The status arrives as a number and is compared with GenStatus ordinals, as on the
        // current parking list.
        int status = (int) response.status;
        AlertDialog.Builder builder = new AlertDialog.Builder(this$0.getActivity()).setPositiveButton("Ok", null);
        if (status == Constants.GenStatus.RESULT_SUCCESS.ordinal()) {
            // A positive organisationId means the refund went to that organisation's account.
            String refundedAccount = coupon.organisationId > 0 ? OrgUtils.getNameForId(coupon.organisationId) + "'s account has" : "Your account has";
            AlertDialog dialog = builder.setTitle("Parking stopped")
                    .setIcon(R.drawable.ic_tick)
                    .setMessage("Parking for " + coupon.licPlate + " has been stopped. " + refundedAccount + " been refunded $" + response.refundAmount + "." + response.getFreeMinutesText())
                    .create();
            // The refund message stays until Ok is pressed.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (status == Constants.GenStatus.RESULT_LESS_THAN_MIN_PERIOD.ordinal()) {
            builder.setTitle("Unable to stop parking")
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage("Parking for " + coupon.licPlate + " cannot be stopped: less than minimum period.")
                    .create()
                    .show();
        } else if (status == Constants.GenStatus.RESULT_TRANSACTION_FAILED.ordinal() || status == Constants.GenStatus.RESULT_INTIALISED.ordinal()) {
            builder.setTitle("Stop parking failed")
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage("Unable to stop parking. Please try again from the website or contact help@company.example")
                    .create()
                    .show();
        }
    }

    private void dismissProgress() {
        if (this$0.progressDialog != null && this$0.progressDialog.isShowing()) {
            this$0.progressDialog.dismiss();
        }
    }
}
