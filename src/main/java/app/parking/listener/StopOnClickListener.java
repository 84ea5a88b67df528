/*
 * Completes a pending RxJava Single with the STOP bay coupon check action when any dialog button
 * wired here is clicked; the button index is not examined.
 */
package app.parking.listener;

import android.content.DialogInterface;

import io.reactivex.rxjava3.core.SingleEmitter;

import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;

public final class StopOnClickListener implements DialogInterface.OnClickListener {
    public final SingleEmitter emitter;

    public StopOnClickListener(SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        emitter.onSuccess(AdvancedTimedParkingFragment2.BayCouponCheckAction.STOP);
    }
}
