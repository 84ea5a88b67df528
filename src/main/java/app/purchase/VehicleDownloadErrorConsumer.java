/*
 * Error handler for downloading vehicles that ignores the error value and shows a short "Could not
 * download vehicles" toast on the fragment's activity.
 */
package app.purchase;

import android.widget.Toast;

import io.reactivex.rxjava3.functions.Consumer;

import nz.co.norrivio.paymypark.purchases.PurchaseSetupFragment;

public final class VehicleDownloadErrorConsumer implements Consumer {
    public final PurchaseSetupFragment fragment;

    public VehicleDownloadErrorConsumer(PurchaseSetupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        // Any exception from building or showing the toast is printed instead of escaping the
        // error handler.
        try {
            Toast.makeText(this.fragment.getActivity(), "Could not download vehicles", 0).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
