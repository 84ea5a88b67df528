/*
 * Completes a pending RxJava Single with false when a dialog button wired here is clicked,
 * ignoring which button it was.
 */
package app.parking.listener;

import android.content.DialogInterface;

import io.reactivex.rxjava3.core.SingleEmitter;

public final class DeclineOnClickListener implements DialogInterface.OnClickListener {
    public final SingleEmitter emitter;

    public DeclineOnClickListener(SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        emitter.onSuccess(Boolean.FALSE);
    }
}
