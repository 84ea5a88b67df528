/*
 * Error handler for fetching purchase info that ignores the error value and shows an alert saying
 * the purchase id could not be fetched. Its Ok button is handled by the activity's
 * FetchFailedCloseListener.
 */
package app.purchase;

import android.app.AlertDialog;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.ParkingPurchaseActivity;

public final class PurchaseInfoErrorConsumer implements Consumer {
    public final ParkingPurchaseActivity activity;

    public PurchaseInfoErrorConsumer(ParkingPurchaseActivity parkingPurchaseActivity) {
        this.activity = parkingPurchaseActivity;
    }

    @Override
    public final void accept(Object obj) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // alertDialogIcon is a theme attribute, so the icon follows the current theme.
        builder.setTitle("Fetch purchase info failed").setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setMessage("Unable to fetch purchase id. Try again later.");
        builder.setPositiveButton("Ok", new ParkingPurchaseActivity.FetchFailedCloseListener(this.activity));
        builder.create().show();
    }
}
