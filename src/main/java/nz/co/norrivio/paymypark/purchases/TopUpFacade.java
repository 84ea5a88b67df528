/*
 * Lets the user enter a custom whole-dollar topup amount as an RxJava observable. The observable
 * comes from a TopUpDialogSubscriber built for the activity. CustomTopupConfirmListener is the
 * confirm-button handler: it validates the typed value against a TopUpLimit and either emits the
 * amount and completes, or shows a toast and leaves the emitter open so the user can try again.
 */
package nz.co.norrivio.paymypark.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.purchase.TopUpDialogSubscriber;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import nz.co.norrivio.paymypark.models.TopUpLimit;

public class TopUpFacade {


    public static Observable<Integer> getCustomiseTopupObservable(Activity activity) {
        // A null activity gives an observable that fails at once instead of trying to open a
        // dialog.
        return activity == null ? Observable.error(new Exception()) : Observable.create(new TopUpDialogSubscriber(activity));
    }

    public static class CustomTopupConfirmListener implements DialogInterface.OnClickListener {
        public final Activity activity;
        public final EditText inputField;
        public final TopUpLimit limit;
        public final String limitMessage;
        /**
         * The listener pushes at most one amount into this emitter, and only after the input
         * passes validation.
         */
        public final ObservableEmitter emitter;

        public CustomTopupConfirmListener(Activity activity, EditText editText, TopUpLimit topUpLimit, String s, ObservableEmitter observableEmitter) {
            this.activity = activity;
            this.inputField = editText;
            this.limit = topUpLimit;
            this.limitMessage = s;
            this.emitter = observableEmitter;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.inputField.getWindowToken(), 0);
            // Worked cases: "12.5" fails the integer parse but is a positive float, so the user is
            // asked for a round number. Both "abc" and "-3.5" leave amount at 0, so the user is
            // asked for a number. "0" is rejected the same way.
            int amount = 0;
            String inputValue = this.inputField.getText().toString();
            try {
                amount = Integer.parseInt(inputValue);
            } catch (NumberFormatException e) {
                try {
                    // A decimal value greater than zero gets its own message, and the method
                    // returns before the generic "number" message below.
                    if (Float.parseFloat(inputValue) > 0) {
                        Toast.makeText(this.activity, "Please input a round number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                }
                e.printStackTrace();
            }
            if (amount == 0) {
                Toast.makeText(this.activity, "Please input a number", Toast.LENGTH_SHORT).show();
                return;
            }
            // Both limits are inclusive. With a minimum of 20 and a maximum of 500, 20 and 500 are
            // accepted, while 19 or a negative whole number shows limitMessage.
            if (!(amount < this.limit.getMinimum() || amount > this.limit.getMaximum())) {
                try {
                    this.emitter.onNext(Integer.valueOf(amount));
                    // The emitter completes right after the single amount, so each observable
                    // yields at most one value.
                    this.emitter.onComplete();
                    return;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    this.emitter.onError(e3);
                    return;
                }
            }
            Toast.makeText(this.activity, this.limitMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
