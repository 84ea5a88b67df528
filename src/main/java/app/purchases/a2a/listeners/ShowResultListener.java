package app.purchases.a2a.listeners;

import android.content.DialogInterface;

import nz.co.norrivio.paymypark.purchases.a2a.Account2AccountActivity;

/**
 * Synthetic class which opens the result fragment when its dialog button is clicked
 */
public final class ShowResultListener implements DialogInterface.OnClickListener {
    public final Account2AccountActivity activity;

    public ShowResultListener(Account2AccountActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Always opens the result screen as a failure, with no message and a zero amount,
        // whichever button was pressed.
        activity.showResultFragment(false,null, 0.0d);
    }


}
