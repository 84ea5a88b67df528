/*
 * Completes a pending RxJava Single with the STOP bay coupon check action when the dialog it
 * listens to is cancelled, as by back press or an outside touch.
 */
package app.parking.listener;

import android.content.DialogInterface;

import io.reactivex.rxjava3.core.SingleEmitter;

import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;

public final class StopOnCancelListener implements DialogInterface.OnCancelListener {
    public final SingleEmitter emitter;

    public StopOnCancelListener(SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        emitter.onSuccess(AdvancedTimedParkingFragment2.BayCouponCheckAction.STOP);
    }
}
