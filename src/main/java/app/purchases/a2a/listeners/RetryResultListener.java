package app.purchases.a2a.listeners;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.purchases.a2a.Account2AccountActivity;

/**
 * Synthetic class which opens the result fragment when its dialog button is clicked
 */
public final class RetryResultListener implements DialogInterface.OnClickListener {
    public final Account2AccountActivity activity;

    public RetryResultListener(Account2AccountActivity activity){
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Same call as ShowResultListener: an unsuccessful result with no message and a zero
        // amount, whichever button was pressed.
        activity.showResultFragment(false, null, 0.0d);

    }

}
