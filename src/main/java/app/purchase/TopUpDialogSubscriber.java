/*
 * Builds the custom top-up amount dialog on subscription. If the cached top-up limit is missing or
 * has a zero minimum or maximum, it shows a try-again alert instead. Otherwise it shows an input
 * dialog whose Ok button gets a CustomTopupConfirmListener holding the field, limit, hint and
 * emitter, so the Observable's values come from that listener.
 */
package app.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.TopUpLimit;
import nz.co.norrivio.paymypark.purchases.TopUpFacade;
import nz.co.norrivio.paymypark.utils.TopUpHelper;

public final class TopUpDialogSubscriber implements ObservableOnSubscribe {
    public final Activity activity;

    public TopUpDialogSubscriber(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void subscribe(ObservableEmitter observableEmitter) {
        Activity activity = this.activity;
        TopUpLimit topUpLimit = TopUpHelper.getTopUpLimit(activity);
        // A zero minimum or maximum is handled like a missing limit: only an informational alert
        // is shown, and its Ok button has no listener.
        if (topUpLimit == null || topUpLimit.getMinimum() == 0 || topUpLimit.getMaximum() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Downloading limit. Try again in a bit");
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setPositiveButton("Ok", null);
            builder.create().show();
            return;
        }
        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
        builder2.setTitle("Input amount");
        View inflate = activity.getLayoutInflater().inflate(R.layout.dialog_customise_topup, null);
        builder2.setView(inflate);
        final EditText editText = (EditText) inflate.findViewById(R.id.et_topup);
        // The same text is used as the hint and passed to the listener. An integer minimum of 5
        // and maximum of 100 give Between $5-100.
        final String toString = new StringBuilder("Between $").append(topUpLimit.getMinimum()).append("-").append(topUpLimit.getMaximum()).toString();
        editText.setHint(toString);
        builder2.setPositiveButton("Ok", new TopUpFacade.CustomTopupConfirmListener(activity, editText, topUpLimit, toString, observableEmitter));
        // Non-cancelable, so back presses or outside taps cannot dismiss it and Ok is the only way
        // out.
        builder2.setCancelable(false);
        builder2.create().show();
    }
}
